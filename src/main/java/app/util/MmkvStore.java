/*
 * Gives typed get and put access to one MMKV store chosen by ID, with fixed defaults (false, 0,
 * 0L, empty string) for missing keys or a missing store. The store handle is static, so requesting
 * a different ID builds a new instance and also switches every existing instance to that store.
 */
package app.util;

import com.tencent.mmkv.MMKV;

public class MmkvStore {

    public static MmkvStore instance;
    public static MMKV mmkv;

    public MmkvStore(String mmapId) {
        mmkv = MMKV.mmkvWithID(mmapId);
    }

    public static MmkvStore getInstance(String mmapId) {
        synchronized (MmkvStore.class) {
            // The null check short-circuits, so mmapID is read only once an instance, and with it
            // the static store, exists; asking again for the same ID reuses the current instance.
            if (instance == null || !mmkv.mmapID().equals(mmapId)) {
                instance = new MmkvStore(mmapId);
            }
        }
        return instance;
    }

    public Boolean getBoolean(String key) {
        if (mmkv == null) {
            return false;
        }
        return mmkv.decodeBool(key, false);
    }

    public Integer getInt(String key) {
        if (mmkv == null) {
            return 0;
        }
        return mmkv.decodeInt(key, 0);
    }

    public Long getLong(String key) {
        if (mmkv == null) {
            return 0L;
        }
        return mmkv.decodeLong(key, 0L);
    }

    public String getString(String key) {
        if (mmkv == null) {
            return "";
        }
        return mmkv.decodeString(key, "");
    }

    public void put(String key, Object object) {
        if (mmkv == null || object == null) {
            return;
        }
        if (object instanceof String) {
            mmkv.encode(key, (String) object);
        } else if (object instanceof Integer) {
            mmkv.encode(key, (int) (Integer) object);
        } else if (object instanceof Boolean) {
            mmkv.encode(key, (boolean) (Boolean) object);
        } else if (object instanceof Float) {
            mmkv.encode(key, (float) (Float) object);
        } else if (object instanceof Long) {
            mmkv.encode(key, (long) (Long) object);
        } else if (object instanceof Double) {
            mmkv.encode(key, (double) (Double) object);
        } else if (object instanceof byte[]) {
            mmkv.encode(key, (byte[]) object);
        } else {
            // Types not matched above are stored as their toString text, so they can be read back
            // only through getString.
            mmkv.encode(key, object.toString());
        }
    }
}
