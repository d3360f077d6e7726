/*
 * Keeps counters and flags in the "function_data" MMKV instance. initCounters opens the store and
 * adds one to both the pro-dialog and sale-dialog counters. Each increment method reads the
 * current value (0 when unset), adds one, writes it back and returns the new count; for example, a
 * stored 2 becomes 3.
 */
package app.prefs;

import com.tencent.mmkv.MMKV;

public class FunctionDataStore {

    public static MMKV mmkv;

    public static void initCounters() {
        open();
        incrementProDialogCount();
        incrementSaleDialogCount();
    }

    public static boolean writeBoolean(String key, boolean value) {
        if (mmkv == null) {
            open();
        }
        return mmkv.encode(key, value);
    }

    public static boolean readBoolean(String key, boolean b) {
        if (mmkv == null) {
            open();
        }
        return mmkv.decodeBool(key, b);
    }

    public static int incrementProDialogCount() {
        if (mmkv == null) {
            open();
        }
        String key = "pro_dialog";
        int count = mmkv.decodeInt(key, 0) + 1;
        mmkv.encode(key, count);
        return count;
    }

    public static int incrementSaleDialogCount() {
        if (mmkv == null) {
            open();
        }
        String key = "sale_dialog";
        int count = mmkv.getInt(key, 0) + 1;
        mmkv.encode(key, count);
        return count;
    }

    public static synchronized void open() {
        if (mmkv == null) {
            try {
                mmkv = MMKV.mmkvWithID("function_data");
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }
}
