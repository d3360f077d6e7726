/*
 * Stores a list of mask strokes for one round, along with an intensity and a radius. Both
 * constructors start with an empty stroke list, so the add and update calls find a list unless
 * setEvenInfoBeans replaces it. updateLastEvenInfoBeans rewrites the newest stroke in place, and
 * creates a stroke first when the list is empty.
 */
package com.weltetec.xt.model.image;

import android.graphics.Paint;
import android.graphics.PointF;

import com.weltetec.xt.model.mask.MaskDrawInfo;

import java.util.ArrayList;
import java.util.List;

public class RoundEvenInfo extends RoundBaseInfo {
    public List<MaskDrawInfo> getEvenInfoBeans() {
        return evenInfoBeans;
    }

    public List<MaskDrawInfo> evenInfoBeans;


    public void setEvenInfoBeans(List<MaskDrawInfo> evenInfoBeans) {
        this.evenInfoBeans = evenInfoBeans;
    }

    public void addEvenInfoBeans(MaskDrawInfo bean) {
        evenInfoBeans.add(bean);
    }

    /**
     * The stroke receives a new Paint built from the argument and a new list holding the same
     * PointF objects, so if the caller later swaps list entries or changes that Paint, the stored
     * stroke does not change.
     */
    public void updateLastEvenInfoBeans(List<PointF> pointFList, Paint paint) {
        if (evenInfoBeans.isEmpty()) {
            evenInfoBeans.add(new MaskDrawInfo());
        }
        MaskDrawInfo evenInfoBean = evenInfoBeans.get(evenInfoBeans.size() - 1);
        evenInfoBean.setPaint(new Paint(paint));
        evenInfoBean.setPointFList(new ArrayList<>(pointFList));
    }


    public float intensity = 0.8f;

    public float getIntensity() {
        return intensity;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public int radius = 60;


    public RoundEvenInfo() {
        evenInfoBeans = new ArrayList<>();
    }

    public RoundEvenInfo(int roundId) {
        super(roundId);

        evenInfoBeans = new ArrayList<>();
    }

    /**
     * Returns only the strokes, each copied through MaskDrawInfo.instanceCopy; intensity and
     * radius are not part of the result.
     */
    public List<MaskDrawInfo> instanceCopyBean(){
        List<MaskDrawInfo> copyBeanList = new ArrayList<>();
        List<MaskDrawInfo> beanList = evenInfoBeans;
        for (int i = 0; i < beanList.size(); i++) {
            copyBeanList.add(beanList.get(i).instanceCopy());
        }
        return copyBeanList;
    }


    @Override
    public RoundEvenInfo instanceCopy() {
        RoundEvenInfo even = new RoundEvenInfo(roundId);
        even.intensity = this.intensity;
        even.radius = this.radius;
        List<MaskDrawInfo> beanList = evenInfoBeans;
        for (int i = 0; i < beanList.size(); i++) {
            even.evenInfoBeans.add(beanList.get(i).instanceCopy());
        }
        return even;
    }
}
