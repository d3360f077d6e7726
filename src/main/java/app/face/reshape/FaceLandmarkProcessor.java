/*
 * Keeps a copy of face landmark pixels and turns them into two flat x,y arrays: screenCoords in a
 * range centred on the image with y pointing up, and normCoords in 0..1 with y flipped.
 * setLandmarks must run first; it copies the input, moves points 84..90 with adjustMouthPoints and
 * fills both arrays. computeOutput then applies the warp to the stored points and rewrites only
 * screenCoords, so normCoords keep their setLandmarks values.
 */
package app.face.reshape;

import android.graphics.PointF;
import android.util.Size;

import app.face.contour.PointGeometry;

public class FaceLandmarkProcessor {

    /**
     * Allocated once, sized by the first setLandmarks call, and reused by later calls; two floats
     * per landmark.
     */
    public float[] screenCoords;
    public float[] normCoords;

    // strength of the shift applied to points 84..103 in computeOutput
    public float warpAmount = 0.0f;
    public void computeOutput() {
        applyWarp(points);
        for (int i = 0; i < points.length; i++) {
            PointF sc = toCenteredCoords(points[i], imageSize);
            screenCoords[2 * i] = sc.x;
            screenCoords[2 * i + 1] = sc.y;
        }
    }
    public final void applyWarp(PointF[] pts) {
        // A warp within 1e-5 of zero leaves the points untouched, the same test isWarpActive uses.
        if (!(Math.abs(warpAmount - 0.0f) > 1e-5f)) return;
        int[] indices = {84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103};
        // The shift is computed once before the loop, so moving point 87 inside the loop does not
        // change it. Example: 49 at x 120, 87 at x 100 and warpAmount 0.5 give shiftX 20 * 0.4 *
        // 0.5 = 4. Points change in place, so every call adds the shift to the stored points
        // again.
        float shiftX = (float) ((pts[49].x - pts[87].x) * 0.4) * warpAmount;
        float shiftY = (float) ((pts[49].y - pts[87].y) * 0.4) * warpAmount;

        for (int i : indices) {
            PointF p = pts[i];
            p.x += shiftX;
            p.y += shiftY;
            pts[i] = p;
        }
    }
    public short[] triangles;
    public PointF[] points;
    public Size imageSize;


    public boolean isWarpActive() {
        return Math.abs(warpAmount - 0.0f) > 1e-5f;
    }
    public void setTriangles(short[] indices) {
        triangles = indices;
    }

    // offsets points 84..90 along the 16->43 direction by half the 49-87 distance
    public final void adjustMouthPoints(PointF[] pts) {
        float scale = 0.50f;
        // The width is read before point 87 is moved below, so the offset uses the unmoved 49-87
        // distance.
        float width = PointGeometry.distanceBetween(pts[49], pts[87]);
        float mouthWidth = width * scale;

        float a1 = (float) Math.atan2(pts[43].y - pts[16].y, pts[43].x - pts[16].x);
        pts[84] = PointGeometry.offsetPolar(pts[84], a1, mouthWidth);
        pts[85] = PointGeometry.offsetPolar(pts[85], a1, mouthWidth);
        pts[86] = PointGeometry.offsetPolar(pts[86], a1, mouthWidth);
        pts[87] = PointGeometry.offsetPolar(pts[87], a1, mouthWidth);
        pts[88] = PointGeometry.offsetPolar(pts[88], a1, mouthWidth);
        pts[89] = PointGeometry.offsetPolar(pts[89], a1, mouthWidth);
        pts[90] = PointGeometry.offsetPolar(pts[90], a1, mouthWidth);
    }

    public void setLandmarks(PointF[] lms, Size mSize) {
        if (screenCoords == null) screenCoords = new float[lms.length * 2];
        if (normCoords == null) normCoords = new float[lms.length * 2];
        imageSize = mSize;
        points = new PointF[lms.length];
        for (int i = 0; i < lms.length; i++) {
            points[i] = new PointF(lms[i].x, lms[i].y);
        }

        adjustMouthPoints(points);
        for (int i = 0; i < points.length; i++) {
            PointF sc = toCenteredCoords(points[i], mSize);
            PointF nc = normalize(points[i], mSize);
            screenCoords[2 * i] = sc.x;
            screenCoords[2 * i + 1] = sc.y;
            normCoords[2 * i] = nc.x;
            normCoords[2 * i + 1] = nc.y;
        }
    }
    public final PointF normalize(PointF point, Size imageSize) {
        float normX = point.x / imageSize.getWidth();
        // Example: (250, 200) in a 1000x800 image gives (0.25, 0.75).
        float normY = (imageSize.getHeight() - point.y) / imageSize.getHeight();
        return new PointF(normX, normY);
    }
    public final PointF toCenteredCoords(PointF point, Size imageSize) {
        float halfW = imageSize.getWidth() / 2.0f;
        float halfH = imageSize.getHeight() / 2.0f;
        // Example: in a 1000x800 image, (750, 200) maps to (0.5, 0.5), and the image centre maps
        // to (0, 0).
        float centeredX = (point.x - halfW) / halfW;
        float centeredY = (halfH - point.y) / halfH;
        return new PointF(centeredX, centeredY);
    }
}
