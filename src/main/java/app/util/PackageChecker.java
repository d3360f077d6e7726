/*
 * Reports whether a package is installed by asking the package manager for its info.
 */
package app.util;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.weltetec.xt.App;

public class PackageChecker {
    // Judge whether application has install
    public static boolean isPackageInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        // An absent package makes getPackageInfo throw, which lands here as false along with any
        // other failure.
        try {
            PackageInfo packageInfo =
                    App.appContext.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo != null;
        } catch (Exception e) {
            return false;
        }
    }
}
