package app.geometry;

import android.graphics.PointF;

/**
 * Stateless helpers for 2D points, vectors and segments.
 */
public class GeometryUtils {
    public static float distance(PointF p0, PointF p1) {
        return (float) Math.sqrt(Math.pow(p0.x - p1.x, 2) + Math.pow(p0.y - p1.y, 2));
    }

    // Polar angle of the vector (dx, dy) in radians, in the range [0, 2π).
    public static float angle(float dx, float dy) {
        // atan only covers (-π/2, π/2), so the left half-plane is shifted by π; e.g. (-1, 1) gives
        // -π/4 + π = 3π/4.
        if (dx < 0) {
            return (float) (Math.atan(dy / dx) + Math.PI);
        } else if (dx > 0 && dy < 0) {
            // The fourth quadrant gives a negative atan, lifted into [3π/2, 2π); e.g. (1, -1)
            // gives -π/4 + 2π = 7π/4.
            return (float) (Math.atan(dy / dx) + 2 * Math.PI);
        } else if (dx > 0 && dy >= 0) {
            return (float) Math.atan(dy / dx);
        } else if (dx == 0 && dy < 0) {
            return (float) (1.5 * Math.PI);
        } else {
            // Reached for dx == 0 with dy >= 0, so the zero vector (0, 0) also returns π/2.
            return (float) (0.5 * Math.PI);
        }
    }

    // Z component of the cross product of (p2 - p1) and (p3 - p1).
    public static float cross(PointF p1, PointF p2, PointF p3) {
        // Zero when the three points are collinear; the sign says which side of p1→p2 p3 lies on.
        return (p2.x - p1.x) * (p3.y - p1.y) - (p3.x - p1.x) * (p2.y - p1.y);
    }

    // Intersection of the line through p0, p1 with the line through p2, p3; null if parallel.
    public static PointF intersection(PointF p0, PointF p1, PointF p2, PointF p3) {
        if (p0 == null || p1 == null || p2 == null || p3 == null) {
            return null;
        }
        // Expands to p0.x * p1.y - p0.y * p1.x, the cross product of the two endpoints; d2
        // likewise.
        float d1 = p0.x * (p1.y - p0.y) + p0.y * (p0.x - p1.x);
        float d2 = p2.x * (p3.y - p2.y) + p2.y * (p2.x - p3.x);
        float delta = (p1.x - p0.x) * (p3.y - p2.y) - (p3.x - p2.x) * (p1.y - p0.y);
        float xI = ((p1.x - p0.x) * d2) - (p3.x - p2.x) * d1;
        float yI = ((p1.y - p0.y) * d2) - (p3.y - p2.y) * d1;
        // Exact float test, so nearly parallel lines return a point with very large coordinates.
        // Coincident lines also return null. Example: (0,0)-(1,1) against (0,1)-(1,0) gives delta
        // -2, xI -1, yI -1, so the result is (0.5, 0.5).
        if (delta == 0) {
            return null;
        }
        return new PointF(xI / delta, yI / delta);
    }

    // True if p lies inside (or on the edge of) the quad q1-q2-q3-q4.
    public static boolean isPointInQuad(PointF q1, PointF q2, PointF q3, PointF q4, PointF p) {
        // Expects the corners in order around the quad. Each product is non-negative when p is on
        // the same side of both opposite edges; zero counts as inside.
        float v1 = cross(q1, q2, p) * cross(q3, q4, p);
        float v2 = cross(q2, q3, p) * cross(q4, q1, p);
        return v1 >= 0 && v2 >= 0;
    }

    // True if segment q1-q2 touches or crosses segment p1-p2.
    public static boolean segmentsIntersect(PointF q1, PointF q2, PointF p1, PointF p2) {
        float s1 = cross(q1, q2, p1);
        float s2 = cross(q1, q2, p2);
        float s3 = cross(p1, p2, q1);
        float s4 = cross(p1, p2, q2);
        // Each product <= 0 means one segment's endpoints straddle or touch the other's line, so
        // shared endpoints count as intersecting.
        return s1 * s2 <= 0 && s3 * s4 <= 0;
    }
}
