/*
 * Holds one round's smoothing intensity and an ordered list of mask strokes. Unlike the body
 * variant, the list field can be replaced, and its getter returns the live list, so callers share
 * it. The updateLast method rewrites only the newest stroke, and instanceCopy copies every stroke.
 */
package com.weltetec.xt.model.image;

import android.graphics.Paint;
import android.graphics.PointF;

import com.weltetec.xt.model.mask.MaskDrawInfo;

import java.util.ArrayList;
import java.util.List;

public class RoundSmoothInfo extends RoundBaseInfo {

    public float intensity;
    public List<MaskDrawInfo> smoothInfoBeans = new ArrayList<>();

    public RoundSmoothInfo(int roundId) {
        super(roundId);
    }

    public RoundSmoothInfo() {

    }

    public void addSmoothInfoBeans(MaskDrawInfo info) {
        smoothInfoBeans.add(info);
    }

    public float getIntensity() {
        return intensity;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<MaskDrawInfo> getSmoothInfoBeans() {
        return smoothInfoBeans;
    }

    /**
     * Gives copies of the strokes only; the intensity is not included.
     */
    public List<MaskDrawInfo> instanceCopyBean() {
        List<MaskDrawInfo> infoList = new ArrayList<>();
        for (int i = 0; i < smoothInfoBeans.size(); i++) {
            infoList.add(smoothInfoBeans.get(i).instanceCopy());
        }
        return infoList;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /**
     * Adopts the caller's list without copying, so both sides see later changes.
     */
    public void setSmoothInfoBeans(List<MaskDrawInfo> smoothInfoBeans) {
        this.smoothInfoBeans = smoothInfoBeans;
    }

    public void updateLastSmoothInfoBeans(List<PointF> pointList, Paint paint) {
        if (smoothInfoBeans.isEmpty()) {
            smoothInfoBeans.add(new MaskDrawInfo());
        }
        final MaskDrawInfo info = smoothInfoBeans.get(smoothInfoBeans.size() - 1);
        // The Paint is copied, so later changes to the caller's brush do not alter the stored
        // stroke; the point list is copied too.
        info.setPaint(new Paint(paint));
        info.setPointFList(new ArrayList<>(pointList));
    }

    @Override
    public RoundSmoothInfo instanceCopy() {
        RoundSmoothInfo info = new RoundSmoothInfo(this.roundId);
        info.intensity = this.intensity;
        for (int i = 0; i < this.smoothInfoBeans.size(); i++) {
            info.smoothInfoBeans.add(this.smoothInfoBeans.get(i).instanceCopy());
        }
        return info;
    }


}
