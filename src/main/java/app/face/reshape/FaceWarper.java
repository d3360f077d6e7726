package app.face.reshape;

import static app.face.contour.PointGeometry.clamp;
import static app.face.contour.PointGeometry.clampValue;
import static app.face.contour.PointGeometry.distanceBetween;
import static app.face.contour.PointGeometry.inverseLerp;
import static app.face.contour.PointGeometry.lerpScalarAlt;
import static app.face.contour.PointGeometry.lerpPoints;
import static app.face.contour.PointGeometry.offsetRightOfLine;
import static app.face.contour.PointGeometry.pointLineDistance;
import static app.face.contour.PointGeometry.signedLineDistance;

import android.graphics.PointF;
import android.util.Size;
import app.face.contour.FloatGeometry;
import app.face.contour.PointData;
import app.face.contour.PointGeometry;

/**
 * All state lives in public fields that callers set directly; the methods read and overwrite the
 * same arrays in place, with no synchronization and no copying of the landmark points.
 */
public class FaceWarper {

    public short[] indices;
    public int indexCount;

    // Warp strengths per feature; entry 0 and entry 1 drive the two sides of the face
    public float[] jawStrength = new float[2];
    public float[] eyeScale = new float[2];
    public float[] noseScale = new float[2];
    public float[] browShift = new float[2];
    public float[] mouthScale = new float[2];
    public float[] lipScale = new float[2];
    public float[] cheekScale = new float[2];
    public float[] chinScale = new float[2];
    public float[] noseWidth = new float[2];
    /**
     * eyeSize and mouthWidth are only ever read at entry 0: each drives one pass across the whole
     * span, and the left/right split comes from the point-46 ratio rather than from a second
     * entry.
     */
    public float[] eyeSize = new float[2];
    public float[] mouthWidth = new float[2];
    public float[] jawWidth = new float[2];
    public float[] faceWidth = new float[2];
    public float[] chinHeight = new float[2];
    public float[] browHeight = new float[2];
    public float[] neckScale = new float[2];

    /**
     * Interleaved x,y pairs in the centered form from normalizeCentered; allocated by the first
     * setLandmarks call at that call's length, and overwritten by both setLandmarks and applyWarp.
     */
    public float[] warpedCoords;
    /**
     * Interleaved x,y pairs from normalizeFlipY; filled only by setLandmarks from the unwarped
     * points, so applyWarp never changes it.
     */
    public float[] flippedCoords;
    /**
     * Width comes from data.count and height from data.size in setLandmarks; both normalizers
     * divide by these, so they must be set before applyWarp.
     */
    public Size size;
    /**
     * Pixel-space landmarks, replaced entry by entry as the warps run; the warp code reads indices
     * up to 194, so any active warp needs at least 195 points (390 input floats).
     */
    public PointF[] points;
    /**
     * Taken from data.scale in setLandmarks and passed to Math.sin and Math.cos in the smile warp,
     * so it is used as an angle in radians.
     */
    public float rotation;
    /**
     * Selects the warpByMode variant: 0 is a plain contour pull, 1 to 4 are the other shapes, and
     * any other value leaves the points as they are; jawStrength supplies the strengths for all of
     * them.
     */
    public int mode;

    /**
     * Runs all three warp stages and then refreshes warpedCoords; it needs setLandmarks to have
     * run first so that size and warpedCoords exist.
     */
    public void applyWarp() {
        // With no landmarks nothing is warped and warpedCoords keeps whatever it held before.
        if (points==null || points.length<=0) return;

        // The order matters: contour and mode warps measure distances from feature points that
        // warpFeatures has already moved. Because the points are not reset here, calling applyWarp
        // twice applies every warp twice; call setLandmarks again to start from the raw positions.
        warpFeatures(points);
        warpContour(points);
        warpByMode(points);

        // Writes two floats per point from index 0, so warpedCoords must hold at least 2 *
        // points.length entries, which is true when it was sized by setLandmarks from the same
        // values array.
        int index = 0;
        for(PointF point : points) {
            PointF modified = normalizeCentered(point, size);
            warpedCoords[index++] = modified.x;
            warpedCoords[index++] = modified.y;
        }
    }

    /**
     * Applies the jaw, face-width, chin, brow, nose, eye, mouth and neck contour warps in a fixed
     * order, each block guarded by its own strength entries. Blocks run one after another on the
     * shared array, so a later block measures from points that earlier blocks have already moved.
     */
    public final void warpContour(PointF[] points) {
        // ---- Ratio Based Pinch Left -------------------------------------------------------------
        if (PointGeometry.notNearlyEqual(jawWidth[0], 0.0f)) {
            float mag = jawWidth[0];
            float[] conefficients = new float[9];
            float[] inverse = new float[9];

            // The tiny 0.000001 seeds keep every later division by these maxima finite when all
            // measured values are zero.
            float maxMagnitudeA = 0.000001f;
            float maxMagnitudeB = 0.000001f;
            float maxCone = 0.000001f;
            float maxCone2 = 0.000001f;
            for(int i=0;i<9;i++) {
                float magnitudeA = Math.max(signedLineDistance(points[i], points[8], points[0]), 0.0f);
                float magnitudeB = Math.max(signedLineDistance(points[32-i], points[32], points[24]), 0.0f);
                maxMagnitudeA = Math.max(maxMagnitudeA, magnitudeA);
                maxMagnitudeB = Math.max(maxMagnitudeB, magnitudeB);

                float r = inverseLerp(0.0f, 4.0f, i);
                // Worked curve: i=0 gives -cos(0)+1 = 0, i=1 gives 1, i=2 gives 2 (the peak), i=3
                // gives sin(2π/3)+1 ≈ 1.866, i=5 gives 1, and i=8 gives about 0. The stored
                // coefficient is half of this value.
                float cone = (float) (((i<=2)
                        ? -Math.cos(r * 2 * Math.PI)
                        : Math.sin((i * 0.16666667f + 0.16666667f) * Math.PI)) + 1.0);
                conefficients[i] = cone * 0.5f;
                inverse[i] = cone * 0.5f;

                // maxCone ends at 2 (reached at i=2), so weight = coefficient / maxCone peaks at
                // 0.5 and falls to about 0 at the two ends.
                maxCone = Math.max(maxCone, cone);
                maxCone2 = Math.max(maxCone2, cone);
            }
            // Both side depths of point 46 are clamped at zero. Dividing one of them by the larger
            // gives 1 for the deeper side and a fraction for the other; for example leftMag 30 and
            // rightMag 10 give ratios 1 and 0.33. If both are zero, the 0.000001 floor makes both
            // ratios 0, and the block moves nothing.
            float leftMag = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
            float rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);
            float avgMag = distanceBetween(points[0], points[32]);
            float totalMag = leftMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * Math.min(avgMag, maxMagnitudeA);

            for(int i=0;i<9;i++) {
                float weight = conefficients[i] / maxCone;
                // Each point i is moved relative to its partner 32-i with the amount weight *
                // totalMag * mag, so a negative jawWidth reverses the direction.
                points[i] = PointGeometry.moveTowards(points[i], points[32-i], weight * totalMag * mag);
            }
        }
        // Ratio Based Pinch Left -------------------------------------------------------------------

        // ---- Ratio Based Pinch Right ------------------------------------------------------------
        if (PointGeometry.notNearlyEqual(jawWidth[1], 0.0f)) {
            float mag = jawWidth[1];
            float[] conefficients = new float[9];
            float[] inverse = new float[9];

            float maxMagnitudeA = 0.000001f;
            float maxMagnitudeB = 0.000001f;
            float maxCone = 0.000001f;
            float maxCone2 = 0.000001f;
            for(int i=0;i<9;i++) {
                float magnitudeA = Math.max(signedLineDistance(points[i], points[8], points[0]), 0.0f);
                float magnitudeB = Math.max(signedLineDistance(points[32-i], points[32], points[24]), 0.0f);
                maxMagnitudeB = Math.max(maxMagnitudeB, magnitudeA);
                maxMagnitudeA = Math.max(maxMagnitudeA, magnitudeB);

                float s;
                if (i<=2) {
                    s = (float) (-Math.cos(inverseLerp(0.0f, 4.0f, i) * 2 * Math.PI) + 1.0);
                } else {
                    s = (float) (Math.sin((i * 0.16666667f + 0.16666667f) * Math.PI) + 1.0);
                }
                conefficients[i] = s * 0.5f;
                inverse[i] = s * 0.5f;

                maxCone2 = Math.max(maxCone2, s);
                maxCone = Math.max(maxCone, s);
            }
            float leftMag = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
            float rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);
            float avgMag = distanceBetween(points[0], points[32]);
            // Uses the right ratio, so the side with the smaller depth at point 46 gets the
            // smaller share.
            float totalMag = rightMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * Math.min(avgMag, maxMagnitudeA);

            for(int i=0;i<9;i++) {
                float weight = inverse[i] / maxCone;
                // The right points 32..24 are the ones moved; points 0..8 only serve as targets
                // here.
                points[32-i] = PointGeometry.moveTowards(points[32-i], points[i], weight * totalMag * mag);
            }
        }
        // Ratio Based Pinch Right ------------------------------------------------------------------

        // ---- Face Width Pinch Left ---------------------------------------------------------------
        if (PointGeometry.notNearlyEqual(faceWidth[0], 0.0f)) {
            float mag = faceWidth[0];
            float[] noseConefficients = new float[10];

            float maxMagnitudeA = 0.000001f;
            float maxCone = 0.000001f;
            for(int i=6;i<=15;i++) {
                float magnitudeA = Math.max(signedLineDistance(points[i], points[16], points[6]), 0.0f);
                maxMagnitudeA = Math.max(maxMagnitudeA, magnitudeA);

                // For curve position t: r = (1 - cos(tπ)) / 2 and s = sin(rπ) * π/2. At t = 0
                // these give r = 0 and s = 0; at t = 0.5 they give r = 0.5 and s = π/2 ≈ 1.571,
                // the peak.
                float r = (float) (-(Math.cos(inverseLerp(6.0f, 16.0f, i) * Math.PI) - 1.0) / 2.0);
                float s = (float) (Math.sin(r * Math.PI) * Math.PI / 2.0);
                noseConefficients[i-6] = s;
                maxCone = Math.max(maxCone, s);
            }
            float leftMag = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
            float rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

            float avgMag = distanceBetween(points[7], points[25]) * 0.04f;
            float totalMag = leftMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * Math.min(avgMag, maxMagnitudeA * 0.5f);

            for(int i=6;i<=15;i++) {
                float weight = noseConefficients[i-6] / maxCone;
                // Weight is s / maxCone, so the point at the top of the curve moves by the full
                // totalMag * mag.
                points[i] = offsetRightOfLine(points[i], points[16], points[6], weight * totalMag * mag);
            }
        }
        // ---- Face Width Pinch Left ---------------------------------------------------------------

        // ---- Face Width Pinch Right --------------------------------------------------------------
        if (PointGeometry.notNearlyEqual(faceWidth[1], 0.0f)) {
            float mag = faceWidth[1];
            float[] noseConefficients = new float[10];

            float maxMagnitudeA = 0.000001f;
            float maxCone = 0.000001f;
            for(int i=6;i<=15;i++) {
                float magnitudeA = Math.max(signedLineDistance(points[32-i], points[26], points[16]), 0.0f);
                maxMagnitudeA = Math.max(maxMagnitudeA, magnitudeA);

                float r = (float) (-(Math.cos(inverseLerp(6.0f, 16.0f, i) * Math.PI) - 1.0) / 2.0);
                float s = (float) (Math.sin(r * Math.PI) * Math.PI / 2.0);
                noseConefficients[i-6] = s;
                maxCone = Math.max(maxCone, s);
            }
            float leftMag = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
            float rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

            float avgMag = distanceBetween(points[7], points[25]) * 0.04f;
            float totalMag = rightMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * Math.min(avgMag, maxMagnitudeA * 0.5f);

            for(int i=6;i<=15;i++) {
                float weight = noseConefficients[i-6] / maxCone;
                points[32-i] = offsetRightOfLine(points[32-i], points[26], points[16], weight * totalMag * mag);
            }
        }
        // ---- Face Width Pinch Right --------------------------------------------------------------

        // ---- Chin Height -------------------------------------------------------------------------
        if (PointGeometry.notNearlyEqual(chinHeight[0], 0.0f) || PointGeometry.notNearlyEqual(chinHeight[1], 0.0f)) {
            float magLeft = chinHeight[0];
            float magRight = chinHeight[1];

            float leftMag = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
            float rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

            float lengthHeight = pointLineDistance(points[176], points[162], points[190]);
            // A positive strength uses 9% of that depth and a negative one uses 6.5%, so raising
            // and lowering are not symmetric.
            float chinRangeL = lengthHeight * (magLeft > 0 ? 0.09f : 0.065f);
            float chinRangeL2 = (leftMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * chinRangeL);
            float chinRangeR = (rightMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * chinRangeL);
            // m is i's position within 162..190 from inverseLerp, and w = 1 - |2m - 1| is a
            // triangle: 0 at m = 0, 1 at m = 0.5, 0 at m = 1. The square root of w widens the
            // middle, so with w = 0.25 the factor is 0.5.
            for (int i=162;i<=176;i++) {
                float m = inverseLerp(162, 190, i);
                float w = 1-Math.abs( (m-0.5f)*2.0f);
                float r = lerpScalarAlt(chinRangeL2, chinRangeR, m);
                // Point 176 is processed by both loops, once with each side's strength, so each
                // pass moves it by half; two equal strengths then add up to one full step.
                if (i==176) r *= 0.5f;
                // Point 43 is the target for every chin point, and the amount is sqrt(w) * r *
                // magLeft.
                points[i] = PointGeometry.moveTowards(points[i], points[43], (float) Math.sqrt(w) * r * magLeft);
            }
            // The range is rebuilt because the multiplier depends on the sign of the right
            // strength, not the left one.
            chinRangeL = lengthHeight * (magRight > 0 ? 0.09f : 0.065f);
            chinRangeL2 = (leftMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * chinRangeL);
            chinRangeR = (rightMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * chinRangeL);
            for (int i=176;i<=190;i++) {
                float m = inverseLerp(162, 190, i);
                float w = 1-Math.abs( (m-0.5f)*2.0f);
                float r = lerpScalarAlt(chinRangeL2, chinRangeR, m);
                if (i==176) r *= 0.5f;
                points[i] = PointGeometry.moveTowards(points[i], points[43], (float) Math.sqrt(w) * r * magRight);
            }
        }
        // ---- Chin Height -------------------------------------------------------------------------

        // ---- Eyebrow Height ----------------------------------------------------------------------
        if (PointGeometry.notNearlyEqual(browHeight[0], 0.0f) || PointGeometry.notNearlyEqual(browHeight[1], 0.0f)) {
            float magLeft = browHeight[0];
            float magRight = browHeight[1];
            float leftMag = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
            float rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

            float range = pointLineDistance(points[176], points[165], points[187]) * 0.2f;
            float rangeL = (leftMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * range);
            float rangeR = (rightMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * range);

            for (int i=165;i<=176;i++) {
                float m0 = inverseLerp(165, 187, i);
                float w0 = 1-Math.abs( (m0-0.5f)*2.0f);
                float s = lerpScalarAlt(rangeL, rangeR, m0);
                // As with the chin, shared point 176 gets half of each loop's offset, so the two
                // halves meet without a doubled step.
                if (i==176) s *= 0.5f;
                points[i] = offsetRightOfLine(points[i], points[165], points[187], (float) Math.sqrt(w0) * s * magLeft);
            }
            for (int i=176;i<=187;i++) {
                float m0 = inverseLerp(165, 187, i);
                float w0 = 1-Math.abs( (m0-0.5f)*2.0f);
                float s = lerpScalarAlt(rangeL, rangeR, m0);
                if (i==176) s *= 0.5f;
                points[i] = offsetRightOfLine(points[i], points[165], points[187], (float) Math.sqrt(w0) * s * magRight);
            }
        }
        // ---- Eyebrow Height ----------------------------------------------------------------------

        // ---- Chin Scale Left ---------------------------------------------------------------------
        if (chinScale[0] != 0.0f) {
            float mag = chinScale[0];
            float[] conefficients = new float[15];

            float maxMagnitudeA = 0.000001f;
            for(int i=1;i<=15;i++) {
                float magnitudeA = Math.max(signedLineDistance(points[i], points[16], points[0]), 0.0f);
                conefficients[i-1] = magnitudeA;
                maxMagnitudeA = Math.max(maxMagnitudeA, magnitudeA);
            }
            float leftMag = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
            float rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

            // The cap is 4% of the 0→32 span or half the deepest offset, whichever is smaller,
            // then scaled by the left ratio.
            float avgMag = distanceBetween(points[0], points[32]) * 0.04f;
            float totalMag = leftMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * Math.min(avgMag, maxMagnitudeA * 0.5f);

            for(int i=1;i<=15;i++) {
                float weight = conefficients[i-1] / maxMagnitudeA;
                // Moves points 1..15 relative to their mirror partners 31..17.
                points[i] = PointGeometry.moveTowards(points[i], points[32-i], weight * totalMag * mag);
            }
        }
        // ---- Chin Scale Left ---------------------------------------------------------------------

        // ---- Chin Scale Right ---------------------------------------------------------------------
        if (chinScale[1] != 0.0f) {
            float mag = chinScale[1];
            float[] conefficients = new float[15];

            float maxMagnitudeA = 0.000001f;
            for(int i=1;i<=15;i++) {
                float magnitudeA = Math.max(signedLineDistance(points[32-i], points[32], points[16]), 0.0f);
                conefficients[i-1] = magnitudeA;
                maxMagnitudeA = Math.max(maxMagnitudeA, magnitudeA);
            }
            float leftMag = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
            float rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

            float avgMag = distanceBetween(points[0], points[32]) * 0.04f;
            float totalMag = rightMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * Math.min(avgMag, maxMagnitudeA * 0.5f);

            for(int i=1;i<=15;i++) {
                float weight = conefficients[i-1] / maxMagnitudeA;
                points[32-i] = PointGeometry.moveTowards(points[32-i], points[i], weight * totalMag * mag);
            }
        }
        // ---- Chin Scale Right ---------------------------------------------------------------------

        // ---- Ratio Based Nose Width Pinch Left ----------------------------------------------------
        if (noseWidth[0] != 0.0f) {
            float mag = noseWidth[0];
            float[] noseConefficients = new float[12];

            float maxMagnitudeA = 0.000001f;
            for(int i=4;i<=15;i++) {
                float magnitudeA = Math.max(signedLineDistance(points[i], points[16], points[3]), 0.0f);
                noseConefficients[i-4] = magnitudeA;
                maxMagnitudeA = Math.max(maxMagnitudeA, magnitudeA);
            }
            float leftMag = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
            float rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

            // The step is 4% of the 4→28 distance, capped by half the deepest offset.
            float avgMag = distanceBetween(points[4], points[28]) * 0.04f;
            float totalMag = leftMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * Math.min(avgMag, maxMagnitudeA * 0.5f);

            for(int i=4;i<=15;i++) {
                float weight = noseConefficients[i-4] / maxMagnitudeA;
                // The weight is squared, which keeps the deepest points strong and fades the rest
                // faster; a weight of 0.5 becomes 0.25.
                points[i] = PointGeometry.moveTowards(points[i], points[46], weight * weight * totalMag * mag);
            }
        }
        // ---- Ratio Based Nose Width Pinch Left ----------------------------------------------------

        // ---- Ratio Based Nose Width Pinch Right ---------------------------------------------------
        if (noseWidth[1] != 0.0f) {
            float mag = noseWidth[1];
            float[] noseConefficients = new float[12];

            float maxMagnitudeA = 0.000001f;
            for(int i=4;i<=15;i++) {
                float magnitudeA = Math.max(signedLineDistance(points[32-i], points[29], points[16]), 0.0f);
                noseConefficients[i-4] = magnitudeA;
                maxMagnitudeA = Math.max(maxMagnitudeA, magnitudeA);
            }
            float leftMag = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
            float rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

            float avgMag = distanceBetween(points[4], points[28]) * 0.04f;
            float totalMag = rightMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * Math.min(avgMag, maxMagnitudeA * 0.5f);

            for(int i=4;i<=15;i++) {
                float weight = noseConefficients[i-4] / maxMagnitudeA;
                points[32-i] = PointGeometry.moveTowards(points[32-i], points[46], weight * weight * totalMag * mag);
            }
        }
        // ---- Ratio Based Nose Width Pinch Right --------------------------------------------

        // ---- Ratio Based Eye Size Zoom ------------------------------------------------------
        if (eyeSize[0] != 0.0f) {
            float mag = eyeSize[0];
            float leftMag = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
            float rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

            float lengthHeightL = pointLineDistance(points[16], points[4], points[28]) * 0.05f;
            float rangeL = (leftMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * lengthHeightL);
            float rangeR = (rightMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * lengthHeightL);
            for (int i=4;i<=28;i++) {
                float m0 = inverseLerp(4, 28, i);
                float w0 = 1-Math.abs( (m0-0.5f)*2.0f);
                float s = lerpScalarAlt(rangeL, rangeR, m0);
                // Here the triangle weight is used linearly through Math.abs(w0), not through a
                // square root as in the chin and brow blocks.
                points[i] = PointGeometry.moveTowards(points[i], points[46], Math.abs(w0) * s * mag);
            }
        }
        // ---- Ratio Based Eye Size Zoom ------------------------------------------------------

        // ---- Ratio Based Mouth Width Zoom ---------------------------------------------------
        if (mouthWidth[0] != 0.0f) {
            float mag = mouthWidth[0];
            float leftMag = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
            float rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

            float lengthHeightL = pointLineDistance(points[16], points[6], points[26]) * (mag > 0 ? 0.09f : 0.065f);
            float rangeL = (leftMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * lengthHeightL);
            float rangeR = (rightMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * lengthHeightL);
            for (int i=7;i<=25;i++) {
                float m0 = inverseLerp(7, 25, i);
                float w0 = 1-Math.abs( (m0-0.5f)*2.0f);
                float s = lerpScalarAlt(rangeL, rangeR, m0);
                // With the square-rooted triangle, the middle of 7..25 gets the full blended range
                // and the end points get none.
                points[i] = PointGeometry.offsetRightOfLine(points[i], points[32], points[0], (float) Math.sqrt(w0) * s * mag);
            }
        }
        // ---- Ratio Based Mouth Width Zoom ---------------------------------------------------

        // ---- Ratio Based Neck Width Zoom Left -----------------------------------------------
        if (neckScale[0] != 0.0f) {
            float mag = neckScale[0];

            int[] indices1 = { 161, 160, 159, 158, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

            float[] coneL = new float[18];
            float maxMagnitudeA = 0.000001f;
            for (int i=0;i<17;i++) {
                int i0 = indices1[i];
                float m0 = Math.max(signedLineDistance(points[i0], points[12], points[162]), 0.0f);
                coneL[i] = m0;
                maxMagnitudeA = Math.max(maxMagnitudeA, m0);
            }
            float leftMag = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
            float rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

            // The cap is 2% of the 0→32 span or a quarter of the deepest offset, the smallest
            // limits used in this method.
            float avgMag = distanceBetween(points[0], points[32]) * 0.02f;
            float totalMag = leftMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * Math.min(avgMag, maxMagnitudeA * 0.25f);

            for (int i=0;i<17;i++) {
                int i0 = indices1[i];
                float weight = coneL[i] / maxMagnitudeA;
                // Each point is passed to clamp with points[162] and points[12] as the other
                // arguments and weight * totalMag * mag as the amount.
                points[i0] = clamp(points[i0], points[162], points[12], weight * totalMag * mag);
            }
        }
        // ---- Ratio Based Neck Width Zoom Left -----------------------------------------------

        // ---- Ratio Based Neck Width Zoom Right ----------------------------------------------
        if (neckScale[1] != 0.0f) {
            float mag = neckScale[1];

            int[] indices1 = { 191,192,193,194,32,31,30, 29, 28, 27, 26, 25, 24, 23, 22, 21,20,19};

            float[] coneL = new float[18];
            float maxMagnitudeA = 0.000001f;
            for (int i=0;i<18;i++) {
                int i0 = indices1[i];
                float m0 = Math.max(signedLineDistance(points[i0], points[190], points[20]), 0.0f);
                coneL[i] = m0;
                maxMagnitudeA = Math.max(maxMagnitudeA, m0);
            }
            float leftMag = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
            float rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

            float avgMag = distanceBetween(points[0], points[32]) * 0.02f;
            float totalMag = rightMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * Math.min(avgMag, maxMagnitudeA * 0.25f);

            for (int i=0;i<18;i++) {
                int i0 = indices1[i];
                float weight = coneL[i] / maxMagnitudeA;
                // The right side uses points[19] and points[190] as the clamp arguments.
                points[i0] = clamp(points[i0], points[19], points[190], weight * totalMag * mag);
            }
        }
        // ---- Ratio Based Neck Width Zoom Right ----------------------------------------------
    }

    /**
     * Applies the eye, nose, brow, cheek, lip and smile feature warps to the points between 84 and
     * 111, plus a few extra points used as measures. Several blocks move the same points 87 and
     * 93, so the later blocks start from positions the earlier ones have already changed.
     */
    public final void warpFeatures(PointF[] points) {
        // ---- Eye Scale --------------------------------------------------------------------------
        if (eyeScale[0] != 0.0f || eyeScale[1] != 0.0f) {
            float magLeft = eyeScale[0];
            float magRight = eyeScale[1];

            // mid is the plain average of points 84, 87, 90 and 93 and serves as the scaling
            // center for both halves.
            PointF mid = new PointF((points[84].x + points[87].x + points[90].x + points[93].x) / 4, (points[84].y + points[87].y + points[90].y + points[93].y) / 4);

            // The ratio of the 87→49 distance to the 87→mid distance is clamped to 0..1 and times
            // 0.1, so pointRange never goes above 0.1.
            float pointRange = clampValue(distanceBetween(points[87], points[49]) / distanceBetween(points[87], mid), 0.0f, 1.0f) * 0.1f;

            PointF point;
            int index;
            int[] indices = { 84, 85, 86, 87, 93, 94, 95, 96, 97, 98, 102, 103};
            for (int i=0; i<12; i++) {
                index = indices[i];
                // Points 87, 93, 98 and 102 appear in both index lists, so they take half strength
                // in each pass.
                float mod = (index==87 || index==98 ||index==93 || index==102) ? 0.5f : 1.0f;
                // The third argument is 1 + pointRange * magLeft * mod; for example pointRange 0.1
                // and magLeft 1 give 1.1, or 1.05 for a shared point, and zero strength gives
                // exactly 1.
                point = lerpPoints(mid, points[index], pointRange * magLeft * mod + 1.0f);
                points[index] = point;
            }

            // The second list is scaled about the same mid, which is not recomputed after the
            // first pass.
            indices = new int[] { 87, 88, 89, 90, 91, 92, 93, 98, 99, 100, 101, 102};

            for (int i=0; i<12; i++) {
                index = indices[i];
                float mod = (index==87 || index==98 ||index==93 || index==102) ? 0.5f : 1.0f;
                point = lerpPoints(mid, points[index], pointRange * magRight * mod + 1.0f);
                points[index] = point;
            }
        }
        // ---- Eye Scale --------------------------------------------------------------------------

        // ---- Nose Scale Left --------------------------------------------------------------------
        if (noseScale[0] != 0.0f) {
            float mag = noseScale[0];

            float magnitudeA = Math.max(signedLineDistance(points[84], points[7], points[8]), 0.0f) * 0.2f;
            float magnitudeB = Math.max(-signedLineDistance(points[84], points[87], points[93]), 0.0f);

            // For a zero or negative strength, the step base becomes 20% of magnitudeB, so
            // shrinking uses a different measure than growing.
            if (!(mag > 0)) magnitudeA = magnitudeB * 0.2f;

            int index;
            int[] indices = { 84, 85, 86, 94, 95, 96, 97, 103};

            for (int i=0; i<8; i++) {
                index = indices[i];
                PointF point  = points[index];
                float concavity = clampValue(-signedLineDistance(point, points[87], points[93]) / magnitudeB, 0.0f, 1.0f);

                point = offsetRightOfLine(point, points[87], points[93], concavity * magnitudeA * mag);
                points[index] = point;
            }
        }
        // ---- Nose Scale Left --------------------------------------------------------------------

        // ---- Nose Scale Right -------------------------------------------------------------------
        if (noseScale[1] != 0.0f) {
            float mag = noseScale[1];

            float magnitudeA = Math.max(signedLineDistance(points[90], points[24], points[25]), 0.0f) * 0.2f;
            float magnitudeB = Math.max(signedLineDistance(points[90], points[87], points[93]), 0.0f);

            if (!(mag > 0)) magnitudeA = magnitudeB * 0.2f;

            int index;
            int[] indices = { 88, 89, 90, 91, 92, 99, 100, 101};

            for (int i=0; i<8; i++) {
                index = indices[i];
                PointF point  = points[index];
                float concavity = clampValue(signedLineDistance(point, points[87], points[93]) / magnitudeB, 0.0f, 1.0f);

                point = offsetRightOfLine(point, points[87], points[93], -magnitudeA * concavity * mag);
                points[index] = point;
            }
        }
        // ---- Nose Scale Right -------------------------------------------------------------------

        // ---- Eyebrow Shift -----------------------------------------------------------------------
        if (browShift[0] != 0.0f || browShift[1] != 0.0f) {
            float magLeft = browShift[0];
            float magRight = browShift[1];
            // A positive brow strength uses 20% of the 87→49 distance, and a negative one uses
            // half the 87→98 distance.
            float upMagL = distanceBetween(points[87], points[49]) * 0.2f;
            float upMagR = distanceBetween(points[87], points[98]) * 0.5f;

            float magnitudeL = magLeft > 0 ? upMagL : upMagR;
            float magnitudeR = magRight > 0 ? upMagL : upMagR;

            float magnitudeA = pointLineDistance(points[87], points[97], points[99]);

            for (int i=85;i<=87;i++) {
                PointF point = points[i];
                float concavity = clampValue(
                        signedLineDistance(point, points[97], points[99]) / magnitudeA
                        , 0.0f, 1.0f
                );
                // Point 87 is in both the 85..87 and 87..89 loops, so each side moves it by half.
                if (i==87) concavity*=0.5f;
                points[i] = offsetRightOfLine(points[i], points[97], points[99], -magnitudeL * concavity * magLeft);
            }
            for (int i=87;i<=89;i++) {
                PointF point = points[i];
                float concavity = clampValue(
                        signedLineDistance(point, points[97], points[99]) / magnitudeA
                        , 0.0f, 1.0f
                );
                if (i==87) concavity*=0.5f;
                points[i] = offsetRightOfLine(points[i], points[97], points[99], -magnitudeR * concavity * magRight);
            }

            // For the 91..95 group the negative base is rebuilt from the 93→102 distance; the
            // positive base upMagL is kept.
            upMagR = distanceBetween(points[93], points[102]) * 0.5f;

            magnitudeL = (magLeft > 0) ? upMagL : upMagR;
            magnitudeR = (magRight > 0) ? upMagL : upMagR;

            magnitudeA = pointLineDistance(points[93], points[103], points[101]);

            for (int i=93;i<=95;i++) {
                PointF point = points[i];
                float concavity = clampValue(
                    - signedLineDistance(point, points[103], points[101]) / magnitudeA
                    , 0.0f, 1.0f
                );
                if (i==93) concavity*=0.5f;
                points[i] = offsetRightOfLine(points[i], points[103], points[101],  concavity * magnitudeL * magLeft);
            }
            for (int i=91;i<=93;i++) {
                PointF point = points[i];
                float concavity = clampValue(
                    - signedLineDistance(point, points[103], points[101]) / magnitudeA
                    , 0.0f, 1.0f
                );
                if (i==93) concavity*=0.5f;
                points[i] = offsetRightOfLine(points[i], points[103], points[101],  concavity * magnitudeR * magRight);
            }
        }
        // ---- Eyebrow Shift -----------------------------------------------------------------------

        // ---- Cheek Scale Left --------------------------------------------------------------------
        if (cheekScale[0] != 0.0f) {
            // Same shape as the first half of the brow shift, but point 87 keeps only a quarter of
            // its concavity.
            float magLeft = cheekScale[0];

            float m = distanceBetween(points[87], points[49]) * 0.2f;
            float n = distanceBetween(points[87], points[98]) * 0.5f;

            float magnitudeL = magLeft > 0 ? m : n;
            float magnitudeA = pointLineDistance(points[87], points[97], points[99]);

            for (int i=85;i<=87;i++) {
                PointF point = points[i];
                float concavity = clampValue(
                    signedLineDistance(point, points[97], points[99]) / magnitudeA
                    , 0.0f, 1.0f
                );
                if (i==87) concavity*=0.25f;
                points[i] = offsetRightOfLine(points[i], points[97], points[99],  -magnitudeL * concavity * magLeft);
            }
        }
        // ---- Cheek Scale Left --------------------------------------------------------------------

        // ---- Cheek Scale Right -------------------------------------------------------------------
        if (cheekScale[1] != 0.0f) {
            float magRight = cheekScale[1];

            float m = distanceBetween(points[87], points[49]) * 0.2f;
            float n = distanceBetween(points[87], points[98]) * 0.5f;

            float magnitudeR = magRight > 0 ? m : n;
            float magnitudeA = pointLineDistance(points[87], points[97], points[99]);

            // The right cheek also touches point 87 at a quarter weight, so both cheek strengths
            // act on it.
            for (int i=87;i<=89;i++) {
                PointF point = points[i];
                float concavity = clampValue(
                    signedLineDistance(point, points[97], points[99]) / magnitudeA
                    , 0.0f, 1.0f
                );
                if (i==87) concavity*=0.25f;
                points[i] = offsetRightOfLine(points[i], points[97], points[99],  -magnitudeR * concavity * magRight);
            }
        }
        // ---- Cheek Scale Right -------------------------------------------------------------------

        // ---- Lip Scale ---------------------------------------------------------------------------
        if (lipScale[0] != 0.0f || lipScale[1] != 0.0f) {
            // Lip scale repeats the 91..95 part of the brow shift, but its negative base is half
            // the 93→102 distance and its positive base is 20% of the 87→49 distance.
            float magLeft = lipScale[0];
            float magRight = lipScale[1];

            float m = distanceBetween(points[87], points[49]) * 0.2f;
            float n = distanceBetween(points[93], points[102]) * 0.5f;

            float magnitudeL = magLeft > 0 ? m : n;
            float magnitudeR = magRight > 0 ? m : n;
            float magnitudeA = pointLineDistance(points[93], points[103], points[101]);

            for (int i=93;i<=95;i++) {
                PointF point = points[i];
                float concavity = clampValue(
                        - signedLineDistance(point, points[103], points[101]) / magnitudeA
                        , 0.0f, 1.0f
                );
                if (i==93) concavity*=0.5f;
                points[i] = offsetRightOfLine(points[i], points[103], points[101],  concavity * magnitudeL * magLeft);
            }
            for (int i=91;i<=93;i++) {
                PointF point = points[i];
                float concavity = clampValue(
                        - signedLineDistance(point, points[103], points[101]) / magnitudeA
                        , 0.0f, 1.0f
                );
                if (i==93) concavity*=0.5f;
                points[i] = offsetRightOfLine(points[i], points[103], points[101],  concavity * magnitudeR * magRight);
            }
        }
        // ---- Lip Scale ---------------------------------------------------------------------------

        // ---- Smile -------------------------------------------------------------------------------
        if (mouthScale[0] != 0.0f || mouthScale[1] != 0.0f) {

            float magLeft = mouthScale[0];
            float magRight = mouthScale[1];

            // Every smile offset is a multiple of 40% of the 87→49 distance.
            float magnitudeMouth = FloatGeometry.distanceBetween(points[87], points[49]) * 0.4f;

            // jl, the 23→9 distance, is the reference for the two side gates below; if it is zero,
            // both ratios are infinite or NaN.
            float jl = FloatGeometry.distanceBetween(points[23], points[9]);

            // The left side only runs when point 84 is more than 10% of jl away from point 9.
            if (FloatGeometry.distanceBetween(points[84], points[9]) / jl > 0.1f) {

                int[] indicesH = { 84, 96, 95, 85, 97, 103, 94, 108, 107, 106 };

                // 1.0471976 is π/3 (60°): cos = 0.5, sin ≈ 0.866.
                double rotationH = 1.0471976f;

                // Only strengths above 0.4 produce height and side offsets; for magLeft 1, with M
                // = magnitudeMouth: height 0.75M, side 0.15M, corner point 0.5M and the next two
                // 0.45M.
                float lift = magLeft - 0.4f;
                float height = Math.max(lift, 0.0f) * magnitudeMouth * 1.25f;
                float side = Math.max(lift, 0.0f) * magnitudeMouth * 0.25f;
                // A negative strength gives a negative side value, while height stays 0.
                if (magLeft < 0.0) side = magnitudeMouth * magLeft * 0.25f;

                float[] forwardDistances = new float[10];
                float corner = magnitudeMouth * magLeft;
                forwardDistances[0] = corner * 0.5f;
                forwardDistances[2] = forwardDistances[1] = corner * 0.45f;
                forwardDistances[3] = side;
                forwardDistances[4] = side;
                forwardDistances[5] = side;
                forwardDistances[6] = side;
                forwardDistances[7] = height;
                forwardDistances[8] = height;
                forwardDistances[9] = height;
                for (int i=0; i<10; i++) {
                    int index = indicesH[i];
                    float forwardMag = forwardDistances[i];
                    PointF point = points[index];

                    // A positive step moves the point by (-0.5, -0.866) times forwardMag.
                    PointF moved = new PointF(point.x - (float) Math.cos(rotationH) * forwardMag, point.y - (float) Math.sin(rotationH) * forwardMag);
                    // Negative strength moves from the original point instead
                    if (magLeft < 0.0f) {
                        float abs = Math.abs(forwardMag);
                        // For a negative strength the direction becomes (+0.5 * 0.25, +0.866)
                        // times |forwardMag|, so the x part is damped by a quarter.
                        moved = new PointF(point.x + (float) Math.cos(rotationH) * abs * 0.25f, point.y + abs * (float) Math.sin(rotationH));
                    }
                    points[index] = moved;
                }
            }

            // The right side is gated on point 90's distance from point 23, again against 10% of
            // jl.
            if (FloatGeometry.distanceBetween(points[90], points[23]) / jl > 0.1) {

                int[] indicesJ = { 90, 100, 91, 89, 99, 101, 92, 111, 110, 109 };

                double rotationJ = 1.0471976f;

                float lift = magRight - 0.4f;
                float height = Math.max(lift, 0.0f) * magnitudeMouth * 1.25f;
                float side = Math.max(lift, 0.0f) * magnitudeMouth * 0.25f;
                if (magRight < 0.0) side = magnitudeMouth * magRight * 0.25f;

                float[] forwardDistances = new float[10];
                float corner = magnitudeMouth * magRight;
                forwardDistances[0] = corner * 0.5f;
                forwardDistances[2] = forwardDistances[1] = corner * 0.45f;
                forwardDistances[3] = side;
                forwardDistances[4] = side;
                forwardDistances[5] = side;
                forwardDistances[6] = side;
                forwardDistances[7] = height;
                forwardDistances[8] = height;
                forwardDistances[9] = height;
                for (int i=0; i<10; i++) {
                    int index = indicesJ[i];
                    float forwardMag = forwardDistances[i];
                    PointF point = points[index];

                    // Mirrored in x: +cos for the right side and -cos in the negative branch.
                    PointF moved = new PointF(point.x + (float) Math.cos(rotationJ) * forwardMag, point.y - (float) Math.sin(rotationJ) * forwardMag);
                    if (magRight < 0.0f) {
                        float abs = Math.abs(forwardMag);
                        moved = new PointF(point.x - (float) Math.cos(rotationJ) * abs * 0.25f, point.y + abs * (float) Math.sin(rotationJ));
                    }
                    points[index] = moved;
                }
            }

            int index;
            PointF point;
            int[] indicesE = { 87, 98, 102, 93, 86 };
            float[] forwardE = new float[5];
            // Extra lift for points 87, 98, 102, 93 and 86, which only moves when magLeft is above
            // 0.4; point 86 gets twice the step of the others.
            float liftL = magLeft - 0.4f;
            forwardE[0] = Math.max(liftL, 0.0f) * magnitudeMouth * 0.125f;
            forwardE[1] = Math.max(liftL, 0.0f) * magnitudeMouth * 0.125f;
            forwardE[2] = Math.max(liftL, 0.0f) * magnitudeMouth * 0.125f;
            forwardE[3] = Math.max(liftL, 0.0f) * magnitudeMouth * 0.125f;
            forwardE[4] = magnitudeMouth * Math.max(liftL, 0.0f) * 0.25f;
            for (int i=0; i<5; i++) {
                index = indicesE[i];
                float forwardMag = forwardE[i];
                point = points[index];
                // The direction (sin(rotation), -cos(rotation)) uses the stored rotation; with
                // rotation 0 this is straight up by forwardMag.
                point = new PointF(point.x + (float) Math.sin(rotation) * forwardMag, point.y - forwardMag * (float) Math.cos(rotation));
                points[index] = point;
            }
            // Points 87, 98, 102 and 93 are in both lists, so their lift is the sum of both sides'
            // values.
            int[] indicesF = { 87, 98, 102, 93, 88 };
            float[] forwardF = new float[5];
            float liftR = magRight - 0.4f;
            forwardF[0] = Math.max(liftR, 0.0f) * magnitudeMouth * 0.125f;
            forwardF[1] = Math.max(liftR, 0.0f) * magnitudeMouth * 0.125f;
            forwardF[2] = Math.max(liftR, 0.0f) * magnitudeMouth * 0.125f;
            forwardF[3] = Math.max(liftR, 0.0f) * magnitudeMouth * 0.125f;
            forwardF[4] = Math.max(liftR, 0.0f) * magnitudeMouth * 0.25f;
            for (int i=0; i<5; i++) {
                index = indicesF[i];
                float forwardMag = forwardF[i];
                point = points[index];
                point = new PointF(point.x + (float) Math.sin(rotation) * forwardMag, point.y - forwardMag * (float) Math.cos(rotation));
                points[index] = point;
            }
        }
        // ---- Smile -------------------------------------------------------------------------------
    }


    /**
     * Applies one jaw-strength warp chosen by mode. Each branch reads points that warpFeatures and
     * warpContour have already moved in the same applyWarp call.
     */
    public final void warpByMode(PointF[] points) {
        // Both strengths zero means no work in any mode.
        if (jawStrength[0]==0 && jawStrength[1]==0) return;

        float magLeft = jawStrength[0];
        float magRight = jawStrength[1];
        if (mode!=0) {
            if (mode==1) {
                if (magLeft!=0) {
                    // ---- Contour Pull ---------------------------------------------------------------------
                    float leftMag = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
                    float rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

                    float avgMag = pointLineDistance(points[16], points[0], points[32]) * 0.06f;
                    float maxMag = Math.max(Math.max(leftMag, rightMag), 0.000001f);
                    float rangeL = leftMag / maxMag * avgMag;
                    float rangeR = rightMag / maxMag * avgMag;
                    // The triangle weight is zero at both ends of 0..32 and peaks in the middle,
                    // so contour ends 0 and 32 stay fixed.
                    for (int i=0; i<=32; i++) {
                        float m = inverseLerp(0, 32, i);
                        float w = 1-Math.abs( (m-0.5f)*2.0f);
                        float s = lerpScalarAlt(rangeL, rangeR, m);
                        // Point 43 is the target; note that in mode 1 only magLeft is read, both
                        // here and in the side pinch.
                        points[i] = PointGeometry.moveTowards(points[i], points[43], (float) Math.sqrt(w) * s * magLeft);
                    }

                    // ---- Side Pinch Towards Center --------------------------------------------------------
                    float[] coneL = new float[10];
                    float[] coneR = new float[10];
                    float maxMagnitudeA = 0.000001f;
                    float maxMagnitudeB = 0.000001f;
                    for (int i=6; i<=15; i++) {
                        float magnitudeA = Math.max(signedLineDistance(points[i], points[16], points[6]), 0.0f);
                        float magnitudeB = Math.max(signedLineDistance(points[32-i], points[26], points[16]), 0.0f);
                        coneL[i-6] = magnitudeA;
                        coneR[i-6] = magnitudeB;
                        maxMagnitudeA = Math.max(maxMagnitudeA, magnitudeA);
                        maxMagnitudeB = Math.max(maxMagnitudeB, magnitudeB);
                    }
                    // The ratios are measured again because the contour pull has just moved points
                    // 0, 16 and 32.
                    leftMag = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
                    rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

                    avgMag = distanceBetween(points[6], points[26]) * 0.02f;
                    maxMag = Math.max(Math.max(leftMag, rightMag), 0.000001f);
                    // The cap here is 2% of the 6→26 distance or 20% of the deepest offset.
                    float totalMagL = leftMag / maxMag * Math.min(avgMag, 0.2f * maxMagnitudeA);
                    float totalMagR = rightMag / maxMag * Math.min(avgMag, 0.2f * maxMagnitudeB);
                    for (int i=6; i<=15; i++) {
                        float weightL = coneL[i-6] / maxMagnitudeA;
                        float weightR = coneR[i-6] / maxMagnitudeB;
                        // Both sides use squared weights with point 46 as the target, and both are
                        // scaled by magLeft.
                        points[i] = PointGeometry.moveTowards(points[i], points[46], weightL * weightL * totalMagL * magLeft);
                        points[32-i] = PointGeometry.moveTowards(points[32-i], points[46], weightR * weightR * totalMagR * magLeft);
                    }
                }
            } else
            if (mode==2) {
                if (magLeft!=0) {
                    // Mode 2 builds its side ratios from point 45 instead of 46 and pulls the
                    // contour toward point 44 with an 8% base.
                    float magnitudeA = Math.max(signedLineDistance(points[45], points[0], points[16]), 0.0f);
                    float magnitudeB = Math.max(signedLineDistance(points[45], points[16], points[32]), 0.0f);

                    float avgMag = pointLineDistance(points[16], points[0], points[32]) * 0.08f;

                    float leftMag  = magnitudeA / Math.max(Math.max(magnitudeA,magnitudeB), 0.000001f) * avgMag;
                    float rightMag = magnitudeB / Math.max(Math.max(magnitudeA,magnitudeB), 0.000001f) * avgMag;

                    for (int i=0; i<=32; i++) {
                        float m = inverseLerp(0, 32, i);
                        float w = 1-Math.abs( (m-0.5f)*2.0f);
                        float s = lerpScalarAlt(leftMag, rightMag, m);
                        points[i] = PointGeometry.moveTowards(points[i], points[44], (float) Math.sqrt(w) * s * magLeft);
                    }

                    PointF mid = new PointF((points[84].x + points[87].x + points[90].x + points[93].x) / 4, (points[84].y + points[87].y + points[90].y + points[93].y) / 4);
                    // d is the clamped 87→46 / 87→mid ratio times 0.1, so it stays within 0..0.1.
                    float d = clampValue(distanceBetween(points[87], points[46]) / distanceBetween(points[87], mid), 0.0f, 1.0f) * 0.1f;

                    for (int i=84; i<=103; i++) {
                        // Points 84..103 are scaled about points[49] by 1 - d * magLeft; d = 0.1
                        // with magLeft 1 gives 0.9. This loop reads point 49 before the 47..51
                        // loop below moves it.
                        points[i] = lerpPoints(points[49], points[i], 1.0f - d * magLeft);
                    }

                    // mid2 averages points 45, 49, 82 and 83, while d2's denominator still uses
                    // mid from before points 84..103 were scaled.
                    PointF mid2 = new PointF((points[45].x + points[49].x + points[82].x + points[83].x) / 4, (points[45].y + points[49].y + points[82].y + points[83].y) / 4);
                    float d2 = clampValue(distanceBetween(points[45], mid2) / distanceBetween(points[49], mid), 0.0f, 1.0f) * 0.1f;

                    for (int i=80; i<=83; i++) {
                        points[i] = lerpPoints(points[44], points[i], 1.0f - d2 * magLeft);
                    }

                    // Points 47..51, including the anchor 49, are scaled about point 44 only after
                    // the feature points have used it.
                    for (int i=47; i<=51; i++) {
                        points[i] = lerpPoints(points[44], points[i], 1.0f - d2 * magLeft);
                    }
                }
            } else
            if (mode==3) {
                if (magLeft!=0) {
                    int i;

                    // Mode 3 pairs entry i of indices1 with entry i of indices2; the left pass
                    // moves indices1 relative to their partners.
                    int[] indices1 = new int[] {159,158, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
                    int[] indices2 = new int[] {193,194,32,31,30,29,28,27,26,25,24,23, 22, 21, 20, 19, 18, 17};

                    float[]  w = new float[18];
                    float m0;
                    float maxMagnitudeA = 0.000001f;
                    for (i=0;i<18;i++) {
                        int i0 = indices1[i];
                        m0 = Math.max(signedLineDistance(points[i0], points[16], points[160]), 0.0f);
                        w[i] = m0;
                        maxMagnitudeA = Math.max(maxMagnitudeA, m0);
                    }
                    float leftMag  = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
                    float rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

                    float avgMag = distanceBetween(points[0], points[32]) * 0.04f;
                    float totalMag = leftMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * Math.min(avgMag, maxMagnitudeA * 0.5f);

                    for (i=0;i<18;i++) {
                        int i0 = indices1[i];
                        int i1 = indices2[i];
                        float weight = w[i] / maxMagnitudeA;
                        points[i0] = PointGeometry.moveTowards(points[i0], points[i1], weight * totalMag * magLeft);
                    }
                }

                // The right pass runs after the left one, so its targets points[i0] already
                // include the left movement.
                if (magRight!=0) {
                    int i;

                    int[] indices1 = new int[] {159,158, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
                    int[] indices2 = new int[] {193,194,32,31,30,29,28,27,26,25,24,23, 22, 21, 20, 19, 18, 17};

                    float[]  w = new float[18];
                    float m1;
                    float maxMagnitudeA = 0.000001f;
                    for (i=0;i<18;i++) {
                        int i1 = indices2[i];
                        m1 = Math.max(signedLineDistance(points[i1], points[192], points[16]), 0.0f);
                        w[i] = m1;
                        maxMagnitudeA = Math.max(maxMagnitudeA, m1);
                    }
                    float leftMag  = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
                    float rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

                    float avgMag = distanceBetween(points[0], points[32]) * 0.04f;
                    float totalMag = rightMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * Math.min(avgMag, 0.5f * maxMagnitudeA);

                    for (i=0;i<18;i++) {
                        int i0 = indices1[i];
                        int i1 = indices2[i];
                        float weight = w[i] / maxMagnitudeA;
                        points[i1] = PointGeometry.moveTowards(points[i1], points[i0], weight * totalMag * magRight);
                    }
                }
            } else
            if (mode==4) {
                // Mode 4 left: clamp on points 7..13 with 7 and 13 as the other arguments, then a
                // sideways offset of points 13..16.
                if (magLeft!=0) {

                    // ---- Ratio Based Warp ---------------------------------------------------------------------
                    float mag = magLeft;
                    float[] conefficients = new float[7];

                    float maxMagnitudeA = 0.000001f;
                    for(int i=7;i<=13;i++) {
                        float magnitudeA = Math.max(signedLineDistance(points[i], points[13], points[7]), 0.0f);
                        conefficients[i-7] = magnitudeA;
                        maxMagnitudeA = Math.max(maxMagnitudeA, magnitudeA);
                    }
                    float leftMag = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
                    float rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

                    float avgMag = distanceBetween(points[0], points[32]) * 0.04f;
                    // The amount is scaled up by 1.6 for positive strength and 1.2 for negative.
                    float totalMag = leftMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * Math.min(avgMag, maxMagnitudeA * 0.5f)
                            * (mag > 0 ? 1.6f : 1.2f);

                    for(int i=7;i<=13;i++) {
                        float weight = conefficients[i-7] / maxMagnitudeA;
                        points[i] = clamp(points[i], points[7], points[13], weight * totalMag * mag);
                    }

                    // The ratios are taken again after the clamp step has moved points 7..13.
                    leftMag = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
                    rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

                    avgMag = pointLineDistance(points[16], points[13], points[19]) * 0.3f;
                    float rangeL = (leftMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * avgMag);
                    float rangeR = (rightMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * avgMag);
                    // Within the 13..19 span whose middle is 16, this loop covers the left half,
                    // so point 16 gets the largest offset.
                    for(int i=13;i<=16;i++) {
                        float m = inverseLerp(13, 19, i);
                        float weight = 1-Math.abs( (m-0.5f)*2.0f);
                        float s = lerpScalarAlt(rangeL, rangeR, m);
                        points[i] = PointGeometry.offsetRightOfLine(points[i], points[32], points[0], -(float) Math.sqrt(weight) * s * mag);
                    }
                    // ---- Ratio Based Warp ---------------------------------------------------------------------
                }
                if (magRight!=0) {
                    // ---- Ratio Based Warp ---------------------------------------------------------------------
                    float mag = magRight;
                    float[] conefficients = new float[7];

                    float maxMagnitudeA = 0.000001f;
                    for(int i=7;i<=13;i++) {
                        float magnitudeA = Math.max(signedLineDistance(points[32-i], points[25], points[19]), 0.0f);
                        conefficients[i-7] = magnitudeA;
                        maxMagnitudeA = Math.max(maxMagnitudeA, magnitudeA);
                    }
                    float leftMag = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
                    float rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

                    float avgMag = distanceBetween(points[0], points[32]) * 0.04f;
                    float totalMag = rightMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * Math.min(avgMag, maxMagnitudeA * 0.5f)
                            * (mag > 0 ? 1.6f : 1.2f);

                    for(int i=7;i<=13;i++) {
                        float weight = conefficients[i-7] / maxMagnitudeA;
                        points[32-i] = clamp(points[32-i], points[19], points[25], weight * totalMag * mag);
                    }

                    leftMag = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
                    rightMag = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

                    avgMag = pointLineDistance(points[16], points[13], points[19]) * 0.3f;
                    float rangeL = (leftMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * avgMag);
                    float rangeR = (rightMag / Math.max(Math.max(leftMag, rightMag), 0.000001f) * avgMag);
                    // The right loop starts at 17, so point 16 is only moved by the left strength.
                    for(int i=17;i<=19;i++) {
                        float m = inverseLerp(13, 19, i);
                        float weight = 1-Math.abs( (m-0.5f)*2.0f);
                        float s = lerpScalarAlt(rangeL, rangeR, m);
                        points[i] = PointGeometry.offsetRightOfLine(points[i], points[32], points[0], -(float) Math.sqrt(weight) * s * mag);
                    }
                    // ---- Ratio Based Warp ---------------------------------------------------------------------
                }
            }
        } else {
            // Mode 0: a single contour pull of points 0..32 toward point 43 using only magLeft.
            if (magLeft!=0) {
                float magnitudeA = Math.max(signedLineDistance(points[46], points[0], points[16]), 0.0f);
                float magnitudeB = Math.max(signedLineDistance(points[46], points[16], points[32]), 0.0f);

                float avgMag = pointLineDistance(points[16], points[0], points[32]) * 0.06f;
                float maxMag = Math.max(Math.max(magnitudeA, magnitudeB), 0.000001f);

                float leftMag  = magnitudeA / maxMag * avgMag;
                float rightMag = magnitudeB / maxMag * avgMag;

                for (int i=0; i<=32; i++) {
                    float m = inverseLerp(0, 32, i);
                    float w = 1-Math.abs( (m-0.5f)*2.0f);
                    float s = lerpScalarAlt(leftMag, rightMag, m);
                    points[i] = PointGeometry.moveTowards(points[i], points[43], (float) Math.sqrt(w) * s * magLeft);
                }
            }
        }
    }

    /**
     * Keeps the caller's array itself rather than a copy, so later changes by the caller are
     * visible here.
     */
    public void setIndices(short[] indices, int indexCount) {
        this.indices = indices;
        this.indexCount = indexCount;
    }

    /**
     * Rebuilds points from interleaved x,y pixel values and fills both coordinate buffers from
     * these unwarped positions; call it again before each fresh warp, because applyWarp changes
     * the points in place.
     */
    public void setLandmarks(float[] values, PointData data) {
        // The buffers are sized only on the first call, so later calls must not pass a longer
        // values array or the writes go out of bounds.
        if (warpedCoords==null) warpedCoords = new float[values.length];
        if (flippedCoords==null) flippedCoords = new float[values.length];
        // data.count becomes the width and data.size the height used by both normalizers.
        size = new Size(data.count, data.size);
        rotation = data.scale;
        int index;
        PointF point, modified;
        // Integer division drops a trailing odd value, but the buffers still have room for it.
        points = new PointF[values.length/2];
        for (int i=0; i<values.length/2; i++) {
            index = i*2;
            point = new PointF(values[index], values[index+1]);
            points[i] = point;
            // warpedCoords starts as the unwarped centered form, so it is valid even if applyWarp
            // never runs.
            modified = normalizeCentered(point, size);
            PointF flippedModified = normalizeFlipY(point, size);
            warpedCoords[index] = modified.x;
            warpedCoords[index+1] = modified.y;
            flippedCoords[index]   = flippedModified.x;
            flippedCoords[index+1] = flippedModified.y;
        }
    }

    /**
     * Maps x to 0..1 and flips y with the image bottom at 0; for a 720x1280 size, (360, 320)
     * becomes (0.5, 0.75).
     */
    public final PointF normalizeFlipY(PointF point, Size size) {
        return new PointF(
                (point.x / size.getWidth()),
                ((size.getHeight() - point.y) / size.getHeight())
        );
    }

    /**
     * Maps the image center to (0, 0) and the edges to ±1 with y pointing up; for 720x1280, (360,
     * 320) becomes (0, 0.5) and (0, 0) becomes (-1, 1).
     */
    public final PointF normalizeCentered(PointF point, Size size) {
        float x = size.getWidth()/2.0f;
        float y = size.getHeight()/2.0f;
        return new PointF(
                (point.x-x)/x,
                (y-point.y)/y
        );
    }
}
