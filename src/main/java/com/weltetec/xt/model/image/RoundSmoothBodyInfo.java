/*
 * Holds one round's body smoothing state: automatic and manual intensities for smoothing and
 * evening, as the field comments say, plus one ordered list of mask strokes for each effect. Brush
 * input goes through the updateLast methods, which rewrite the last stroke of a list and create
 * one first if the list is empty. Earlier strokes are left as they are. updateInfo and
 * instanceCopy copy all four intensities and rebuild both lists from per-stroke copies.
 */
package com.weltetec.xt.model.image;

import android.graphics.Paint;
import android.graphics.PointF;

import com.weltetec.xt.model.mask.MaskDrawInfo;

import java.util.ArrayList;
import java.util.List;

public class RoundSmoothBodyInfo extends RoundBaseInfo {

    public float autoSmoothIntensity;  //磨皮
    public float autoEvenIntensity;   //均匀
    /**
     * Manual intensities start at 0.5, while automatic ones start at 0.
     */
    public float manualSmoothIntensity = 0.5f;
    public float manualEvenIntensity = 0.5f;

    public final List<MaskDrawInfo> smoothInfoBeans = new ArrayList<>();//磨皮遮罩
    public final List<MaskDrawInfo> evenInfoBeans = new ArrayList<>();//均匀图层

    @Deprecated
    public RoundSmoothBodyInfo() {
    }

    public RoundSmoothBodyInfo(int roundId) {
        super(roundId);
    }

    public void addEvenInfoBean(MaskDrawInfo bean) {
        evenInfoBeans.add(bean);
    }

    public void addSmoothInfoBean(MaskDrawInfo bean) {
        smoothInfoBeans.add(bean);
    }

    /**
     * Shallow copy: the strokes are the live MaskDrawInfo objects.
     */
    public List<MaskDrawInfo> getEvenInfoBeans() {
        return new ArrayList<>(evenInfoBeans);
    }

    public List<MaskDrawInfo> getSmoothInfoBeans() {
        return new ArrayList<>(smoothInfoBeans);
    }

    /**
     * A null argument leaves the list as it is; otherwise it is replaced with a copy of each
     * stroke.
     */
    public void updateEvenInfoBeans(List<MaskDrawInfo> beans) {
        if (beans == null)
            return;
        evenInfoBeans.clear();
        for (int i = 0; i < beans.size(); i++) {
            evenInfoBeans.add(beans.get(i).instanceCopy());
        }
    }

    /**
     * The argument must not be null, because its fields are read directly. Its lists are copied,
     * not shared.
     */
    public void updateInfo(RoundSmoothBodyInfo info) {
        updateSmoothInfoBeans(info.smoothInfoBeans);
        updateEvenInfoBeans(info.evenInfoBeans);

        this.autoSmoothIntensity = info.autoSmoothIntensity;
        this.autoEvenIntensity = info.autoEvenIntensity;
        this.manualSmoothIntensity = info.manualSmoothIntensity;
        this.manualEvenIntensity = info.manualEvenIntensity;
    }

    /**
     * With an empty list, one new stroke is added and filled. With three strokes, only the third
     * is overwritten. The point list is copied, but the PointF objects and the Paint are stored by
     * reference.
     */
    public void updateLastEvenInfoBeans(List<PointF> pointList, Paint paint) {
        if (evenInfoBeans.isEmpty()) {
            evenInfoBeans.add(new MaskDrawInfo());
        }
        final MaskDrawInfo bean = evenInfoBeans.get(evenInfoBeans.size() - 1);
        bean.setPaint(paint);
        bean.setPointFList(new ArrayList<>(pointList));
    }

    /**
     * Works like updateLastEvenInfoBeans, but on the smoothing mask list.
     */
    public void updateLastSmoothInfoBeans(List<PointF> pointList, Paint paint) {
        if (smoothInfoBeans.isEmpty()) {
            smoothInfoBeans.add(new MaskDrawInfo());
        }
        final MaskDrawInfo bean = smoothInfoBeans.get(smoothInfoBeans.size() - 1);
        bean.setPaint(paint);
        bean.setPointFList(new ArrayList<>(pointList));
    }

    public void updateSmoothInfoBeans(List<MaskDrawInfo> beans) {
        if (beans == null)
            return;
        smoothInfoBeans.clear();
        for (int i = 0; i < beans.size(); i++) {
            smoothInfoBeans.add(beans.get(i).instanceCopy());
        }
    }

    /**
     * Builds an independent round: intensities are copied by value and each stroke through its
     * instanceCopy.
     */
    @Override
    public RoundSmoothBodyInfo instanceCopy() {
        RoundSmoothBodyInfo info = new RoundSmoothBodyInfo(this.roundId);
        info.autoSmoothIntensity = this.autoSmoothIntensity;
        info.autoEvenIntensity = this.autoEvenIntensity;
        info.manualSmoothIntensity = this.manualSmoothIntensity;
        info.manualEvenIntensity = this.manualEvenIntensity;
        for (int i = 0; i < this.smoothInfoBeans.size(); i++) {
            info.smoothInfoBeans.add(this.smoothInfoBeans.get(i).instanceCopy());
        }
        for (int i = 0; i < this.evenInfoBeans.size(); i++) {
            info.evenInfoBeans.add(this.evenInfoBeans.get(i).instanceCopy());
        }
        return info;
    }

}
