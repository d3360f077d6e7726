/*
 * Wraps a flat float array holding an eye count followed by exactly 40 (x, y) pairs per eye, with
 * in-place denormalization against a rect and per-eye copying.
 */
package app.pose;

import android.graphics.RectF;

import app.util.Assertions;
import app.util.FaceRectUtils;

/**
 * 眼瞳关键点数据
 */
public class EyeKeypoints {

    public final float[] points;
    public final int eyeCount;

    /**
     * 把一维数组转换为眼瞳关键点数据
     *
     * @param points 一维数组
     */
    public EyeKeypoints(float[] points) {
        Assertions.assertTrueWithMessage(points != null && points.length > 0, "眼瞳关键点数据为空");
        Assertions.assertTrueWithMessage(points != null && 1 + 40 * 2 * (int) points[0] == points.length, "眼瞳关键点数据格式错误");
        this.points = points;
        this.eyeCount = (int) points[0];
    }

    public static EyeKeypoints empty() {
        // A lone zero count satisfies the exact-length check, since 1 + 80 * 0 = 1.
        float[] points = {0};
        return new EyeKeypoints(points);
    }

    public void transform(RectF rect) {
        if (eyeCount <= 0) return;
        FaceRectUtils.denormalizePoints(points, 1, points.length - 1, rect);
    }

    public boolean getEye(int index, float[] points) {
        if (index < 0 || index >= eyeCount) {
            return false;
        }
        Assertions.assertTrue(points.length >= 40 * 2);
        // Out-of-range indices return false without asserting; eye n starts at offset 1 + 80 * n.
        System.arraycopy(this.points, 1 + index * 40 * 2, points, 0, 40 * 2);
        return true;
    }

}
