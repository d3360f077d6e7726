/*
 * Keeps, for each key, a most-recent-first list of LastEditBean entries stored as a JSON string in
 * the "last_edit" MmkvStore instance. Writes go through saveEdit, which reads the stored list,
 * puts the new entry at the front, trims the list and writes it back. Reads go through getByKeyAs.
 * The RES_TYPE overloads use the constant's name as the key, so saveByType(ABS, …) and
 * getByKey("ABS") reach the same list.
 */
package com.weltetec.xt.manager;

import com.alibaba.fastjson.JSON;
import com.weltetec.xt.bean.LastEditBean;

import app.util.MmkvStore;

import java.util.ArrayList;
import java.util.List;

public class LastEditManager {

    public static void saveByType(RES_TYPE type, LastEditBean lastEditBean) {
        saveByKey(type.name(), lastEditBean);
    }

    public static void saveByKey(String key, LastEditBean lastEditBean) {
        saveEdit(key, lastEditBean, LastEditBean.class);
    }

    /**
     * An older entry with the same name is removed before the new one goes to index 0. Saving "b"
     * into [a, b, c] gives [b, a, c], so one save never leaves two entries with that name.
     */
    public static <T extends LastEditBean> void saveEdit(String key, T lastEditBean, Class<T> clz) {
        List<T> lastEdits = JSON.parseArray(MmkvStore.getInstance("last_edit").getString(key), clz);
        if (lastEdits == null) {
            lastEdits = new ArrayList<>();
        }
        int writeIndex = -1;
        for (T edit : lastEdits) {
            // The new bean's getName() is dereferenced, so a bean with a null name throws a
            // NullPointerException here.
            if (lastEditBean.getName().equals(edit.getName())) {
                writeIndex = lastEdits.indexOf(edit);
                break;
            }
        }
        if (writeIndex != -1) {
            lastEdits.remove(writeIndex);
        }
        lastEdits.add(0, lastEditBean);
        // keep at most the 15 most recent edits
        if (lastEdits.size() > 15) {
            // subList returns a view of at most 15 items. It is serialized right away, and items
            // past index 14 are dropped from storage.
            lastEdits = lastEdits.subList(0, 15);
        }
        String string = JSON.toJSONString(lastEdits);
        MmkvStore.getInstance("last_edit").put(key, string);
    }

    public static List<LastEditBean> getByType(RES_TYPE type) {
        return getByKeyAs(type.name(), LastEditBean.class);
    }

    public static <T extends LastEditBean> List<T> getByTypeAs(RES_TYPE type, Class<T> clz) {
        return getByKeyAs(type.name(), clz);
    }

    public static List<LastEditBean> getByKey(String key) {
        return getByKeyAs(key, LastEditBean.class);
    }

    /**
     * A key with no stored value, or one that parses to null, yields a fresh empty list, so
     * callers can iterate without a null check.
     */
    public static <T extends LastEditBean> List<T> getByKeyAs(String key, Class<T> clz) {
        List<T> edits = JSON.parseArray(MmkvStore.getInstance("last_edit").getString(key), clz);
        if (edits != null) {
            return edits;
        }
        return new ArrayList<>();
    }

    public enum RES_TYPE {
        FILTER,
        EFFECT,
        ABS,
        CLAVICLE,
        CLEAVAGE,
        TATTOO,
        BACKGROUND,
        CAM_FILTER,
        CAM_STYLE_EFFECT,
        CAM_PATTERN,
        TEMPLATE
    }
}
