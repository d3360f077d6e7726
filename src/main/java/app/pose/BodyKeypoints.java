/*
 * Wraps a flat float array of body keypoints. The first element is the body count, followed by 17
 * (x, y) pairs per body. It offers per-body access, interpolation between two frames, scaling and
 * byte conversion. The array is kept by reference, so callers and these methods share the same
 * storage.
 */
package app.pose;

import android.graphics.PointF;

import app.util.Assertions;
import app.util.FloatBufferUtils;

/**
 * 人体关键点数据
 */
public class BodyKeypoints {

    public final float[] points;
    public final int pointCount;
    public boolean valid = true;
    /** 是否已经镜像 */
    public boolean mirrored = false;


    /**
     * 把一维数组转换为人体关键点数据
     *
     * @param points 一维数组
     */
    public BodyKeypoints(float[] points) {
        Assertions.assertTrueWithMessage(points != null && points.length > 0, "人体关键点数据为空");
        // The array may be longer than the count needs; e.g. a count of 2 requires at least 1 + 2
        // * 17 * 2 = 69 floats.
        Assertions.assertTrueWithMessage(points != null && 1 + 2 * 17 * (int) points[0] <= points.length, "人体关键点数据格式错误");
        this.points = points;
        // pointCount is the value of points[0], and every index computation below counts it in
        // 17-point bodies.
        this.pointCount = (int) points[0];
    }

    /**
     * 比较两个人体的关键点
     * 空, 空 -> 空
     * 空, 非空 -> 拷贝非空
     * 非空, 空 -> 拷贝非空
     * 非空非空, 数量不同 -> 以数量大的为准 拷贝数量大
     * 非空非空, 数量相同 -> 融合
     */
    public static BodyKeypoints blend(BodyKeypoints k1, BodyKeypoints k2, float k2Ratio) {
        // 空, 空 -> 空
        if (k1 == null && k2 == null) {
            return null;
        }

        // 空, 非空 -> 拷贝非空
        if (k1 == null) {
            return new BodyKeypoints(k2.points.clone());
        }

        // 非空, 空 -> 拷贝非空
        if (k2 == null) {
            return new BodyKeypoints(k1.points.clone());
        }

        // 非空非空, 数量不同 -> 以数量大的为准 拷贝数量大
        if (k1.pointCount != k2.pointCount) {
            BodyKeypoints k = k1.pointCount > k2.pointCount ? k1 : k2;
            return new BodyKeypoints(k.points.clone());
        }

        // 非空非空, 数量相同 -> 融合
        float[] points = new float[k1.pointCount * 2 * 17 + 1];
        points[0] = k1.pointCount;
        for (int i = 1; i < points.length; i++) {
            points[i] = (1 - k2Ratio) * k1.points[i] + k2Ratio * k2.points[i];
        }
        return new BodyKeypoints(points);
    }

    public PointF getPoint(int bodyIndex, int pointIndex) {
        // Each body spans 34 floats after the count, so body 1, point 3 starts at 1 + 34 + 6 = 41;
        // the indices are not range-checked here.
        int offset = 1 + bodyIndex * 2 * 17 + pointIndex * 2;
        float x = points[offset];
        float y = points[offset + 1];
        return new PointF(x, y);
    }

    public boolean getBody(int index, float[] points) {
        if (index < 0 || index >= pointCount) {
            Assertions.assertTrue(false);
            return false;
        }
        Assertions.assertTrue(points.length >= 2 * 17);
        // Copies the 34 floats of one body into the caller's buffer.
        System.arraycopy(this.points, 1 + index * 2 * 17, points, 0, 2 * 17);
        return true;
    }

    public float[] scale(float scaleW, float scaleH) {
        float[] scaledPoints = points.clone();
        scaledPoints[0] = points[0];
        // Stepping by two from index 1 scales x values by scaleW and y values by scaleH on a copy,
        // leaving the count untouched.
        for (int i = 1; i < points.length - 1; i += 2) {
            scaledPoints[i] = points[i] * scaleW;
            scaledPoints[i + 1] = points[i + 1] * scaleH;
        }
        return scaledPoints;
    }

    public byte[] toBytes() {
        return FloatBufferUtils.floatsToBytes(points);
    }
}
