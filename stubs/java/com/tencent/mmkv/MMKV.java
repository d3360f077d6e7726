// Stand-in for Tencent MMKV (com.tencent:mmkv), whose native library exists only for Android. Each
// store (mmapID) keeps its values in memory and writes them to a file under the root directory on
// every change, so they are there again after the app restarts. Called members only.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MMKV implements SharedPreferences, SharedPreferences.Editor {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;
    private static final String DEFAULT_ID = "mmkv.default";
    private static final Map<String, MMKV> instances = new HashMap<>();
    private static String rootDir;

    private final String mmapID;
    private final File file;
    private final HashMap<String, Object> values;

    private MMKV(String mmapID, File file) {
        this.mmapID = mmapID;
        this.file = file;
        this.values = load(file);
    }

    public static String initialize(Context context) {
        return initialize(context.getFilesDir().getAbsolutePath() + "/mmkv");
    }

    public static synchronized String initialize(String root) {
        new File(root).mkdirs();
        rootDir = root;
        return rootDir;
    }

    public static String getRootDir() {
        return rootDir;
    }

    /** Closes every open store; the next mmkvWithID reads its file again. */
    public static synchronized void onExit() {
        instances.clear();
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID(DEFAULT_ID);
    }

    public static MMKV mmkvWithID(String mmapID, int mode) {
        return mmkvWithID(mmapID);
    }

    public static synchronized MMKV mmkvWithID(String mmapID) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        MMKV kv = instances.get(mmapID);
        if (kv == null) {
            kv = new MMKV(mmapID, new File(rootDir, mmapID));
            instances.put(mmapID, kv);
        }
        return kv;
    }

    public String mmapID() {
        return mmapID;
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> load(File file) {
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (HashMap<String, Object>) in.readObject();
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                e.printStackTrace();
            }
        }
        return new HashMap<>();
    }

    private synchronized boolean set(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        return save();
    }

    private synchronized boolean save() {
        File tmp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(values);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return tmp.renameTo(file);
    }

    private synchronized Object get(String key) {
        return values.get(key);
    }

    // ---- encode / decode ----

    public boolean encode(String key, boolean value) { return set(key, value); }
    public boolean encode(String key, int value) { return set(key, value); }
    public boolean encode(String key, long value) { return set(key, value); }
    public boolean encode(String key, float value) { return set(key, value); }
    public boolean encode(String key, double value) { return set(key, value); }
    public boolean encode(String key, String value) { return set(key, value); }
    public boolean encode(String key, byte[] value) { return set(key, value); }
    public boolean encode(String key, Set<String> value) { return set(key, value == null ? null : new HashSet<>(value)); }

    public boolean decodeBool(String key) { return decodeBool(key, false); }
    public boolean decodeBool(String key, boolean def) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    public int decodeInt(String key) { return decodeInt(key, 0); }
    public int decodeInt(String key, int def) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    public long decodeLong(String key) { return decodeLong(key, 0L); }
    public long decodeLong(String key, long def) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    public float decodeFloat(String key) { return decodeFloat(key, 0f); }
    public float decodeFloat(String key, float def) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).floatValue() : def;
    }

    public double decodeDouble(String key, double def) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    public String decodeString(String key) { return decodeString(key, null); }
    public String decodeString(String key, String def) {
        Object v = get(key);
        return v instanceof String ? (String) v : def;
    }

    public byte[] decodeBytes(String key) {
        Object v = get(key);
        return v instanceof byte[] ? (byte[]) v : null;
    }

    @SuppressWarnings("unchecked")
    public Set<String> decodeStringSet(String key, Set<String> def) {
        Object v = get(key);
        return v instanceof Set ? new HashSet<>((Set<String>) v) : def;
    }

    public boolean containsKey(String key) {
        return get(key) != null;
    }

    public void removeValueForKey(String key) {
        set(key, null);
    }

    public synchronized void clearAll() {
        values.clear();
        save();
    }

    /** Copies every entry of preferences into this store; returns how many were copied. */
    public int importFromSharedPreferences(SharedPreferences preferences) {
        Map<String, ?> all = preferences.getAll();
        synchronized (this) {
            for (Map.Entry<String, ?> e : all.entrySet()) {
                Object v = e.getValue();
                if (v instanceof Set) {
                    v = new HashSet<>((Set<?>) v);
                }
                if (v instanceof Serializable) {
                    values.put(e.getKey(), v);
                }
            }
            save();
        }
        return all.size();
    }

    // ---- SharedPreferences ----

    @Override public synchronized Map<String, ?> getAll() { return new HashMap<>(values); }
    @Override public String getString(String key, String def) { return decodeString(key, def); }
    @Override public Set<String> getStringSet(String key, Set<String> def) { return decodeStringSet(key, def); }
    @Override public int getInt(String key, int def) { return decodeInt(key, def); }
    @Override public long getLong(String key, long def) { return decodeLong(key, def); }
    @Override public float getFloat(String key, float def) { return decodeFloat(key, def); }
    @Override public boolean getBoolean(String key, boolean def) { return decodeBool(key, def); }
    @Override public boolean contains(String key) { return containsKey(key); }
    @Override public Editor edit() { return this; }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("Not support for MMKV");
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("Not support for MMKV");
    }

    // ---- SharedPreferences.Editor: every change is written at once ----

    @Override public Editor putString(String key, String value) { encode(key, value); return this; }
    @Override public Editor putStringSet(String key, Set<String> value) { encode(key, value); return this; }
    @Override public Editor putInt(String key, int value) { encode(key, value); return this; }
    @Override public Editor putLong(String key, long value) { encode(key, value); return this; }
    @Override public Editor putFloat(String key, float value) { encode(key, value); return this; }
    @Override public Editor putBoolean(String key, boolean value) { encode(key, value); return this; }
    @Override public Editor remove(String key) { removeValueForKey(key); return this; }
    @Override public Editor clear() { clearAll(); return this; }
    @Override public boolean commit() { return true; }
    @Override public void apply() { }
}
