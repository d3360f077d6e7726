/*
 * Keeps small per-user values (flags, counters, experiment numbers and a timestamp) in one MMKV
 * instance with the ID "user_data", reached only through static methods. The shared static store
 * is opened lazily: each method first makes sure initStore has run, so callers need no setup call.
 * Typed getters pass a default that applies when a key has never been written. The experiment
 * getters create and save their number on the first read, so later reads return the same value.
 * The short methods at the end forward to the key-specific ones under the names the screens use.
 */
package app.prefs;

import com.tencent.mmkv.MMKV;

public class UserDataStore {

    /**
     * Shared by every method and null until initStore succeeds; it is public and static, so code
     * elsewhere can also read or replace it directly.
     */
    public static MMKV store;

    public static void setDontShowMemoryWarning(boolean isDontShow) {
        if (store == null) {
            initStore();
        }
        store.putBoolean("user_dont_show_memory_warning", isDontShow);
    }

    public static void setMemoryWarningTimes(int times) {
        if (store == null) {
            initStore();
        }
        store.putInt("show_memory_warning_times", times);
    }

    public static void setMemoryWarningTimesPerWeek(int timesPerWeek) {
        if (store == null) {
            initStore();
        }
        store.putInt("show_memory_warning_times_per_week", timesPerWeek);
    }

    public static void setMemoryWarningWeek(int week) {
        if (store == null) {
            initStore();
        }
        store.putInt("show_memory_warning_week", week);
    }

    public static boolean isDontShowMemoryWarning() {
        if (store == null) {
            initStore();
        }
        return store.getBoolean("user_dont_show_memory_warning", true);
    }

    /**
     * Returns the count after adding one, so the first call on a fresh store reads the default 0,
     * writes 1 and returns 1. It reuses getLaunchTimes, so both read the same key with the same
     * default.
     */
    public static int incrementLaunchTimes() {
        if (store == null) {
            initStore();
        }

        int count = getLaunchTimes();
        count = count + 1;
        store.putInt("launch_times", count);

        return count;
    }

    /**
     * Same read-add-write as incrementLaunchTimes on "save_times", but returns nothing; callers
     * read the new value through getSaveTimes.
     */
    public static void incrementSaveTimes() {
        if (store == null) {
            initStore();
        }

        int count = getSaveTimes();
        count = count + 1;
        store.putInt("save_times", count);
    }

    /**
     * Generic accessor for keys not named in this class; like the key-specific getters it opens
     * the store first and returns defaultValue when the key is absent.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        if (store == null) initStore();

        return store.getBoolean(key, defaultValue);
    }

    /**
     * 相机保存广告实验的随机数(0-99)，首次调用时生成并保存
     */
    public static float getCameraSaveAdTestNum() {
        if (store == null) {
            initStore();
        }

        int t;
        // contains is checked before reading, so the 100 passed to getInt is a fallback a present
        // key never yields, and the value returned is the one saved on the first call.
        if (store.contains("camera_save_ad_test_num")) {
            t = store.getInt("camera_save_ad_test_num", 100);
        } else {
            // Math.random gives a double in [0, 1); times 100 and truncated by the cast this lands
            // in 0..99, e.g. 0.537 becomes 53.7 and then 53. It is saved at once so every later
            // call returns the same number.
            t = (int) (Math.random() * 100);
            store.putInt("camera_save_ad_test_num", t);
        }
        return t;
    }

    /**
     * 滤镜界面UI实验的随机数(0-99)，首次调用时生成并保存
     */
    public static float getFilterUiTestNum() {
        if (store == null) {
            initStore();
        }

        int t;
        if (store.contains("filter_ui_test_num")) {
            t = store.getInt("filter_ui_test_num", 100);
        } else {
            t = (int) (Math.random() * 100);
            store.putInt("filter_ui_test_num", t);
        }
        return t;
    }

    public static int getInt(String key, int defaultValue) {
        if (store == null) initStore();

        return store.getInt(key, defaultValue);
    }

    public static int getLaunchTimes() {
        if (store == null) {
            initStore();
        }

        return store.getInt("launch_times", 0);
    }

    public static long getLong(String key, long defaultValue) {
        if (store == null) initStore();

        return store.getLong(key, defaultValue);
    }

    public static int getUserLowMemoryTimes() {
        if (store == null) {
            initStore();
        }
        return store.getInt("user_low_memory_times", 0);
    }

    /**
     * 0-99的一个随机数
     */
    public static float getLuckyNum() {
        if (store == null) {
            initStore();
        }

        int t;
        if (store.contains("lucky_num")) {
            t = store.getInt("lucky_num", 100);
        } else {
            t = (int) (Math.random() * 100);
            store.putInt("lucky_num", t);
        }

        return t;
    }

    public static int getSaveTimes() {
        if (store == null) {
            initStore();
        }

        return store.getInt("save_times", 0);
    }

    public static boolean isShowBeautyBodyManualToast() {
        // Calls initStore without the null test used elsewhere; initStore tests for null itself,
        // so repeated calls do not reopen the store.
        initStore();
        return store.getBoolean("show_beauty_body_manual_toast", false);
    }

    public static boolean isShowEditSaveTemplateTag() {
        initStore();
        return store.getBoolean("show_edit_save_template_tag", true);
    }

    public static int getShowMemoryWarningTimes() {
        if (store == null) {
            initStore();
        }
        return store.getInt("show_memory_warning_times", 0);
    }

    public static int getShowMemoryWarningTimesPerWeek() {
        if (store == null) {
            initStore();
        }
        return store.getInt("show_memory_warning_times_per_week", 0);
    }

    public static int getShowMemoryWarningWeek() {
        if (store == null) {
            initStore();
        }
        return store.getInt("show_memory_warning_week", 0);
    }

    /**
     * 模板入口实验的随机数(0-99)，首次调用时生成并保存
     */
    public static float getShowTemplateEnterNum() {
        if (store == null) {
            initStore();
        }

        int t;
        if (store.contains("show_template_enter_num")) {
            t = store.getInt("show_template_enter_num", 100);
        } else {
            t = (int) (Math.random() * 100);
            store.putLong("show_template_enter_num", t);
        }
        return t;
    }

    /**
     * synchronized so two threads arriving with a null store open it only once; the inner null
     * test makes later calls return at once. If mmkvWithID throws, the exception is caught, store
     * stays null and the next call tries again.
     */
    public static synchronized void initStore() {
        if (store == null) {
            try {
                store = MMKV.mmkvWithID("user_data");
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Bumps the launch counter, writes the install version only if none is saved yet, and sets the
     * questionnaire-entered flag to false on every call. Returns the count from
     * incrementLaunchTimes.
     */
    public static int recordLaunch() {
        int launchTimes = incrementLaunchTimes();
        recordInstallVersion();
        setRewardRateQuestionnaireEntered(false);
        return launchTimes;
    }

    public static void putBoolean(String key, boolean b) {
        if (store == null) initStore();

        store.putBoolean(key, b);
    }

    public static void putInt(String key, int n) {
        if (store == null) initStore();

        store.putInt(key, n);
    }

    public static void putLong(String key, long l) {
        if (store == null) initStore();

        store.putLong(key, l);
    }

    /**
     * True while no more than 30 days have passed since the millisecond time stored under
     * "REMOVE_AD_TIME". The gap is 30*24*60*60*1000 = 2,592,000,000 ms, which exceeds the int
     * range, so the final 1000L makes the last multiplication long. With no stored time the value
     * is 0, and 0 + gap lies far in the past, so the result is false.
     */
    public static boolean isAdRemoved() {
        final long gap = 30 * 24 * 60 * 60 * 1000L;
        long time = getLong("REMOVE_AD_TIME", 0);
        return (time + gap) >= System.currentTimeMillis();
    }

    /**
     * 记录安装时所用版本
     */
    public static void recordInstallVersion() {
        if (store == null) {
            initStore();
        }
        // The second null test covers an open that failed; contains guards the write so the first
        // value recorded is kept on later calls.
        if (store != null && !store.contains("install_versioncode")) {
            store.putInt("install_versioncode", 103);
        }
    }

    public static void hideEditSaveTemplateTag() {
        initStore();
        store.putBoolean("show_edit_save_template_tag", false);
    }

    public static void setUserLowMemoryTimes(int times) {
        if (store == null) {
            initStore();
        }
        store.putInt("user_low_memory_times", times);
    }

    public static void setRewardRateQuestionnaireEntered(boolean entered) {
        if (store == null) {
            initStore();
        }
        store.putBoolean("reward_rate_questionnaire_entered", entered);
    }

    public static void markBeautyBodyManualToastShown() {
        initStore();
        store.putBoolean("show_beauty_body_manual_toast", true);
    }

    // The names the screens call, for the keys above. The low-memory tip is enabled while
    // "user_dont_show_memory_warning" holds true, its default.
    public static boolean isLowMemoryTipEnabled() { return isDontShowMemoryWarning(); }
    /**
     * Writes the same key its getter reads, so enabling saves true there.
     */
    public static void setLowMemoryTipEnabled(boolean enabled) { setDontShowMemoryWarning(enabled); }
    public static int getTotalTipCount() { return getShowMemoryWarningTimes(); }
    public static void setTotalTipCount(int times) { setMemoryWarningTimes(times); }
    public static int getWeeklyTipCount() { return getShowMemoryWarningTimesPerWeek(); }
    public static void setWeeklyTipCount(int times) { setMemoryWarningTimesPerWeek(times); }
    public static int getLastTipWeek() { return getShowMemoryWarningWeek(); }
    public static void setLastTipWeek(int week) { setMemoryWarningWeek(week); }
    public static int getLowMemoryTipCounter() { return getUserLowMemoryTimes(); }
    public static void setLowMemoryTipCounter(int times) { setUserLowMemoryTimes(times); }
    public static boolean isBodyManualToastShown() { return isShowBeautyBodyManualToast(); }
    public static void setBodyManualToastShown() { markBeautyBodyManualToastShown(); }
    public static boolean isTemplateNew() { return isShowEditSaveTemplateTag(); }
    public static void clearTemplateNew() { hideEditSaveTemplateTag(); }
}
