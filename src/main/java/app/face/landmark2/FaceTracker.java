package app.face.landmark2;

import com.weltetec.xt.detect.vnn.VNNUtils;

/**
 * Moves face landmarks between the detectors' layouts. The 106-point layout is the standard one; the
 * 280-point layout (FaceData type 3) starts with the same 106 points and goes on with the denser VNN
 * points 104..277; the VNN layout has 278 points, of which 0..103 stand for the standard points
 * through VNNUtils.idxArr_vnn_106; the 72-point layout is the subset LandmarkIndexTable picks. Points
 * a layout has no counterpart for are left as they are in the destination.
 */
public class FaceTracker {
    /** Floats per face in the packed detector output: a 4-float box, then 106 points. */
    private static final int FACE_STRIDE = 216;
    /** Floats per refined face: the VNN face array, with its crop box (left, top, right, bottom) last. */
    private static final int REFINED_STRIDE = 568;

    public static void convert106To280(float[] src, float[] dst) {
        System.arraycopy(src, 0, dst, 0, 2 * 106);
    }

    /** The 240-point layout also starts with the 106 standard points. */
    public static void convert240To280(float[] src, float[] dst) {
        System.arraycopy(src, 0, dst, 0, 2 * 106);
    }

    /**
     * 106 standard points into a 72-point (144 floats) or a VNN 278-point (556 floats) destination.
     */
    public static void copyLandmarks(float[] src, float[] dst) {
        if (dst.length == 2 * LandmarkIndexTable.indexTable.length) {
            for (int i = 0; i < LandmarkIndexTable.indexTable.length; i++) {
                dst[2 * i] = src[2 * LandmarkIndexTable.indexTable[i]];
                dst[2 * i + 1] = src[2 * LandmarkIndexTable.indexTable[i] + 1];
            }
            return;
        }
        int[] vnnIndex = VNNUtils.idxArr_vnn_106;
        for (int i = 0; i < vnnIndex.length; i++) {
            dst[2 * vnnIndex[i]] = src[2 * i];
            dst[2 * vnnIndex[i] + 1] = src[2 * i + 1];
        }
    }

    /**
     * A VNN face array (106 standard points, then VNN points 104.. two slots later) into the
     * 280-point layout: the same order, so its first 560 floats.
     */
    public static void toLandmarks(float[] faceFeatures, float[] landmarks) {
        System.arraycopy(faceFeatures, 0, landmarks, 0, Math.min(landmarks.length, 2 * 280));
    }

    /**
     * Puts refined landmarks into the packed detector output. refined[0] counts the refined faces;
     * each has its 106 standard points relative to its crop box and the box in its last four floats,
     * all in 0..1 of the frame. Each goes to the face of faces whose points' centre is nearest the
     * box's centre, in faces' own 0..1 frame coordinates.
     */
    public static void mergeFaces(float[] refined, float[] faces) {
        int faceCount = (int) faces[0];
        for (int k = 0; k < (int) refined[0]; k++) {
            int base = 1 + k * REFINED_STRIDE;
            float left = refined[base + 564], top = refined[base + 565];
            float width = refined[base + 566] - left, height = refined[base + 567] - top;
            float cx = left + width / 2, cy = top + height / 2;
            int best = -1;
            float bestDistance = Float.MAX_VALUE;
            for (int i = 0; i < faceCount; i++) {
                float sx = 0, sy = 0;
                for (int p = 0; p < 106; p++) {
                    sx += faces[1 + i * FACE_STRIDE + 4 + 2 * p];
                    sy += faces[1 + i * FACE_STRIDE + 4 + 2 * p + 1];
                }
                float dx = sx / 106 - cx, dy = sy / 106 - cy, d = dx * dx + dy * dy;
                if (d < bestDistance) {
                    bestDistance = d;
                    best = i;
                }
            }
            if (best < 0) {
                return;
            }
            for (int p = 0; p < 106; p++) {
                faces[1 + best * FACE_STRIDE + 4 + 2 * p] = left + refined[base + 2 * p] * width;
                faces[1 + best * FACE_STRIDE + 4 + 2 * p + 1] = top + refined[base + 2 * p + 1] * height;
            }
        }
    }
}
