/*
 * Holds one entry (id, name, duration) of a list that is read once from a bundled JSON asset and
 * cached in a static field. getBeforeAfterModuleList checks the cache without locking and falls
 * back to the synchronized loadConfigList, which checks it again, so concurrent first callers
 * parse the file at most once. JSON binding fills instances through the no-argument constructor
 * and the setters.
 */
package com.weltetec.xt.activity.compare.module;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;

import app.util.AssetUtil;
import app.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BeforeAfterModule implements Serializable {

    private static final String MODULE_CONFIG_NAME = "config/beforeAfter/before_after_config.json";
    /**
     * Null until the first load. It is volatile so that a list published by loadConfigList is seen
     * by the unlocked read in getBeforeAfterModuleList. Nothing resets it.
     */
    private static volatile List<BeforeAfterModule> beforeAfterModuleList;
    private int id;
    private String name;
    private long duration;

    public BeforeAfterModule() {
    }

    public static List<BeforeAfterModule> getBeforeAfterModuleList() {
        if (beforeAfterModuleList == null) {
            loadConfigList();
        }
        return beforeAfterModuleList;
    }


    public synchronized static void loadConfigList() {
        if (beforeAfterModuleList != null) {
            return;
        }
        List<BeforeAfterModule> loadedList = new ArrayList<>();
        try {
            String json = AssetUtil.readAssetText(MODULE_CONFIG_NAME);
            //实例化泛型
            if (!TextUtils.isEmpty(json)) {
                List<BeforeAfterModule> itemList = JsonUtils.fromJson(json, new TypeReference<List<BeforeAfterModule>>() {
                });
                if (itemList != null) {
                    loadedList.addAll(itemList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Assigned even when reading or parsing throws or the asset is empty, so callers get an
        // empty list instead of null, and the load is never retried.
        beforeAfterModuleList = loadedList;
    }

    public long getDuration() {
        return duration;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BeforeAfterModule(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public BeforeAfterModule(BeforeAfterModule beforeAfterModule) {
        id = beforeAfterModule.id;
        name = beforeAfterModule.name;
        duration = beforeAfterModule.duration;
    }
}
