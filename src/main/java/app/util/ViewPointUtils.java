/*
 * Converts points between a view's local coordinates and another view's scrolled coordinate space,
 * applying the source view's transform matrix or its inverse. Also tests points against
 * quadrilaterals and view bounds. The single-point helpers share one static two-element array and
 * one static Matrix, both created lazily and reused across calls.
 */
package app.util;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;

public class ViewPointUtils {
    public static float[] tmpPoints;
    public static Matrix tmpMatrix;


    public static void mapPointFromViewSpace(PointF point, View src, View dest) {
        float[] coords = getTempPoints();
        coords[0] = point.x;
        coords[1] = point.y;
        mapPointsFromViewSpace(coords, src, dest);
        point.set(coords[0], coords[1]);
    }

    /**
     * Applies src's transform, then adds src's left and top and subtracts dest's scroll; the
     * offset changes only coords[0] and coords[1].
     */
    public static void mapPointsFromViewSpace(float[] coords, View src, View dest) {
        final Matrix matrix = src.getMatrix();
        if (!matrix.isIdentity()) {
            matrix.mapPoints(coords);
        }
        coords[0] -= (dest.getScrollX() - src.getLeft());
        coords[1] -= (dest.getScrollY() - src.getTop());
    }

    public static void mapPointToViewSpace(PointF point, View src, View dest) {
        float[] coords = getTempPoints();
        coords[0] = point.x;
        coords[1] = point.y;
        mapPointsToViewSpace(coords, src, dest);
        point.set(coords[0], coords[1]);
    }

    public static void mapPointsToViewSpace(float[] coords, View src, View dest) {
        coords[0] += (dest.getScrollX() - src.getLeft());
        coords[1] += (dest.getScrollY() - src.getTop());

        final Matrix matrix = src.getMatrix();
        if (!matrix.isIdentity()) {
            final Matrix inverse = getTempMatrix();
            // If the matrix cannot be inverted, the points get only the scroll and position
            // offset.
            if (matrix.invert(inverse)) {
                inverse.mapPoints(coords);
            }
        }
    }

    public static Matrix getTempMatrix() {
        if (tmpMatrix == null) {
            tmpMatrix = new Matrix();
        }
        return tmpMatrix;
    }

    public static float[] getTempPoints() {
        if (tmpPoints == null) {
            tmpPoints = new float[2];
        }
        return tmpPoints;
    }

    public static boolean isPointInQuad(float x, float y, PointF... rect) {
        // Needs at least four corners; each d is a cross product that tells which side of one edge
        // the point lies on.
        float x1 = rect[0].x;
        float y1 = rect[0].y;
        float x2 = rect[1].x;
        float y2 = rect[1].y;
        float x3 = rect[3].x;
        float y3 = rect[3].y;
        float x4 = rect[2].x;
        float y4 = rect[2].y;

        // edges are walked in the order rect[0] -> rect[1] -> rect[3] -> rect[2]
        double d1 = (x2 - x1) * (y - y1) - (x - x1) * (y2 - y1);
        double d2 = (x3 - x2) * (y - y2) - (x - x2) * (y3 - y2);
        double d3 = (x4 - x3) * (y - y3) - (x - x3) * (y4 - y3);
        double d4 = (x1 - x4) * (y - y4) - (x - x4) * (y1 - y4);

        // Inside means all four d values share a sign, with points on an edge counted as inside;
        // for corners (0,0), (1,0), (0,1), (1,1) and the point (0.5, 0.5), every d is 0.5.
        return (d1 >= 0 && d2 >= 0 && d3 >= 0 && d4 >= 0) || (d1 <= 0 && d2 <= 0 && d3 <= 0 && d4 <= 0);
    }

    public static boolean isOutsideView(View view, float x, float y) {
        // Bounds are in the parent's coordinates, and points exactly on an edge count as inside.
        return x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom();
    }
}
