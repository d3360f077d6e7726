/*
 * Per-round state holding an id, a result path, a replace flag, a split flag and two integer-keyed
 * maps, one of BangsBean values and one of float progress values. instanceCopy and updateInfo copy
 * every field and give both maps fresh HashMaps, while the BangsBean values themselves stay
 * shared.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.bean.bangs.BangsBean;

import java.util.HashMap;
import java.util.Map;

public class RoundBangsInfo extends RoundBaseInfo {
    public int id;
    public String resultPath;
    public boolean replace;
    public boolean hasSlit;  //是否存在分裂
    public Map<Integer, BangsBean> typeMap = new HashMap<>();
    public Map<Integer, Float> progressMap = new HashMap<>();

    public RoundBangsInfo() {
    }

    public RoundBangsInfo(int roundId) {
        super(roundId);
    }

    /**
     * Hands out a new HashMap, so edits to the result leave this round's progress map unchanged.
     */
    public Map<Integer, Float> getProgressMap() {
        return new HashMap<>(progressMap);
    }

    @Override
    public RoundBangsInfo instanceCopy() {
        RoundBangsInfo info = new RoundBangsInfo(roundId);
        info.id = id;
        info.resultPath = resultPath;
        info.replace = replace;
        info.hasSlit = hasSlit;
        info.typeMap = new HashMap<>(typeMap);
        info.progressMap = new HashMap<>(progressMap);
        return info;
    }

    /**
     * Overwrites every field but the round id from the argument, which must not be null.
     */
    public void updateInfo(RoundBangsInfo bangsInfo) {
        this.id = bangsInfo.id;
        this.resultPath = bangsInfo.resultPath;
        this.replace = bangsInfo.replace;
        this.hasSlit = bangsInfo.hasSlit;
        this.typeMap = new HashMap<>(bangsInfo.typeMap);
        this.progressMap = new HashMap<>(bangsInfo.progressMap);
    }
}
