/*
 * Per-round state holding an id, a result path, a replace flag and an integer-keyed map of
 * ExpressionBean values. instanceCopy and updateInfo both copy these fields, and each gives the
 * map a fresh HashMap whose ExpressionBean values stay shared.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.bean.ExpressionBean;

import java.util.HashMap;
import java.util.Map;

public class RoundExpressionInfo extends RoundBaseInfo {
    public int id;
    public String resultPath;
    public boolean replace;
    public Map<Integer, ExpressionBean> typeMap = new HashMap<>();

    public RoundExpressionInfo() {
    }

    public RoundExpressionInfo(int roundId) {
        super(roundId);
    }

    @Override
    public RoundExpressionInfo instanceCopy() {
        RoundExpressionInfo info = new RoundExpressionInfo(roundId);
        info.id = id;
        info.resultPath = resultPath;
        info.replace = replace;
        info.typeMap = new HashMap<>(typeMap);
        return info;
    }

    /**
     * The argument must not be null, and this object keeps its own round id.
     */
    public void updateInfo(RoundExpressionInfo info) {
        this.id = info.id;
        this.resultPath = info.resultPath;
        this.replace = info.replace;
        this.typeMap = new HashMap<>(info.typeMap);
    }

}
