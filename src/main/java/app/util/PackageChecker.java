package app.util;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import app.util.AppContextHolder;

public class PackageChecker {
    // Judge whether application has install
    public static boolean isPackageInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        // getPackageInfo throws for an absent package; that and any other failure are reported as
        // false.
        try {
            PackageInfo packageInfo =
                    AppContextHolder.context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo != null;
        } catch (Exception e) {
            return false;
        }
    }
}
