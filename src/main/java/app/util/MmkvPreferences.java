/*
 * Lazily creates one process-wide wrapper around MMKV's default store and hands out
 * SharedPreferences backed by MMKV, moving any existing platform preferences of the same name into
 * it. If MMKV initialization returns no root directory, the wrapper stays unavailable and callers
 * get ordinary platform SharedPreferences instead.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.AppContextHolder;

import com.tencent.mmkv.MMKV;

public class MmkvPreferences {
    /**
     * Shared across instances, so MMKV.initialize runs only until it succeeds once; a null result
     * lets the next constructor try again.
     */
    public static volatile String rootDir = null;
    public static MmkvPreferences instance;
    public final MMKV mmkv;

    public MmkvPreferences(Context context) {
        if (rootDir == null) {
            rootDir = MMKV.initialize(context);
        }
        if (rootDir == null) {// MMKV初始化失败
            mmkv = null;
            return;
        }
        mmkv = MMKV.defaultMMKV();
    }

    public static MmkvPreferences getDefault() {
        return getInstance(AppContextHolder.context);
    }

    public static MmkvPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (MmkvPreferences.class) {
                if (instance == null) {
                    instance = new MmkvPreferences(context);
                }
            }
        }
        return instance;
    }

    public final boolean isAvailable() {
        return mmkv != null;
    }

    public SharedPreferences getMigratedPreferences(Context context, String name, int mode) {
        if (!isAvailable()) {
            return context.getSharedPreferences(name, mode);
        }
        // Each call copies the platform preferences file into MMKV and then clears it, so
        // afterwards the values live only in the MMKV store.
        String mmapName = "SharedPreferences_Migrated_" + name;
        MMKV mmkv = MMKV.mmkvWithID(mmapName, mode);
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(name, mode);
            if (sp != null) {
                mmkv.importFromSharedPreferences(sp);
                sp.edit().clear().apply();
            }
        }
        return mmkv;
    }

    public SharedPreferences getSharedPreferences(String name, int mode) {
        return getMigratedPreferences(AppContextHolder.context, name, mode);
    }
}
