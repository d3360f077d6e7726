/*
 * Reads the week number of a date and formats epoch-millisecond timestamps, both following the
 * device's default locale and time zone.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtils {
    public static int currentWeekOfYear() {
        Date date = new Date();
        return getWeekOfYear(date);
    }

    public static int getWeekOfYear(Date dateTime) {
        java.util.GregorianCalendar calendar = new java.util.GregorianCalendar();
        calendar.setTime(dateTime);
        // Week numbering depends on the default locale's first day of the week and on its minimal
        // days in the first week.
        return calendar.get(java.util.Calendar.WEEK_OF_YEAR);
    }

    public static String formatTimestamp(long timestamp, String pattern) {
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(date);
    }
}
