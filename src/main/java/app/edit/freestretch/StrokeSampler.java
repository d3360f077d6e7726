/*
 * Derives, for each detected face, a center point, a stroke width and an outline ring of points
 * from face landmark data. build clears and refills three parallel lists with one entry per face,
 * so index i of widths, points and outlines belongs to the same face. The getters return copies,
 * so callers can change them without affecting the sampler.
 */
package app.edit.freestretch;

import android.graphics.PointF;

import app.face.contour.LandmarkGeometry;
import app.face.contour.PointGeometry;
import app.util.FaceRectUtils;

import java.util.ArrayList;
import java.util.List;

public class StrokeSampler {
    public List<Float> widths = new ArrayList<>();
    public List<PointF> points = new ArrayList<>();
    public List<List<PointF>> outlines = new ArrayList<>();

    public void build(float[] skRect, int largeSideSize, int reDetectSize) {
        points.clear();
        widths.clear();
        outlines.clear();

        // skRect[0] holds the face count; null or a count of 0 or less leaves all three lists
        // empty.
        if (skRect == null || skRect[0] <= 0) {
            return;
        }
        int faceSize = (int) skRect[0];
        float[] faceRect = new float[212];
        float[] faceBox = new float[4];
        float[] contourPoints;
        // Stops at the first face copyFacePoints cannot fill and keeps the earlier faces; faceRect
        // holds 212 floats, i.e. 106 x, y pairs.
        for (int i = 0; i < faceSize; i++) {
            // 提取人脸轮廓特征点
            if (!FaceRectUtils.copyFacePoints(skRect, i, faceRect, faceBox)) {
                break;
            }
            FaceRectUtils.toUnitPoints(faceRect);
            contourPoints = LandmarkGeometry.toContourScaled(faceRect, largeSideSize, reDetectSize);
            PointF scale = new PointF(largeSideSize, reDetectSize);
            int contourLength = contourPoints.length / 2;
            // 取第 16 个关键点作为起点
            PointF start = new PointF(faceRect[32],
                    faceRect[33]);
            // 取人脸轮廓中间的关键点
            int endPos = contourLength / 2 * 2;
            // endPos = contourLength / 2 * 2 is the float index of the middle contour point (7
            // points give 6, i.e. point 3); that point is divided by scale before use.
            PointF end = PointGeometry.divideComponents(new PointF(contourPoints[endPos], contourPoints[endPos + 1]), scale);
            // 两点的中点
            PointF point = PointGeometry.lerpPoints(start, end, 0.5f);

            List<PointF> outline = new ArrayList<>();
            // The outline first holds landmarks 0 to 32 (33 points), then the contour points in
            // reverse order.
            for (int j = 0; j <= 32; j++) {
                // 人脸轮廓关键点
                PointF p = new PointF(faceRect[j * 2], faceRect[j * 2 + 1]);
                outline.add(PointGeometry.lerpPoints(point, p, 1.1f));
            }
            // t is 0 at the middle contour point and 1 at both ends, and t squared picks the lerp
            // factor between 1.25 and 1.1. For 5 points, y = 2, so j = 0 or 4 gives t = 1, j = 1
            // or 3 gives t squared = 0.25, and j = 2 gives 0.
            float m = contourLength - 1, y = m / 2f;
            for (int j = contourLength - 1; j >= 0; j--) {
                PointF p = PointGeometry.divideComponents(
                        new PointF(contourPoints[j * 2], contourPoints[j * 2 + 1]),
                        scale);
                float t = Math.abs((float) j - y) / y;
                float lerp = PointGeometry.lerp(t * t, 1.25f, 1.1f);
                outline.add(PointGeometry.lerpPoints(point, p, lerp));
            }
            // The width is half the distance from landmark 16, multiplied by scale, to the
            // undivided middle contour point, divided by largeSideSize.
            PointF p1 = PointGeometry.multiplyComponents(
                    new PointF(faceRect[32],
                            faceRect[33]),
                    scale);
            PointF p2 = new PointF(contourPoints[endPos],
                    contourPoints[endPos + 1]);
            // 笔画宽度
            float width = PointGeometry.distanceBetween(p1, p2) / largeSideSize / 2;

            widths.add(width);
            points.add(point);
            outlines.add(outline);
        }
    }

    /**
     * Returns new PointF objects so the stored points stay unchanged.
     */
    public List<PointF> getPoints() {
        List<PointF> result = new ArrayList<>();
        for (PointF p : points) {
            result.add(new PointF(p.x, p.y));
        }
        return result;
    }

    public List<Float> getWidths() {
        return new ArrayList<>(widths);
    }

    /**
     * Deep copy: both the lists and every point are new.
     */
    public List<List<PointF>> getOutlines() {
        List<List<PointF>> result = new ArrayList<>();
        for (List<PointF> poly : outlines) {
            List<PointF> copy = new ArrayList<>();
            for (PointF p : poly) {
                copy.add(new PointF(p.x, p.y));
            }
            result.add(copy);
        }
        return result;
    }
}
