/*
 * Hands out numbered temporary paths under mask_temp/makeup in the app's files directory, and
 * deletes that folder on clear.
 */
package app.billing;

import app.util.FileUtils;

import java.io.File;

public class MaskTempFiles {

    public static final String maskTempDir = MediaFiles.appFilesPath
            + File.separator + "mask_temp" + File.separator;
    public static final String makeupTempDir = maskTempDir + "makeup" + File.separator;

    public static final SequenceCounter maskTempCounter = new SequenceCounter();

    /**
     * Numbers come from an in-memory counter that starts at 1 in each process, with no extension
     * added. clearMaskTemp doesn't reset the counter, so names keep rising.
     */
    public static synchronized String newMakeupTempPath() {
        FileUtils.createDirs(makeupTempDir);
        return makeupTempDir + maskTempCounter.nextValue();
    }

    public static synchronized void clearMaskTemp() {
        FileUtils.delete(makeupTempDir);
    }

    public static class SequenceCounter {

        public int count;

        public synchronized int nextValue() {
            return ++count;
        }
    }
}
