/*
 * Stores one round's crop and perspective-correction state: correction values, ratio choice,
 * rotation and flips, the transform matrix, corner points, the crop rectangle and use flags.
 * updateValue overwrites this object from another, and instanceCopy builds a new one. Both give
 * the Matrix and each PointF a new object, so later edits on either side stay separate.
 */
package com.weltetec.xt.model.image;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class RoundCropInfo extends RoundBaseInfo {

    public float correctZ;
    public float correctX;
    public float correctY;
    public int ratioIndex;
    /**
     * The only field that does not start at its Java default; a new instance has it set to true.
     */
    public boolean autoFill = true;
    public int angle;
    public boolean flip;
    public boolean vFlip;
    public Matrix matrix = new Matrix();
    public float freeRatio;
    public float rotation;
    public List<PointF> pointFList = new ArrayList<>();
    public float cropRectLeft;
    public float cropRectTop;
    public float cropRectRight;
    public float cropRectBottom;
    public float minScale;
    public boolean usedCrop;
    public boolean restore;
    public boolean usedCorrect;

    public RoundCropInfo() {
    }

    public RoundCropInfo(int roundId) {
        super(roundId);
    }

    /**
     * Builds a new PointF from each point's x and y, and returns an empty list for an empty input.
     */
    public List<PointF> copyPointList(List<PointF> pointFList) {
        List<PointF> list = new ArrayList<>();
        for (PointF pointF : pointFList) {
            list.add(new PointF(pointF.x, pointF.y));
        }
        return list;
    }

    /**
     * Copies every field except roundId, which keeps this round's own value; a null argument
     * leaves everything unchanged.
     */
    public void updateValue(RoundCropInfo cropInfo) {
        if (cropInfo == null) {
            return;
        }
        this.correctZ = cropInfo.correctZ;
        this.correctX = cropInfo.correctX;
        this.correctY = cropInfo.correctY;
        this.ratioIndex = cropInfo.ratioIndex;
        this.autoFill = cropInfo.autoFill;
        this.angle = cropInfo.angle;
        this.flip = cropInfo.flip;
        this.vFlip = cropInfo.vFlip;
        this.matrix = new Matrix(cropInfo.matrix);
        this.freeRatio = cropInfo.freeRatio;
        this.rotation = cropInfo.rotation;
        this.pointFList = copyPointList(cropInfo.pointFList);
        this.cropRectLeft = cropInfo.cropRectLeft;
        this.cropRectTop = cropInfo.cropRectTop;
        this.cropRectRight = cropInfo.cropRectRight;
        this.cropRectBottom = cropInfo.cropRectBottom;
        this.minScale = cropInfo.minScale;
        this.usedCrop = cropInfo.usedCrop;
        this.restore = cropInfo.restore;
        this.usedCorrect = cropInfo.usedCorrect;
    }

    @Override
    public RoundCropInfo instanceCopy() {
        // Carries roundId over, unlike updateValue. A field added to the class must be added both
        // here and in updateValue.
        RoundCropInfo instance = new RoundCropInfo(roundId);
        instance.correctZ = correctZ;
        instance.correctX = correctX;
        instance.correctY = correctY;
        instance.ratioIndex = ratioIndex;
        instance.autoFill = autoFill;
        instance.angle = angle;
        instance.vFlip = vFlip;
        instance.flip = flip;
        instance.matrix = new Matrix(matrix);
        instance.freeRatio = freeRatio;
        instance.rotation = rotation;
        instance.pointFList = copyPointList(pointFList);
        instance.cropRectLeft = cropRectLeft;
        instance.cropRectTop = cropRectTop;
        instance.cropRectRight = cropRectRight;
        instance.cropRectBottom = cropRectBottom;
        instance.minScale = minScale;
        instance.restore = restore;
        instance.usedCrop = usedCrop;
        instance.usedCorrect = usedCorrect;
        return instance;
    }

}
