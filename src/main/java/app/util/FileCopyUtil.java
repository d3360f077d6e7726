package app.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Copies a file into a target directory with every byte inverted.
 */

public class FileCopyUtil {
    /**
     * Copies into targetDir under the source's name, replacing any file there. Inverting the copy
     * again restores the original bytes. Returns null when the source is missing or the copy fails.
     */
    public static String copyFileInverted(String oldPath, String targetDir) {
        File sourceFile = new File(oldPath);
        if (!sourceFile.exists()) {
            return null;
        }
        File targetFileDir = new File(targetDir);
        if (!targetFileDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            targetFileDir.mkdirs();
        }

        File targetFile = new File(targetFileDir, sourceFile.getName());

        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(sourceFile));
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile));
            int singleByte;

            while ((singleByte = in.read()) != -1) {
                // write(int) keeps the low 8 bits, so 0x00 becomes 0xFF and 0x0F becomes 0xF0.
                out.write(~singleByte);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return targetFile.getAbsolutePath();
    }
}
