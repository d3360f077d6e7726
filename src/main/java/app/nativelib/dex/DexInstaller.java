package app.nativelib.dex;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Adds a dex or apk file (an installed feature pack) to the app's class loader, so its classes
 * can be loaded. Only Android's BaseDexClassLoader takes such files; any other loader throws.
 */
public class DexInstaller {

    public static void install(ClassLoader loader, File dexFile) throws Exception {
        Method addDexPath = Class.forName("dalvik.system.BaseDexClassLoader")
                .getDeclaredMethod("addDexPath", String.class);
        addDexPath.setAccessible(true);
        addDexPath.invoke(loader, dexFile.getAbsolutePath());
    }
}
