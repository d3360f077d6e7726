/*
 * Records one round of highlight brushing: an intensity, a brush radius and a list of MaskDrawInfo
 * strokes. updateLastHighlightInfoBeans writes the current stroke's points and paint into the last
 * list entry. instanceCopy and instanceCopyBean duplicate strokes through
 * MaskDrawInfo.instanceCopy.
 */
package com.weltetec.xt.model.image;

import android.graphics.Paint;
import android.graphics.PointF;

import com.weltetec.xt.model.mask.MaskDrawInfo;

import java.util.ArrayList;
import java.util.List;

public class RoundHighlightInfo extends RoundBaseInfo {

    public float intensity = 0.4f;//强度
    public int  radius = 60; //画笔半径
    public List<MaskDrawInfo> highlightInfoBeans = new ArrayList<>();

    public RoundHighlightInfo() {
    }

    public RoundHighlightInfo(int roundId){
        super(roundId);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public float getIntensity() {
        return intensity;
    }

    public void setHighlightInfoBeans(List<MaskDrawInfo> highlightInfoBeans) {
        // Stores the caller's list itself, and the getter likewise hands out the live list.
        this.highlightInfoBeans = highlightInfoBeans;
    }

    public List<MaskDrawInfo> getHighlightInfoBeans() {
        return highlightInfoBeans;
    }

    public void addHighlightInfoBeans(MaskDrawInfo maskDrawInfo){
        this.highlightInfoBeans.add(maskDrawInfo);
    }

    //深拷贝，避免两个对象共用同一引用
    @Override
    public RoundHighlightInfo instanceCopy(){
        // Copies intensity, radius and every stroke, so editing the copy's strokes leaves this
        // round as it was.
        RoundHighlightInfo copyRoundInfo  = new RoundHighlightInfo(roundId);
        copyRoundInfo.intensity = intensity;
        copyRoundInfo.radius = radius;
        for (int i=0; i< highlightInfoBeans.size(); i++){
            MaskDrawInfo maskInfo = highlightInfoBeans.get(i);
            copyRoundInfo.highlightInfoBeans.add(maskInfo.instanceCopy());
        }
        return copyRoundInfo;
    }

    /**
     * Returns copies of the strokes only, without the intensity and radius.
     */
    public List<MaskDrawInfo> instanceCopyBean(){
        List<MaskDrawInfo> beans = new ArrayList<>();
        for (int i = 0; i < highlightInfoBeans.size(); i++){
            MaskDrawInfo info = highlightInfoBeans.get(i);
            beans.add(info.instanceCopy());
        }
        return beans;
    }

    public void updateLastHighlightInfoBeans(List<PointF> pointFList, Paint paint) {
        // Creates an entry when the list is empty so there is always a last one to write into.
        if (highlightInfoBeans.isEmpty()) {
            highlightInfoBeans.add(new MaskDrawInfo());
        }
        MaskDrawInfo info = highlightInfoBeans.get(highlightInfoBeans.size() - 1);
        // The Paint is copied. The point list is new but holds the same PointF objects.
        info.setPaint(new Paint(paint));
        info.setPointFList(new ArrayList<>(pointFList));
    }
}
