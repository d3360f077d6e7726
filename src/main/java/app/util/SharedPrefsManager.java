package app.util;

import android.content.Context;

/**
 * The MMKV-backed SharedPreferences source under the name most of its callers use. It shares
 * MmkvPreferences' root directory and single instance.
 */
public class SharedPrefsManager extends MmkvPreferences {

    public SharedPrefsManager(Context context) {
        super(context);
    }

    public static MmkvPreferences getInstance() {
        return getDefault();
    }
}
