/*
 * Moves one face region's anchor landmarks to new positions given by the caller and drags that
 * region's neighbouring points along. setShapes must run first: it stores a target shape to edit,
 * a source shape to read from, and a scale. Each fit method lists dependent points, drops the
 * anchors from that list, and maps their source positions through the native Lucmls.affine call,
 * which computeAffine feeds with the source anchors and their new positions. The mapped points and
 * then the anchors are written into the target landmarks; fitMouth and fitNoseLine also carry
 * points 0 to 19 or 20 to 39 with the same transform.
 */
package app.face.landmark;

import android.graphics.PointF;

import com.prilaren.jni.lucmls.Lucmls;

import app.util.FaceRectUtils;
import app.util.Assertions;
import app.pose.FaceData;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class LandmarkWarper {
    /**
     * Shape the fit methods write into, built from the pose argument of setShapes.
     */
    public FaceData targetShape;
    /**
     * Shape the fit methods read original positions from; nothing here writes to it.
     */
    public FaceData sourceShape;
    /**
     * Coordinates are multiplied by this before the native call and divided after, so stored
     * landmarks keep their unscaled units. With scale.x 2, a source x of 10 goes in as 20, and a
     * mapped 40 is stored as 20.
     */
    public PointF scale;

    public FaceData getTargetShape() {
        return targetShape;
    }

    public float[] getTargetPoints() {
        return targetShape.getLandmarks();
    }

    /**
     * Copies the first 40 floats, points 0 to 19 as x,y pairs; the second-half getters copy floats
     * 40 to 79, points 20 to 39.
     */
    public float[] getTargetFirstHalf() {
        float[] fh = new float[40];
        System.arraycopy(targetShape.getLandmarks(), 0, fh, 0, 40);
        return fh;
    }

    public float[] getSourcePoints() {
        return sourceShape.getLandmarks();
    }

    public float[] getSourceFirstHalf() {
        float[] fh = new float[40];
        System.arraycopy(sourceShape.getLandmarks(), 0, fh, 0, 40);
        return fh;
    }

    public float[] getSourceSecondHalf() {
        float[] fh = new float[40];
        System.arraycopy(sourceShape.getLandmarks(), 40, fh, 0, 40);
        return fh;
    }

    public float[] getTargetSecondHalf() {
        float[] fh = new float[40];
        System.arraycopy(targetShape.getLandmarks(), 40, fh, 0, 40);
        return fh;
    }


    /**
     * Builds two 2-by-N float matrices, row 0 holding x and row 1 y: one from source landmarks at
     * the given indices, one from group. group[i] must be the new position of indices.get(i), so
     * both need the same order and length.
     */
    public final Mat computeAffine(List<Integer> indices, PointF[] group, Mat input) {
        Mat src = Mat.zeros(2, indices.size(), CvType.CV_32FC1);
        Mat dst = Mat.zeros(2, indices.size(), CvType.CV_32FC1);
        for (int i = 0; i < indices.size(); i++) {
            int index = indices.get(i);
            src.put(0, i, FaceRectUtils.getPointX(getSourcePoints(), index) * scale.x);
            src.put(1, i, FaceRectUtils.getPointY(getSourcePoints(), index) * scale.y);
            dst.put(0, i, group[i].x * scale.x);
            dst.put(1, i, group[i].y * scale.y);
        }
        return affine(src, dst, input);
    }

    /**
     * Hands the native addresses of both anchor matrices, the points to map and an empty output
     * Mat to Lucmls.affine; callers then read column i of output as the mapped position of input
     * column i.
     */
    public final Mat affine(Mat one, Mat two, Mat input) {
        Mat output = new Mat();
        Lucmls.affine(one.getNativeObjAddr(), two.getNativeObjAddr(), input.getNativeObjAddr(),
            output.getNativeObjAddr(), 2.0);
        return output;
    }

    public void fitMouth(PointF[] group) {
        // group needs one new position per mouth index, nine in all, in getMouthIndices order; on
        // a mismatch the assertion helper is called and the method returns before touching the
        // target.
        List<Integer> region = LandmarkRegions.getMouthIndices();
        if (region.size() != group.length) {
            Assertions.assertTrueWithMessage(false, "数据错误");
            return;
        }
        List<Integer> pending = new ArrayList<>();
        for (int i = 52; i <= 57; i++) {
            pending.add(i);
        }
        pending.add(72);
        pending.add(73);
        pending.add(74);
        pending.add(78);
        pending.add(104);
        for (int i = 132; i <= 153; i++) {
            pending.add(i);
        }
        for (int i = 240; i <= 259; i++) {
            pending.add(i);
        }
        // remove duplicate with mouth
        pending.removeAll(region);

        // Once the anchors are removed, pending keeps 78, 104, 132 to 153 and 240 to 259, 44
        // points; the 20 first-half points follow them, giving 64 columns.
        float[] sourceFirstHalf = getSourceFirstHalf();
        Mat src = Mat.zeros(2, pending.size() + sourceFirstHalf.length / 2, CvType.CV_32FC1);
        for (int i = 0; i < pending.size(); i++) {
            int index = pending.get(i);
            src.put(0, i, FaceRectUtils.getPointX(getSourcePoints(), index) * scale.x);
            src.put(1, i, FaceRectUtils.getPointY(getSourcePoints(), index) * scale.y);
        }
        for (int i = 0; i < sourceFirstHalf.length / 2; i++) {
            src.put(0, pending.size() + i, sourceFirstHalf[i * 2] * scale.x);
            src.put(1, pending.size() + i, sourceFirstHalf[i * 2 + 1] * scale.y);
        }
        // The mouth points are the anchors, so the transform fits the source mouth onto group and
        // carries the pending and first-half points with it.
        Mat dstMat = computeAffine(region, group, src);
        for (int i = 0; i < pending.size(); i++) {
            int index = pending.get(i);
            float xP = (float) (dstMat.get(0, i)[0] / scale.x);
            float yP = (float) (dstMat.get(1, i)[0] / scale.y);
            // A NaN result leaves that target point at its previous value.
            if (!Float.isNaN(xP) && !Float.isNaN(yP)) {
                getTargetPoints()[index * 2] = xP;
                getTargetPoints()[index * 2 + 1] = yP;
            }
        }
        // Anchors take group's positions directly rather than mapped ones; a point with a NaN
        // coordinate keeps its earlier value.
        for (int i = 0; i < region.size(); i++) {
            int index = region.get(i);
            if (!Float.isNaN(group[i].x) && !Float.isNaN(group[i].y)) {
                getTargetPoints()[index * 2] = group[i].x;
                getTargetPoints()[index * 2 + 1] = group[i].y;
            }
        }
        // getTargetFirstHalf() returns a copy, so it is copied back into the target shape below
        float[] targetFirstHalf = getTargetFirstHalf();
        // Columns after the pending points belong to points 0 to 19 in order; the copy is edited
        // here and written back at float offset 0.
        for (int i = 0; i < targetFirstHalf.length / 2; i++) {
            float xP = (float) (dstMat.get(0, pending.size() + i)[0] / scale.x);
            float yP = (float) (dstMat.get(1, pending.size() + i)[0] / scale.y);
            if (!Float.isNaN(xP) && !Float.isNaN(yP)) {
                targetFirstHalf[i * 2] = xP;
                targetFirstHalf[i * 2 + 1] = yP;
            }
        }
        System.arraycopy(targetFirstHalf, 0, getTargetPoints(), 0, targetFirstHalf.length);
    }

    /**
     * pending is 33 to 37, 64 to 67 and 106 to 118, 22 indices; fitRegion removes the brow anchors
     * 33, 35, 37 and 65, leaving 18 mapped points.
     */
    public void fitBrows(PointF[] group) {
        List<Integer> region = LandmarkRegions.getBrowIndices();
        if (region.size() != group.length) {
            Assertions.assertTrueWithMessage(false, "数据错误");
            return;
        }
        List<Integer> pending = new ArrayList<>();
        for (int i = 33; i <= 37; i++) {
            pending.add(i);
        }
        for (int i = 64; i <= 67; i++) {
            pending.add(i);
        }
        for (int i = 106; i <= 118; i++) {
            pending.add(i);
        }
        fitRegion(region, pending, group);
    }

    /**
     * pending is 84 to 102 and 176 to 239; fitRegion drops the 17 contour anchors in that range,
     * leaving 96, 100 and 176 to 239, 66 points. Contour anchor 103 is outside pending and is
     * written only as an anchor.
     */
    public void fitCheeks(PointF[] group) {
        List<Integer> region = LandmarkRegions.getContourIndices();
        if (region.size() != group.length) {
            Assertions.assertTrueWithMessage(false, "数据错误");
            return;
        }
        List<Integer> pending = new ArrayList<>();
        for (int i = 84; i <= 102; i++) {
            pending.add(i);
        }
        for (int i = 176; i <= 239; i++) {
            pending.add(i);
        }
        fitRegion(region, pending, group);
    }

    /**
     * Builds new FaceData objects from pose, kept as the target, and from offset, kept as the
     * source; scale is stored as the given object. Every fit method and getter dereferences these
     * fields, so this call must come first.
     */
    public void setShapes(FaceData offset, FaceData pose, PointF scale) {
        this.targetShape = new FaceData(pose);
        this.sourceShape = new FaceData(offset);
        this.scale = scale;
    }

    /**
     * Same steps as fitMouth with the nine nose anchors: pending shrinks to 79, 105, 154 to 175
     * and 260 to 279, 44 points, and points 20 to 39 are carried along and written back at float
     * offset 40.
     */
    public void fitNoseLine(PointF[] group) {
        List<Integer> region = LandmarkRegions.getNoseIndices();
        if (region.size() != group.length) {
            Assertions.assertTrueWithMessage(false, "数据错误");
            return;
        }
        List<Integer> pending = new ArrayList<>();
        for (int i = 58; i <= 63; i++) {
            pending.add(i);
        }
        pending.add(75);
        pending.add(76);
        pending.add(79);
        pending.add(77);
        pending.add(105);
        for (int i = 154; i <= 175; i++) {
            pending.add(i);
        }
        for (int i = 260; i <= 279; i++) {
            pending.add(i);
        }
        // remove duplicate with nose-line
        pending.removeAll(region);

        float[] sourceSecondHalf = getSourceSecondHalf();
        Mat src = Mat.zeros(2, pending.size() + sourceSecondHalf.length / 2, CvType.CV_32FC1);
        for (int i = 0; i < pending.size(); i++) {
            int index = pending.get(i);
            src.put(0, i, FaceRectUtils.getPointX(getSourcePoints(), index) * scale.x);
            src.put(1, i, FaceRectUtils.getPointY(getSourcePoints(), index) * scale.y);
        }
        for (int i = 0; i < sourceSecondHalf.length / 2; i++) {
            src.put(0, pending.size() + i, sourceSecondHalf[i * 2] * scale.x);
            src.put(1, pending.size() + i, sourceSecondHalf[i * 2 + 1] * scale.y);
        }
        Mat dstMat = computeAffine(region, group, src);
        for (int i = 0; i < pending.size(); i++) {
            int index = pending.get(i);
            float xP = (float) (dstMat.get(0, i)[0] / scale.x);
            float yP = (float) (dstMat.get(1, i)[0] / scale.y);
            if (!Float.isNaN(xP) && !Float.isNaN(yP)) {
                // The largest pending index is 279, so this write needs a target landmark array of
                // at least 560 floats.
                getTargetPoints()[index * 2] = xP;
                getTargetPoints()[index * 2 + 1] = yP;
            }
        }
        for (int i = 0; i < region.size(); i++) {
            int index = region.get(i);
            if (!Float.isNaN(group[i].x) && !Float.isNaN(group[i].y)) {
                getTargetPoints()[index * 2] = group[i].x;
                getTargetPoints()[index * 2 + 1] = group[i].y;
            }
        }
        // getTargetSecondHalf() returns a copy, so it is copied back into the target shape below
        float[] targetSecondHalf = getTargetSecondHalf();
        for (int i = 0; i < targetSecondHalf.length / 2; i++) {
            float xP = (float) (dstMat.get(0, pending.size() + i)[0] / scale.x);
            float yP = (float) (dstMat.get(1, pending.size() + i)[0] / scale.y);
            if (!Float.isNaN(xP) && !Float.isNaN(yP)) {
                targetSecondHalf[i * 2] = xP;
                targetSecondHalf[i * 2 + 1] = yP;
            }
        }
        System.arraycopy(targetSecondHalf, 0, getTargetPoints(), 40, targetSecondHalf.length);
    }

    /**
     * Eye version of fitBrows: 38 to 42, 68 to 71 and 119 to 131, from which the anchors 38, 40,
     * 42 and 70 are removed, leaving 18.
     */
    public void fitEyes(PointF[] group) {
        List<Integer> region = LandmarkRegions.getEyeIndices();
        if (region.size() != group.length) {
            Assertions.assertTrueWithMessage(false, "数据错误");
            return;
        }
        List<Integer> pending = new ArrayList<>();
        for (int i = 38; i <= 42; i++) {
            pending.add(i);
        }
        for (int i = 68; i <= 71; i++) {
            pending.add(i);
        }
        for (int i = 119; i <= 131; i++) {
            pending.add(i);
        }
        fitRegion(region, pending, group);
    }

    /**
     * Shared path for brows, eyes and cheeks, with no extra block of half points. It removes the
     * anchors from the caller's pending list in place, maps the remaining source points through
     * computeAffine, and writes the results and then the anchors into the target.
     */
    public final void fitRegion(List<Integer> region, List<Integer> pending, PointF[] group) {
        if (region.size() != group.length) {
            Assertions.assertTrueWithMessage(false, "数据错误");
            return;
        }
        // remove indices already in the region
        pending.removeAll(region);

        Mat src = Mat.zeros(2, pending.size(), CvType.CV_32FC1);
        for (int i = 0; i < pending.size(); i++) {
            int index = pending.get(i);
            src.put(0, i, FaceRectUtils.getPointX(getSourcePoints(), index) * scale.x);
            src.put(1, i, FaceRectUtils.getPointY(getSourcePoints(), index) * scale.y);
        }
        Mat dstMat = computeAffine(region, group, src);
        for (int i = 0; i < pending.size(); i++) {
            int index = pending.get(i);
            float xP = (float) (dstMat.get(0, i)[0] / scale.x);
            float yP = (float) (dstMat.get(1, i)[0] / scale.y);
            // NaN mapped values are skipped, so that point keeps its earlier target value.
            if (!Float.isNaN(xP) && !Float.isNaN(yP)) {
                getTargetPoints()[index * 2] = xP;
                getTargetPoints()[index * 2 + 1] = yP;
            }
        }
        // Unlike fitMouth and fitNoseLine, anchor positions are copied from group without a NaN
        // check.
        for (int i = 0; i < region.size(); i++) {
            int index = region.get(i);
            PointF point = group[i];
            getTargetPoints()[index * 2] = point.x;
            getTargetPoints()[index * 2 + 1] = point.y;
        }
    }

}
