/*
 * Keeps one round's hair state: an optional bean, a smoothing intensity and a list of manual mask
 * strokes. The list may be null; readers either create it on demand or check for null first.
 * instanceCopy and updateSPMHairInfo both copy the bean and every stroke, so two rounds never
 * share these objects.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.bean.PMHairBean;
import com.weltetec.xt.model.mask.MaskDrawInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮次处理后的头发信息
 */
public class RoundPMHairInfo extends RoundBaseInfo {

    /**
     * Null until a stroke is added or the last one is requested; clearManualInfo sets it back to
     * null.
     */
    public List<MaskDrawInfo> manualDrawInfos;
    public PMHairBean PMHairBean;
    public float smoothIntensity;

    @Deprecated
    public RoundPMHairInfo() {}

    public void addManualDrawInfo(MaskDrawInfo drawInfo) {
        if (manualDrawInfos == null) {
            manualDrawInfos = new ArrayList<>();
        }
        manualDrawInfos.add(drawInfo);
    }

    public void clearManualInfo() {
        manualDrawInfos = null;
    }

    public PMHairBean getHairBean() {
        return PMHairBean;
    }

    /**
     * Never returns null. When the list is missing or empty, it creates a blank MaskDrawInfo,
     * appends it and returns it, so a call can grow the list by one.
     */
    public MaskDrawInfo getLastManualDrawInfo() {
        if (manualDrawInfos == null) {
            manualDrawInfos = new ArrayList<>();
        }
        MaskDrawInfo lastDrawInfo;
        if (manualDrawInfos.isEmpty()) {
            lastDrawInfo = new MaskDrawInfo();
            manualDrawInfos.add(lastDrawInfo);
        } else {
            lastDrawInfo = manualDrawInfos.get(manualDrawInfos.size() - 1);
        }
        return lastDrawInfo;
    }

    public void updatePMHairBean(PMHairBean PMHairBean) {
        this.PMHairBean = PMHairBean == null ? null : PMHairBean.instanceCopy();
    }

    /**
     * Overwrites the bean, intensity and strokes from the given round, which must not be null. The
     * strokes are first reset to null, so a source without a list leaves this round without one.
     */
    public void updateSPMHairInfo(RoundPMHairInfo roundPMHairInfo) {

        this.PMHairBean = roundPMHairInfo.getHairBean() == null ? null : roundPMHairInfo.getHairBean().instanceCopy();
        this.smoothIntensity = roundPMHairInfo.smoothIntensity;
        this.manualDrawInfos = null;
        if (roundPMHairInfo.manualDrawInfos != null) {
            this.manualDrawInfos = new ArrayList<>(roundPMHairInfo.manualDrawInfos.size());
            for (MaskDrawInfo info : roundPMHairInfo.manualDrawInfos) {
                this.manualDrawInfos.add(info.instanceCopy());
            }
        }

    }

    public void updateSmoothIntensity(float intensity) {
        this.smoothIntensity = intensity;
    }

    public RoundPMHairInfo(int roundId) {
        super(roundId);
    }

    @Override
    public RoundPMHairInfo instanceCopy() {
        RoundPMHairInfo copy = new RoundPMHairInfo(roundId);
        // A null stroke list stays null in the copy rather than becoming empty.
        if (this.manualDrawInfos != null) {
            copy.manualDrawInfos = new ArrayList<>(manualDrawInfos.size());
            for (MaskDrawInfo drawInfo : this.manualDrawInfos) {
                copy.manualDrawInfos.add(drawInfo.instanceCopy());
            }
        }
        copy.PMHairBean = PMHairBean == null ? null : PMHairBean.instanceCopy();
        copy.smoothIntensity = smoothIntensity;
        return copy;
    }
}
