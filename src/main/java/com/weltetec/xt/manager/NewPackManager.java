/*
 * Records, for each key, a newest-first list of pack names as JSON in the "new_pack" MmkvStore
 * instance, and answers whether a folder's list holds a pack. addByKey and containsPack lower-case
 * the key, but getPacks uses the key as passed. A direct getPacks caller must therefore lower-case
 * the key to read the same list.
 */
package com.weltetec.xt.manager;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import app.util.MmkvStore;

import java.util.ArrayList;
import java.util.List;

public class NewPackManager {

    public static void addByType(RES_TYPE type, String pack) {
        addByKey(type.name().toLowerCase(), pack);
    }

    public static void addByKey(String key, String pack) {
        String string = MmkvStore.getInstance("new_pack").getString(key.toLowerCase());
        List<String> packList;
        if (TextUtils.isEmpty(string)) {
            packList = new ArrayList<>();
        } else {
            packList = JSON.parseArray(string, String.class);
        }

        // Removing before inserting at 0 moves an existing pack to the front instead of
        // duplicating it. The list has no size cap.
        packList.remove(pack);
        packList.add(0, pack);

        String jsonString = JSON.toJSONString(packList);
        MmkvStore.getInstance("new_pack").put(key.toLowerCase(), jsonString);
    }

    public static List<String> getPacks(String key) {
        String string = MmkvStore.getInstance("new_pack").getString(key);
        if (TextUtils.isEmpty(string)) {
            return new ArrayList<>();
        }
        return JSON.parseArray(string, String.class);
    }

    /**
     * A null or empty folder counts as containing every pack, so the method returns true without
     * reading storage.
     */
    public static boolean containsPack(String folder, String pack) {
        if (TextUtils.isEmpty(folder)) {
            return true;
        }
        List<String> packs = getPacks(folder.toLowerCase());
        return packs.contains(pack);
    }

    public enum RES_TYPE {
        FILTER,
        EFFECT,
        ABS,
        CLAVICLE,
        CLEAVAGE,
        TATTOO,
        BACKGROUND,
        MAIN,
        TEMPLATE,
    }
}
