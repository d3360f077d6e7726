/*
 * Converts face landmarks and boxes between normalized, signed [-1,1], pixel and screen
 * coordinates, and slices per-face data out of packed float arrays. Two packed layouts hold a
 * count at index 0: one follows it with 216 floats per face (4 box values, then 212 point values),
 * the other with 568 (560 point values, then 4 offset values and 4 crop values). parseFaceRects
 * reads a third layout of 34 floats per face. Most methods change their input in place; the parse
 * and remove methods return new arrays.
 */
package app.util;

import android.graphics.PointF;
import android.graphics.RectF;

import app.pose.FaceData;

/**
 * 文件描述: 常用脸部位置工具类
 */

public class FaceRectUtils {
    public static void denormalizePoints(float[] points, int pointPosStart, int len, RectF crop) {
        // Scales each normalized pair by the crop size, then shifts by its origin: (0.5, 0.5) in a
        // 200×100 crop at (100, 50) becomes (200, 100). normalizePoints reverses these steps.
        for (int i = 0; i < len - 1; i += 2) {
            points[i + pointPosStart] *= crop.width();
            points[i + 1 + pointPosStart] *= crop.height();
            points[i + pointPosStart] += crop.left;
            points[i + 1 + pointPosStart] += crop.top;
        }
    }

    public static void denormalizeAllPoints(float[] points, RectF crop) {
        denormalizePoints(points, 0, points.length, crop);
    }

    public static void normalizePoints(float[] points, int pointPosStart, int len, RectF normalize) {
        for (int i = 0; i < len - 1; i += 2) {
            points[i + pointPosStart] -= normalize.left;
            points[i + 1 + pointPosStart] -= normalize.top;
            points[i + pointPosStart] /= normalize.width();
            points[i + 1 + pointPosStart] /= normalize.height();
        }
    }

    public static void normalizeAllPoints(float[] points, RectF normalize) {
        normalizePoints(points, 0, points.length, normalize);
    }

    /**
     * Only the first pair is shifted by the crop origin; entries 2 and 3 are scaled but not
     * shifted, so they behave as a width and height.
     */
    public static void denormalizeRect(float[] rect, RectF crop) {
        rect[0] *= crop.width();
        rect[1] *= crop.height();
        rect[0] += crop.left;
        rect[1] += crop.top;
        rect[2] *= crop.width();
        rect[3] *= crop.height();
    }

    public static RectF expandFaceRect(FaceData faceData, float expandRatio) {
        if (faceData != null && faceData.faceRect != null) {
            float xLeft = faceData.faceRect[0];
            float yLeft = faceData.faceRect[1];
            float xRight = faceData.faceRect[2];
            float yRight = faceData.faceRect[3];
            // The top edge is raised by a fifth of the box height and clamped at 0 before the
            // expansion, which then uses this raised edge.
            yLeft -= 0.2f * (yRight - yLeft);
            yLeft = Math.max(0f, yLeft);

            float yExtend = expandRatio * (yRight - yLeft);
            float xExtend = expandRatio * (xRight - xLeft);

            // The x-derived values (held in top and bottom) become the RectF's left and right, and
            // the y-derived values its top and bottom, each clamped to [0,1]. Box (0.4, 0.3, 0.6,
            // 0.5) with ratio 0.1 gives yLeft 0.26 and a result of (0.38, 0.236, 0.62, 0.524).
            float left = Math.max(0f, yLeft - yExtend);
            float right = Math.min(1f, yRight + yExtend);
            float top = Math.max(0f, xLeft - xExtend);
            float bottom = Math.min(1f, xRight + xExtend);
            return new RectF(top, left, bottom, right);
        }

        // Null data yields an empty RectF rather than null.
        return new RectF();
    }

    public static float getPointX(float[] landmarks, int index) {
        return landmarks[index * 2];
    }

    public static float getPointY(float[] landmarks, int index) {
        return landmarks[index * 2 + 1];
    }

    public static PointF getPointAt(float[] landmarks, int pointIndex) {
        return new PointF(getPointX(landmarks, pointIndex), getPointY(landmarks, pointIndex));
    }

    /**
     * 全局—所有脸的点，图像坐标系转换至屏幕坐标系
     */
    public static void toScreenPoints(float[] allFacePoints, int width, int height) {
        // Index 0 is skipped, so x values sit at odd indices and y at even ones; signed x maps to
        // [0, width] and signed y to [height, 0], so (0, 0) becomes (width/2, height/2).
        for (int i = 1; i <= allFacePoints.length / 2; i++) {
            allFacePoints[i * 2] = height - (allFacePoints[i * 2] + 1) / 2 * height;
            allFacePoints[i * 2 - 1] = (allFacePoints[i * 2 - 1] + 1) / 2 * width;
        }
    }

    public static void toUnitPoints(float[] points) {
        for (int i = 0; i < points.length / 2; i++) {
            points[i * 2] = (points[i * 2] + 1) / 2;
            points[i * 2 + 1] = 1 - (points[i * 2 + 1] + 1) / 2;
        }
    }

    /**
     * Signed (-1, 1) maps to pixel (0, 0) and (1, -1) to (width, height).
     */
    public static void toPixelPoints(float[] points, int width, int height) {
        for (int i = 0; i < points.length / 2; i++) {
            points[i * 2] = (points[i * 2] + 1) / 2 * width;
            points[i * 2 + 1] = (1 - (points[i * 2 + 1] + 1) / 2) * height;
        }
    }

    /**
     * Each face's 34-float block begins at 1 + 34 × i; its edges are the min or max of fixed
     * offsets in that block, then the box is widened by 15% of its width on each side and lowered
     * by a tenth of its height. A null array or a count of 0 gives null.
     */
    public static RectF[] parseFaceRects(float[] faceDatas) {
        if (faceDatas == null) {
            return null;
        }

        int faceNum = (int) faceDatas[0];
        if (faceNum == 0) {
            return null;
        }

        RectF[] faceRects = new RectF[faceNum];
        for (int i = 0; i < faceRects.length; i++) {
            final int base = 1 + i * 34;

            float left = Math.min(faceDatas[base + 12], faceDatas[base + 24]);
            float right = Math.max(faceDatas[base + 10], faceDatas[base + 22]);
            float top = Math.min(faceDatas[base + 11], faceDatas[base + 13]);
            float bottom = Math.max(Math.max(faceDatas[base + 23], faceDatas[base + 25]),
                    Math.max(Math.max(faceDatas[base + 27], faceDatas[base + 29]),
                            Math.max(faceDatas[base + 31], faceDatas[base + 33])));

            float width = Math.abs(right - left);
            float height = Math.abs(bottom - top);
            float padding = width * 0.15f;
            faceRects[i] = new RectF(left - padding, top, right + padding, bottom + height / 10);
        }
        return faceRects;
    }

    public static RectF[] parseFaceBounds(float[] mFaceDatas) {
        return parseFaceBoxes(mFaceDatas, 0f);
    }

    /**
     * Face count is length / 216, which for a 1 + 216n array is n because the header is shorter
     * than a block. Corners are mapped from signed space to [0,1] with y flipped, grown by
     * expandRation times the size, clamped, and placed with x values as the RectF's left and
     * right.
     */
    public static RectF[] parseFaceBoxes(float[] allFacePoints, float expandRation) {
        if (allFacePoints == null) {
            return null;
        }
        int faceNum = allFacePoints.length / 216;
        if (faceNum == 0) {
            return null;
        }
        RectF[] faceBounds = new RectF[faceNum];
        for (int i = 0; i < faceBounds.length; i++) {
            int begin = 1 + i * 216;
            float xLeft = allFacePoints[begin] * 0.5f + 0.5f;
            float yLeft = 1 - (allFacePoints[begin + 1] * 0.5f + 0.5f);
            float xRight = allFacePoints[begin + 2] * 0.5f + 0.5f;
            float yRight = 1 - (allFacePoints[begin + 3] * 0.5f + 0.5f);

            float yExtend = expandRation * (yRight - yLeft);
            float xExtend = expandRation * (xRight - xLeft);

            float left = Math.max(0f, yLeft - yExtend);
            float right = Math.min(1f, yRight + yExtend);
            float top = Math.max(0f, xLeft - xExtend);
            float bottom = Math.min(1f, xRight + xExtend);

            faceBounds[i] = new RectF(top, left, bottom, right);
        }

        return faceBounds;
    }

    /**
     * An out-of-range index gives null. Otherwise the header and earlier blocks are copied, later
     * blocks move back by 216 and the count drops by one; removing the only face of a 217-float
     * array leaves just the header, holding 0.
     */
    public static float[] removeFace(float[] allFacePoints, int faceIndex) {
        int faceNum = allFacePoints.length / 216;
        if (faceIndex < 0 || faceIndex >= faceNum) {
            return null;
        }

        float[] results = null;
        int size = allFacePoints.length - 216;
        if (size > 0) {
            results = new float[size];
            System.arraycopy(allFacePoints, 0, results, 0, faceIndex * 216 + 1);
            if (faceIndex != faceNum - 1) {
                System.arraycopy(allFacePoints, (faceIndex + 1) * 216 + 1, results, (faceIndex + 1) * 216 + 1 - 216,
                        allFacePoints.length - ((faceIndex + 1) * 216 + 1));
            }
        }
        if (results != null) {
            results[0] -= 1;
        }
        return results;
    }

    /**
     * Succeeds only if the whole 216-float block fits; box gets its first 4 floats and points the
     * next 212, and either target may be null to skip it.
     */
    public static boolean copyFacePoints(float[] allFacePoints, int faceIndex, float[] points, float[] box) {
        int off = 1 + faceIndex * 216;
        if (allFacePoints == null || faceIndex < 0 || off + 216 > allFacePoints.length) {
            return false;
        }

        if (box != null) {
            System.arraycopy(allFacePoints, off, box, 0, 4);
        }
        if (points != null) {
            System.arraycopy(allFacePoints, off + 4, points, 0, 212);
        }
        return true;
    }

    /**
     * In a 568-float block, points gets the first 560 floats and box the last 4 (floats 564 to
     * 567).
     */
    public static boolean copyFaceGroup(float[] allFacePoints, int faceIndex, float[] points, float[] box) {
        int off = 1 + faceIndex * 568;
        if (allFacePoints == null || faceIndex < 0 || off + 568 > allFacePoints.length) {
            return false;
        }

        if (points != null) {
            System.arraycopy(allFacePoints, off, points, 0, 560);
        }
        if (box != null) {
            System.arraycopy(allFacePoints, off + 568 - 8 + 4, box, 0, 4);
        }
        return true;
    }

    /**
     * pOffset gets floats 560 to 563 of the block and cropOffset floats 564 to 567.
     */
    public static boolean copyFaceGroupWithOffsets(float[] allFacePoints, int faceIndex, float[] points, float[] pOffset, float[] cropOffset) {
        int off = 1 + faceIndex * 568;
        if (allFacePoints == null || faceIndex < 0 || off + 568 > allFacePoints.length) {
            return false;
        }

        if (points != null) {
            System.arraycopy(allFacePoints, off, points, 0, 560);
        }
        if (pOffset != null) {
            System.arraycopy(allFacePoints, off + 568 - 8, pOffset, 0, 4);
        }
        if (cropOffset != null) {
            System.arraycopy(allFacePoints, off + 568 - 8 + 4, cropOffset, 0, 4);
        }
        return true;
    }

    /**
     * Only the first 212 floats are taken, mapped from crop space into the frame with the crop
     * values (x0, y0, x1, y1), then to signed space with y flipped: (0.5, 0.5) in crop (0.2, 0.2,
     * 0.6, 0.6) becomes (0.4, 0.4), then (-0.2, 0.2).
     */
    public static boolean copyNormalizedFaceGroup(float[] allFacePoints, int faceIndex, float[] points, float[] box) {
        int off = 1 + faceIndex * 568;
        if (faceIndex < 0 || off + 568 > allFacePoints.length) {
            return false;
        }
        if (points != null) {
            System.arraycopy(allFacePoints, off, points, 0, 212);
            final int cBegin = off + 568 - 8 + 4;
            float x0 = allFacePoints[cBegin];
            float y0 = allFacePoints[cBegin + 1];
            float x1 = allFacePoints[cBegin + 2];
            float y1 = allFacePoints[cBegin + 3];
            for (int i = 0; i < 212; i += 2) {
                points[i] = x0 + (x1 - x0) * points[i];
                points[i + 1] = y0 + (y1 - y0) * points[i + 1];
            }
            for (int i = 0; i < 212; i += 2) {
                points[i] = 2 * points[i] - 1;
                points[i + 1] = 2 * (1 - points[i + 1]) - 1;
            }
        }

        if (box != null) {
            System.arraycopy(allFacePoints, off + 568 - 8 + 4, box, 0, 4);
        }
        return true;
    }
}
