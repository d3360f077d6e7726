/*
 * Holds the settings of a free-stretch edit: an orientation flag, four edge values, a scale, an
 * auto-protect flag, a manual mode, and manual protection circles kept as a list of radii beside a
 * list of centers. All methods touching the circle lists are synchronized, so readers see both
 * lists change together. The non-deprecated getters, updateInfo, updateManualCircles and
 * instanceCopy copy each PointF instead of sharing it. adjusted() looks only at scale.
 */
package com.weltetec.xt.model.video;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class FreeStretchEditInfo extends BaseEditInfo {

    public boolean isVertical;

    public float left, right, top, bottom;

    public float scale;

    /**
     * Paired with manualCenters; getManualProtectCount counts circles from this list's size alone.
     */
    private List<Float> manualRadii = new ArrayList<>(3);
    private List<PointF> manualCenters = new ArrayList<>(3);
    public boolean autoProtectOpen = true;

    public int manualMode = 0;

    public boolean adjusted() {
        // A scale within 1e-5 of zero counts as unchanged, e.g. 0.000001 gives false and 0.01
        // gives true.
        return Math.abs(scale - 0f) > 1e-5;
    }

    public synchronized boolean autoOn() {
        return autoProtectOpen;
    }

    /**
     * Appends new PointF copies without clearing outCenters first, so moving a returned point does
     * not alter this edit.
     */
    public synchronized void getManualCenters(List<PointF> outCenters) {
        for (PointF pointF : manualCenters) {
            outCenters.add(new PointF(pointF.x, pointF.y));
        }
    }

    public synchronized int getManualProtectCount() {
        return manualRadii.size();
    }

    public synchronized void getManualRadii(List<Float> outRadii) {
        // Float values are immutable, so adding the same references is enough here.
        outRadii.addAll(manualRadii);
    }

    @Deprecated()
    public synchronized void setManualCenters(List<PointF> manualCenters) {
        this.manualCenters = manualCenters;
    }

    @Deprecated()
    public synchronized void setManualRadii(List<Float> manualRadii) {
        this.manualRadii = manualRadii;
    }

    /**
     * Copies every field declared in this class from editInfo in place, reusing the existing
     * lists; the inherited targetIndex is left unchanged.
     */
    public synchronized void updateInfo(FreeStretchEditInfo editInfo) {
        this.isVertical = editInfo.isVertical;

        this.left = editInfo.left;
        this.right = editInfo.right;
        this.top = editInfo.top;
        this.bottom = editInfo.bottom;
        this.scale = editInfo.scale;

        // Clearing first makes the result a replacement rather than an append.
        manualRadii.clear();
        manualRadii.addAll(editInfo.manualRadii);

        manualCenters.clear();
        for (PointF manualCenter : editInfo.manualCenters) {
            manualCenters.add(new PointF(manualCenter.x, manualCenter.y));
        }
        this.autoProtectOpen = editInfo.autoProtectOpen;

        this.manualMode = editInfo.manualMode;
    }

    /**
     * Replaces both circle lists in place under one lock, copying each center, so a synchronized
     * reader never sees one list updated without the other.
     */
    public synchronized void updateManualCircles(List<PointF> manualCenters, List<Float> manualRadii) {
        this.manualRadii.clear();
        this.manualRadii.addAll(manualRadii);
        this.manualCenters.clear();
        for (PointF manualCenter : manualCenters) {
            this.manualCenters.add(new PointF(manualCenter.x, manualCenter.y));
        }
    }

    @Deprecated()
    public synchronized List<Float> getManualRadii() {
        return manualRadii;
    }

    @Deprecated()
    public synchronized List<PointF> getManualCenters() {
        return manualCenters;
    }

    @Override
    public synchronized FreeStretchEditInfo instanceCopy() {
        FreeStretchEditInfo copy = new FreeStretchEditInfo();
        copy.targetIndex = targetIndex;

        copy.isVertical = isVertical;

        copy.left = left;
        copy.right = right;
        copy.top = top;
        copy.bottom = bottom;
        copy.scale = scale;

        copy.manualRadii.clear();
        copy.manualRadii.addAll(manualRadii);

        for (PointF manualCenter : manualCenters) {
            copy.manualCenters.add(new PointF(manualCenter.x, manualCenter.y));
        }
        copy.autoProtectOpen = autoProtectOpen;
        copy.manualMode = manualMode;
        return copy;
    }
}
