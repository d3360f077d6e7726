/*
 * Formats a millisecond duration as zero-padded minutes and seconds, rounding or flooring the
 * seconds part.
 */
package app.util;

/**
 * 文件描述: 时长格式化
 */

public class DurationFormat {
    /**
     * 将毫秒时长格式化为 "mm:ss" 格式
     *
     * @param durationInMillis 时长（毫秒）
     * @return 格式化后的时长字符串 (mm:ss)
     */
    public static String formatDuration(long durationInMillis) {
        return formatDurationWithRounding(durationInMillis, true);
    }

    public static String formatDurationWithRounding(long durationInMillis, boolean round) {
        // 转换为分钟和秒
        long minutes = durationInMillis / (1000 * 60);
        float seconds = (durationInMillis % (1000 * 60)) / 1000f;
        seconds = round ? Math.round(seconds) : (float) Math.floor(seconds);
        // Rounding can reach 60, which is carried into minutes: 119,600 ms is 1 minute and 59.6 s,
        // rounded to 60, giving "02:00"; without rounding it is "01:59". Minutes above 99 print
        // all their digits.
        if (seconds == 60f) {
            minutes += 1;
            seconds = 0;
        }
        String display = "";
        display += minutes < 10 ? "0" + minutes + ":" : minutes + ":";
        display += seconds < 10 ? "0" + (int) seconds : (int) seconds;
        return display;
    }
}
