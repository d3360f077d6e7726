/*
 * Opens the system uninstall screen for this app's own package through an ACTION_DELETE intent
 * with a package: URI; any failure to start it is logged and ignored.
 */
package uninstall.util;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.util.AppContextHolder;

public class AppUninstaller {
    public static void openUninstallPage() {
        try {
            Uri packageURI = Uri.fromParts("package", AppContextHolder.context.getPackageName(), null);
            Intent intent = new Intent();
            // NEW_TASK is needed because the start goes through a context that may not be an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_DELETE);
            intent.setData(packageURI);
            AppContextHolder.context.startActivity(intent);
        } catch (Exception e) {
            Log.e("UninstallAppUtil", "gotoUninstallPage: ", e);
        }
    }
}
