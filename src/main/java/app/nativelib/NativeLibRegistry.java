/*
 * Keeps static tables that map native library names to features and features to the paths where
 * their packages were installed, and chooses how each library gets loaded. init must run first: it
 * stores the context and fills both name tables, and without it every lookup finds no feature.
 * registerInstalled records a path once its file exists and has been handed to
 * NativeLibLoader.installDex. loadFeatureLibrary then loads from that recorded path, or through
 * the system loader by plain name when there is none.
 */
package app.nativelib;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NativeLibRegistry {
    public static final List<String> v7Libraries = Arrays.asList("z_advanced_v7", "z_body_v7");
    public static final List<String> v8Libraries = Arrays.asList("z_advanced_v8", "z_body_v8");
    /**
     * Maps a feature to the file names (lib<name>.so) loaded with it from an installed package; a
     * feature mapped to noLibraries adds no extra libraries.
     */
    public static final Map<String, List<String>> featureLibraries = new HashMap<>();
    public static final List<String> noLibraries = Arrays.asList();
    public static final List<String> tensorflowLibraries = Arrays.asList("libtensorflowlite_gpu_jni.so", "libtensorflowlite_jni.so");

    // libName, feature
    public static final Map<String, String> libraryFeatures = new HashMap<>();

    // feature, lib install path
    public static final Map<String, String> installedPaths = new HashMap<>();
    public static Context appContext;

    public static void init(Context context) {
        appContext = context;
        featureLibraries.put("advance", noLibraries);
        featureLibraries.put("body", tensorflowLibraries);

        libraryFeatures.put("z_advanced_v7", "advance");
        libraryFeatures.put("z_advanced_v8", "advance");
        libraryFeatures.put("z_body_v7", "body");
        libraryFeatures.put("z_body_v8", "body");
    }

    public static boolean isInstalled(String libName) {
        if (TextUtils.isEmpty(libName)) return false;

        String feature = libraryFeatures.get(libName);
        if (TextUtils.isEmpty(feature)) return false;

        // True only after registerInstalled stored a path for the library's feature; for example
        // z_body_v8 maps to body, so it is installed once body has a path.
        return installedPaths.get(feature) != null;
    }

    public static void registerInstalled(String libName, String path) {
        File apk = new File(path);
        // A missing file leaves nothing recorded and installDex is never called for it.
        if (!apk.exists()) return;

        NativeLibLoader.installDex(appContext, apk);

        String feature = libraryFeatures.get(libName);
        // An unknown name still gets its file added to the class loader, but no path is recorded.
        if (TextUtils.isEmpty(feature)) return;

        installedPaths.put(feature, path);
    }

    public static boolean isArm64Device() {
        if (Build.SUPPORTED_64_BIT_ABIS != null) {
            for (String abi : Build.SUPPORTED_64_BIT_ABIS) {
                if ("arm64-v8a".equals(abi)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void loadFeatureLibrary(String libName) {
        String rawLibName = String.format("lib%s.so", libName);

        String feature = libraryFeatures.get(libName);
        Set<Map.Entry<String, List<String>>> entries = featureLibraries.entrySet();
        for (Map.Entry<String, List<String>> entry : entries) {
            // A feature list that contains the file name overrides the name table. For example,
            // tensorflowlite_jni becomes libtensorflowlite_jni.so, which is in the body list, so
            // the feature is body.
            if (entry.getValue().contains(rawLibName)) {
                feature = entry.getKey();
                break;
            }
        }

        if (TextUtils.isEmpty(feature) || installedPaths.get(feature) == null) {
            System.loadLibrary(libName);
        } else {
            String path = installedPaths.get(feature);
            // Loads path/lib<name>.so, first loading the dependencies that the feature's list
            // allows.
            NativeLibLoader.loadLibrariesFromZip(new File(path + File.separator + rawLibName), featureLibraries.get(feature));
        }
    }
}
