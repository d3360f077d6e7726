package com.weltetec.xt.manager;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import app.util.MmkvStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The resources a user has marked as favourites, per resource type, newest first, kept in MMKV.
 */
public class CollectionManager {

    public static void addCollection(RES_TYPE type, String name) {
        addCollection(type.name(), name);
    }

    public static void addCollection(String key, String name) {
        List<String> names = getCollectedNames(key);
        names.remove(name);
        names.add(0, name);
        MmkvStore.getInstance("collection").put(key, JSON.toJSONString(names));
    }

    public static void removeCollection(RES_TYPE type, String name) {
        removeCollection(type.name(), name);
    }

    public static void removeCollection(String key, String name) {
        List<String> names = getCollectedNames(key);
        if (names.remove(name)) {
            MmkvStore.getInstance("collection").put(key, JSON.toJSONString(names));
        }
    }

    public static List<String> getCollectedNames(RES_TYPE type) {
        return getCollectedNames(type.name());
    }

    /**
     * Never returns null.
     */
    public static List<String> getCollectedNames(String key) {
        String string = MmkvStore.getInstance("collection").getString(key);
        if (TextUtils.isEmpty(string)) {
            return new ArrayList<>();
        }
        return JSON.parseArray(string, String.class);
    }

    public static void add(RES_TYPE type, String name) {
        addCollection(type, name);
    }

    public static void addCollect(RES_TYPE type, String name) {
        addCollection(type, name);
    }

    public static void remove(RES_TYPE type, String name) {
        removeCollection(type, name);
    }

    public static void removeCollect(RES_TYPE type, String name) {
        removeCollection(type, name);
    }

    public static List<String> getCollectedIds(RES_TYPE type) {
        return getCollectedNames(type);
    }

    public static List<String> getCollectionNames(RES_TYPE type) {
        return getCollectedNames(type);
    }

    public enum RES_TYPE {
        FILTER,
        EFFECT,
        TEMPLATE,
        TATTOO,
        CAM_FILTER,
        CAM_PATTERN,
        CAM_STYLE,
    }
}
