/*
 * Holds a leg-slim edit: one automatic intensity plus a list of manual slim areas, each with a
 * rectangle, a radian value, an intensity and an optional control position. New areas are appended
 * by createNewManualSlimInfo, and getLastManualSlimInfo hands back the newest one, creating it
 * first if the list is empty. changeIntensity and instanceCopy copy each area through
 * ManualSlimInfo.instanceCopy rather than sharing it.
 */
package com.weltetec.xt.model.video;

import android.graphics.RectF;

import com.weltetec.xt.view.manual.SlimControlPos;

import java.util.ArrayList;
import java.util.List;

public class LegsSlimEditInfo extends BaseEditInfo {

    public float autoSlimIntensity;

    /**
     * final, so the list object stays the same; changeIntensity clears and refills it.
     */
    public final List<ManualSlimInfo> manualInfos;

    public LegsSlimEditInfo() {
        // The 6 only sizes the backing ArrayList; more areas can still be added.
        this(6);
    }

    /**
     * Discards the current manual areas and takes copies of editInfo's; targetIndex is not copied.
     */
    public synchronized void changeIntensity(LegsSlimEditInfo editInfo) {
        this.autoSlimIntensity = editInfo.autoSlimIntensity;
        this.manualInfos.clear();
        for (ManualSlimInfo info : editInfo.manualInfos) {
            this.manualInfos.add(info.instanceCopy());
        }
    }

    /**
     * Not synchronized itself; getLastManualSlimInfo calls it while holding the lock.
     */
    public ManualSlimInfo createNewManualSlimInfo() {
        ManualSlimInfo manualInfo = new ManualSlimInfo();
        manualInfos.add(manualInfo);
        return manualInfo;
    }

    /**
     * Never returns null: an empty list gets a new area with zero intensity appended and returned.
     */
    public synchronized ManualSlimInfo getLastManualSlimInfo() {
        if (manualInfos.isEmpty()) {
            return createNewManualSlimInfo();
        } else {
            return manualInfos.get(manualInfos.size() - 1);
        }
    }

    /**
     * Unlike getLastManualSlimInfo, leaves an empty list empty and just reports false.
     */
    public boolean lastManualSlimAdjusted() {
        if (manualInfos.isEmpty()) {
            return false;
        } else {
            return manualInfos.get(manualInfos.size() - 1).adjusted();
        }
    }

    /**
     * True as soon as any area's intensity differs from zero by more than 1e-5.
     */
    public boolean usedManualSlim() {
        for (ManualSlimInfo manualInfo : manualInfos) {
            if (manualInfo.adjusted()) {
                return true;
            }
        }
        return false;
    }

    public LegsSlimEditInfo(int manualInfoInitialCapacity) {
        manualInfos = new ArrayList<>(manualInfoInitialCapacity);
    }

    @Override
    public LegsSlimEditInfo instanceCopy() {
        // Also carries the inherited targetIndex.
        LegsSlimEditInfo editInfo = new LegsSlimEditInfo();
        editInfo.targetIndex = targetIndex;
        editInfo.autoSlimIntensity = autoSlimIntensity;
        for (ManualSlimInfo manualInfo : manualInfos) {
            editInfo.manualInfos.add(manualInfo.instanceCopy());
        }
        return editInfo;
    }

    public static class ManualSlimInfo {
        public RectF rect = new RectF();
        public float radian;
        public float intensity;
        public SlimControlPos controlPos;

        public boolean adjusted() {
            // 1e-5 itself is not greater than 1e-5, so that value still counts as unadjusted.
            return Math.abs(intensity - 0f) > 1e-5f;
        }

        public ManualSlimInfo instanceCopy() {
            ManualSlimInfo editInfo = new ManualSlimInfo();
            // set copies the coordinates into the new object's own RectF instead of sharing the
            // instance.
            editInfo.rect.set(rect);
            editInfo.radian = radian;
            editInfo.intensity = intensity;
            // A null control position stays null; otherwise copyInstance supplies the copy's
            // value.
            editInfo.controlPos = controlPos != null ? controlPos.copyInstance() : null;
            return editInfo;
        }
    }
}
