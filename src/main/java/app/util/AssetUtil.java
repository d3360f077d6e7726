/*
 * Copies, opens and reads files packaged in the app's assets through one AssetManager taken from
 * the application context when the class loads, so that context must already be set before first
 * use. copyAssetsRecursive walks an asset directory and mirrors it onto the file system, while
 * openAsset, readStream and readAssetText turn an asset path into a stream or a newline-joined
 * string. Failures are printed and turned into a null or false result instead of being thrown.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.weltetec.xt.App;

import com.prilaren.utils.EncryptShaderUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetUtil {
    public static final Context appContext = App.appContext;
    /**
     * Both fields are read once at class initialization, and every method except readAssetText
     * goes through assetManager.
     */
    public static AssetManager assetManager = appContext.getAssets();

    /**
     * Copies without overwriting, so files already at the destination keep their contents.
     */
    public static void copyAssets(String src, String dst) {
        copyAssetsRecursive(src, dst, false);
    }

    /**
     * Lists src and, for each entry, either copies it into dst or recurses into it; a failure on
     * one entry is printed and the loop moves on to the next.
     */
    public static void copyAssetsRecursive(String src, String dst, boolean overwrite) {
        String fileNames[];
        try {
            fileNames = assetManager.list(src);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // create directory
        File directory = new File(dst);
        // A failed mkdirs is only logged; the copies below then fail one by one, and each
        // FileNotFoundException is caught per entry.
        if (!directory.exists() && !directory.mkdirs()) {
            Log.e("--CopyAssets--", "cannot create directory.");
        }

        for (String filename : fileNames) {
            // Entry names containing a dot are treated as files and all others as subdirectories,
            // so a file name without an extension is recursed into as a directory.
            boolean isFile = filename.contains(".");
            try {
                if (isFile) {
                    File fileNow = new File(directory, filename);
                    // With overwrite false an existing file is skipped untouched; with true it is
                    // deleted first and rewritten.
                    if (fileNow.exists()) {
                        if (!overwrite) {
                            continue;
                        } else {
                            //noinspection ResultOfMethodCallIgnored
                            fileNow.delete();
                        }
                    }
                    // copy file
                    InputStream is;
                    // An empty src means the assets root, so the entry is opened by its bare name
                    // rather than as "/name".
                    if (!src.isEmpty()) {
                        is = assetManager.open(src + "/" + filename);
                    } else {
                        // is root assets dir
                        is = assetManager.open(filename);
                    }
                    FileOutputStream fos = new FileOutputStream(fileNow);
                    byte[] buffer = new byte[1024];
                    int byteCount;
                    // Copies in 1024-byte chunks until read reports the end of the stream.
                    while ((byteCount = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, byteCount);
                    }
                    is.close();
                    fos.close();
                } else {
                    // Builds the child paths: src "" and dst "/data/x" with entry "fonts" recurse
                    // into src "fonts" and dst "/data/x/fonts/"; the trailing-slash check avoids a
                    // doubled separator.
                    copyAssetsRecursive(src.isEmpty() ? filename : (src + "/" + filename), (dst.endsWith("/") ? dst : dst + "/") + filename + "/", overwrite);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null instead of throwing when the asset cannot be opened, and readStream passes such
     * a null through as null.
     */
    public static InputStream openAsset(String path) {
        InputStream is = null;
        try {
            is = assetManager.open(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * 读取流
     */
    public static String readStream(InputStream inputStream) {
        // A null stream, as from a failed openAsset, yields null.
        if (inputStream == null) {
            return null;
        }
        InputStreamReader is = null;
        BufferedReader reader = null;

        try {
            is = new InputStreamReader(inputStream);
            reader = new BufferedReader(is);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets a "\n", so "a\r\nb" comes back as "a\nb\n", with a trailing
                // newline even if the source had none.
                sb.append(line + "\n");
            }
            return sb.toString();
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (is != null) {
                    is.close();
                }
                // The caller's stream is closed here as well, so it must not be used afterwards.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String loadTmpShaderString(String shaderName) {
        // Shader names are looked up under the assets "tmp" folder, and the loading is left to the
        // shader utility's shared instance.
        String assetPath = "tmp/" + shaderName;
        return EncryptShaderUtil.instance.getShaderStringFromAsset(assetPath);
    }

    /**
     * Checks only the direct listing of assetsDir with an exact, case-sensitive name match; an
     * empty name, a null listing or any exception gives false.
     */
    public static boolean assetExists(String assetsDir, String fileName) {
        try {
            if (TextUtils.isEmpty(fileName)) {
                return false;
            }
            String[] files = assetManager.list(assetsDir);
            if (files == null) {
                return false;
            }
            for (String name : files) {
                if (fileName.equals(name)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String readAssetText(String assetPath) {
        // Uses its own AssetManager from the same application context instead of the static field;
        // a failed open gives null.
        AssetManager assetManager = App.appContext.getAssets();
        String text = null;
        try {
            text = AssetUtil.readStream(assetManager.open(assetPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }
}
