package app.face.contour;

import android.graphics.RectF;

import java.util.Arrays;

import app.face.landmark2.FaceTemplateData;
import app.face.landmark2.LandmarkIndexTable;

import com.prilaren.jni.triangle.TriangleUtil;
import com.prilaren.jni.triangle.TriangulateIO;

/**
 * Lays the standard face (FaceTemplateData.normalizedPointsA: 72 landmarks, 3 forehead points and the
 * 4 corners of the face texture, all in 0..1) over a detected face. The 72 landmarks come from the 106
 * through LandmarkIndexTable; the forehead points and the corners, which no landmark gives, follow the
 * affine map that best carries the template's 72 points onto them. Positions stay in the landmarks' own
 * space, so the mesh draws the face texture onto the face.
 */
public class FaceAlignUtil {
    public static final int LANDMARK_COUNT = 72;
    public static final int POINT_COUNT = FaceTemplateData.normalizedPointsA.length / 2;

    private static short[] templateIndices;

    public static class AlignResult {
        /** Mesh points where the face is, x,y pairs. */
        public float[] positionCoords;
        /** The same points in the face texture, 0..1. */
        public float[] texCoords;
        /** Three per triangle, into both arrays. */
        public short[] indices;
        /** The face box the caller gave. */
        public float[] faceBounds;
        /** The mesh's bounds in pixels of the picture, for positions in -1..1 (y up). */
        public RectF faceMask;
        /** The size of faceMask in whole pixels. */
        public int width;
        public int height;
        /** The eyes' outlines (landmarks 52..57 and 58..63), x,y pairs in the landmarks' space. */
        public float[] leftEyeMask;
        public float[] rightEyeMask;
    }

    /**
     * @param landmarks 106 points (212 floats)
     * @param box       the face box (4 floats), in the landmarks' space
     */
    public static AlignResult align(float[] landmarks, float[] box, int width, int height) {
        float[] template = FaceTemplateData.normalizedPointsA;
        float[] positions = new float[2 * POINT_COUNT];
        for (int i = 0; i < LANDMARK_COUNT; i++) {
            positions[2 * i] = landmarks[2 * LandmarkIndexTable.indexTable[i]];
            positions[2 * i + 1] = landmarks[2 * LandmarkIndexTable.indexTable[i] + 1];
        }
        double[] map = fitAffine(template, positions, LANDMARK_COUNT);
        for (int i = LANDMARK_COUNT; i < POINT_COUNT; i++) {
            double tx = template[2 * i], ty = template[2 * i + 1];
            positions[2 * i] = (float) (map[0] * tx + map[1] * ty + map[2]);
            positions[2 * i + 1] = (float) (map[3] * tx + map[4] * ty + map[5]);
        }
        AlignResult result = new AlignResult();
        result.positionCoords = positions;
        result.texCoords = template.clone();
        result.indices = templateIndices();
        result.faceBounds = box == null ? null : box.clone();
        result.faceMask = pixelBounds(positions, width, height);
        result.width = Math.round(result.faceMask.width());
        result.height = Math.round(result.faceMask.height());
        result.leftEyeMask = Arrays.copyOfRange(landmarks, 2 * 52, 2 * 58);
        result.rightEyeMask = Arrays.copyOfRange(landmarks, 2 * 58, 2 * 64);
        return result;
    }

    private static RectF pixelBounds(float[] positions, int width, int height) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < positions.length / 2; i++) {
            minX = Math.min(minX, positions[2 * i]);
            maxX = Math.max(maxX, positions[2 * i]);
            minY = Math.min(minY, positions[2 * i + 1]);
            maxY = Math.max(maxY, positions[2 * i + 1]);
        }
        return new RectF((minX + 1) / 2 * width, (1 - maxY) / 2 * height, (maxX + 1) / 2 * width, (1 - minY) / 2 * height);
    }

    /**
     * The same mesh over the second face layout (FaceTemplateData.normalizedPointsB), the one the skin
     * texture is drawn in.
     */
    public static AlignResult derive(AlignResult align) {
        AlignResult result = new AlignResult();
        result.positionCoords = align.positionCoords.clone();
        result.texCoords = FaceTemplateData.normalizedPointsB.clone();
        result.indices = align.indices;
        result.faceBounds = align.faceBounds == null ? null : align.faceBounds.clone();
        result.faceMask = align.faceMask == null ? null : new RectF(align.faceMask);
        result.width = align.width;
        result.height = align.height;
        result.leftEyeMask = align.leftEyeMask;
        result.rightEyeMask = align.rightEyeMask;
        return result;
    }

    /** The template's triangles, worked out once. */
    public static synchronized short[] templateIndices() {
        if (templateIndices == null) {
            TriangulateIO in = new TriangulateIO();
            in.pointlist = FaceTemplateData.normalizedPointsA.clone();
            in.numberofpoints = POINT_COUNT;
            TriangulateIO out = new TriangulateIO();
            TriangleUtil.triangulate(in, out);
            short[] indices = new short[out.numberoftriangles * 3];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = (short) out.trianglelist[i];
            }
            templateIndices = indices;
        }
        return templateIndices;
    }

    /**
     * The affine map (a, b, c, d, e, f: x' = a x + b y + c, y' = d x + e y + f) that carries the first
     * count points of src onto those of dst with the least squared error.
     */
    public static double[] fitAffine(float[] src, float[] dst, int count) {
        double sxx = 0, sxy = 0, syy = 0, sx = 0, sy = 0;
        double[] bx = new double[3], by = new double[3];
        for (int i = 0; i < count; i++) {
            double x = src[2 * i], y = src[2 * i + 1], u = dst[2 * i], v = dst[2 * i + 1];
            sxx += x * x; sxy += x * y; syy += y * y; sx += x; sy += y;
            bx[0] += x * u; bx[1] += y * u; bx[2] += u;
            by[0] += x * v; by[1] += y * v; by[2] += v;
        }
        double[][] m = {{sxx, sxy, sx}, {sxy, syy, sy}, {sx, sy, count}};
        double[] ax = solve3(m, bx), ay = solve3(m, by);
        return new double[]{ax[0], ax[1], ax[2], ay[0], ay[1], ay[2]};
    }

    private static double[] solve3(double[][] m, double[] b) {
        double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
        double[] r = new double[3];
        for (int c = 0; c < 3; c++) {
            double[][] k = {m[0].clone(), m[1].clone(), m[2].clone()};
            for (int row = 0; row < 3; row++) {
                k[row][c] = b[row];
            }
            double dk = k[0][0] * (k[1][1] * k[2][2] - k[1][2] * k[2][1])
                    - k[0][1] * (k[1][0] * k[2][2] - k[1][2] * k[2][0])
                    + k[0][2] * (k[1][0] * k[2][1] - k[1][1] * k[2][0]);
            r[c] = det == 0 ? 0 : dk / det;
        }
        return r;
    }
}
