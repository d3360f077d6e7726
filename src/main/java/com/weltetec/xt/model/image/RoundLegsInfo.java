/*
 * Holds one round of leg slimming as two lists: automatic entries keyed by targetIndex with an
 * intensity, and manual entries each with a rect, an angle, an intensity and a control position.
 * instanceCopy, updateAutoInfos and updateManualInfos copy entry by entry, so the lists they fill
 * do not hold the caller's objects. addAutoInfo and addManualInfo store the passed entry directly.
 */
package com.weltetec.xt.model.image;

import android.graphics.RectF;

import com.weltetec.xt.view.manual.SlimControlPos;

import java.util.ArrayList;
import java.util.List;

public class RoundLegsInfo extends RoundBaseInfo {

    public final List<AutoSlim> autoInfos = new ArrayList<>(3);

    public final List<ManualSlim> manualInfos = new ArrayList<>(10);

    @Deprecated
    public RoundLegsInfo() {
    }

    public RoundLegsInfo(int roundId){
        super(roundId);
    }

    @Override
    public RoundLegsInfo instanceCopy() {
        RoundLegsInfo info = new RoundLegsInfo(roundId);
        for (AutoSlim autoInfo : autoInfos) {
            info.autoInfos.add(autoInfo.instanceCopy());
        }
        for (ManualSlim manualInfo : manualInfos) {
            info.manualInfos.add(manualInfo.instanceCopy());
        }
        return info;
    }

    public List<AutoSlim> getAutoInfos() {
        // A new list over the same entries: reordering it is harmless, but editing an entry
        // changes this round.
        return new ArrayList<>(autoInfos);
    }

    public List<ManualSlim> getManualInfos() {
        return new ArrayList<>(manualInfos);
    }

    public boolean isInfosEmpty() {
        return autoInfos.isEmpty() && manualInfos.isEmpty();
    }

    public void addAutoInfo(AutoSlim autoInfo) {
        this.autoInfos.add(autoInfo);
    }

    /**
     * Returns the first entry with that targetIndex, or null when none matches.
     */
    public AutoSlim findAutoInfo(int targetIndex) {
        for (AutoSlim autoInfo : autoInfos) {
            if (autoInfo.targetIndex == targetIndex) {
                return autoInfo;
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return autoInfos.isEmpty() && manualInfos.isEmpty();
    }

    public void addManualInfo(ManualSlim manualInfo) {
        manualInfos.add(manualInfo);
    }


    public ManualSlim findLastManualInfo() {
        return manualInfos.isEmpty() ? null : manualInfos.get(manualInfos.size() - 1);
    }

    public void updateManualInfos(List<ManualSlim> manualInfos) {
        // Null keeps the current entries, while an empty list removes them all.
        if (manualInfos == null) return;

        this.manualInfos.clear();
        for (ManualSlim manualInfo : manualInfos) {
            this.manualInfos.add(manualInfo.instanceCopy());
        }
    }

    public void updateAutoInfos(List<AutoSlim> autoInfos) {
        if (autoInfos == null) return;

        this.autoInfos.clear();
        for (AutoSlim autoInfo : autoInfos) {
            this.autoInfos.add(autoInfo.instanceCopy());
        }
    }

    public static class AutoSlim extends BaseAutoInfo{
        public float autoIntensity;

        @Override
        public AutoSlim instanceCopy() {
            AutoSlim info = new AutoSlim();
            info.targetIndex = this.targetIndex;
            info.autoIntensity = this.autoIntensity;
            return info;
        }
    }

    public static class ManualSlim extends BaseManualInfo {
        public RectF rect = new RectF();
        public float radian;
        public float intensity;
        public SlimControlPos controlPos;

        public boolean adjusted() {
            // Any intensity beyond 0.00001 either way counts; for example, -0.01 is adjusted.
            return Math.abs(intensity - 0f) > 0.00001f;
        }

        @Override
        public ManualSlim instanceCopy() {
            ManualSlim info = new ManualSlim();
            // set copies the four values into the new instance's own RectF. A null controlPos
            // stays null.
            info.rect.set(rect);
            info.radian = radian;
            info.intensity = intensity;
            info.controlPos = controlPos != null ? controlPos.copyInstance() : null;
            return info;
        }
    }
}
