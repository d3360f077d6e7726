/*
 * Holds one leg pose as six joint points, a hip, knee and ankle for each of the left and right
 * side, plus an optional array of matrices. Instances are built through the constructors or the
 * setters, and copyInstance gives an independent deep copy for saving or comparing a pose. Getters
 * and setters hand out and store the live objects, so the caller owns any sharing between
 * instances.
 */
package com.weltetec.xt.view.manual;

import android.graphics.Matrix;
import android.graphics.PointF;

public class StraightControlPos {
    // left side
    private PointF leftHip;
    private PointF leftKnee;
    private PointF leftAnkle;

    // right side
    private PointF rightHip;
    private PointF rightKnee;
    private PointF rightAnkle;

    /**
     * Null unless set; when present, copyInstance reads its first six entries, so the array must
     * hold at least six matrices.
     */
    private Matrix[] matrices = null;

    /**
     * Leaves every point null, and copyInstance reads all six points, so each must be set before a
     * copy is made.
     */
    @Deprecated
    public StraightControlPos() {
    }

    /**
     * Builds new PointF and Matrix objects rather than sharing them, so later changes to the copy
     * do not reach this pose; the constructor chosen depends on whether matrices is null.
     */
    public StraightControlPos copyInstance() {
        PointF tmpLeftHip = new PointF(leftHip.x, leftHip.y);
        PointF tmpLeftKnee = new PointF(leftKnee.x, leftKnee.y);
        PointF tmpLeftAnkle = new PointF(leftAnkle.x, leftAnkle.y);
        PointF tmpRightHip = new PointF(rightHip.x, rightHip.y);
        PointF tmpRightKnee = new PointF(rightKnee.x, rightKnee.y);
        PointF tmpRightAnkle = new PointF(rightAnkle.x, rightAnkle.y);

        if (matrices != null) {
            Matrix[] tmpMatrices = new Matrix[6];
            for (int i = 0; i < 6; i++) {
                tmpMatrices[i] = new Matrix(matrices[i]);
            }

            return new StraightControlPos(
                    tmpMatrices,
                    tmpLeftHip,
                    tmpLeftKnee,
                    tmpLeftAnkle,
                    tmpRightHip,
                    tmpRightKnee,
                    tmpRightAnkle
            );
        } else {
            return new StraightControlPos(
                    tmpLeftHip,
                    tmpLeftKnee,
                    tmpLeftAnkle,
                    tmpRightHip,
                    tmpRightKnee,
                    tmpRightAnkle
            );
        }
    }

    /**
     * Each getter returns the stored PointF itself, so changing its fields changes this pose
     * directly.
     */
    public PointF getLeftAnkle() {
        return leftAnkle;
    }

    public void setLeftAnkle(PointF leftAnkle) {
        this.leftAnkle = leftAnkle;
    }

    public PointF getLeftHip() {
        return leftHip;
    }

    public void setLeftHip(PointF leftHip) {
        this.leftHip = leftHip;
    }

    public PointF getLeftKnee() {
        return leftKnee;
    }

    public void setLeftKnee(PointF leftKnee) {
        this.leftKnee = leftKnee;
    }

    public Matrix[] getMatrices() {
        return matrices;
    }

    public void setMatrices(Matrix[] matrices) {
        this.matrices = matrices;
    }

    public PointF getRightAnkle() {
        return rightAnkle;
    }

    public void setRightAnkle(PointF rightAnkle) {
        this.rightAnkle = rightAnkle;
    }

    public PointF getRightHip() {
        return rightHip;
    }

    public void setRightHip(PointF rightHip) {
        this.rightHip = rightHip;
    }

    public PointF getRightKnee() {
        return rightKnee;
    }

    public void setRightKnee(PointF rightKnee) {
        this.rightKnee = rightKnee;
    }

    /**
     * Stores the given references without copying; copyInstance is the way to get detached values.
     */
    public StraightControlPos(Matrix[] matrices, PointF leftHip, PointF leftKnee, PointF leftAnkle, PointF rightHip, PointF rightKnee, PointF rightAnkle) {
        this.matrices = matrices;
        this.leftHip = leftHip;
        this.leftKnee = leftKnee;
        this.leftAnkle = leftAnkle;
        this.rightHip = rightHip;
        this.rightKnee = rightKnee;
        this.rightAnkle = rightAnkle;
    }

    public StraightControlPos(PointF leftHip, PointF leftKnee, PointF leftAnkle, PointF rightHip, PointF rightKnee, PointF rightAnkle) {
        this.matrices = null;
        this.leftHip = leftHip;
        this.leftKnee = leftKnee;
        this.leftAnkle = leftAnkle;
        this.rightHip = rightHip;
        this.rightKnee = rightKnee;
        this.rightAnkle = rightAnkle;
    }
}
