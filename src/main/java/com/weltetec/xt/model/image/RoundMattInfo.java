/*
 * Records one round of matt brushing as an intensity, a brush radius and a list of MaskDrawInfo
 * strokes. The newest stroke is written into the last list entry, and strokes are duplicated
 * through MaskDrawInfo.instanceCopy when the round or its strokes are copied.
 */
package com.weltetec.xt.model.image;

import android.graphics.Paint;
import android.graphics.PointF;

import com.weltetec.xt.model.mask.MaskDrawInfo;

import java.util.ArrayList;
import java.util.List;

public class RoundMattInfo extends RoundBaseInfo {

    public float intensity = 0.4f;//强度
    public int  radius = 60; //画笔半径
    public List<MaskDrawInfo> mattInfoBeans = new ArrayList<>();

    public RoundMattInfo() {
    }

    public RoundMattInfo(int roundId){
        super(roundId);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public float getIntensity() {
        return intensity;
    }

    public void setMattInfoBeans(List<MaskDrawInfo> mattInfoBeans) {
        // Stores the caller's list itself, and the getter likewise hands out the live list.
        this.mattInfoBeans = mattInfoBeans;
    }

    public List<MaskDrawInfo> getMattInfoBeans() {
        return mattInfoBeans;
    }

    public void addMattInfoBeans(MaskDrawInfo maskDrawInfo){
        this.mattInfoBeans.add(maskDrawInfo);
    }

    //深拷贝，避免两个对象共用同一引用
    @Override
    public RoundMattInfo instanceCopy(){
        // Copies intensity, radius and every stroke, so the copy's strokes are separate objects.
        RoundMattInfo copyRoundInfo  = new RoundMattInfo(roundId);
        copyRoundInfo.intensity = intensity;
        copyRoundInfo.radius = radius;
        for (int i = 0; i< mattInfoBeans.size(); i++){
            MaskDrawInfo maskInfo = mattInfoBeans.get(i);
            copyRoundInfo.mattInfoBeans.add(maskInfo.instanceCopy());
        }
        return copyRoundInfo;
    }

    /**
     * Returns copies of the strokes only, without the intensity and radius.
     */
    public List<MaskDrawInfo> instanceCopyBean(){
        List<MaskDrawInfo> beans = new ArrayList<>();
        for (int i = 0; i < mattInfoBeans.size(); i++){
            MaskDrawInfo info = mattInfoBeans.get(i);
            beans.add(info.instanceCopy());
        }
        return beans;
    }

    public void updateLastMattInfoBeans(List<PointF> pointFList, Paint paint) {
        // Creates an entry when the list is empty so there is always a last one to write into.
        if (mattInfoBeans.isEmpty()) {
            mattInfoBeans.add(new MaskDrawInfo());
        }
        MaskDrawInfo info = mattInfoBeans.get(mattInfoBeans.size() - 1);
        // The Paint is copied. The point list is new but holds the same PointF objects.
        info.setPaint(new Paint(paint));
        info.setPointFList(new ArrayList<>(pointFList));
    }
}
