/*
 * Keeps one round's teeth whitening settings: a radius, an intensity defaulting to 0.8, a
 * transparency flag, and a list of MaskDrawInfo entries. updateLastTeethInfoBeans writes the
 * current points and paint into the last entry and creates that entry if the list is empty.
 * instanceCopy copies every entry.
 */
package com.weltetec.xt.model.image;

import android.graphics.Paint;
import android.graphics.PointF;

import com.weltetec.xt.model.mask.MaskDrawInfo;

import java.util.ArrayList;
import java.util.List;

// 牙齿美白
public class RoundTeethInfo extends RoundBaseInfo {
    public int radius = 20;
    // 编辑程度
    public float intensity = 0.8F;
    // 美白的牙齿的信息
    public List<MaskDrawInfo> teethInfoBeans = new ArrayList<>();

    public boolean isCloseToTransparent = true;

    public void addTeethInfoBeans(MaskDrawInfo maskDrawInfo){
        teethInfoBeans.add(maskDrawInfo);
    }

    public RoundTeethInfo() {
    }

    public RoundTeethInfo(int roundId) {
        super(roundId);
    }

    public float getIntensity() {
        return intensity;
    }

    public List<MaskDrawInfo> getTeethInfoBeans() {
        // Returns the live list, not a copy, so callers can change this round's entries directly.
        return teethInfoBeans;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setTeethInfoBeans(List<MaskDrawInfo> teethInfoBeans) {
        this.teethInfoBeans = teethInfoBeans;
    }

    // 更新最后一条牙齿编辑记录
    public void updateLastTeethInfoBeans(List<PointF> pointFList, Paint paint) {
        if (teethInfoBeans.isEmpty()) {
            teethInfoBeans.add(new MaskDrawInfo());
        }
        // After the empty check the list has at least one entry, so this index is valid. The paint
        // and point list are stored as new objects, so later changes to the caller's Paint or list
        // do not reach the entry.
        MaskDrawInfo maskDrawInfo = teethInfoBeans.get(teethInfoBeans.size() - 1);
        maskDrawInfo.setPaint(new Paint(paint));
        maskDrawInfo.setPointFList(new ArrayList<>(pointFList));
    }

    @Override
    public RoundTeethInfo instanceCopy() {
        RoundTeethInfo roundTeethInfo = new RoundTeethInfo(roundId);
        roundTeethInfo.radius = radius;
        roundTeethInfo.intensity = intensity;
        roundTeethInfo.isCloseToTransparent = isCloseToTransparent;
        for (int i = 0; i < teethInfoBeans.size(); i++) {
            roundTeethInfo.teethInfoBeans.add(teethInfoBeans.get(i).instanceCopy());
        }
        return roundTeethInfo;
    }
}
