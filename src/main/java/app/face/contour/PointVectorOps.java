/*
 * Minimal PointF vector arithmetic: each method returns a new PointF or a float and leaves its
 * arguments untouched. length takes the square root of lengthSquared, which is computed with
 * Math.pow in double and narrowed to float.
 */
package app.face.contour;

import android.graphics.PointF;

import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

public class PointVectorOps {

    public static PointF addVectors(PointF v1, PointF v2) {
        return new PointF(v1.x + v2.x, v1.y + v2.y);
    }

    public static PointF subtractVectors(PointF v1, PointF v2) {
        return new PointF(v1.x - v2.x, v1.y - v2.y);
    }

    public static float length(PointF v) {
        return (float) sqrt(lengthSquared(v));
    }

    public static float lengthSquared(PointF v) {
        return (float) (pow(v.x, 2) + pow(v.y, 2));
    }

    public static PointF scaleVector(PointF v, float scale) {
        return new PointF(v.x * scale, v.y * scale);
    }

}
