/*
 * Maps a list of points through the affine transform defined by three source points and their
 * three targets. It returns a new list and leaves the input unchanged.
 */
package app.texture.util;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

public class PointTransform {

    public static List<PointF> transformPoints(List<PointF> points, PointF[] from, PointF[] to) {
        // Only from[0..2] and to[0..2] are read, and the 2x3 matrix of doubles is narrowed to
        // float below. For example, from (0,0),(1,0),(0,1) to (10,10),(12,10),(10,12) gives a
        // scale of 2 and an offset of 10, so (3,4) maps to (16,18).
        Mat matrix = Imgproc.getAffineTransform(
                new MatOfPoint2f(toPoint(from[0]), toPoint(from[1]), toPoint(from[2])),
                new MatOfPoint2f(toPoint(to[0]), toPoint(to[1]), toPoint(to[2]))
        );

        float t00 = (float) matrix.get(0, 0)[0];
        float t01 = (float) matrix.get(0, 1)[0];
        float t02 = (float) matrix.get(0, 2)[0];
        float t10 = (float) matrix.get(1, 0)[0];
        float t11 = (float) matrix.get(1, 1)[0];
        float t12 = (float) matrix.get(1, 2)[0];

        List<PointF> newPoints = new ArrayList<>();
        for (PointF point : points) {
            float x = point.x;
            float y = point.y;
            newPoints.add(new PointF(
                    t00 * x + t01 * y + t02,
                    t10 * x + t11 * y + t12
            ));
        }

        return newPoints;
    }

    public static Point toPoint(PointF pointF) {
        return new Point(pointF.x, pointF.y);
    }
}
