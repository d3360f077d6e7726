/*
 * Stateless float helpers for the contour code: scalar clamping and easing, rectangles stored as
 * float arrays [x, y, width, height], 3-vectors and [x, y, z, w] quaternions, column-major
 * matrices, and 2D PointF operations. Every method is static and returns either a new array or
 * PointF or a scalar, except fitWithin, coverRect and roundValues, which write into arrays the
 * caller passes in. The only shared state is the two public identity arrays. The
 * requireFloatLength family is called at entry but does nothing, so a short array fails later with
 * an index exception.
 */
package app.face.contour;

import android.graphics.PointF;

import app.util.Assertions;

import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public class FloatGeometry {

    /**
     * An identity reads the same in row-major and column-major order, so it suits
     * multiplyMatrices. Callers share this one static array, so copy it before writing into it; a
     * write here is seen by every later reader.
     */
    public static float[] IDENTITY_3X3 = new float[]{
        1, 0,0,
        0,1, 0,
        0, 0,1
    };

    public static float[] IDENTITY_4X4 = new float[]{
        1, 0,0,0,
        0,1, 0,0,
        0, 0,1,0,
        0,0,0,1
    };

    /**
     * The float is widened and compared with the double 1e-6, and isNotNearZero uses the same
     * bound, so exactly one of the two is true for any value that is not NaN.
     */
    public static boolean isNearZero(float v) {
        return abs(v) < 1e-06;
    }

    public static boolean isNotNearZero(float v) {
        return abs(v) >= 1e-06;
    }

    /**
     * Maps value to its fraction of the way from min to max, clamped to 0..1. For example, min 10,
     * max 20 and value 25 give 1.5, which clamps to 1; value 12 gives 0.2.
     */
    public static float inverseLerp(float min, float max, float value) {
        return clampFloat((value - min) / (max - min), 0f, 1f);
    }

    public static float clampFloat(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }

    public static int clampInt(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * The numerator is the absolute cross product of (p1 − p) and (p2 − p), which is twice the
     * triangle area; dividing by the segment length |p1 − p2| gives the height. For example, p
     * (0,1) and the line (−1,0)-(1,0) give |(−1)(−1) − (1)(−1)| / 2 = 1. Equal p1 and p2 divide by
     * zero.
     */
    public static float pointToLineDistance(PointF p, PointF p1, PointF p2) {
        return (float)
            (abs(
                (p1.x - p.x)*(p2.y - p.y) - (p2.x - p.x)*(p1.y - p.y))
                /
                sqrt(pow(p1.x - p2.x, 2) + pow(p1.y - p2.y, 2)));
    }

    public static float signedLineDistance(PointF a, PointF b, PointF p) {
        return pointToLineDistance(a, b, p) * -orientation(a, b, p);
    }

    public static float lerpFloat(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Clamps the fraction like inverseLerp, then applies the cubic 3x² − 2x³, which has zero slope
     * at both ends. For example, a fraction of 0.25 gives 0.0625 × 2.5 = 0.15625, and 0.5 stays
     * 0.5.
     */
    public static float smoothstep(float min, float max, float value) {
        float x = clampFloat((value - min) / (max - min), 0f, 1f);
        return x * x * (3 - 2 * x);
    }

    /**
     * Width and height may be negative, meaning the rect extends left or up from (x, y); rectWidth
     * and rectHeight return the magnitude.
     */
    public static float rectWidth(float[] rect) {
        requireFloatLength(rect, 4);
        return Math.abs(rect[2]);
    }

    public static float rectHeight(float[] rect) {
        requireFloatLength(rect, 4);
        return Math.abs(rect[3]);
    }

    /**
     * Adding half the signed width gives the midpoint for either sign: x 10 with width −4 gives 8.
     */
    public static float rectCenterX(float[] rect) {
        requireFloatLength(rect, 4);
        return rect[0] + (rect[2] * 0.5F);
    }

    public static float rectCenterY(float[] rect) {
        requireFloatLength(rect, 4);
        return rect[1] + (rect[3] * 0.5F);
    }

    /**
     * Taking the min or max of both edges gives the true bounds even when the size is negative: x
     * 10 with width −4 gives left 6 and right 10.
     */
    public static float rectLeft(float[] rect) {
        requireFloatLength(rect, 4);
        return Math.min(rect[0], rect[0] + rect[2]);
    }

    public static float rectRight(float[] rect) {
        requireFloatLength(rect, 4);
        return Math.max(rect[0], rect[0] + rect[2]);
    }

    public static float rectTop(float[] rect) {
        requireFloatLength(rect, 4);
        return Math.min(rect[1], rect[1] + rect[3]);
    }

    public static float rectBottom(float[] rect) {
        requireFloatLength(rect, 4);
        return Math.max(rect[1], rect[1] + rect[3]);
    }

    public static float distance2D(float[] a, float[] b) {
        requireFloatLength(a, 2);
        requireFloatLength(b, 2);
        float dx = a[0] - b[0];
        float dy = a[1] - b[1];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The length is the square root of dot3(v, v); a zero vector gives 0/0, so every component
     * becomes NaN.
     */
    public static float[] normalizeVector3(float[] v) {
        requireFloatLength(v, 3);
        float length = (float) Math.sqrt(dot3(v, v));
        return new float[]{
                v[0] / length,
                v[1] / length,
                v[2] / length
        };
    }

    /**
     * The result is in [x, y, z, w] order, with the scalar part last, the order rotateVectorByQuat
     * reads. It is a unit quaternion only when the axis has unit length. For example, angle π
     * about (0,0,1) gives about [0, 0, 1, 0].
     */
    public static float[] quaternionFromAxisAngle(float angle, float[] axis) {
        requireFloatLength(axis, 3);
        float s = (float) sin(angle * 0.5f);
        float c = (float) cos(angle * 0.5f);
        return new float[]{axis[0] * s, axis[1] * s, axis[2] * s, c};
    }

    /**
     * Matrices are column-major: a is m rows by n columns, b is n rows by p columns, and the
     * result is m by p, with row m0 of column p0 at p0*m + m0. The new result array starts at
     * zero, so += accumulates the sum. For example, n=2, m=2, p=1 with a=[1,2,3,4] and b=[5,6]
     * gives [1·5+3·6, 2·5+4·6] = [23, 34].
     */
    public static float[] multiplyMatrices(float[] a, float[] b, int n, int m, int p) {
        requireFloatLength(a, n*m);
        requireFloatLength(b, p*n);
        float[] result = new float[p*m];
        for (int p0 = 0; p0 < p; p0++) {
            for (int m0 = 0; m0 < m; m0++) {
                for (int n0 = 0; n0 < n; n0++) {
                    result[p0*m + m0] += a[n0*m + m0] * b[p0*n + n0];
                }
            }
        }
        return result;
    }

    public static float dot3(float[] a, float[] b) {
        requireFloatLength(a, 3);
        requireFloatLength(b, 3);
        return (a[0] * b[0]) + (a[1] * b[1]) + (a[2] * b[2]);
    }

    public static float[] multiplyMatrixVector3(float[] m, float[] v) {
        return multiplyMatrices(m, v, 3, 1, 3);
    }

    public static double[] multiplyMatrixVector3Double(double[] m, double[] v) {
        return multiplyMatricesDouble(m, v, 3, 1, 3);
    }

    /**
     * Multiplies a 4×4 column-major matrix m by the column vector v and returns a new array of
     * length 4.
     */
    public static float[] multiplyMatrixVector4(float[] m, float[] v) {
        return multiplyMatrices(m, v, 4, 4, 1);
    }

    /**
     * Same index layout and loop order as multiplyMatrices, carried out in double precision.
     */
    public static double[] multiplyMatricesDouble(double[] a, double[] b, int n, int m, int p) {
        requireDoubleLength(a, n*m);
        requireDoubleLength(b, p*n);
        double[] result = new double[p*m];
        for (int p0 = 0; p0 < p; p0++) {
            for (int m0 = 0; m0 < m; m0++) {
                for (int n0 = 0; n0 < n; n0++) {
                    result[p0*m + m0] += a[n0*m + m0] * b[p0*n + n0];
                }
            }
        }
        return result;
    }

    public static float[] vector3Of(float x, float y, float z) {
        return new float[] {x,y,z};
    }

    /**
     * Works in place. Math.round on a float rounds halves toward positive infinity, so 2.5 becomes
     * 3 and −2.5 becomes −2; the int result is widened back to float.
     */
    public static void roundValues(float[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = Math.round(values[i]);
        }
    }

    // Length checks are no-ops.
    public static void requireFloatLength(float[] x, int requiredLength) {
    }

    public static void requireDoubleLength(double[] x, int requiredLength) {
    }

    public static void requireFloatLengthMin(float[] x, int minLength) {
    }

    /**
     * Moves the origin in by the padding and shrinks each size by twice the padding, so both sides
     * lose the same amount. For example, (0,0,100,50) with padding 10 and 5 gives (10,5,80,40).
     * Nothing stops the size from going negative.
     */
    public static float[] insetRect(float[] rect, float paddingX, float paddingY) {
        requireFloatLength(rect, 4);
        return new float[] {
                rect[0] + paddingX,
                rect[1] + paddingY,
                rect[2] - 2*paddingX,
                rect[3] - 2*paddingY,
        };
    }

    /**
     * Only the first two elements of each argument are read; the result is a new two-element
     * array.
     */
    public static float[] fitWithinArray(float[] outerSize, float[] innerSize) {
        requireFloatLengthMin(outerSize, 2);
        requireFloatLengthMin(innerSize, 2);
        float[] result = new float[2];
        fitWithin(outerSize[0], outerSize[1], innerSize, result);
        return result;
    }

    /**
     * Scales the outer width and height uniformly by the largest factor that still fits within
     * innerSize, and writes the scaled size to output[0..1]. For example, outer 400×300 into
     * 200×200 picks min(0.5, 0.667) = 0.5 and gives 200×150.
     */
    public static void fitWithin(float outerWidth, float outerHeight, float[] innerSize, float[] output) {
        requireFloatLengthMin(innerSize, 2);
        requireFloatLengthMin(output, 2);
        float maxWidth = innerSize[0];
        float maxHeight = innerSize[1];
        // A zero or negative outer size would make the ratios divide by zero or flip sign, so that
        // case writes 0×0 instead.
        if (outerWidth > 0 && outerHeight > 0) {
            float scale = Math.min(maxWidth / outerWidth, maxHeight / outerHeight);
            output[0] = outerWidth * scale;
            output[1] = outerHeight * scale;
        } else {
            output[0] = 0;
            output[1] = 0;
        }
    }

    /**
     * Scales the source uniformly so that it covers the container, taking the larger of the two
     * ratios, then centres it, so it may spill past the container edges. For example, a 200×200
     * source in (0,0,100,50) gets scale max(0.5, 0.25) = 0.5, which gives 100×100 at (0, −25).
     */
    public static void coverRect(float sourceWidth, float sourceHeight, float[] containerRect, float[] outputRect) {
        requireFloatLengthMin(containerRect, 4);
        requireFloatLengthMin(outputRect, 4);
        float x = containerRect[0];
        float y = containerRect[1];
        float containerWidth = containerRect[2];
        float containerHeight = containerRect[3];
        if (sourceWidth > 0 && sourceHeight > 0) {
            float coverScale = Math.max(containerWidth / sourceWidth, containerHeight / sourceHeight);
            float outputWidth = coverScale * sourceWidth;
            float outputHeight = coverScale * sourceHeight;
            float outputX = x + (containerWidth - outputWidth) / 2;
            float outputY = y + (containerHeight - outputHeight) / 2;
            outputRect[0] = outputX;
            outputRect[1] = outputY;
            outputRect[2] = outputWidth;
            outputRect[3] = outputHeight;
        } else {
            // If this call returns, outputRect is left as it was.
            Assertions.assertTrue(false);
        }
    }

    public static float distanceBetween(PointF p0, PointF p1) {
        return (float) sqrt(pow(p1.x - p0.x, 2) + pow(p1.y - p0.y, 2));
    }

    /**
     * Moves distance units along the line from p0 to p1. Because t is not clamped, a distance
     * larger than the gap overshoots past p1. For example, p0 (0,0), p1 (3,4) and distance 2 give
     * t 0.4 and the point (1.2, 1.6).
     */
    public static PointF moveTowardsDistance(PointF p0, PointF p1, float distance) {
        float d = distanceBetween(p0, p1);
        if (d == 0) {
            // When the points coincide, this returns the caller's own p0 object rather than a
            // copy.
            return p0;
        }
        return lerpPoint(p0, p1, distance / d);
    }

    public static PointF lerpPoint(PointF p0, PointF p1, float t) {
        return new PointF(p0.x + (p1.x - p0.x) * t, p0.y + (p1.y - p0.y) * t);
    }

    /**
     * An angle of 0 points along +x, and positive angles turn toward +y.
     */
    public static PointF offsetByPolar(PointF p, float angleRadians, float distance) {
        return new PointF(
                (float) (p.x + distance * cos(angleRadians)),
                (float) (p.y + distance * sin(angleRadians))
        );
    }

    public static float distanceXY(float x0, float y0, float x1, float y1) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        return (float) sqrt(dx*dx + dy*dy);
    }

    public static PointF scalePoint(PointF p, float scale) {
        return new PointF(p.x * scale, p.y * scale);
    }

    public static float[] scaleVector3(float[] m, float scale) {
        requireFloatLength(m, 3);
        return new float[] {
                m[0] * scale,
                m[1] * scale,
                m[2] * scale
        };
    }

    /**
     * The same reference, including two nulls, counts as equal; a single null or a length mismatch
     * does not. Elements are then compared pairwise with the 1e-6 tolerance of nearlyEqual.
     */
    public static boolean arraysApproxEqual(float[] m0, float[] m1) {
        if (m0 == m1) {
            return true;
        }
        if (m0 == null || m1 == null) {
            return false;
        }
        int n = m0.length;
        if (m1.length != n) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            float f0 = m0[i];
            float f1 = m1[i];
            if (!nearlyEqual(f0, f1)) {
                return false;
            }
        }
        return true;
    }

    public static boolean nearlyEqual(float x0, float x1) {
        return abs(x0 - x1) < 1e-06;
    }

    /**
     * Builds a perspective frustum projection in column-major order, with the same element layout
     * as OpenGL's frustum matrix: index 11 (row 3, column 2) holds −1 so that w becomes −z. Every
     * element not set stays 0, including index 15. Note the parameter order: near, far, then left,
     * right, top, bottom.
     */
    public static float[] frustumMatrix(float near, float far, float left, float right, float top, float bottom) {
        float[] matrix = new float[16];
        matrix[0] = 2 * near / (right - left);
        matrix[5] = 2 * near / (top - bottom);
        matrix[8] = (right + left) / (right - left);
        matrix[9] = (top + bottom) / (top - bottom);
        matrix[10] = -(far + near) / (far - near);
        matrix[11] = -1;
        matrix[14] = -2*far*near / (far - near);
        return matrix;
    }

    public static float[] addVector3(float[] a, float[] b) {
        requireFloatLength(a, 3);
        requireFloatLength(b, 3);
        return new float[] {
                a[0] + b[0],
                a[1] + b[1],
                a[2] + b[2],
        };
    }

    public static float[] subtractVector3(float[] a, float[] b) {
        requireFloatLength(a, 3);
        requireFloatLength(b, 3);
        return new float[] {
                a[0] - b[0],
                a[1] - b[1],
                a[2] - b[2],
        };
    }

    public static float[] crossProduct3(float[] a, float[] b) {
        requireFloatLength(a, 3);
        requireFloatLength(b, 3);
        return new float[] {
                a[1] * b[2] - a[2] * b[1],
                a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0],
        };
    }

    /**
     * Expects a unit quaternion in [x, y, z, w] order, as built by quaternionFromAxisAngle; r is
     * its vector part and s its scalar part.
     */
    public static float[] rotateVectorByQuat(float[] quaternion, float[] vector) {
        requireFloatLength(quaternion, 4);
        requireFloatLength(vector, 3);
        float[] quaternionVector = new float[]{
                quaternion[0],
                quaternion[1],
                quaternion[2],
        };
        float quaternionScalar = quaternion[3];
        // result = vector + 2r × (s × vector + r × vector)
        float[] result = crossProduct3(quaternionVector, vector);
        // This gives t = 2(r × v); the next two steps build s·t + r × t, which is then added to v.
        result = scaleVector3(result, 2f);
        float[] instermediate = crossProduct3(quaternionVector, result);
        instermediate = addVector3(scaleVector3(result, quaternionScalar), instermediate);
        return addVector3(vector, instermediate);
    }

    /**
     * Returns the atan2 angle, in −π..π, of the step from (x0, y0) to (x1, y1).
     */
    public static float angleOfPoints(float x0, float y0, float x1, float y1) {
        return (float) atan2(y1 - y0, x1 - x0);
    }

    public static PointF subtractPoints(PointF p0, PointF p1) {
        return new PointF(p0.x - p1.x, p0.y - p1.y);
    }

    public static PointF addPoints(PointF p0, PointF p1) {
        return new PointF(p0.x + p1.x, p0.y + p1.y);
    }

    public static PointF offsetPoint(PointF p, float dx, float dy) {
        return new PointF(p.x + dx, p.y + dy);
    }

    public static PointF perpendicular(PointF vector) {
        return new PointF(vector.y, -vector.x);
    }

    /**
     * Returns the angle turned from vector1 to vector2, measured from +x toward +y. For example,
     * (1,0) to (0,−1) gives −π/2, which wraps to 3π/2.
     */
    public static float angleBetweenVectors(PointF vector1, PointF vector2) {
        // Convert to polar angles and calculate difference based on polar angle
        float angle1 = (float) Math.atan2(vector1.y, vector1.x);
        float angle2 = (float) Math.atan2(vector2.y, vector2.x);
        float angle = angle2 - angle1;
        if (angle < 0) {
            // Wrap to 0..2pi
            angle += 2 * Math.PI;
        }
        return angle;
    }

    /**
     * Picks the shorter turn, so the result bisects the smaller angle between the two vectors. For
     * example, (1,0) and (0,−1) give 3π/2, which wraps to −π/2; rotating by −π/4 gives about
     * (0.707, −0.707).
     */
    public static PointF wrappedAngleBisector(PointF vector1, PointF vector2) {
        float angle = angleBetweenVectors(vector1, vector2);
        if (angle > Math.PI) {
            // Wrap to -pi..pi
            angle -= 2 * Math.PI;
        }
        return normalizePoint(rotatePoint(vector1, angle / 2));
    }

    /**
     * Always turns half of the 0..2π angle toward +y, so the same inputs, (1,0) and (0,−1), give a
     * rotation of 3π/4 and about (−0.707, 0.707), which is the bisector of the larger angle.
     */
    public static PointF angleBisectorNormalized(PointF vector1, PointF vector2) {
        return normalizePoint(rotatePoint(vector1, angleBetweenVectors(vector1, vector2) / 2));
    }

    /**
     * The magnitude is computed in double; a zero vector gives NaN components.
     */
    public static PointF normalizePoint(PointF vector) {
        double magnitude = sqrt(pow(vector.x, 2) + pow(vector.y, 2));
        return new PointF(
                (float) (vector.x / magnitude),
                (float) (vector.y / magnitude)
        );
    }

    /**
     * Applies the standard 2D rotation matrix; a positive angle turns +x toward +y.
     */
    public static PointF rotatePoint(PointF vector, float angle) {
        double angleDouble = angle;
        return new PointF(
            (float) (vector.x*cos(angleDouble) - vector.y*sin(angleDouble)),
            (float) (vector.x*sin(angleDouble) + vector.y*cos(angleDouble))
        );
    }

    public static PointF rotateXY(float x, float y, float angle) {
        double angleDouble = angle;
        return new PointF(
            (float) (x*cos(angleDouble) - y*sin(angleDouble)),
            (float) (x*sin(angleDouble) + y*cos(angleDouble))
        );
    }

    /**
     * Returns the sign of the cross product (r − q) × (p − q), with an exact comparison against
     * zero. For example, p (0,1), q (0,0) and r (1,0) give 1·1 − 0·0 = 1, so the result is 1;
     * collinear points give 0.
     */
    public static int orientation(PointF p, PointF q, PointF r){
        float val = (r.x - q.x) * (p.y - q.y) -
                (r.y - q.y) * (p.x - q.x);

        if (val > 0)
            return 1;
        if (val < 0)
            return -1;
        return 0;
    }

    /**
     * Same result as angleOfPoints, taken from two PointF endpoints.
     */
    public static float directionAngle(PointF start, PointF end) {
        return (float) atan2(end.y - start.y, end.x - start.x);
    }

}
