/*
 * Keeps one round's eye settings in two lists: automatic entries matched by a person's
 * targetIndex, and manual entries matched by roundId. Each manual entry wraps a ManualInfo with
 * four intensities, two intensity maps and mask strokes grouped by an integer key. Getters return
 * new lists, but the find methods return the stored objects, so edits made through a found object
 * change this round. The update and copy methods rebuild the lists element by element through each
 * element's instanceCopy.
 */
package com.weltetec.xt.model.image;

import android.graphics.Paint;
import android.graphics.PointF;

import com.weltetec.xt.model.mask.MaskDrawInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoundEyesInfo extends RoundBaseInfo {

    /**
     * Appends without looking for an existing targetIndex, so duplicates can occur, and
     * findAutoInfo then returns the first one.
     */
    public void addAutoInfo(AutoInfo autoInfo) {
        autoInfos.add(autoInfo);
    }
    /**
     * Three is only the starting capacity, and the list grows past it. The field is final, so its
     * contents change but the list is never replaced.
     */
    public final List<AutoInfo> autoInfos = new ArrayList<>(3);
    /**
     * Adding to or removing from the returned list leaves this one unchanged, but its elements are
     * the stored objects.
     */
    public List<AutoInfo> getAutoInfos() {
        return new ArrayList<>(autoInfos);
    }
    public AutoInfo findAutoInfo(int personIndex) {
        for (AutoInfo autoInfo : autoInfos) {
            if (autoInfo.targetIndex == personIndex) {
                return autoInfo;
            }
        }
        return null;
    }
    /**
     * A null argument keeps the current entries, and an empty list clears them. Each entry is
     * stored as a copy, so the caller's objects stay separate from this round.
     */
    public void updateAutoInfos(List<AutoInfo> infos) {
        if (infos == null) {
            return;
        }
        autoInfos.clear();
        for (AutoInfo info : infos) {
            autoInfos.add(info.instanceCopy());
        }
    }

    public static class AutoInfo extends BaseAutoInfo {

        public float brightenIntensity;
        public float detailsIntensity;
        public float whitenIntensity;
        public float colorIntensity;

        public AutoInfo() {
        }

        @Override
        public AutoInfo instanceCopy() {
            AutoInfo autoInfo = new AutoInfo();
            autoInfo.targetIndex = targetIndex;
            autoInfo.brightenIntensity = brightenIntensity;
            autoInfo.detailsIntensity = detailsIntensity;
            autoInfo.whitenIntensity = whitenIntensity;
            autoInfo.colorIntensity = colorIntensity;
            return autoInfo;
        }

        /**
         * Copies only the four intensities and leaves this instance's targetIndex as it was.
         */
        public void changeIntensity(AutoInfo autoInfo) {
            this.brightenIntensity = autoInfo.brightenIntensity;
            this.detailsIntensity = autoInfo.detailsIntensity;
            this.whitenIntensity = autoInfo.whitenIntensity;
            this.colorIntensity = autoInfo.colorIntensity;
        }
    }


    /**
     * Appends without checking roundId; with duplicates, the find, clear and update methods act
     * only on the first match.
     */
    public void addRoundManualInfo(RoundManualInfo roundManualInfo) {
        roundManualInfos.add(roundManualInfo);
    }
    public final List<RoundManualInfo> roundManualInfos = new ArrayList<>();
    public List<RoundManualInfo> getRoundManualInfos() {
        return new ArrayList<>(roundManualInfos);
    }
    /**
     * Returns null when there are no manual entries; otherwise it returns the one appended last,
     * not the one with the highest roundId.
     */
    public RoundManualInfo getLastRoundManualInfo() {
        if (roundManualInfos.isEmpty()) {
            return null;
        }
        return roundManualInfos.get(roundManualInfos.size() - 1);
    }
    public RoundManualInfo findRoundManualInfo(int roundId) {
        for (RoundManualInfo roundManualInfo : roundManualInfos) {
            if (roundManualInfo.roundId == roundId) {
                return roundManualInfo;
            }
        }
        return null;
    }
    /**
     * Empties the matching entry's ManualInfo but keeps the entry in the list, so isInfosEmpty
     * still reports content; an unknown roundId does nothing.
     */
    public void clearRoundManualInfo(int roundId) {
        for (RoundManualInfo roundManualInfo : roundManualInfos) {
            if (roundId == roundManualInfo.roundId) {
                roundManualInfo.manualInfo.reset();
                break;
            }
        }
    }
    /**
     * Copies info's ManualInfo into the stored entry instead of replacing the entry, so existing
     * references to it see the new values. adjustFuncId is not carried over, and an unknown
     * roundId is ignored.
     */
    public void updateRoundManualInfo(RoundManualInfo info) {
        for (RoundManualInfo roundManualInfo : roundManualInfos) {
            if (info.roundId == roundManualInfo.roundId) {
                info.manualInfo.instanceCopy(roundManualInfo.manualInfo);
                break;
            }
        }
    }
    public void updateRoundManualInfos(List<RoundManualInfo> infos) {
        if (infos == null) {
            return;
        }
        roundManualInfos.clear();
        for (RoundManualInfo info : infos) {
            roundManualInfos.add(info.instanceCopy());
        }
    }
    /**
     * Searches a copy of the list and returns the stored ManualInfo itself, or null when roundId
     * is absent.
     */
    public ManualInfo findManualInfo(int roundId) {
        List<RoundManualInfo> manualInfos = getRoundManualInfos();
        for (RoundManualInfo manualInfo : manualInfos) {
            if (manualInfo.roundId == roundId) {
                return manualInfo.manualInfo;
            }
        }
        return null;
    }


    public static class RoundManualInfo extends RoundBaseInfo {

        public int adjustFuncId = -1;

        public final ManualInfo manualInfo = new ManualInfo();

        public RoundManualInfo(int roundId) {
            super(roundId);
        }

        /**
         * The roundId argument keys maskInfoMap and need not equal this entry's own roundId; the
         * stroke list for that key is created on first use.
         */
        public void addMaskDrawInfo(int roundId, MaskDrawInfo bean) {
            List<MaskDrawInfo> wrapDrawInfos = manualInfo.maskInfoMap.get(roundId);
            if (wrapDrawInfos == null) {
                wrapDrawInfos = new ArrayList<>();
                manualInfo.maskInfoMap.put(roundId, wrapDrawInfos);
            }
            wrapDrawInfos.add(bean);
        }

        /**
         * When the list is empty, the new stroke holds the caller's own paint and point list.
         * Otherwise the last stroke gets a new Paint and a new list. This means later changes the
         * caller makes reach the stored stroke only in the first case.
         */
        public void updateLastMaskDrawInfo(int roundId, List<PointF> pointFList, Paint paint) {
            List<MaskDrawInfo> wrapDrawInfos = manualInfo.maskInfoMap.get(roundId);
            if (wrapDrawInfos == null) {
                wrapDrawInfos = new ArrayList<>();
                manualInfo.maskInfoMap.put(roundId, wrapDrawInfos);
            }
            if (wrapDrawInfos.isEmpty()) {
                MaskDrawInfo bean = new MaskDrawInfo();
                bean.pointFList = pointFList;
                bean.paint = paint;
                wrapDrawInfos.add(bean);
            } else {
                MaskDrawInfo lastBean = wrapDrawInfos.get(wrapDrawInfos.size() - 1);
                lastBean.setPaint(new Paint(paint));
                lastBean.setPointFList(new ArrayList<>(pointFList));
            }
        }

        //----------------------------------------- 实例复制 -------------------------------------
        @Override
        public RoundManualInfo instanceCopy() {
            RoundManualInfo roundManualInfo = new RoundManualInfo(roundId);
            roundManualInfo.adjustFuncId = adjustFuncId;
            // manualInfo is final, so the new entry's existing instance is filled in place rather
            // than assigned.
            manualInfo.instanceCopy(roundManualInfo.manualInfo);
            return roundManualInfo;
        }

        @Deprecated
        public RoundManualInfo() {
        }
    }

    public static class ManualInfo extends BaseManualInfo {

        public float brightenIntensity;
        public float detailsIntensity;
        public float whitenIntensity;
        public float colorIntensity;

        public final Map<Integer, Float> paintIntensityMap = new HashMap<>();
        public final Map<Integer, Float> eraserIntensityMap = new HashMap<>();

        public final HashMap<Integer, List<MaskDrawInfo>> maskInfoMap = new HashMap<>(5);

        /**
         * Returns this object to the state of a new instance: empty maps and all four intensities
         * at zero.
         */
        public void reset() {
            maskInfoMap.clear();

            paintIntensityMap.clear();
            eraserIntensityMap.clear();

            brightenIntensity = 0f;
            detailsIntensity = 0f;
            whitenIntensity = 0f;
            colorIntensity = 0f;
        }

        /**
         * Takes only two values, and whiten and color both follow brighten. Example: (0.3, 0.7)
         * gives brighten 0.3, details 0.7, whiten 0.3 and color 0.3.
         */
        public void setAllIntensities(float brightenIntensity, float detailsIntensity) {
            this.brightenIntensity = brightenIntensity;
            this.detailsIntensity = detailsIntensity;
            this.whitenIntensity = brightenIntensity;
            this.colorIntensity = brightenIntensity;
        }

        /**
         * True when any intensity is more than 1e-6 away from zero, so a drift of 0.0000005 still
         * counts as unadjusted.
         */
        public boolean intensityAdjusted() {
            return Math.abs(this.brightenIntensity - 0.0f) > 1e-6f
                    || Math.abs(this.detailsIntensity - 0.0f) > 1e-6f
                    || Math.abs(this.whitenIntensity - 0.0f) > 1e-6f
                    || Math.abs(this.colorIntensity - 0.0f) > 1e-6f;
        }

        /**
         * True only when the key has a list with at least one stroke; an empty list counts as
         * unadjusted.
         */
        public boolean maskAdjusted(int roundId) {
            List<MaskDrawInfo> infos = maskInfoMap.get(roundId);
            return infos != null && infos.size() > 0;
        }

        //----------------------------------------- 实例复制 -------------------------------------
        @Override
        public ManualInfo instanceCopy() {
            return instanceCopy(new ManualInfo());
        }

        /**
         * The target is reset first, so none of its old keys or strokes survive. Then the maps,
         * intensities and strokes are copied, and keys whose list is null are left out. The target
         * must not be this instance, because reset would empty the source before it is read.
         */
        public ManualInfo instanceCopy(ManualInfo manualInfo) {
            manualInfo.reset();

            manualInfo.paintIntensityMap.putAll(new HashMap<>(this.paintIntensityMap));
            manualInfo.eraserIntensityMap.putAll(new HashMap<>(this.eraserIntensityMap));

            manualInfo.brightenIntensity = this.brightenIntensity;
            manualInfo.detailsIntensity = this.detailsIntensity;
            manualInfo.whitenIntensity = this.whitenIntensity;
            manualInfo.colorIntensity = this.colorIntensity;

            Set<Map.Entry<Integer, List<MaskDrawInfo>>> entrySetMap = maskInfoMap.entrySet();
            for (Map.Entry<Integer, List<MaskDrawInfo>> item : entrySetMap) {
                List<MaskDrawInfo> beans = item.getValue();
                if (beans == null) {
                    continue;
                }
                List<MaskDrawInfo> copyBeans = new ArrayList<>(beans.size());
                for (MaskDrawInfo b : beans) {
                    copyBeans.add(b.instanceCopy());
                }
                manualInfo.maskInfoMap.put(item.getKey(), copyBeans);
            }

            return manualInfo;
        }
    }

    public RoundEyesInfo(int roundId) {
        super(roundId);
    }

    @Deprecated
    public RoundEyesInfo() {
    }

    //----------------------------------------- 实例复制 -------------------------------------
    @Override
    public RoundEyesInfo instanceCopy() {
        // Copies both lists entry by entry through each entry's instanceCopy.
        RoundEyesInfo roundEyesInfo = new RoundEyesInfo(roundId);
        for (AutoInfo autoInfo : autoInfos) {
            roundEyesInfo.autoInfos.add(autoInfo.instanceCopy());
        }
        for (RoundManualInfo manualInfo : roundManualInfos) {
            roundEyesInfo.roundManualInfos.add(manualInfo.instanceCopy());
        }
        return roundEyesInfo;
    }

    /**
     * A manual entry whose ManualInfo was reset still counts as content, so this is true only when
     * both lists hold no entries at all.
     */
    public boolean isInfosEmpty() {
        return this.autoInfos.isEmpty() && this.roundManualInfos.isEmpty();
    }
}
