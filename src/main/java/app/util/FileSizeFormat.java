/*
 * Turns a byte count into a short readable size, dividing by 1024 per unit step.
 */
package app.util;

import android.content.Context;

/**
 * 文件描述: 文件大小格式化工具类
 */

public class FileSizeFormat {

    /**
     * 文件大小格式化
     */
    public static String formatFileSize(long byteCount) {
        String sign = "";
        if (byteCount < 0) {
            sign = "-";
            byteCount = -byteCount;
        }

        final String B = "B";
        final String KB = "KB";
        final String MB = "MB";
        final String GB = "GB";
        final String TB = "TB";
        final String PB = "PB";

        float result = byteCount;
        long scale = 1;
        String suffix = B;
        // A step happens only while the value exceeds 900, so 900 bytes stays "900 B" but 950
        // bytes becomes "0.93 KB", and 1,000,000 bytes goes through 976.56 KB to "0.95 MB".
        if (result > 900) {
            result = result / 1024;
            scale *= 1024;
            suffix = KB;
        }
        if (result > 900) {
            result = result / 1024;
            scale *= 1024;
            suffix = MB;
        }
        if (result > 900) {
            result = result / 1024;
            scale *= 1024;
            suffix = GB;
        }
        if (result > 900) {
            result = result / 1024;
            scale *= 1024;
            suffix = TB;
        }
        if (result > 900) {
            result = result / 1024;
            scale *= 1024;
            suffix = PB;
        }

        // 未换算单位或数值不小于 100 时不保留小数
        String format = "%.2f";
        // Plain bytes and values of 100 or more drop the decimals: 150,000 bytes is 146.48 KB,
        // shown as "146 KB". String.format uses the default locale, so the decimal separator can
        // vary.
        if (scale == 1 || result >= 100) {
            format = "%.0f";
        }
        String value = String.format(format, result);
        return sign + value + " " + suffix;
    }

    /**
     * Context 版本
     */
    public static String formatFileSizeWithContext(Context context, long size) {
        // The context argument is not used.
        return formatFileSize(size);
    }
}
