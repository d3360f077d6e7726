/*
 * Persists DraneTra state in the "pro_pass_data" MMKV instance and combines it with the config
 * from DraneTraConfigManager to decide what to show. Stored values cover the permanent and limited
 * DraneTra, the sign-in days and time, and a download counter. refreshDownloadStats copies that
 * counter from the config, and computeAvailableDownloads extrapolates it hour by hour from there.
 * Visibility checks read the config on each call and return false (or hidden) when it is null,
 * then weigh purchase state, permanent DraneTra, campaign windows and the device's country. Time
 * checks bucket epoch milliseconds into whole hours or days.
 */
package app.prefs;

import android.text.TextUtils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.bean.DraneTraConfig;
import com.tencent.mmkv.MMKV;

import app.billing.VipManager;
import app.config.DraneTraConfigManager;
import app.util.SimCountryUtils;

import java.util.Locale;

public class DraneTraStore {

    /**
     * Opened lazily by ensureOpen(); every accessor here that touches mmkv goes through it first.
     */
    public static MMKV mmkv;

    private static final long ONE_HOUR_MILLIS = 3600L * 1000;
    private static final long ONE_DAY_MILLIS = 24 * ONE_HOUR_MILLIS;
    private static final long ONE_WEEK_MILLIS = 7 * ONE_DAY_MILLIS;

    public static boolean readBoolean(String key, boolean b) {
        ensureOpen();
        return mmkv.getBoolean(key, b);
    }

    public static void writeBoolean(String key, boolean b) {
        ensureOpen();
        mmkv.putBoolean(key, b);
    }

    public static int readInt(String key, int def) {
        ensureOpen();
        return mmkv.getInt(key, def);
    }

    public static void writeInt(String key, int i) {
        ensureOpen();
        mmkv.putInt(key, i);
    }

    /**
     * A missing key comes back as the empty string, not null.
     */
    public static String readString(String key) {
        ensureOpen();
        return mmkv.getString(key, "");
    }

    public static void writeString(String key, String s) {
        ensureOpen();
        mmkv.putString(key, s);
    }

    public static void ensureOpen() {
        if (mmkv == null) {
            open();
        }
    }

    /**
     * Synchronized with a second null check, so racing first calls create one instance. If
     * creation throws, mmkv stays null and the next access tries again.
     */
    public static synchronized void open() {
        if (mmkv == null) {
            try {
                mmkv = MMKV.mmkvWithID("pro_pass_data");

            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    public static boolean isNewDraneTraEnabled() {
        return readBoolean("NEW_PRO_PASS", false);
    }

    public static int getSignInDays() {
        return readInt("SIGN_IN_DAYS", 0);
    }

    public static long getSignInTime() {
        ensureOpen();
        return mmkv.getLong("SIGN_IN_TIME", 0);
    }

    public static int getDownloadCount() {
        ensureOpen();
        return mmkv.getInt("DOWNLOAD_COUNT", 0);
    }


    public static int getDailyDownloadCount() {
        ensureOpen();
        return mmkv.getInt("DAILY_DOWNLOAD_COUNT", 0);
    }

    public static int getDailyDownloadAverage() {
        // Divides by 24 and floors, giving a per-hour share of the daily figure: 100 gives 4, and
        // anything under 24 gives 0.
        return (int) Math.floor(getDailyDownloadCount() / 24.0);
    }

    public static long getDownloadCountUpdateTime() {
        ensureOpen();
        return mmkv.getLong("DOWNLOAD_COUNT_UPDATE_TIME", 0);
    }

    public static void setDownloadCount(int count) {
        ensureOpen();
        mmkv.putLong("DOWNLOAD_COUNT", count);
    }

    public static void setDownloadCountUpdateTime(long time) {
        ensureOpen();
        mmkv.putLong("DOWNLOAD_COUNT_UPDATE_TIME", time);
    }

    public static void setDailyDownloadCount(int count) {
        ensureOpen();
        mmkv.putLong("DAILY_DOWNLOAD_COUNT", count);
    }

    public static boolean isPermanentDraneTra() {
        ensureOpen();
        return mmkv.getBoolean("PERMANENT_PRO_PASS", false);
    }

    public static long getLimitDraneTraTime() {
        ensureOpen();
        return mmkv.getLong("LIMIT_PRO_PASS_TIME", 0);
    }

    public static long getRandomDownloadCountTime() {
        ensureOpen();
        return mmkv.getLong("RANDOM_DOWNLOAD_COUNT_TIME", 0);
    }

    public static int getRandomDownloadCount() {
        ensureOpen();
        return mmkv.getInt("RANDOM_DOWNLOAD_COUNT", 0);
    }

    /**
     * Whole hours from from to to, truncated, and 0 when to is not later. Example: 150 minutes
     * apart gives 2.
     */
    public static int hoursBetween(long from, long to) {
        if (to <= from) {
            return 0;
        }
        return (int) ((to - from) / ONE_HOUR_MILLIS);
    }

    /**
     * Compares whole days since the epoch, so the day boundary is UTC midnight rather than local
     * midnight.
     */
    public static boolean isSameDay(long timeA, long timeB) {
        return timeA / ONE_DAY_MILLIS == timeB / ONE_DAY_MILLIS;
    }

    public static boolean hasPermanentDraneTra() {
        return isPermanentDraneTra();
    }

    public static void setRandomDownloadCountTime(long time) {
        ensureOpen();
        mmkv.putLong("RANDOM_DOWNLOAD_COUNT_TIME", time);
    }

    public static void setPermanentDraneTra(boolean b) {
        ensureOpen();
        mmkv.putBoolean("PERMANENT_PRO_PASS", b);
    }

    public static void setRandomDownloadCount(int count) {
        ensureOpen();
        // The stored random count is capped at the hourly average, so with a daily count of 240 a
        // request for 15 stores 10.
        mmkv.putInt("RANDOM_DOWNLOAD_COUNT", Math.min(count, getDailyDownloadAverage()));
    }

    public static int readIntOrZero(String key) {
        return readInt(key, 0);
    }

    /**
     * Starts from the last synced count and adds the hourly average for each full hour since the
     * sync time. Example: a count of 5000, a daily figure of 240 (average 10) and a sync 3 hours
     * ago give 5030. The random count is added on top if it was set within the current hour.
     */
    public static int computeAvailableDownloads() {
        int dailyAverage = getDailyDownloadAverage();
        long now = System.currentTimeMillis();
        int hoursSinceUpdate = hoursBetween(getDownloadCountUpdateTime(), now);
        int computed = getDownloadCount() + dailyAverage * hoursSinceUpdate;
        if (isSameHour(now, getRandomDownloadCountTime())) {
            computed += getRandomDownloadCount();
        }
        return Math.min(computed, 999_000);
    }

    /**
     * Uses the same whole-hour bucketing as hoursBetween, so the hour changes on epoch hour
     * boundaries.
     */
    public static boolean isSameHour(long timeA, long timeB) {
        return timeA / ONE_HOUR_MILLIS == timeB / ONE_HOUR_MILLIS;
    }

    public static void incrementLaunchCount() {
        int launchCount = readInt("LAUNCH_TIME", 0) + 1;
        writeInt("LAUNCH_TIME", launchCount);
    }

    /**
     * Copies the config's download totals and its updateTime into storage. This restarts the
     * extrapolation in computeAvailableDownloads from that time.
     */
    public static void refreshDownloadStats() {
        DraneTraConfig config = DraneTraConfigManager.getInstance().getDraneTraConfig();
        if (config == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long updateTime = config.updateTime;
        // Stored values only change once the config's update time has arrived.
        if (now < updateTime) {
            return;
        }
        setDownloadCount(config.downloads);
        setDownloadCountUpdateTime(updateTime);
        setDailyDownloadCount(config.dailyDownloads);
    }

    /**
     * Active with a permanent DraneTra, or when the stored limited time falls on the current UTC
     * day.
     */
    public static boolean hasActiveDraneTra() {
        if (hasPermanentDraneTra()) {
            return true;
        }
        long limitDraneTraTime = getLimitDraneTraTime();
        long nowTime = System.currentTimeMillis();
        return isSameDay(limitDraneTraTime, nowTime);
    }

    /**
     * The checks run in order: an open purchase, a sprint campaign past its endTime and a
     * permanent DraneTra each hide it before the config flag is consulted.
     */
    public static boolean shouldShowDraneTra() {
        if (VipManager.getInstance().isPurchaseOpen()) {
            return false;
        }
        DraneTraConfig config = DraneTraConfigManager.getInstance().getDraneTraConfig();
        if (config == null) {
            return false;
        }
        //兼容大促结束
        if (config.showSprintActivity && System.currentTimeMillis() >= config.endTime) {
            return false;
        }
        //已经激活过 pro pass 不显示
        if (hasPermanentDraneTra()) {
            return false;
        }
        return config.showDraneTra;
    }

    /**
     * Hidden when no config is loaded. Unlike shouldShowDraneTra, this ignores purchase and
     * permanent state.
     */
    public static boolean isDraneTraHidden() {
        DraneTraConfig config = DraneTraConfigManager.getInstance().getDraneTraConfig();
        if (config == null) {
            return true;
        }
        return !config.showDraneTra;
    }

    /**
     * Splits the remaining seconds into seconds, minutes, hours and days, padding the first three
     * to two digits. Example: 90061 s left gives 1 day and "01", "01", "01", formatted with the
     * week string. Under one day, the day string is used with only hours, minutes and seconds.
     */
    public static String getRamadanCountdownText() {
        String hour, min, sec;
        DraneTraConfig config = DraneTraConfigManager.getInstance().getDraneTraConfig();
        if (config == null) {
            return "";
        }
        long endTimeSeconds = (config.getRamadanEndTime() - System.currentTimeMillis()) / 1000;
        // Once the end time has passed, the day string shows all zeros.
        if (endTimeSeconds <= 0) {
            return String.format(Locale.US, App.appContext.getString(R.string.ramadan_dialog_count_down_day), "00", "00", "00");
        }
        sec = String.valueOf(endTimeSeconds % 60);
        if (sec.length() == 1) {
            sec = "0" + sec;
        }
        endTimeSeconds = endTimeSeconds / 60;
        min = String.valueOf(endTimeSeconds % 60);
        if (min.length() == 1) {
            min = "0" + min;
        }
        endTimeSeconds = endTimeSeconds / 60;
        hour = String.valueOf(endTimeSeconds % 24);
        if (hour.length() == 1) {
            hour = "0" + hour;
        }
        endTimeSeconds = endTimeSeconds / 24;
        if (endTimeSeconds == 0) {
            return String.format(Locale.US, App.appContext.getString(R.string.ramadan_dialog_count_down_day), hour, min, sec);
        }
        // The value passed here is the whole-day count, without padding.
        String week = String.valueOf(endTimeSeconds);
        return String.format(Locale.US, App.appContext.getString(R.string.ramadan_dialog_count_down_week), week, hour, min, sec);
    }

    public static boolean isRamadanEndingWithinDay() {
        if (!isRamadanPromoEligible()) {
            return false;
        }
        DraneTraConfig config = DraneTraConfigManager.getInstance().getDraneTraConfig();
        if (config == null) {
            return false;
        }
        // Eligibility already requires now to be inside the period, so this is true only in the
        // final 24 hours before the end time.
        return System.currentTimeMillis() + ONE_DAY_MILLIS >= config.getRamadanEndTime();
    }

    public static boolean isRamadanEndingWithinWeek() {
        if (!isRamadanPromoEligible()) {
            return false;
        }
        DraneTraConfig config = DraneTraConfigManager.getInstance().getDraneTraConfig();
        if (config == null) {
            return false;
        }
        return System.currentTimeMillis() + ONE_WEEK_MILLIS >= config.getRamadanEndTime();
    }

    /**
     * Signed in today when the stored sign-in time falls on the same UTC day as now; an unset time
     * of 0 never matches.
     */
    public static boolean isSignedInToday() {
        long lastSignInDay = getSignInTime();
        long today = System.currentTimeMillis();
        return isSameDay(lastSignInDay, today);
    }

    /**
     * Same test as isRamadanPromoEligible, without the purchase and permanent DraneTra checks.
     */
    public static boolean isRamadanPromoVisible() {
        DraneTraConfig config = DraneTraConfigManager.getInstance().getDraneTraConfig();
        if (config == null) {
            return false;
        }
        if (config.showDraneTra) {
            return false;
        }
        long now = System.currentTimeMillis();
        return config.isShowRamadan() && isRamadanPeriod(now) && isNonDevelopedCountry();
    }

    public static boolean isRamadanPromoEligible() {
        if (VipManager.getInstance().isPurchaseOpen()) {
            return false;
        }
        if (hasPermanentDraneTra()) {
            return false;
        }
        DraneTraConfig config = DraneTraConfigManager.getInstance().getDraneTraConfig();
        if (config == null) {
            return false;
        }
        if (config.showDraneTra) {
            return false;
        }
        long now = System.currentTimeMillis();
        return config.isShowRamadan() && isRamadanPeriod(now) && isNonDevelopedCountry();
    }

    public static boolean isRamadanPeriod(long time) {
        DraneTraConfig config = DraneTraConfigManager.getInstance().getDraneTraConfig();
        if (config == null) {
            return false;
        }
        // Both ends are inclusive.
        return time >= config.getRamadanStartTime() && time <= config.getRamadanEndTime();
    }

    /**
     * The device's country (as isNonDevelopedCountry reads it) is in the config's developed-country
     * list; false without a config.
     */
    public static boolean isDevelopedCountry() {
        return DraneTraConfigManager.getInstance().getDraneTraConfig() != null && !isNonDevelopedCountry();
    }

    public static boolean isNonDevelopedCountry() {
        DraneTraConfig config = DraneTraConfigManager.getInstance().getDraneTraConfig();
        if (config == null) {
            return false;
        }
        // The SIM country code is preferred, and the default locale's country is the fallback when
        // it is empty.
        String code = SimCountryUtils.getSimCountryCode();
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        // Counts as non-developed when no code is found or the config has no developed list, so
        // those cases allow the promo.
        return TextUtils.isEmpty(code) || config.getDevelopedCountryIso() == null || !config.getDevelopedCountryIso().contains(code);
    }
}
