/*
 * Per-round state holding an id, a result path, a replace flag and an integer-keyed map of
 * AlignBean values. instanceCopy and updateInfo both copy these fields, and each gives the map a
 * fresh HashMap whose AlignBean values stay shared.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.bean.AlignBean;

import java.util.HashMap;
import java.util.Map;

public class RoundAlignInfo extends RoundBaseInfo {
    public int id;
    public String resultPath;
    public boolean replace;
    public Map<Integer, AlignBean> typeMap = new HashMap<>();

    public RoundAlignInfo() {
    }

    public RoundAlignInfo(int roundId) {
        super(roundId);
    }

    @Override
    public RoundAlignInfo instanceCopy() {
        RoundAlignInfo alignInfo = new RoundAlignInfo(roundId);
        alignInfo.id = id;
        alignInfo.resultPath = resultPath;
        alignInfo.replace = replace;
        alignInfo.typeMap = new HashMap<>(typeMap);
        return alignInfo;
    }

    /**
     * The argument must not be null, and this object keeps its own round id.
     */
    public void updateInfo(RoundAlignInfo alignInfo) {
        this.id = alignInfo.id;
        this.resultPath = alignInfo.resultPath;
        this.replace = alignInfo.replace;
        this.typeMap = new HashMap<>(alignInfo.typeMap);
    }

}
