/*
 * Per-round makeup state, kept per function id in three maps: a mask bitmap path, a flag set by
 * putMaskCloseToTransparent, and a list of color pairs. In each pair, first marks a visible color
 * and second holds the color string. adjustFuncId remembers the last function edited and is -1
 * after reset. Copying in either direction resets the target first and rebuilds every color pair,
 * so the two rounds never share a Pair or list.
 */
package com.weltetec.xt.model.image;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoundMakeupInfo extends RoundBaseInfo {

    // 记录上次正在调整的美妆功能ID
    public int adjustFuncId = -1;
    // 每个功能mask bitmap记录
    public final HashMap<Integer, String> maskBitmapPathMap = new HashMap<>(4);
    // 记录每个部位色号的强度是否从0到>0
    public final HashMap<Integer, Boolean> maskCloseToTransparentMap = new HashMap<>(4);
    // 记录每个部位色号信息  不在看得到的列表中的会绘制透明色
    public final HashMap<Integer, List<Pair<Boolean, String>>> maskColorMap = new HashMap<>(4);

    @Deprecated
    public RoundMakeupInfo() {
    }

    public RoundMakeupInfo(int roundId) {
        super(roundId);
    }

    // 将看不见的 并且不是透明的 color转lower case放入set
    public void getNotViewerMaskColors(int funcId, Set<String> colorDeleteSet) {
        List<Pair<Boolean, String>> pairs = maskColorMap.get(funcId);
        if (pairs != null) {
            for (Pair<Boolean, String> pair : pairs) {
                // pair.first false代表要删除颜色 但是不能是透明
                if (!pair.first  && !TextUtils.isEmpty(pair.second)) {
                    colorDeleteSet.add(pair.second.toLowerCase());
                }
            }
        }
    }

    // 此功能是否包含可见颜色
    public boolean hasViewerMaskColor(int funcId) {
        List<Pair<Boolean, String>> pairs = maskColorMap.get(funcId);
        if (pairs != null) {
            for (Pair<Boolean, String> pair : pairs) {
                if (pair.first) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public RoundMakeupInfo instanceCopy() {
        RoundMakeupInfo makeupInfo = new RoundMakeupInfo(roundId);
        return instanceCopy(makeupInfo);
    }

    /**
     * Fills the given object instead of a new one, discarding whatever it held, and skips null
     * color lists.
     */
    public RoundMakeupInfo instanceCopy(RoundMakeupInfo roundMakeupInfo) {
        roundMakeupInfo.reset();
        roundMakeupInfo.adjustFuncId = this.adjustFuncId;
        roundMakeupInfo.maskBitmapPathMap.putAll(this.maskBitmapPathMap);
        roundMakeupInfo.maskCloseToTransparentMap.putAll(maskCloseToTransparentMap);
        for (Map.Entry<Integer, List<Pair<Boolean, String>>> entry : maskColorMap.entrySet()) {
            List<Pair<Boolean, String>> pairs = entry.getValue();
            if (pairs == null) {
                continue;
            }
            List<Pair<Boolean, String>> infoPairs = new ArrayList<>(pairs.size());
            for (Pair<Boolean, String> pair : pairs) {
                infoPairs.add(Pair.create(pair.first, pair.second));
            }
            roundMakeupInfo.maskColorMap.put(entry.getKey(), infoPairs);
        }

        return roundMakeupInfo;
    }

    /**
     * True as soon as any function's stored flag is false, e.g. {1: true, 2: false} gives true; an
     * empty map gives false.
     */
    public boolean maskAdjusted() {
        boolean result = false;
        for (boolean adjusted : maskCloseToTransparentMap.values()) {
            if (result || !adjusted) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * True only when the function has a stored flag and that flag is false; an unknown id gives
     * false.
     */
    public boolean maskAdjusted(int type) {
        Boolean maskAdjusted = maskCloseToTransparentMap.get(type);
        return maskAdjusted != null && !maskAdjusted;
    }

    public void putMakeupMaskBitmapPath(int funcId, String maskBitmapPath) {
        maskBitmapPathMap.put(funcId, maskBitmapPath);
    }

    /**
     * Appends to the function's list and creates the list on first use; duplicates are kept, in
     * order.
     */
    public void putMakeupMaskColor(int funcId, Pair<Boolean, String> maskColor) {
        List<Pair<Boolean, String>> pairs = maskColorMap.get(funcId);
        if (pairs == null) {
            pairs = new ArrayList<>();
            maskColorMap.put(funcId, pairs);
        }
        pairs.add(maskColor);
    }

    public void putMaskCloseToTransparent(int funcId, boolean closeToTransparent) {
        maskCloseToTransparentMap.put(funcId, closeToTransparent);
    }

    public void reset() {
        adjustFuncId = -1;
        maskBitmapPathMap.clear();
        maskCloseToTransparentMap.clear();
        maskColorMap.clear();
    }

    // 美妆模块根据roundInfo信息来回退
    public void updateRoundInfo(RoundMakeupInfo makeupInfo) {
        if (makeupInfo == null) {
            return;
        }
        this.reset();
        this.adjustFuncId = makeupInfo.adjustFuncId;
        this.maskBitmapPathMap.putAll(makeupInfo.maskBitmapPathMap);
        this.maskCloseToTransparentMap.putAll(makeupInfo.maskCloseToTransparentMap);
        for (Map.Entry<Integer, List<Pair<Boolean, String>>> entry : makeupInfo.maskColorMap.entrySet()) {
            List<Pair<Boolean, String>> pairs = entry.getValue();
            if (pairs == null) {
                continue;
            }
            List<Pair<Boolean, String>> infoPairs = new ArrayList<>(pairs.size());
            for (Pair<Boolean, String> pair : pairs) {
                infoPairs.add(Pair.create(pair.first, pair.second));
            }
            this.maskColorMap.put(entry.getKey(), infoPairs);
        }
    }

    /**
     * Mutable pair; create and the two-argument constructor give the same result.
     */
    public static class Pair<F, S> {
        public F first;
        public S second;

        public Pair(F first, S second) {
            this.first = first;
            this.second = second;
        }

        public static <A, B> Pair<A, B> create(A first, B second) {
            return new Pair<>(first, second);
        }

        @Deprecated public Pair(){}
    }
}
