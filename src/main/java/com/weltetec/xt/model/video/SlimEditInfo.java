/*
 * Holds a body-slim edit: four automatic intensities with an auto mode, plus a list of manual slim
 * areas, each with an optional control position, a rectangle, a radian value and an intensity.
 * getLastManualSlimInfo returns the newest area, appending one through createNewManualSlimInfo
 * when the list is empty. changeIntensity and instanceCopy clone the intensity array and copy each
 * area.
 */
package com.weltetec.xt.model.video;

import android.graphics.RectF;

import com.weltetec.xt.view.manual.SlimControlPos;

import java.util.ArrayList;
import java.util.List;

public class SlimEditInfo extends BaseEditInfo {

    /**
     * Not replaced in place; changeIntensity and instanceCopy assign a cloned array.
     */
    public float[] autoIntensity = new float[4];

    public int autoMode;

    public final List<ManualSlimInfo> manualInfos;

    public SlimEditInfo() {
        // The 1 only sizes the backing ArrayList; more areas can still be added.
        this(1);
    }

    /**
     * Discards the current manual areas and takes copies of editInfo's; targetIndex is not copied.
     */
    public synchronized void changeIntensity(SlimEditInfo editInfo) {
        this.autoIntensity = editInfo.autoIntensity.clone();
        this.autoMode = editInfo.autoMode;
        this.manualInfos.clear();
        for (ManualSlimInfo info : editInfo.manualInfos) {
            this.manualInfos.add(info.instanceCopy());
        }
    }

    /**
     * Not synchronized itself; getLastManualSlimInfo calls it while holding the lock.
     */
    public ManualSlimInfo createNewManualSlimInfo() {
        ManualSlimInfo manualSlimInfo = new ManualSlimInfo();
        manualInfos.add(manualSlimInfo);
        return manualSlimInfo;
    }

    /**
     * Never returns null, since an empty list first gets a new zero-intensity area.
     */
    public synchronized ManualSlimInfo getLastManualSlimInfo() {
        if (manualInfos.isEmpty()) {
            return createNewManualSlimInfo();
        } else {
            return manualInfos.get(manualInfos.size() - 1);
        }
    }

    /**
     * Reports false for an empty list without adding an entry.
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

    public SlimEditInfo(int manualInfoInitialCapacity) {
        manualInfos = new ArrayList<>(manualInfoInitialCapacity);
    }

    @Override
    public SlimEditInfo instanceCopy() {
        SlimEditInfo editInfo = new SlimEditInfo();
        editInfo.targetIndex = targetIndex;
        // Cloned so edits to either array leave the other unchanged.
        editInfo.autoIntensity = autoIntensity.clone();
        editInfo.autoMode = autoMode;
        for (ManualSlimInfo manualInfo : manualInfos) {
            editInfo.manualInfos.add(manualInfo.instanceCopy());
        }
        return editInfo;
    }

    public static class ManualSlimInfo {
        public SlimControlPos controlPos;
        public RectF slimRect = new RectF();
        public float radian;
        public float intensity;

        public boolean adjusted() {
            // 1e-5 itself is not greater than 1e-5, so that value still counts as unadjusted.
            return Math.abs(intensity - 0f) > 1e-5f;
        }

        public ManualSlimInfo instanceCopy() {
            ManualSlimInfo editInfo = new ManualSlimInfo();
            // A null control position stays null; otherwise copyInstance supplies the copy's
            // value.
            editInfo.controlPos = controlPos != null ? controlPos.copyInstance() : null;
            editInfo.slimRect.set(slimRect);
            editInfo.radian = radian;
            editInfo.intensity = intensity;
            return editInfo;
        }
    }
}
