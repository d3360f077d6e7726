/*
 * Tracks the makeup brush masks of one round in three maps keyed by mask id: a bitmap path, a flag
 * for whether the mask is close to transparent, and a list of colours each tagged by a Boolean.
 * The query methods read these maps to report which masks were painted and which colours they
 * carry. updateRoundInfo and instanceCopy move the whole state between objects by resetting the
 * target first and rebuilding colour lists with new Pair objects.
 */
package com.weltetec.xt.model.image;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoundMakeupBrushInfo extends RoundBaseInfo {

    /**
     * -1 is the value reset restores.
     */
    public int adjustFuncId = -1;
    public final HashMap<Integer, String> maskBitmapPathMap = new HashMap<>(4);
    public final HashMap<Integer, Boolean> maskCloseToTransparentMap = new HashMap<>(4);
    public final HashMap<Integer, List<Pair<Boolean, String>>> maskColorMap  = new HashMap<>(4);

    @Deprecated
    public RoundMakeupBrushInfo() {
    }

    public RoundMakeupBrushInfo(int roundId) {
        super(roundId);
    }

    public void getNotViewerMaskColors(int maskId, Set<String> maskColors) {
        // Adds each colour lower-cased into the caller's set, which drops duplicates, but only
        // when its flag is false and its text is not empty. For example, (false, "A1B2C3"), (true,
        // "D4E5F6") and (false, "") add only "a1b2c3". An unknown mask id adds nothing.
        List<Pair<Boolean, String>> colors = maskColorMap.get(maskId);
        if (colors != null) {
            for (Pair<Boolean, String> color : colors) {
                if (!color.first && !TextUtils.isEmpty(color.second)) {
                    maskColors.add(color.second.toLowerCase());
                }
            }
        }
    }

    public boolean hasViewerMaskColor(int maskId) {
        // True as soon as one colour of the mask has its flag set. Unknown ids give false.
        List<Pair<Boolean, String>> colors = maskColorMap.get(maskId);
        if (colors != null) {
            for (Pair<Boolean, String> color : colors) {
                if (color.first) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean maskAdjusted() {
        // Becomes true once any mask is flagged as not close to transparent and then stays true.
        // An empty map gives false.
        boolean adjust = false;
        for (Boolean closeToTransparent : maskCloseToTransparentMap.values()) {
            if (adjust || !closeToTransparent) {
                adjust = true;
            }
        }
        return adjust;
    }

    public boolean maskAdjusted(int maskId) {
        Boolean closeToTransparent = maskCloseToTransparentMap.get(maskId);
        // A mask with no recorded flag counts as not adjusted.
        return closeToTransparent != null && !closeToTransparent;
    }

    public void putMakeupMaskBitmapPath(int maskId, String bitmapPath) {
        maskBitmapPathMap.put(maskId, bitmapPath);
    }

    public void putMaskCloseToTransparent(int maskId, boolean closeToTransparent) {
        maskCloseToTransparentMap.put(maskId, closeToTransparent);
    }

    public void putMakeupMaskColor(int maskId, Pair<Boolean, String> maskColor) {
        // Colour lists are created on first use, so a mask's colours build up across calls in call
        // order.
        List<Pair<Boolean, String>> colors = maskColorMap.get(maskId);
        if (colors == null) {
            colors = new ArrayList<>();
            maskColorMap.put(maskId, colors);
        }
        colors.add(maskColor);
    }

    public void updateRoundInfo(RoundMakeupBrushInfo roundInfo) {
        // Null leaves this state as it is. Otherwise reset clears it first, so masks present here
        // but absent in the source are dropped.
        if (roundInfo == null) return;

        reset();
        adjustFuncId = roundInfo.adjustFuncId;
        maskBitmapPathMap.putAll(roundInfo.maskBitmapPathMap);
        maskCloseToTransparentMap.putAll(roundInfo.maskCloseToTransparentMap);
        for (Map.Entry<Integer, List<Pair<Boolean, String>>> entry : roundInfo.maskColorMap.entrySet()) {
            List<Pair<Boolean, String>> infoList = entry.getValue();
            // A key with a null list is skipped and, after the reset, ends up with no list at all.
            if (infoList == null) {
                continue;
            }

            List<Pair<Boolean, String>> newInfoList = new ArrayList<>(infoList.size());
            for (Pair<Boolean, String> info : infoList) {
                newInfoList.add(Pair.create(info.first, info.second));
            }
            maskColorMap.put(entry.getKey(), newInfoList);
        }
    }

    public void reset () {
        adjustFuncId = -1;
        maskBitmapPathMap.clear();
        maskCloseToTransparentMap.clear();
        maskColorMap.clear();
    }

    @Override
    public RoundMakeupBrushInfo instanceCopy() {
        RoundMakeupBrushInfo roundInfo = new RoundMakeupBrushInfo(roundId);
        return instanceCopy(roundInfo);
    }

    /**
     * Fills a given target instead of a new object, keeping the target's own roundId. The target
     * is reset first and then returned.
     */
    public RoundMakeupBrushInfo instanceCopy(RoundMakeupBrushInfo roundInfo) {
        roundInfo.reset();
        roundInfo.adjustFuncId = adjustFuncId;
        roundInfo.maskBitmapPathMap.putAll(maskBitmapPathMap);
        roundInfo.maskCloseToTransparentMap.putAll(maskCloseToTransparentMap);
        for (Map.Entry<Integer, List<Pair<Boolean, String>>> entry : maskColorMap.entrySet()) {
            List<Pair<Boolean, String>> infoList = entry.getValue();
            if (infoList == null) {
                continue;
            }

            List<Pair<Boolean, String>> newInfoList = new ArrayList<>(infoList.size());
            for (Pair<Boolean, String> info : infoList) {
                newInfoList.add(Pair.create(info.first, info.second));
            }
            roundInfo.maskColorMap.put(entry.getKey(), newInfoList);
        }
        return roundInfo;
    }

    public static class Pair<F, S> {
        public F first;
        public S second;

        @Deprecated
        public Pair() {
        }

        public Pair(F first, S second) {
            this.first = first;
            this.second = second;
        }

        public static <A, B> Pair<A, B> create(A a, B b) {
            return new Pair<A, B>(a, b);
        }
    }
}
