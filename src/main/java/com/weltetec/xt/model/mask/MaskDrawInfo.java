/*
 * Represents one mask stroke: the points it passes through, the Paint used to draw it, and two
 * flags. The Paint is excluded from both Jackson and fastjson serialization, so only the points
 * and flags are persisted. The two-argument constructor and instanceCopy each give the new object
 * its own list and Paint. The four-argument constructor and the setters keep the caller's objects
 * as they are, so later changes by the caller show through.
 */
package com.weltetec.xt.model.mask;

import android.graphics.Paint;
import android.graphics.PointF;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.model.image.BaseManualInfo;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * 绘制信息
 */
public class MaskDrawInfo extends BaseManualInfo {

    public List<PointF> pointFList = new ArrayList<>();
    /**
     * Both serializers skip this field, so a deserialized instance holds whatever Paint its
     * constructor created rather than a saved one.
     */
    @JsonIgnore
    @JSONField(deserialize = false, serialize = false)
    public Paint paint = new Paint();
    public boolean clear;
    public boolean auto;

    public MaskDrawInfo() {
    }

    public MaskDrawInfo(List<PointF> pointFList, Paint paint) {
        this.pointFList = new ArrayList<>(pointFList);
        this.paint = new Paint(paint);
    }

    public MaskDrawInfo(boolean auto, boolean clear) {
        this.clear = clear;
        this.auto = auto;
    }

    public MaskDrawInfo(List<PointF> pointFList, Paint paint, boolean clear, boolean auto) {
        this.pointFList = pointFList;
        this.paint = paint;
        this.clear = clear;
        this.auto = auto;
    }

    public Paint getPaint() {
        return paint;
    }

    public List<PointF> getPointFList() {
        return pointFList;
    }

    public boolean isAuto() {
        return auto;
    }

    public boolean isClear() {
        return clear;
    }

    /**
     * Only the point list decides this; a stroke with no points counts as default even if clear or
     * auto is set.
     */
    public boolean isDefault() {
        return pointFList.isEmpty();
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    public void setClear(boolean clear) {
        this.clear = clear;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    @Override
    public MaskDrawInfo instanceCopy() {
        MaskDrawInfo clone = new MaskDrawInfo();
        clone.pointFList = new ArrayList<>(this.pointFList);
        clone.paint = new Paint(this.paint);
        clone.clear = this.clear;
        clone.auto = this.auto;

        return clone;
    }

    /**
     * Stores the given list by reference, unlike the two-argument constructor, which copies it.
     */
    public void setPointFList(List<PointF> pointFList) {
        this.pointFList = pointFList;
    }
}
