package com.prilaren.jni.triangle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The warp filters' mesh: triangulate loads libtriangle itself and meshes the points it is given. */
@RunWith(RobolectricTestRunner.class)
public class TriangleUtilTest {

    @Test
    public void meshesPointsIntoDelaunayTrianglesCoveringTheirHull() {
        // a ring of 8 points around a centre, the way the filters stack rings around a landmark
        float[] points = {50, 50, 100, 50, 85, 85, 50, 100, 15, 85, 0, 50, 15, 15, 50, 0, 85, 15};
        TriangulateIO in = new TriangulateIO();
        in.numberofpoints = points.length / 2;
        in.pointlist = points;
        TriangulateIO out = new TriangulateIO();

        TriangleUtil.triangulate(in, out);

        assertEquals(9, out.numberofpoints);
        assertArrayEquals(points, out.pointlist, 0f);
        assertEquals(8, out.numberoftriangles);
        double area = 0;
        for (int t = 0; t < out.numberoftriangles; t++) {
            int a = out.trianglelist[3 * t], b = out.trianglelist[3 * t + 1], c = out.trianglelist[3 * t + 2];
            area += Math.abs(cross(points, a, b, c)) / 2;
            for (int p = 0; p < 9; p++) {
                if (p != a && p != b && p != c) {
                    assertTrue("point " + p + " inside the circumcircle of triangle " + t, !inCircle(points, a, b, c, p));
                }
            }
        }
        double hull = 0;
        for (int i = 1; i <= 8; i++) {
            hull += Math.abs(cross(points, 0, i, i % 8 + 1)) / 2;
        }
        assertEquals(hull, area, 1e-3);
    }

    private static double cross(float[] p, int a, int b, int c) {
        return (p[2 * b] - p[2 * a]) * (p[2 * c + 1] - p[2 * a + 1]) - (p[2 * b + 1] - p[2 * a + 1]) * (p[2 * c] - p[2 * a]);
    }

    private static boolean inCircle(float[] p, int a, int b, int c, int d) {
        double ax = p[2 * a] - p[2 * d], ay = p[2 * a + 1] - p[2 * d + 1];
        double bx = p[2 * b] - p[2 * d], by = p[2 * b + 1] - p[2 * d + 1];
        double cx = p[2 * c] - p[2 * d], cy = p[2 * c + 1] - p[2 * d + 1];
        double det = (ax * ax + ay * ay) * (bx * cy - cx * by) - (bx * bx + by * by) * (ax * cy - cx * ay) + (cx * cx + cy * cy) * (ax * by - bx * ay);
        return det * Math.signum(cross(p, a, b, c)) > 1e-6;
    }
}
