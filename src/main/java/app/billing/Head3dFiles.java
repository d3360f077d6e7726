/*
 * Holds the head_3d folder inside the app's files directory and fills it by copying the head_3d
 * assets into it.
 */
package app.billing;

import com.weltetec.xt.App;

import app.util.AssetUtil;

import java.io.File;

public class Head3dFiles {

    public static final File filesDir = App.appContext.getFilesDir();
    public static final File head3dDir = new File(filesDir, "head_3d");

    public static void ensureHead3dDir() {
        if (!head3dDir.exists()) {
            head3dDir.mkdirs();
        }
    }

    /**
     * The folder is made before the assets are copied into it.
     */
    public static void prepareHead3d() {
        ensureHead3dDir();
        registerHead3dDir();
    }

    public static void registerHead3dDir() {
        AssetUtil.copyAssets("head_3d", head3dDir.getPath());
    }

    public static String getHead3dPath() {
        return Head3dFiles.head3dDir.getAbsolutePath();
    }
}
