/*
 * Holds one round's wrinkle settings: an intensity, a radius and a list of mask strokes that
 * starts empty. Strokes are appended with addWrinkleInfoBeans, and during drawing the newest one
 * is overwritten by updateLastWrinkleInfoBeans. instanceCopy and instanceCopyBean duplicate the
 * strokes through each stroke's own instanceCopy, keeping their order.
 */
package com.weltetec.xt.model.image;

import android.graphics.Paint;
import android.graphics.PointF;

import com.weltetec.xt.model.mask.MaskDrawInfo;

import java.util.ArrayList;
import java.util.List;

public class RoundWrinkleInfo extends RoundBaseInfo {

    public float intensity = 1.F;
    public int radius = 50;
    public List<MaskDrawInfo> wrinkleInfoBeans = new ArrayList<>();

    public RoundWrinkleInfo() {
    }

    public void addWrinkleInfoBeans(MaskDrawInfo bean) {
        wrinkleInfoBeans.add(bean);
    }

    public float getIntensity() {
        return intensity;
    }

    public List<MaskDrawInfo> getWrinkleInfoBeans() {
        return wrinkleInfoBeans;
    }

    public List<MaskDrawInfo> instanceCopyBean() {
        List<MaskDrawInfo> curTrackInfoBeans = new ArrayList<>();
        for (int i = 0; i < wrinkleInfoBeans.size(); ++i) {
            MaskDrawInfo cur = wrinkleInfoBeans.get(i);
            curTrackInfoBeans.add(cur.instanceCopy());
        }
        return curTrackInfoBeans;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /**
     * The list should stay non-null, because the other methods use it without a null check.
     */
    public void setWrinkleInfoBeans(List<MaskDrawInfo> wrinkleInfoBeans) {
        this.wrinkleInfoBeans = wrinkleInfoBeans;
    }

    /**
     * An empty list first gets a blank stroke, so a last entry always exists to fill. The paint
     * and the point list are copied, while the PointF elements are shared.
     */
    public void updateLastWrinkleInfoBeans(List<PointF> pointFList, Paint paint) {
        if (wrinkleInfoBeans.isEmpty()) {
            wrinkleInfoBeans.add(new MaskDrawInfo());
        }
        MaskDrawInfo lastWrinkleInfoBean = wrinkleInfoBeans.get(wrinkleInfoBeans.size() - 1);
        lastWrinkleInfoBean.setPaint(new Paint(paint));
        lastWrinkleInfoBean.setPointFList(new ArrayList<>(pointFList));
    }


    @Override
    public RoundWrinkleInfo instanceCopy() {
        // The copy keeps this round id, both numeric settings, and stroke copies in the same
        // order.
        RoundWrinkleInfo roundWrinkleInfo = new RoundWrinkleInfo(roundId);
        roundWrinkleInfo.intensity = this.intensity;
        roundWrinkleInfo.radius = this.radius;
        for (int i = 0; i < wrinkleInfoBeans.size(); ++i) {
            roundWrinkleInfo.wrinkleInfoBeans.add(wrinkleInfoBeans.get(i).instanceCopy());
        }
        return roundWrinkleInfo;
    }

    public RoundWrinkleInfo(int roundId) {
        super(roundId);
    }
}
