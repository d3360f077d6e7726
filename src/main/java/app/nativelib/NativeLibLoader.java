/*
 * Loads native libraries for a feature that may live in a separately installed file. installDex
 * hands a file to DexInstaller together with the app's class loader. loadLibrariesFromZip reads a
 * zip's entry names, loads the ones on an allow list, and then loads the library that the file
 * itself is named after. Names are turned into System.loadLibrary names by dropping three
 * characters from each end, so inputs are expected to look like lib<name>.so.
 */
package app.nativelib;

import android.content.Context;

import app.nativelib.archive.ZipArchive;
import app.nativelib.dex.DexInstaller;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class NativeLibLoader {

    /* ************************************************************** */
    /*                              dex                               */
    /* ************************************************************** */
    public static void installDex(Context context, File dexFile) {

        // Adds the file to the app's class loader.
        try {
            // Any failure, including errors, is printed and swallowed, so callers cannot tell
            // whether the dex was added.
            DexInstaller.install(context.getClassLoader(), dexFile);
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }

    }

    public static void loadLibrariesFromZip(File libraryFile, List<String> allowedLibraries) {
        ZipArchive archive = null;
        List<String> entries;
        try {
            archive = new ZipArchive(libraryFile);
            entries = archive.listEntries();
        } catch (Throwable t) {
            try {
                if (archive != null) {
                    archive.close();
                }
                // Rethrows the first failure after closing the archive. Only an IOException, from
                // here or from close, reaches the fallback below; anything else leaves the method.
                throw t;
            } catch (IOException e) {
                // Dependencies could not be read: load only the library itself
                System.loadLibrary(libraryFile.getName().substring(3, libraryFile.getName().length() - 3));
                return;
            }
        }
        try {
            archive.close();
            for (String entry : entries) {
                // Entries not on the allow list are skipped, so an empty list leaves only the
                // final load below.
                if (!allowedLibraries.contains(entry)) {
                    continue;
                }
                // strip the "lib" prefix and ".so" suffix
                System.loadLibrary(entry.substring(3, entry.length() - 3));
            }
        } catch (IOException ignored) {
        }
        // Runs last, after every allowed dependency, and also after an IOException in the loop;
        // for example libfoo.so is loaded as foo.
        System.loadLibrary(libraryFile.getName().substring(3, libraryFile.getName().length() - 3));
    }

}
