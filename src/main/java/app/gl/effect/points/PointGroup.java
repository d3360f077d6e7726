/*
 * Holds an array of points with an integer index. The copy constructor copies every point, so
 * moving points in one group does not affect the other.
 */
package app.gl.effect.points;

import android.graphics.PointF;

/**
 * 点集合及其索引
 */
public class PointGroup {
    public PointF[] points;
    public int index;

    public PointGroup(PointF[] points, int index) {
        this.points = points;
        this.index = index;
    }

    public PointGroup(PointGroup other) {
        this.points = new PointF[other.points.length];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(other.points[i].x, other.points[i].y);
        }
        this.index = other.index;
    }
}
