/*
 * Holds one round's texture settings: an intensity, a radius and a list of hand-drawn mask strokes
 * that starts null and is created on first use. Strokes are appended with addManualDrawInfo. While
 * drawing, the newest stroke is read or overwritten through getLastManualDrawInfo and
 * updateLastManualDrawInfo, which both create an empty first stroke when none exists. instanceCopy
 * and updateTextureInfo move the state between objects, copying each stroke through its own
 * instanceCopy.
 */
package com.weltetec.xt.model.image;

import android.graphics.Paint;
import android.graphics.PointF;

import com.weltetec.xt.model.mask.MaskDrawInfo;

import java.util.ArrayList;
import java.util.List;

public class RoundTextureInfo extends RoundBaseInfo {

    // 纹理强度
    public float textureIntensity = 0.8f;

    // 纹理执行半径
    public float textureRadius = 0.7f;

    // 手动绘制
    public List<MaskDrawInfo> manualDrawInfos;

    public void addManualDrawInfo(MaskDrawInfo maskDrawInfo) {
        if (manualDrawInfos == null) {
            manualDrawInfos = new ArrayList<>();
        }
        manualDrawInfos.add(maskDrawInfo);
    }

    public RoundTextureInfo(int roundId) {
        super(roundId);
    }

    @Deprecated
    public RoundTextureInfo() {
    }

    /**
     * True only when at least one stroke exists and the intensity is above zero, so strokes with
     * an intensity of 0 still count as unadjusted.
     */
    public boolean adjusted() {
        return (manualDrawInfos != null && manualDrawInfos.size() > 0)
                && (textureIntensity > 0);
    }

    /**
     * Never returns null: on a null or empty list it appends a fresh MaskDrawInfo and returns it,
     * so a plain read can grow the list from 0 to 1 entry.
     */
    public MaskDrawInfo getLastManualDrawInfo() {
        if (manualDrawInfos == null) {
            manualDrawInfos = new ArrayList<>();
        }
        MaskDrawInfo lastManualDrawInfo;
        if (manualDrawInfos.isEmpty()) {
            lastManualDrawInfo = new MaskDrawInfo();
            manualDrawInfos.add(lastManualDrawInfo);
        } else {
            lastManualDrawInfo = manualDrawInfos.get(manualDrawInfos.size() - 1);
        }
        return lastManualDrawInfo;
    }

    public List<MaskDrawInfo> getManualDrawInfos() {
        return manualDrawInfos;
    }

    public void setManualDrawInfos(List<MaskDrawInfo> manualDrawInfos) {
        this.manualDrawInfos = manualDrawInfos;
    }

    public void updateLastManualDrawInfo(List<PointF> pointFList, Paint paint) {
        if (manualDrawInfos == null) {
            manualDrawInfos = new ArrayList<>();
        }
        if (manualDrawInfos.isEmpty()) {
            manualDrawInfos.add(new MaskDrawInfo());
        }
        MaskDrawInfo lastManualDrawInfo = manualDrawInfos.get(manualDrawInfos.size() - 1);
        // The paint and the point list are copied, so later changes to the caller's Paint or list
        // don't reach the stored stroke, while the PointF elements themselves stay shared.
        lastManualDrawInfo.setPaint(new Paint(paint));
        lastManualDrawInfo.setPointFList(new ArrayList<>(pointFList));
    }

    @Override
    public RoundTextureInfo instanceCopy() {
        RoundTextureInfo roundTextureInfo = new RoundTextureInfo(roundId);
        roundTextureInfo.textureIntensity = textureIntensity;
        roundTextureInfo.textureRadius = textureRadius;
        if (manualDrawInfos != null) {
            roundTextureInfo.manualDrawInfos = new ArrayList<>(manualDrawInfos.size());
            for (MaskDrawInfo maskDrawInfo : manualDrawInfos) {
                roundTextureInfo.manualDrawInfos.add(maskDrawInfo.instanceCopy());
            }
        }
        return roundTextureInfo;
    }

    public void updateTextureInfo(RoundTextureInfo other) {
        this.textureIntensity = other.textureIntensity;
        this.textureRadius = other.textureRadius;

        // Resetting to null first means that when other has no strokes this object ends with none,
        // rather than keeping its old ones.
        manualDrawInfos = null;
        if (other.manualDrawInfos != null) {
            manualDrawInfos = new ArrayList<>(other.manualDrawInfos.size());
            for (MaskDrawInfo maskDrawInfo : other.manualDrawInfos) {
                manualDrawInfos.add(maskDrawInfo.instanceCopy());
            }
        }
    }
}
