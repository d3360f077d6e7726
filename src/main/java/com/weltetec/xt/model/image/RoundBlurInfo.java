/*
 * Holds the blur settings of one round in two groups that are copied and reset separately. One
 * group is the portrait and effect settings: the intensities, effect id and params, eraser and
 * paint flags, and hand-drawn masks. The other is the shape settings: the shape, its normalized
 * rect and its own intensities. updateAutoBlurInfo and updateShapeBlurInfo each pull one group
 * from another round, clearAutoInfo and clearShapeInfo reset fields of one group, and instanceCopy
 * copies both groups at once. manualDrawInfos may be null, and the add and getLast methods create
 * it on demand.
 */
package com.weltetec.xt.model.image;

import android.graphics.RectF;

import com.weltetec.xt.bean.BlurShape;
import com.weltetec.xt.model.mask.MaskDrawInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoundBlurInfo extends RoundBaseInfo {
    public boolean usePortrait;
    public float blurIntensity = 0.5f;
    public float featheredIntensity = 0.5f;
    public float paintIntensity = 0.5f;
    public boolean useEraser;
    public boolean usePaint;
    /**
     * Stays null until the first stroke is added or copied in, so any reader has to allow for
     * null.
     */
    public List<MaskDrawInfo> manualDrawInfos;

    public String blurEffectId = "hollow";
    /**
     * Update and copy put this into a new HashMap, so adding or removing keys stays per round, but
     * the values themselves are shared.
     */
    public Map<String, Object> effectParams;

    public boolean useShape;
    public BlurShape blurShape;
    public RectF normalizedShapeRect;
    @Deprecated
    public float shapeBlurIntensity = 0.5f;
    @Deprecated
    public float shapeFeatheredIntensity = 0.5f;

    @Deprecated
    public RoundBlurInfo() {}

    public RoundBlurInfo(int roundId) {
        super(roundId);
    }

    public void clearAutoInfo() {
        usePortrait = false;
        // The list is dropped rather than cleared, so the next addManualDrawInfo or
        // getLastManualDrawInfo starts a fresh one.
        manualDrawInfos = null;
        blurIntensity = 0.5f;
        featheredIntensity = 0.5f;
        paintIntensity = 0.5f;
        blurEffectId = "";
    }

    public void clearShapeInfo() {
        useShape = false;
        blurShape = null;
        normalizedShapeRect = null;
        shapeBlurIntensity = 0.5f;
        shapeFeatheredIntensity = 0.5f;
    }

    public void addManualDrawInfo(MaskDrawInfo drawInfo) {
        if (manualDrawInfos == null) {
            manualDrawInfos = new ArrayList<>();
        }
        manualDrawInfos.add(drawInfo);
    }

    /**
     * With no strokes yet, it creates the list and appends an empty MaskDrawInfo, so calling it
     * adds an entry as a side effect. Otherwise it returns the last stroke.
     */
    public MaskDrawInfo getLastManualDrawInfo() {
        if (manualDrawInfos == null) {
            manualDrawInfos = new ArrayList<>();
        }
        if (manualDrawInfos.isEmpty()) {
            MaskDrawInfo info = new MaskDrawInfo();
            manualDrawInfos.add(info);
            return info;
        } else {
            return manualDrawInfos.get(manualDrawInfos.size() - 1);
        }
    }

    public void set2DefaultIntensities() {
        blurIntensity = 0.5f;
        featheredIntensity = 0.5f;
    }


    public void updateAutoBlurInfo(RoundBlurInfo other) {
        usePortrait = other.usePortrait;
        blurIntensity = other.blurIntensity;
        featheredIntensity = other.featheredIntensity;
        paintIntensity = other.paintIntensity;
        blurEffectId = other.blurEffectId;
        // This round gets its own map, and each mask entry goes through its instanceCopy, so later
        // strokes here do not touch the source's list.
        effectParams = other.effectParams != null ? new HashMap<>(other.effectParams) : null;
        manualDrawInfos = null;
        if (other.manualDrawInfos != null) {
            manualDrawInfos = new ArrayList<>(other.manualDrawInfos.size());
            for (MaskDrawInfo info : other.manualDrawInfos) {
                manualDrawInfos.add(info.instanceCopy());
            }
        }
        useEraser = other.useEraser;
        usePaint = other.usePaint;
    }

    public void updateShapeBlurInfo(RoundBlurInfo other) {
        useShape = other.useShape;
        // The BlurShape object is shared with the other round, while the rect gets a new RectF, so
        // moving the rect here leaves the source unchanged.
        blurShape = other.blurShape;
        shapeBlurIntensity = other.shapeBlurIntensity;
        shapeFeatheredIntensity = other.shapeFeatheredIntensity;
        normalizedShapeRect = other.normalizedShapeRect != null ? new RectF(other.normalizedShapeRect) : null;
    }

    @Override
    public RoundBlurInfo instanceCopy() {
        RoundBlurInfo roundBlurInfo = new RoundBlurInfo(roundId);
        roundBlurInfo.usePortrait = usePortrait;
        roundBlurInfo.blurIntensity = blurIntensity;
        roundBlurInfo.featheredIntensity = featheredIntensity;
        roundBlurInfo.paintIntensity = paintIntensity;
        if (manualDrawInfos != null) {
            roundBlurInfo.manualDrawInfos = new ArrayList<>(this.manualDrawInfos.size());
            for (MaskDrawInfo info : this.manualDrawInfos) {
                roundBlurInfo.manualDrawInfos.add(info.instanceCopy());
            }
        }
        roundBlurInfo.blurEffectId = blurEffectId;
        roundBlurInfo.effectParams = effectParams != null ? new HashMap<>(effectParams) : null;
        roundBlurInfo.useShape = useShape;
        roundBlurInfo.blurShape = blurShape;
        roundBlurInfo.normalizedShapeRect = normalizedShapeRect != null ? new RectF(normalizedShapeRect) : null;
        roundBlurInfo.shapeBlurIntensity = shapeBlurIntensity;
        roundBlurInfo.shapeFeatheredIntensity = shapeFeatheredIntensity;
        roundBlurInfo.useEraser = useEraser;
        roundBlurInfo.usePaint = usePaint;
        return roundBlurInfo;
    }
}
