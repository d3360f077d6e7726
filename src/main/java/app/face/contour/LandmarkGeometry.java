/*
 * Turns flat landmark arrays of x, y pairs into arc-shaped outlines. buildContour reads five
 * landmark points, scales them by width and height, forms a padded left and right corner plus an
 * anchor, and passes them to buildArc. buildArc samples a rotated half ellipse into a flat x, y
 * float array, and the toContour variants only fix some of its arguments. toEyebrowFloats instead
 * asks OpenCV's ellipse2Poly for a half-ellipse polygon through three landmarks and divides the
 * result back by width and height.
 */
package app.face.contour;

import android.graphics.Matrix;
import android.graphics.PointF;

import app.util.Assertions;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class LandmarkGeometry {
    public static Point toCvPoint(PointF pointF) {
        return new Point(pointF.x, pointF.y);
    }

    public static float[] toContour(float[] landmarks) {
        return toContourSampled(landmarks, 1, 1, 5);
    }

    public static float[] toContourOffset(float[] landmarks, float radiusXScale, float radiusYScale, float bend) {
        return buildContour(landmarks, 1, 1, 5, radiusXScale, radiusYScale, bend);
    }

    public static float[] toContourScaled(float[] landmarks, int width, int height) {
        return buildContour(landmarks, width, height, 5, 1.0f, 1.0f, 0.0f);
    }

    public static float[] toContourSampled(float[] landmarks, int width, int height, int step) {
        return buildContour(landmarks, width, height, step, 1.0f, 1.0f, 0.0f);
    }

    public static float[] buildContour(float[] landmarks, int width, int height, int step, float radiusXScale, float radiusYScale, float bend) {
        // Landmark k sits at indices 2k and 2k+1, so the array needs at least 86 entries.
        Point point = new Point(landmarks[0] * width, landmarks[1] * height);
        Point point2 = new Point(landmarks[64] * width, landmarks[65] * height);
        Point point3 = new Point(landmarks[32] * width, landmarks[33] * height);
        Point point4 = new Point(landmarks[66] * width, landmarks[67] * height);
        Point point5 = new Point(landmarks[84] * width, landmarks[85] * height);
        // The 5-unit padding is added after scaling, so it is in output units, and both corners
        // take the smaller y, which pushes them upward.
        return buildArc(new Point(Math.min(point.x, point4.x) - 5.0f, Math.min(point.y, point4.y) - 5.0f),
                new Point(Math.max(point2.x, point5.x) + 5.0f, Math.min(point2.y, point5.y) - 5.0f),
                point3, step, radiusXScale, radiusYScale, bend);
    }

    public static MatOfPoint buildEllipsePoly(PointF start, PointF end, PointF top) {
        MatOfPoint matOfPoint = new MatOfPoint();
        PointF lerpPoint = FloatGeometry.lerpPoint(start, end, 0.5f);
        // The axes are half the start-to-end distance and three quarters of the centre-to-top
        // distance, and 180 to 360 degrees in 15-degree steps gives the 13 points checked below.
        Imgproc.ellipse2Poly(
                toCvPoint(lerpPoint),
                new Size(FloatGeometry.distanceBetween(start, end) / 2.0f,
                        (FloatGeometry.distanceBetween(lerpPoint, top) * 3.0f) / 4.0f),
                (int) ((FloatGeometry.directionAngle(start, end) * 180.0d) / 3.141592653589793d),
                180,
                360,
                15,
                matOfPoint
        );
        return matOfPoint;
    }

    public static float[] toEyebrowFloats(float[] landmarks, int width, int height) {
        Point[] array = buildEllipsePoly(
                new PointF(landmarks[0] * width, landmarks[1] * height),
                new PointF(landmarks[24] * width, landmarks[25] * height),
                new PointF(landmarks[12] * width, landmarks[13] * height)
        ).toArray();
        Assertions.assertTrue(array.length == 13);
        float[] contour = new float[26];
        for (int i = 0; i < 13; i++) {
            contour[i * 2] = (float) array[i].x / width;
            contour[(i * 2) + 1] = (float) array[i].y / height;
        }
        return contour;
    }

    public static int angleDegrees(Point point, Point point2) {
        Point subtractCvPoints = PointGeometry.subtractCvPoints(point2, point);
        double y = subtractCvPoints.y;
        // Coincident points yield 0; otherwise the result is the rounded atan2 angle, from −180 to
        // 180.
        if (y == 0.0d && subtractCvPoints.x == 0.0d) {
            return 0;
        }
        return (int) Math.round((Math.atan2(y, subtractCvPoints.x) * 180.0d) / 3.141592653589793d);
    }

    // Samples a half ellipse between left and right, rotated to their slope and bent by the given amount
    public static float[] buildArc(Point left, Point right, Point anchor, float stepDegrees, float radiusXScale, float radiusYScale, float bend) {
        Point center = PointGeometry.cvMidpoint(left, right);
        int angle = angleDegrees(left, right);
        double radiusX = (PointGeometry.cvMagnitude(PointGeometry.subtractCvPoints(right, left)) / 2.0d) * radiusXScale;
        double radiusY = (PointGeometry.cvMagnitude(PointGeometry.subtractCvPoints(center, anchor)) * 3.0d) / 7.0d * radiusYScale;
        Matrix matrix = new Matrix();
        // Points are built around the origin, so they are moved to the centre and then rotated
        // about it.
        matrix.postTranslate((float) center.x, (float) center.y);
        matrix.postRotate((float) angle, (float) center.x, (float) center.y);
        // A step of 5 gives 37 points, which is 74 floats.
        int count = (int) (180.0f / stepDegrees) + 1;
        float[] contour = new float[count * 2];
        float bendAmount = (float) (bend * radiusY);
        int degrees = 0;
        for (int i = 0; i < count; i++) {
            // With 37 points, i=18 gets no offset and i=0 gets (18/37)² ≈ 0.24 of bend·radiusY,
            // and subtracting it lifts the ends.
            float offset = (float) (Math.pow((float) Math.abs(i - count / 2) / count, 2.0d) * bendAmount);
            // Running from 180 to 360 degrees takes x from −radiusX to +radiusX with sin never
            // positive, so the arc lies above the centre line in y-down coordinates.
            double radians = ((degrees + 180) * 3.141592653589793d) / 180.0d;
            contour[i * 2] = (float) (radiusX * Math.cos(radians));
            contour[(i * 2) + 1] = ((float) (Math.sin(radians) * radiusY)) - offset;
            degrees = (int) (degrees + stepDegrees);
        }
        matrix.mapPoints(contour);
        return contour;
    }
}
