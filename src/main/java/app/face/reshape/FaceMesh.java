/*
 * Builds and deforms a 2D triangle mesh over a face image from a flat array of landmark
 * coordinates. setup turns that array into landmarks, derives two 17-point contours and two
 * 5-point eye point arrays with buildContours, copies the fixed TRIANGLES table, and records
 * texture coordinates from the undeformed points. Once the coefficient arrays are set,
 * applyDeformation moves landmark groups and eye points through applyWarps and then
 * applyTransforms, and finally rewrites clipCoords. collectPoints fixes one vertex order that
 * texCoords, clipCoords and the triangle table all share, so the two coordinate arrays line up
 * entry for entry.
 */
package app.face.reshape;

import android.graphics.PointF;
import android.util.Size;

import app.face.contour.ArcLengthCurve;
import app.face.contour.PointData;

import java.util.ArrayList;
import java.util.List;

import static app.face.contour.PointGeometry.add;
import static app.face.contour.PointGeometry.clampValue;
import static app.face.contour.PointGeometry.distanceBetween;
import static app.face.contour.PointGeometry.inverseLerp;
import static app.face.contour.PointGeometry.lerpPoints;
import static app.face.contour.PointGeometry.moveTowards;
import static app.face.contour.PointGeometry.offsetPolar;
import static app.face.contour.PointGeometry.offsetRightOfLine;
import static app.face.contour.PointGeometry.pointLineDistance;
import static app.face.contour.PointGeometry.projectOnto;
import static app.face.contour.PointGeometry.rotateAround;
import static app.face.contour.PointGeometry.scaleByFactor;
import static app.face.contour.PointGeometry.signedLineDistance;
import static app.face.contour.PointGeometry.subtract;
import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;

/**
 * All state lives in public mutable fields. The warp code overwrites landmarks and the eye point
 * arrays in place and never restores them, so a second applyDeformation call starts from the
 * already deformed positions, while texCoords keep the values computed at setup.
 */
public class FaceMesh {

    // Lower bound that keeps the span ratios from dividing by zero.
    private static final float EPSILON = 1e-06F;

    /**
     * Vertex index triples, one triangle per row. Every value lies in 0..83, matching the 84
     * points collectPoints returns: 0..3 image corners, 4..39 the selected landmarks in its list
     * order, 40..44 leftEyePoints, 45..49 rightEyePoints, 50..66 leftContour and 67..83
     * rightContour. Reordering that list or changing any array length changes which points each
     * triangle joins.
     */
    public static final short[] TRIANGLES = {
            0, 1, 2,
            1, 2, 3,
            7, 9, 12,
            9, 7, 8,
            12, 5, 6,
            5, 12, 11,
            4, 51, 50,
            51, 4, 52,
            41, 4, 40,
            4, 41, 5,
            19, 18, 15,
            18, 19, 41,
            4, 5, 11,
            15, 18, 14,
            7, 12, 6,
            6, 5, 42,
            20, 42, 19,
            42, 20, 43,
            23, 30, 24,
            30, 23, 29,
            7, 6, 43,
            20, 21, 43,
            21, 20, 17,
            54, 9, 55,
            9, 54, 10,
            8, 7, 44,
            11, 12, 10,
            9, 8, 55,
            53, 10, 54,
            10, 53, 11,
            9, 10, 12,
            11, 53, 52,
            4, 11, 52,
            13, 65, 14,
            65, 13, 66,
            40, 18, 41,
            18, 40, 13,
            62, 15, 63,
            15, 62, 16,
            13, 14, 18,
            14, 64, 63,
            64, 14, 65,
            20, 19, 16,
            15, 14, 63,
            16, 62, 61,
            43, 21, 44,
            15, 16, 19,
            43, 44, 7,
            16, 17, 20,
            17, 16, 61,
            38, 47, 48,
            47, 38, 37,
            41, 42, 5,
            42, 41, 19,
            42, 43, 6,
            21, 17, 60,
            37, 38, 34,
            25, 26, 49,
            26, 25, 27,
            22, 68, 69,
            68, 22, 67,
            22, 23, 46,
            23, 22, 29,
            33, 36, 37,
            36, 33, 32,
            37, 36, 46,
            39, 76, 77,
            76, 39, 75,
            23, 24, 47,
            49, 48, 25,
            48, 49, 39,
            57, 8, 44,
            8, 57, 56,
            24, 25, 48,
            25, 24, 30,
            25, 30, 27,
            74, 26, 73,
            26, 74, 49,
            26, 27, 71,
            30, 29, 28,
            28, 70, 27,
            70, 28, 29,
            28, 27, 30,
            71, 27, 70,
            29, 22, 69,
            29, 69, 70,
            36, 45, 46,
            45, 36, 31,
            22, 46, 45,
            31, 82, 83,
            82, 31, 32,
            32, 31, 36,
            61, 60, 17,
            32, 81, 82,
            81, 32, 80,
            32, 33, 80,
            34, 78, 79,
            78, 34, 35,
            33, 79, 80,
            79, 33, 34,
            77, 78, 35,
            34, 33, 37,
            24, 48, 47,
            35, 34, 38,
            39, 38, 48,
            38, 39, 35,
            47, 46, 23,
            46, 47, 37,
            35, 39, 77,
            59, 21, 60,
            21, 59, 58,
            13, 40, 50,
            40, 4, 50,
            44, 21, 58,
            45, 31, 67,
            22, 45, 67,
            39, 49, 75,
            57, 44, 58,
            13, 50, 66,
            55, 8, 56,
            75, 49, 74,
            67, 31, 83,
            26, 71, 72,
            26, 72, 73,
    };
    /**
     * Copy of TRIANGLES made by buildTriangles; a non-empty array here makes buildTriangles return
     * without touching it or indexCount.
     */
    public short[] indices;
    /**
     * Width and height of the source image, set in setup; every coordinate conversion divides by
     * them, so both must be non-zero.
     */
    public Size imageSize;
    /**
     * Interleaved u, v pairs, one pair per collectPoints entry, taken from the positions present
     * when computeTexCoords ran.
     */
    public float[] texCoords;
    /**
     * Taken from data.scale in setup and passed through sin, cos and offsetPolar as radians; every
     * directional offset in the warps is measured from it.
     */
    public float rotation;
    public int indexCount;
    /**
     * Indexed up to 105 throughout, so setup must receive at least 212 floats.
     */
    public PointF[] landmarks;
    /**
     * Interleaved x, y pairs in the -1..1 range, in collectPoints order, refreshed at the end of
     * applyDeformation.
     */
    public float[] clipCoords;
    /**
     * Each coefficient array holds two independent values. Element 0 drives the block for the side
     * built on landmark 104, 52 to 57, 33 to 37, 64 to 67 and leftEyePoints; element 1 drives the
     * mirror block on 105, 58 to 63, 38 to 42, 68 to 71 and rightEyePoints. A zero element skips
     * its block, and all arrays start at zero.
     */
    public float[] mouthWarp = new float[2];
    public float[] jawWarp = new float[2];
    public float[] eyeShift = new float[2];
    public float[] headTilt = new float[2];
    public float[] lipWarp = new float[2];
    public float[] browWarp = new float[2];
    public float[] cheekWarp = new float[2];
    public float[] eyeWarp = new float[2];
    public float[] noseWarp = new float[2];
    public float[] chinWarp = new float[2];
    public float[] lipShrink = new float[2];
    /**
     * Five points per side, each placed by buildContours between one of landmarks 52, 53, 72, 54,
     * 55 and a partner landmark. Point 2 is the pivot in noseWarp and the reference in mouthWarp
     * and jawWarp, and points 2 and 3 define the line the measure methods use.
     */
    public PointF[] leftEyePoints = new PointF[5];
    public PointF[] rightEyePoints = new PointF[5];
    /**
     * Seventeen outline points per side, built by buildContours; neither applyWarps nor
     * applyTransforms assigns new entries to them.
     */
    public PointF[] leftContour = new PointF[17];
    public PointF[] rightContour = new PointF[17];

    /**
     * Returns a new list of 84 points in the fixed order TRIANGLES relies on: four image corners,
     * 36 chosen landmarks, then five and five eye points and seventeen and seventeen contour
     * points. Landmark, eye and contour entries are the array objects themselves, not copies, and
     * a null entry, such as a contour slot before buildContours, passes straight into the list.
     */
    public final List<PointF> collectPoints() {
        // 36 is only the initial capacity; the list grows to 84.
        List<PointF> points = new ArrayList<>(36);
        // Corner order (0,0), (w,0), (0,h), (w,h) gives vertices 0 to 3.
        points.add(new PointF(0, 0));
        points.add(new PointF(imageSize.getWidth(), 0));
        points.add(new PointF(0, imageSize.getHeight()));
        points.add(new PointF(imageSize.getWidth(), imageSize.getHeight()));

        // Positions 4 to 12 come from the first row, 13 to 30 from the second and 31 to 39 from
        // the third; the triangle table indexes this sequence, so the order matters more than the
        // values.
        int[] indices = new int[]{
                52, 53, 72, 54, 55,
                56, 73, 57, 104,

                33, 34, 35, 36, 37,
                64, 65, 66, 67, 61,
                60, 75, 59, 58, 63,
                76, 62, 105,

                42, 41, 40, 39, 38,
                71, 70, 69, 68,
        };

        for (int index : indices) {
            points.add(landmarks[index]);
        }
        for (PointF point : leftEyePoints) {
            points.add(point);
        }
        for (PointF point : rightEyePoints) {
            points.add(point);
        }
        for (PointF point : leftContour) {
            points.add(point);
        }
        for (PointF point : rightContour) {
            points.add(point);
        }

        return points;
    }

    /**
     * Derives the contour and eye point arrays from landmarks and rotation. Each side first sets
     * fixed anchor points, then fills the gaps between them with points interpolated on curves
     * through neighbouring anchors, and last places the eye points. applyWarps, applyTransforms
     * and collectPoints all need these entries to be non-null.
     */
    public final void buildContours() {
        PointF landmark104 = landmarks[104];
        PointF landmark55 = landmarks[55];
        // The span between landmarks 104 and 55 scales most left-side offsets, so the contour
        // grows with it; for a span of 40 the corner offset below is -60 and the tail offset is
        // 48.
        float leftNosePad = distanceBetween(landmark104, landmark55);
        // Used only to cap the root offset, which takes the smaller of this span and leftNosePad.
        float leftMouthPad = distanceBetween(landmark55, landmarks[78]);
        // moveTowards gets a negative distance here and for the brow points, so each point is
        // offset along the line to its partner landmark in the negative sense, here by 1.5 times
        // the span.
        PointF leftCornerA = moveTowards(landmarks[52], landmark104, -leftNosePad * 1.5f);
        PointF leftTail = offsetPolar(landmarks[73],
                (float) -(rotation - PI / 2),
                leftNosePad * 1.2f);
        PointF leftRootA = moveTowards(landmark55, landmark104, -min(leftMouthPad, leftNosePad));
        // 40% of the way from landmark 37 toward 38; the right side swaps the pair, so the two
        // root points mirror each other.
        PointF leftRootB = lerpPoints(landmarks[37], landmarks[38], 0.4f);
        // Three times the 65 to 35 distance; the brow points take 70%, 85% and 100% of it, so a
        // distance of 10 gives offsets of -21, -25.5 and -30.
        float leftBrowPad = distanceBetween(landmarks[65], landmarks[35]) * 3f;
        PointF leftBrowA = moveTowards(landmarks[37], landmarks[67], -leftBrowPad * 0.7f);
        PointF leftBrowB = moveTowards(landmarks[36], landmarks[66], -leftBrowPad * 0.85f);
        PointF leftBrowC = moveTowards(landmarks[35], landmarks[65], -leftBrowPad);
        PointF leftBrowD = moveTowards(landmarks[34], landmarks[64], -leftBrowPad);
        // Reuses brow point D's displacement from landmark 34 and shifts landmark 33 by the same
        // vector.
        PointF leftBrowE = add(landmarks[33],
                subtract(leftBrowD, landmarks[34]));
        // Angle -(rotation + PI). The right top point uses -rotation, which differs by PI, so the
        // two top points are pushed in opposite directions.
        PointF leftTop = offsetPolar(landmarks[33],
                (float) -(rotation + PI),
                leftBrowPad * 0.4f);

        // Slot order: 0 corner, 1 and 2 curve fill, 3 tail, 4 and 5 curve fill, 6 root A, 7 to 9
        // jaw curve, 10 root B, 11 to 14 brow points, 15 point E, 16 top.
        leftContour[0] = leftCornerA;
        // arcPointAt receives contour points 15, 0, 3 and 6 and returns the points at 0.33 and
        // 0.66 between slots 0 and 3; the outer pair are the neighbours on either side of that
        // gap.
        leftContour[1] = ArcLengthCurve.arcPointAt(leftBrowE, leftCornerA, leftTail, leftRootA, 1f, 0.33f);
        leftContour[2] = ArcLengthCurve.arcPointAt(leftBrowE, leftCornerA, leftTail, leftRootA, 1f, 0.66f);
        leftContour[3] = leftTail;
        // Same pattern for the gap between slots 3 and 6, with slots 0 and 11 as the outer points
        // and 0.5 in place of 1.
        leftContour[4] = ArcLengthCurve.arcPointAt(leftCornerA, leftTail, leftRootA, leftBrowA, 0.5f, 0.33f);
        leftContour[5] = ArcLengthCurve.arcPointAt(leftCornerA, leftTail, leftRootA, leftBrowA, 0.5f, 0.66f);
        leftContour[6] = leftRootA;
        // Curve through slots 3, 6, 10 and 11; pointAtLength at 0.25, 0.5 and 0.75 fills slots 7
        // to 9 between slots 6 and 10.
        ArcLengthCurve leftJawCurve = new ArcLengthCurve(leftTail, leftRootA, leftRootB, leftBrowA, 0.5f);
        leftContour[7] = leftJawCurve.pointAtLength(0.25f);
        leftContour[8] = leftJawCurve.pointAtLength(0.5f);
        leftContour[9] = leftJawCurve.pointAtLength(0.75f);
        leftContour[10] = leftRootB;
        leftContour[11] = leftBrowA;
        leftContour[12] = leftBrowB;
        leftContour[13] = leftBrowC;
        leftContour[14] = leftBrowD;
        leftContour[15] = leftBrowE;
        leftContour[16] = leftTop;


        // The right side repeats the left construction with landmarks 105, 58, 61, 76, 79, 38 to
        // 42 and 68 to 71, and writes the same slot order into rightContour.
        PointF landmark105 = landmarks[105];
        PointF landmark58 = landmarks[58];
        float rightNosePad = distanceBetween(landmark105, landmark58);
        float rightMouthPad = distanceBetween(landmark58, landmarks[79]);
        PointF rightCornerA = moveTowards(landmarks[61], landmark105, -rightNosePad * 1.5f);
        PointF rightTail = offsetPolar(landmarks[76],
                (float) -(rotation - PI / 2),
                rightNosePad * 1.2f);
        PointF rightRootA = moveTowards(landmark58, landmark105, -min(rightMouthPad, rightNosePad));
        PointF rightRootB = lerpPoints(landmarks[38], landmarks[37], 0.4f);
        float rightBrowPad = distanceBetween(landmarks[70], landmarks[40]) * 3f;
        PointF rightBrowA = moveTowards(landmarks[38], landmarks[68], -rightBrowPad * 0.7f);
        PointF rightBrowB = moveTowards(landmarks[39], landmarks[69], -rightBrowPad * 0.85f);
        PointF rightBrowC = moveTowards(landmarks[40], landmarks[70], -rightBrowPad);
        PointF rightBrowD = moveTowards(landmarks[41], landmarks[71], -rightBrowPad);
        PointF rightBrowE = add(landmarks[42],
                subtract(rightBrowD, landmarks[41]));
        PointF rightTop = offsetPolar(landmarks[42],
                -rotation,
                rightBrowPad * 0.4f);

        rightContour[0] = rightCornerA;
        rightContour[1] = ArcLengthCurve.arcPointAt(rightBrowE, rightCornerA, rightTail, rightRootA, 1f, 0.33f);
        rightContour[2] = ArcLengthCurve.arcPointAt(rightBrowE, rightCornerA, rightTail, rightRootA, 1f, 0.66f);
        rightContour[3] = rightTail;
        rightContour[4] = ArcLengthCurve.arcPointAt(rightCornerA, rightTail, rightRootA, rightBrowA, 0.5f, 0.33f);
        rightContour[5] = ArcLengthCurve.arcPointAt(rightCornerA, rightTail, rightRootA, rightBrowA, 0.5f, 0.66f);
        rightContour[6] = rightRootA;
        ArcLengthCurve rightJawCurve = new ArcLengthCurve(rightTail, rightRootA, rightRootB, rightBrowA, 0.5f);
        rightContour[7] = rightJawCurve.pointAtLength(0.25f);
        rightContour[8] = rightJawCurve.pointAtLength(0.5f);
        rightContour[9] = rightJawCurve.pointAtLength(0.75f);
        rightContour[10] = rightRootB;
        rightContour[11] = rightBrowA;
        rightContour[12] = rightBrowB;
        rightContour[13] = rightBrowC;
        rightContour[14] = rightBrowD;
        rightContour[15] = rightBrowE;
        rightContour[16] = rightTop;

        // Same two landmarks as leftNosePad, so this span equals it.
        PointF landmark54 = landmarks[104];
        PointF landmark551 = landmarks[55];
        float stripPadLeft = distanceBetween(landmark54, landmark551);
        // Each eye point starts at one of landmarks 52, 53, 72, 54, 55 and moves toward its
        // partner 33, 64, 65, 66, 67 by the smaller of 70% of their distance and a share of the
        // span (0.7, 0.6, 0.5, 0.5, 0.6). Example: a distance of 50 and a span of 40 give min(35,
        // 28) = 28 for point 0.
        leftEyePoints[0] = moveTowards(landmarks[52], landmarks[33], min(distanceBetween(landmarks[52], landmarks[33]) * 0.7f, stripPadLeft * 0.7f));
        leftEyePoints[1] = moveTowards(landmarks[53], landmarks[64], min(distanceBetween(landmarks[53], landmarks[64]) * 0.7f, stripPadLeft * 0.6f));
        leftEyePoints[2] = moveTowards(landmarks[72], landmarks[65], min(distanceBetween(landmarks[72], landmarks[65]) * 0.7f, stripPadLeft * 0.5f));
        leftEyePoints[3] = moveTowards(landmarks[54], landmarks[66], min(distanceBetween(landmarks[54], landmarks[66]) * 0.7f, stripPadLeft * 0.5f));
        leftEyePoints[4] = moveTowards(landmarks[55], landmarks[67], min(distanceBetween(landmarks[55], landmarks[67]) * 0.7f, stripPadLeft * 0.6f));


        // The right eye points use the 105 to 58 span, with landmarks 61, 60, 75, 59, 58 paired
        // with 42, 71, 70, 69, 68.
        PointF landmark_rotated1051 = landmarks[105];
        PointF landmark_rotated581 = landmarks[58];
        float stripPadRight = distanceBetween(landmark_rotated1051, landmark_rotated581);
        rightEyePoints[0] = moveTowards(landmarks[61], landmarks[42], min(distanceBetween(landmarks[61], landmarks[42]) * 0.7f, stripPadRight * 0.7f));
        rightEyePoints[1] = moveTowards(landmarks[60], landmarks[71], min(distanceBetween(landmarks[60], landmarks[71]) * 0.7f, stripPadRight * 0.6f));
        rightEyePoints[2] = moveTowards(landmarks[75], landmarks[70], min(distanceBetween(landmarks[75], landmarks[70]) * 0.7f, stripPadRight * 0.5f));
        rightEyePoints[3] = moveTowards(landmarks[59], landmarks[69], min(distanceBetween(landmarks[59], landmarks[69]) * 0.7f, stripPadRight * 0.5f));
        rightEyePoints[4] = moveTowards(landmarks[58], landmarks[68], min(distanceBetween(landmarks[58], landmarks[68]) * 0.7f, stripPadRight * 0.6f));
    }

    /**
     * Fills indices from TRIANGLES only when indices is null or empty. The copy runs triple by
     * triple and keeps the order, so entry i of indices equals TRIANGLES[i].
     */
    public final void buildTriangles() {
        if (indices != null && indices.length != 0) return;
        indices = new short[TRIANGLES.length];
        for (int i = 0; i < TRIANGLES.length / 3; i++) {
            short i0 = TRIANGLES[i * 3];
            short i1 = TRIANGLES[i * 3 + 1];
            short i2 = TRIANGLES[i * 3 + 2];

            indices[i * 3] = i0;
            indices[i * 3 + 1] = i1;
            indices[i * 3 + 2] = i2;
        }
        // Counts index entries, not triangles.
        indexCount = TRIANGLES.length;
    }

    /**
     * Divides every collectPoints entry by the image size and flips y, so the top edge maps to 1.
     * For a 1000x800 image, point (250, 200) gives (0.25, 0.75) and corner (0,0) gives (0, 1).
     * setup calls this before any warp, so each vertex keeps its original image position as its
     * texture coordinate.
     */
    public final void computeTexCoords() {
        List<PointF> points = collectPoints();
        texCoords = new float[points.size() * 2];
        int index = 0;
        for (PointF point : points) {
            texCoords[index * 2] = point.x / imageSize.getWidth();
            texCoords[index * 2 + 1] = (imageSize.getHeight() - point.y) / imageSize.getHeight();
            index++;
        }
    }

    /**
     * Maps each point into the -1..1 range with y flipped: x' = 2x/w - 1 and y' = 1 - 2y/h. In the
     * 1000x800 example, (250, 200) becomes (-0.5, 0.5) and (0,0) becomes (-1, 1). Reads the
     * current, possibly warped, positions.
     */
    public final void computeClipCoords() {
        List<PointF> points = collectPoints();
        clipCoords = new float[points.size() * 2];
        int index = 0;
        for (PointF point : points) {
            clipCoords[index * 2] = (point.x / imageSize.getWidth()) * 2f - 1f;
            clipCoords[index * 2 + 1] = 1f - (point.y / imageSize.getHeight()) * 2f;
            index++;
        }
    }

    /**
     * Smaller of the negated signed distances of landmarks 72 and 54 from the line through
     * leftEyePoints 2 and 3; distances of -5 and -8 give 5. Callers raise the result to at least
     * EPSILON and use it as the numerator of a side ratio, so buildContours must already have set
     * the eye points.
     */
    public final float measureLeftLip() {
        float aboveMouth = -signedLineDistance(landmarks[72], leftEyePoints[2], leftEyePoints[3]);
        float belowMouth = -signedLineDistance(landmarks[54], leftEyePoints[2], leftEyePoints[3]);
        return min(aboveMouth, belowMouth);
    }

    /**
     * Smaller of the signed distances of landmarks 65 and 66 from the same left eye line, with the
     * sign opposite to measureLeftLip's. Callers floor the result at 0 and add it into the ratio's
     * denominator.
     */
    public final float measureRightLip() {
        float aboveMouth = signedLineDistance(landmarks[65], leftEyePoints[2], leftEyePoints[3]);
        float belowMouth = signedLineDistance(landmarks[66], leftEyePoints[2], leftEyePoints[3]);
        return min(aboveMouth, belowMouth);
    }

    /**
     * Right-side counterpart of measureLeftLip: the smaller of the signed distances of landmarks
     * 59 and 75 from the line through rightEyePoints 2 and 3.
     */
    public final float measureLeftBrow() {
        float browAbove = signedLineDistance(landmarks[59], rightEyePoints[2], rightEyePoints[3]);
        float browBelow = signedLineDistance(landmarks[75], rightEyePoints[2], rightEyePoints[3]);
        return min(browAbove, browBelow);
    }

    /**
     * Right-side counterpart of measureRightLip: the smaller of the negated distances of landmarks
     * 69 and 70 from the right eye line.
     */
    public final float measureRightBrow() {
        float browAbove = signedLineDistance(landmarks[69], rightEyePoints[2], rightEyePoints[3]);
        float browBelow = signedLineDistance(landmarks[70], rightEyePoints[2], rightEyePoints[3]);
        return min(-browAbove, -browBelow);
    }

    /**
     * Runs the warps, then the transforms, then recomputes clipCoords. texCoords are not
     * recomputed, and the coefficient arrays must be set before the call.
     */
    public void applyDeformation() {
        // An unset or empty landmark array leaves every output untouched.
        if (landmarks == null || landmarks.length <= 0) return;
        applyWarps();
        applyTransforms();
        computeClipCoords();
    }

    /**
     * Each block moves one side's landmark group, and sometimes its eye points, by an amount
     * scaled by its coefficient and by limits measured from the current points. The blocks run in
     * a fixed order and later ones measure positions already moved by earlier ones, so reordering
     * them changes the results.
     */
    public final void applyWarps() {
        if (browWarp[0] != 0) {
            float coeff = browWarp[0];
            float noseWidth = distanceBetween(landmarks[35], landmarks[65]);
            // The base span is 22% of the 35 to 65 distance for zero or negative coefficients and
            // 26% for positive ones; a distance of 50 gives 11 or 13.
            float sourceSpan = noseWidth * (coeff <= 0 ? 0.22f : 0.26f);
            float leftSpan = max(measureRightLip(), 0);
            // The ratio below has a denominator of at least EPSILON, and because leftSpan is
            // non-negative the ratio lies in (0, 1]; spans of 6 and 2 give 0.25.
            float rightSpan = max(measureLeftLip(), EPSILON);
            // The inner shift is half the base span scaled by inverseLerp of the ratio between
            // 0.75 and 0.45, and it never exceeds half of leftSpan.
            float maxAllowedWidth = min(sourceSpan * 0.5f * inverseLerp(0.75f, 0.45f, rightSpan / (leftSpan + rightSpan)),
                    leftSpan * 0.5f);
            // The outer shift equals 2*sourceSpan - maxAllowedWidth. With sourceSpan 13 and
            // maxAllowedWidth 4 it is 22, and the weight-0.8 landmarks then move 22*0.8*coeff,
            // which is 8.8 for coeff 0.5.
            float horizontalDelta = ((sourceSpan + (sourceSpan - maxAllowedWidth)));
            int[] indices = {34, 35, 36, 37};
            float[] weights = {0.8f, 1.0f, 1.0f, 0.8f};
            for (int i = 0; i < indices.length; i++) {
                int idx = indices[i];
                float weight = weights[i];
                float delta = horizontalDelta * weight * coeff;
                // Angle -(rotation + PI/2). The second loop uses -(rotation - PI/2), which differs
                // by PI, so for a positive coefficient the two groups move in opposite directions.
                landmarks[idx] = offsetPolar(landmarks[idx],
                        (float) -(rotation + PI / 2),
                        delta);
            }

            // The second group moves by maxAllowedWidth alone, with weight 1 for all five
            // landmarks.
            indices = new int[]{64, 65, 66, 67, 33};
            weights = new float[]{1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
            for (int i = 0; i < indices.length; i++) {
                int idx = indices[i];
                float weight = weights[i];
                float inwardCorrection = maxAllowedWidth;
                float delta = inwardCorrection * weight * coeff;
                landmarks[idx] = offsetPolar(landmarks[idx],
                        (float) -(rotation - PI / 2),
                        delta);
            }
        }

        // Mirror of the block above for the 38 to 42, 68 to 71 group, measured with
        // measureRightBrow and measureLeftBrow; it keeps the same two angles.
        if (browWarp[1] != 0) {
            float coeff = browWarp[1];
            float noseWidth = distanceBetween(landmarks[40], landmarks[70]);
            float sourceSpan = noseWidth * (coeff <= 0 ? 0.22f : 0.26f);
            float leftSpan = max(measureRightBrow(), 0);
            float rightSpan = max(measureLeftBrow(), EPSILON);
            float maxAllowedWidth = min(sourceSpan * 0.5f * inverseLerp(0.75f, 0.45f, rightSpan / (leftSpan + rightSpan)),
                    leftSpan * 0.5f);
            float horizontalDelta = ((sourceSpan + (sourceSpan - maxAllowedWidth)));
            int[] indices = {41, 40, 39, 38};
            float[] weights = {0.8f, 1.0f, 1.0f, 0.8f};
            for (int i = 0; i < indices.length; i++) {
                int idx = indices[i];
                float weight = weights[i];
                float delta = horizontalDelta * weight * coeff;
                landmarks[idx] = offsetPolar(landmarks[idx],
                        (float) -(rotation + PI / 2),
                        delta);
            }

            indices = new int[]{71, 70, 69, 68, 42};
            weights = new float[]{1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
            for (int i = 0; i < indices.length; i++) {
                int idx = indices[i];
                float weight = weights[i];
                float inwardCorrection = maxAllowedWidth;
                float delta = inwardCorrection * weight * coeff;
                landmarks[idx] = offsetPolar(landmarks[idx],
                        (float) -(rotation - PI / 2),
                        delta);
            }
        }

        // A non-zero cheek or chin coefficient triggers a rigid shift of all nine landmarks by one
        // shared vector.
        if (cheekWarp[0] != 0 || chinWarp[0] != 0) {
            float coeff = cheekWarp[0];
            float coeffChin = chinWarp[0];
            float maxSpan = distanceBetween(landmarks[65], landmarks[72]) * 0.25f;
            // widthMax is the smaller of a quarter of the 65 to 72 distance and half of the 65 to
            // 35 distance; sourceSpan is 40% of the non-negative measureRightLip, capped at
            // widthMax.
            float widthMax = min(maxSpan, distanceBetween(landmarks[65], landmarks[35]) * 0.5f);
            float leftSpan = max(measureRightLip(), 0);
            float sourceSpan = min(leftSpan * 0.4f, widthMax);

            int[] indices = {33, 34, 35, 36, 37, 64, 65, 66, 67};
            // Positive cheek values scale widthMax and negative ones scale sourceSpan; the chin
            // term always scales widthMax. With widthMax 10 and sourceSpan 4, coeff 1 and chin 0.5
            // give 15, which is limited to 10, and coeff -0.5 gives -2. When sourceSpan is 0 the
            // lower limit is 0, so the shift can only be positive.
            float widthRatio = coeff * (coeff > 0 ? widthMax : sourceSpan) + coeffChin * widthMax;
            widthRatio = clampValue(widthRatio, -sourceSpan, widthMax);
            // Offsetting the origin makes delta a vector of length widthRatio at angle -(rotation
            // + PI/2).
            PointF delta = offsetPolar(new PointF(0, 0),
                    (float) -(rotation + PI / 2),
                    widthRatio);
            for (int idx : indices) {
                landmarks[idx] = add(landmarks[idx], delta);
            }
        }

        // Mirror block. The chin term is subtracted here, so one chin value pushes the two sides
        // in opposite senses along the shared direction.
        if (cheekWarp[1] != 0 || chinWarp[1] != 0) {
            float coeff = cheekWarp[1];
            float coeffChin = chinWarp[1];
            float maxSpan = distanceBetween(landmarks[70], landmarks[75]) * 0.25f;
            float widthMax = min(maxSpan, distanceBetween(landmarks[70], landmarks[40]) * 0.5f);
            float leftSpan = max(measureRightBrow(), 0);
            float sourceSpan = min(leftSpan * 0.4f, widthMax);

            int[] indices = {42, 41, 40, 39, 38, 71, 70, 69, 68};
            float widthRatio = coeff * (coeff > 0 ? widthMax : sourceSpan) - coeffChin * widthMax;
            widthRatio = clampValue(widthRatio, -sourceSpan, widthMax);
            PointF delta = offsetPolar(new PointF(0, 0),
                    (float) -(rotation + PI / 2),
                    widthRatio);
            for (int idx : indices) {
                landmarks[idx] = add(landmarks[idx], delta);
            }
        }

        // Rotates the nine-landmark group about a pivot and turns four eye points about eye point
        // 2.
        if (noseWarp[0] != 0) {
            float coeff = noseWarp[0];
            float leftSpan = max(measureRightLip(), 0);
            float sourceSpan = max(measureLeftLip(), EPSILON);
            // Same side ratio as in browWarp, kept in (0, 1] by the EPSILON floor.
            float ratio = sourceSpan / (leftSpan + sourceSpan);
            // The angle is a fixed maximum scaled by inverseLerp of the ratio between 1.1 and 0.4
            // and by the coefficient; the right block negates it.
            float effectiveAngle = 0.22689281f * inverseLerp(1.1f, 0.4f, ratio) * coeff;
            // The pivot is the 35 to 65 midpoint. For positive coefficients it moves 65% of the
            // way toward the 36 to 66 midpoint.
            PointF rotationCenter = lerpPoints(landmarks[35], landmarks[65], 0.5f);
            if (coeff > 0) {
                rotationCenter = lerpPoints(rotationCenter, lerpPoints(landmarks[36], landmarks[66], 0.5f), 0.65f);
            }
            int[] indices = {33, 34, 35, 36, 37, 64, 65, 66, 67};
            for (int idx : indices) {
                landmarks[idx] = rotateAround(landmarks[idx], rotationCenter, effectiveAngle);
            }

            // Eye point 2 is the pivot and stays put. Point 0 turns by 0.3 of the angle and points
            // 1, 3 and 4 by 0.5, each further scaled by inverseLerp of the ratio between 0.4 and
            // 0.7.
            leftEyePoints[0] = rotateAround(leftEyePoints[0], leftEyePoints[2], effectiveAngle * 0.3f * inverseLerp(0.4f, 0.7f, ratio));
            leftEyePoints[1] = rotateAround(leftEyePoints[1], leftEyePoints[2], effectiveAngle * 0.5f * inverseLerp(0.4f, 0.7f, ratio));
            leftEyePoints[3] = rotateAround(leftEyePoints[3], leftEyePoints[2], effectiveAngle * 0.5f * inverseLerp(0.4f, 0.7f, ratio));
            leftEyePoints[4] = rotateAround(leftEyePoints[4], leftEyePoints[2], effectiveAngle * 0.5f * inverseLerp(0.4f, 0.7f, ratio));
        }

        if (noseWarp[1] != 0) {
            float coeff = noseWarp[1];
            float leftSpan = max(measureRightBrow(), 0);
            float sourceSpan = max(measureLeftBrow(), EPSILON);
            float ratio = sourceSpan / (leftSpan + sourceSpan);
            float effectiveAngle = -(0.2268928f * inverseLerp(1.1f, 0.4f, ratio) * coeff);
            PointF rotationCenter = lerpPoints(landmarks[40], landmarks[70], 0.5f);
            if (coeff > 0) {
                rotationCenter = lerpPoints(rotationCenter, lerpPoints(landmarks[39], landmarks[69], 0.5f), 0.65f);
            }
            int[] indices = {42, 41, 40, 39, 38, 71, 70, 69, 68};
            for (int idx : indices) {
                landmarks[idx] = rotateAround(landmarks[idx], rotationCenter, effectiveAngle);
            }

            rightEyePoints[0] = rotateAround(rightEyePoints[0], rightEyePoints[2], effectiveAngle * 0.3f * inverseLerp(0.4f, 0.7f, ratio));
            rightEyePoints[1] = rotateAround(rightEyePoints[1], rightEyePoints[2], effectiveAngle * 0.5f * inverseLerp(0.4f, 0.7f, ratio));
            rightEyePoints[3] = rotateAround(rightEyePoints[3], rightEyePoints[2], effectiveAngle * 0.5f * inverseLerp(0.4f, 0.7f, ratio));
            rightEyePoints[4] = rotateAround(rightEyePoints[4], rightEyePoints[2], effectiveAngle * 0.5f * inverseLerp(0.4f, 0.7f, ratio));
        }

        // Pushes three landmark pairs along -(rotation + PI/2) by weighted distances.
        if (eyeWarp[0] != 0) {
            float coeff = eyeWarp[0];
            float maxExpansion = distanceBetween(landmarks[65], landmarks[35]) * 0.8f;
            float maxShrink = distanceBetween(landmarks[65], landmarks[72]) * 0.65f;
            // The cap is the smaller of 80% of the 65 to 35 distance and 65% of the 65 to 72
            // distance.
            float maxShrinkSafe = min(maxExpansion, maxShrink);

            // Positive coefficients use the full cap for all three pairs. Negative ones use each
            // landmark's signed distance from the eye line segments, limited to 0..80% of the cap,
            // so a negative distance gives no shift. With a cap of 20 and coeff 0.5 the pairs move
            // 3, 4 and 2.
            float innerDx = coeff > 0 ? maxShrinkSafe : clampValue(
                    signedLineDistance(landmarks[64], leftEyePoints[1], leftEyePoints[2]),
                    0, maxShrinkSafe * 0.8f);
            float midDx = coeff > 0 ? maxShrinkSafe : clampValue(
                    signedLineDistance(landmarks[65], leftEyePoints[2], leftEyePoints[3]),
                    0, maxShrinkSafe * 0.8f);
            float outerDx = coeff > 0 ? maxShrinkSafe : clampValue(
                    signedLineDistance(landmarks[66], leftEyePoints[2], leftEyePoints[3]),
                    0, maxShrinkSafe * 0.8f);

            int[] indices = {34, 64, 35, 65, 36, 66};
            float[] weights = {0.3f, 0.3f, 0.4f, 0.4f, 0.2f, 0.2f};
            float[] distances = {innerDx, innerDx, midDx, midDx, outerDx, outerDx};
            for (int i = 0; i < indices.length; i++) {
                int idx = indices[i];
                float waveDelta = distances[i] * weights[i] * coeff;
                landmarks[idx] = offsetPolar(landmarks[idx],
                        (float) -(rotation + PI / 2),
                        waveDelta);
            }

        }

        // Mirror block; the signed distances are negated so the same clamp applies to the right
        // eye line.
        if (eyeWarp[1] != 0) {
            float coeff = eyeWarp[1];
            float maxExpansion = distanceBetween(landmarks[70], landmarks[40]) * 0.8f;
            float maxShrink = distanceBetween(landmarks[70], landmarks[75]) * 0.65f;
            float maxShrinkSafe = min(maxExpansion, maxShrink);

            float innerDx = coeff > 0 ? maxShrinkSafe : clampValue(
                    -signedLineDistance(landmarks[71], rightEyePoints[1], rightEyePoints[2]),
                    0, maxShrinkSafe * 0.8f);
            float midDx = coeff > 0 ? maxShrinkSafe : clampValue(
                    -signedLineDistance(landmarks[70], rightEyePoints[2], rightEyePoints[3]),
                    0, maxShrinkSafe * 0.8f);
            float outerDx = coeff > 0 ? maxShrinkSafe : clampValue(
                    -signedLineDistance(landmarks[69], rightEyePoints[2], rightEyePoints[3]),
                    0, maxShrinkSafe * 0.8f);

            int[] indices = {41, 71, 40, 70, 39, 69};
            float[] weights = {0.3f, 0.3f, 0.4f, 0.4f, 0.2f, 0.2f};
            float[] distances = {innerDx, innerDx, midDx, midDx, outerDx, outerDx};
            for (int i = 0; i < indices.length; i++) {
                int idx = indices[i];
                float waveDelta = distances[i] * weights[i] * coeff;
                landmarks[idx] = offsetPolar(landmarks[idx],
                        (float) -(rotation + PI / 2),
                        waveDelta);
            }
        }

        // Moves landmark 33 and its neighbouring pairs along -(rotation - PI), and moves eye point
        // 0 by a quarter of the step.
        if (lipShrink[0] != 0) {
            float coeff = lipShrink[0];

            // The starting length is 30% of landmark 33's signed distance from the line through
            // landmarks 0 and 1. It is then kept between 0.3 and 1 times 30% of the 33 to 64
            // distance: a distance of 40 gives bounds of 3.6 and 12, so a signed distance of 100,
            // which gives 30, is cut to 12.
            float maxLipLength = signedLineDistance(landmarks[33], landmarks[0], landmarks[1]) * 0.3f;
            float maxDistance = distanceBetween(landmarks[33], landmarks[64]) * 0.3f;
            maxLipLength = clampValue(maxLipLength, maxDistance * 0.3f, maxDistance);

            int[] indices = {33, 34, 64, 35, 65};
            float[] weights = {1.0f, 0.75f, 0.75f, 0.5f, 0.5f};
            for (int i = 0; i < indices.length; i++) {
                int idx = indices[i];
                float weight = weights[i];
                float waveDelta = maxLipLength * weight * coeff;
                landmarks[idx] = offsetPolar(landmarks[idx],
                        (float) -(rotation - PI),
                        waveDelta);
            }

            leftEyePoints[0] = offsetPolar(leftEyePoints[0],
                    (float) -(rotation - PI),
                    maxLipLength * 0.25f * coeff);
        }

        // Mirror block that uses the line through landmarks 32 and 31 with the sign negated, and
        // angle -rotation, which differs from the left angle by PI.
        if (lipShrink[1] != 0) {
            float coeff = lipShrink[1];

            float maxLipLength = -signedLineDistance(landmarks[42], landmarks[32], landmarks[31]) * 0.3f;
            float maxDistance = distanceBetween(landmarks[42], landmarks[71]) * 0.3f;
            maxLipLength = clampValue(maxLipLength, maxDistance * 0.3f, maxDistance);

            int[] indices = {42, 41, 71, 40, 70};
            float[] weights = {1.0f, 0.75f, 0.75f, 0.5f, 0.5f};
            for (int i = 0; i < indices.length; i++) {
                int idx = indices[i];
                float weight = weights[i];
                float waveDelta = maxLipLength * weight * coeff;
                landmarks[idx] = offsetPolar(landmarks[idx],
                        -rotation,
                        waveDelta);
            }

            rightEyePoints[0] = offsetPolar(rightEyePoints[0],
                    -rotation,
                    maxLipLength * 0.25f * coeff);
        }
    }

    /**
     * Reshapes the groups around landmark 104 (element 0) and 105 (element 1) by scaling,
     * line-relative squeezing, translation, rotation and a directional push, in that order.
     * mouthWarp and jawWarp end by carrying the nine-landmark group along with eye point 2's
     * movement when the side ratio exceeds 0.5.
     */
    public final void applyTransforms() {
        // Groups that move together with eye point 2's translation in mouthWarp and jawWarp.
        int[] indicesLeft = new int[]{33, 34, 35, 36, 37, 67, 66, 65, 64};
        int[] indicesRight = new int[]{42, 41, 40, 39, 38, 68, 69, 70, 71};

        if (mouthWarp[0] != 0) {
            float coeff = mouthWarp[0];
            // The strength is the smaller of two distance ratios, clamped to 0..1; ratios of 0.5
            // and 0.7 with coeff 1 give delta 0.4.
            float deltaLeft = distanceBetween(landmarks[52], landmarks[0]) / distanceBetween(landmarks[104], landmarks[0]);
            float deltaRight = distanceBetween(landmarks[55], landmarks[78]) / distanceBetween(landmarks[104], landmarks[78]);
            float mouthLen = clampValue(min(deltaLeft, deltaRight), 0, 1);
            float delta = 0.8f * mouthLen * coeff;
            int[] candidates = new int[]{52, 53, 72, 54, 55, 56, 73, 57};
            for (int idx : candidates) {
                PointF newPosition = landmarks[idx];
                // Scales each point about landmark 104 by 1 + delta, which is 1.4 in the example;
                // 104 is not in the list, so the centre stays fixed during the loop.
                landmarks[idx] = lerpPoints(landmarks[104], newPosition, 1 + delta);
            }

            // The eye points scale by half as much, 1.2 in the example. Point 2 is held before
            // scaling so the difference gives how far it moved.
            PointF oldLeftP3 = leftEyePoints[2];
            for (int i = 0; i < leftEyePoints.length; i++) {
                PointF newPosition = leftEyePoints[i];
                leftEyePoints[i] = lerpPoints(landmarks[104], newPosition, 1 + 0.5f * delta);
            }
            PointF translation = subtract(leftEyePoints[2], oldLeftP3);

            float nose = max(measureRightLip(), 0);
            float eyeOffset = max(measureLeftLip(), EPSILON);
            float eyeRatio = eyeOffset / (nose + eyeOffset);
            // The group follows only when the side ratio exceeds 0.5. Eye point 2's movement is
            // projected onto the 104 to 72 direction and scaled by inverseLerp of the ratio
            // between 0.5 and 0.9.
            if (eyeRatio > 0.5f) {
                float activation = inverseLerp(0.5f, 0.9f, eyeRatio);
                PointF movement = projectOnto(translation,
                        subtract(landmarks[72], landmarks[104]));
                PointF offset = scaleByFactor(movement, activation);
                for (int idx : indicesLeft) {
                    landmarks[idx] = add(landmarks[idx], offset);
                }
            }
        }

        // Mirror block about landmark 105. It uses landmarks 61, 32, 58 and 79 for the strength
        // and the 105 to 75 direction for the projection.
        if (mouthWarp[1] != 0) {
            float coeff = mouthWarp[1];
            float deltaLeft = distanceBetween(landmarks[61], landmarks[32]) / distanceBetween(landmarks[105], landmarks[32]);
            float deltaRight = distanceBetween(landmarks[58], landmarks[79]) / distanceBetween(landmarks[105], landmarks[79]);
            float mouthLen = clampValue(min(deltaLeft, deltaRight), 0, 1);
            float delta = 0.8f * mouthLen * coeff;
            int[] candidates = new int[]{61, 60, 75, 59, 58, 63, 76, 62};
            for (int idx : candidates) {
                PointF newPosition = landmarks[idx];
                landmarks[idx] = lerpPoints(landmarks[105], newPosition, 1 + delta);
            }

            PointF oldRightP3 = rightEyePoints[2];
            for (int i = 0; i < rightEyePoints.length; i++) {
                PointF newPosition = rightEyePoints[i];
                rightEyePoints[i] = lerpPoints(landmarks[105], newPosition, 1 + 0.5f * delta);
            }
            PointF translation = subtract(rightEyePoints[2], oldRightP3);

            float nose = max(measureRightBrow(), 0);
            float eyeOffset = max(measureLeftBrow(), EPSILON);
            float eyeRatio = eyeOffset / (nose + eyeOffset);
            if (eyeRatio > 0.5f) {
                float activation = inverseLerp(0.5f, 0.9f, eyeRatio);
                PointF movement = projectOnto(translation,
                        subtract(landmarks[75], landmarks[105]));
                PointF offset = scaleByFactor(movement, activation);
                for (int idx : indicesRight) {
                    landmarks[idx] = add(landmarks[idx], offset);
                }
            }
        }

        // Scales every candidate's signed distance from the line through landmarks 52 and 55 by
        // 0.36 times the coefficient.
        if (jawWarp[0] != 0) {
            float coeff = 0.36f * jawWarp[0];
            // The eye factor is coeff times landmark 72's distance from the line, divided by eye
            // point 2's distance, so point 2 moves by as much as landmark 72 does. Example: coeff
            // 0.18 with distances 20 and 40 gives 0.09, and both points move 3.6.
            float deltaLeip = coeff * pointLineDistance(landmarks[72], landmarks[52], landmarks[55]);
            deltaLeip = deltaLeip / pointLineDistance(leftEyePoints[2], landmarks[52], landmarks[55]);
            int[] candidates = new int[]{52, 53, 72, 54, 55, 56, 73, 57};
            for (int idx : candidates) {
                PointF dir = landmarks[idx];
                // Landmarks 52 and 55 lie on their own line, so their offset is zero and the line
                // stays the same while the loop updates the array.
                float deltaPos = -signedLineDistance(dir, landmarks[52], landmarks[55]) * coeff;
                landmarks[idx] = offsetRightOfLine(dir, landmarks[52], landmarks[55], deltaPos);
            }

            float overlap = deltaLeip;
            PointF refPoint = leftEyePoints[2];
            for (int i = 0; i < leftEyePoints.length; i++) {
                PointF oldPos = leftEyePoints[i];
                float deltaPos = -signedLineDistance(oldPos, landmarks[52], landmarks[55]) * overlap;
                leftEyePoints[i] = offsetRightOfLine(oldPos, landmarks[52], landmarks[55], deltaPos);
            }
            PointF translation = subtract(leftEyePoints[2], refPoint);

            // The 33 to 37, 64 to 67 group then follows eye point 2 exactly as in mouthWarp,
            // projected onto the 104 to 72 direction.
            float nose = max(measureRightLip(), 0);
            float eyeOffset = max(measureLeftLip(), EPSILON);
            float eyeRatio = eyeOffset / (nose + eyeOffset);
            if (eyeRatio > 0.5) {
                float activation = inverseLerp(0.5f, 0.9f, eyeRatio);
                PointF movement = projectOnto(translation,
                        subtract(landmarks[72], landmarks[104]));
                PointF offset = scaleByFactor(movement, activation);
                for (int idx : indicesLeft) {
                    landmarks[idx] = add(landmarks[idx], offset);
                }
            }

        }

        // Mirror block on the line through landmarks 61 and 58, with landmark 75 paired with eye
        // point 2.
        if (jawWarp[1] != 0) {
            float coeff = 0.36f * jawWarp[1];
            float deltaLeip = coeff * pointLineDistance(landmarks[75], landmarks[61], landmarks[58]);
            deltaLeip = deltaLeip / pointLineDistance(rightEyePoints[2], landmarks[61], landmarks[58]);
            int[] candidates = new int[]{61, 60, 75, 59, 58, 63, 76, 62};
            for (int idx : candidates) {
                PointF dir = landmarks[idx];
                float deltaPos = -signedLineDistance(dir, landmarks[61], landmarks[58]) * coeff;
                landmarks[idx] = offsetRightOfLine(dir, landmarks[61], landmarks[58], deltaPos);
            }

            float overlap = deltaLeip;
            PointF refPoint = rightEyePoints[2];
            for (int i = 0; i < rightEyePoints.length; i++) {
                PointF oldPos = rightEyePoints[i];
                float deltaPos = -signedLineDistance(oldPos, landmarks[61], landmarks[58]) * overlap;
                rightEyePoints[i] = offsetRightOfLine(oldPos, landmarks[61], landmarks[58], deltaPos);
            }
            PointF translation = subtract(rightEyePoints[2], refPoint);

            float nose = max(measureRightBrow(), 0);
            float eyeOffset = max(measureLeftBrow(), EPSILON);
            float eyeRatio = eyeOffset / (nose + eyeOffset);
            if (eyeRatio > 0.5) {
                float activation = inverseLerp(0.5f, 0.9f, eyeRatio);
                PointF movement = projectOnto(translation,
                        subtract(landmarks[75], landmarks[105]));
                PointF offset = scaleByFactor(movement, activation);
                for (int idx : indicesRight) {
                    landmarks[idx] = add(landmarks[idx], offset);
                }
            }
        }

        // Translates the landmark set around 104, including 72 to 74, and the left eye points by
        // one vector.
        if (eyeShift[0] != 0) {
            float coeff = eyeShift[0];

            // The step is 20% of the smallest of four distances (0 to 52, 55 to 78, 58 to 79 and
            // 61 to 32), so both sides use the same size.
            float deltaLeft = distanceBetween(landmarks[0], landmarks[52]);
            float deltaRight = distanceBetween(landmarks[55], landmarks[78]);
            deltaLeft = min(deltaLeft, deltaRight);
            deltaRight = distanceBetween(landmarks[58], landmarks[79]);
            deltaLeft = min(deltaLeft, deltaRight);
            deltaRight = distanceBetween(landmarks[61], landmarks[32]);
            float delta = 0.2f * min(deltaLeft, deltaRight) * coeff;

            // Since sin(r - PI/2) = -cos r and cos(r - PI/2) = sin r, this is (delta*cos r,
            // -delta*sin r). At rotation 0, with a smallest distance of 30 and coeff 1, the shift
            // is (6, 0), and the right block gives (-6, 0).
            PointF offset = new PointF(
                    (float) (-delta * sin(rotation - PI / 2)),
                    (float) (-delta * cos(rotation - PI / 2))
            );
            int[] candidates = new int[]{52, 53, 54, 55, 56, 57, 72, 73, 74, 104};
            for (int idx : candidates) {
                PointF point = landmarks[idx];
                // Adds the offset to the existing PointF in place instead of creating a new one,
                // so any other reference to the same object moves too; the assignment back stores
                // the same object. The eye point loop below works the same way.
                point.x += offset.x;
                point.y += offset.y;
                landmarks[idx] = point;
            }

            for (PointF point : leftEyePoints) {
                point.x += offset.x;
                point.y += offset.y;
            }
        }

        // Mirror block with the offset negated, for the set around landmark 105 and the right eye
        // points.
        if (eyeShift[1] != 0) {
            float coeff = eyeShift[1];

            float deltaLeft = distanceBetween(landmarks[0], landmarks[52]);
            float deltaRight = distanceBetween(landmarks[55], landmarks[78]);
            deltaLeft = min(deltaLeft, deltaRight);
            deltaRight = distanceBetween(landmarks[58], landmarks[79]);
            deltaLeft = min(deltaLeft, deltaRight);
            deltaRight = distanceBetween(landmarks[61], landmarks[32]);
            float delta = 0.2f * min(deltaLeft, deltaRight) * coeff;

            PointF offset = new PointF(
                    (float) (delta * sin(rotation - PI / 2)),
                    (float) (delta * cos(rotation - PI / 2))
            );
            int[] candidates = new int[]{61, 60, 59, 58, 63, 62, 75, 76, 77, 105};
            for (int idx : candidates) {
                PointF point = landmarks[idx];
                point.x += offset.x;
                point.y += offset.y;
                landmarks[idx] = point;
            }

            for (PointF point : rightEyePoints) {
                point.x += offset.x;
                point.y += offset.y;
            }
        }

        if (headTilt[0] != 0) {
            // The coefficient times 7.5 degrees, converted to radians; a value of 1 gives about
            // 0.131.
            float coeff = (float) (headTilt[0] * 7.5f / 180f * PI);
            // Eight landmarks rotate about landmark 104, which is not in the list and stays fixed.
            PointF origin = landmarks[104];
            int[] candidates = new int[]{52, 53, 72, 54, 55, 56, 73, 57};
            for (int idx : candidates) {
                PointF position = landmarks[idx];
                landmarks[idx] = rotateAround(position, origin, coeff);
            }

            float noseOffset = max(measureRightLip(), 0);
            float eyeOffset = max(measureLeftLip(), EPSILON);
            float eyeRatio = eyeOffset / (noseOffset + eyeOffset);
            // The eye points rotate about the same pivot by the angle scaled with inverseLerp of
            // the side ratio between 0.8 and 0.4.
            float activation = inverseLerp(0.8f, 0.4f, eyeRatio);
            for (int idx = 0; idx < leftEyePoints.length; idx++) {
                PointF position = leftEyePoints[idx];
                leftEyePoints[idx] = rotateAround(position, origin, coeff * activation);
            }

        }

        // Mirror block about landmark 105 with the angle negated.
        if (headTilt[1] != 0) {
            float coeff = (float) (headTilt[1] * -7.5f / 180f * PI);
            PointF origin = landmarks[105];
            int[] candidates = new int[]{61, 60, 75, 59, 58, 63, 76, 62};
            for (int idx : candidates) {
                PointF position = landmarks[idx];
                landmarks[idx] = rotateAround(position, origin, coeff);
            }

            float noseOffset = max(measureRightBrow(), 0);
            float eyeOffset = max(measureLeftBrow(), EPSILON);
            float eyeRatio = eyeOffset / (noseOffset + eyeOffset);
            float activation = inverseLerp(0.8f, 0.4f, eyeRatio);
            for (int idx = 0; idx < rightEyePoints.length; idx++) {
                PointF position = rightEyePoints[idx];
                rightEyePoints[idx] = rotateAround(position, origin, coeff * activation);
            }
        }

        if (lipWarp[0] != 0) {
            float coeff = lipWarp[0];
            float noseOffset = max(measureRightLip(), 0);
            float eyeOffset = max(measureLeftLip(), EPSILON);
            // The shift length is the smaller of 10% of the 104 to 55 distance and half of the
            // non-negative measureRightLip; values of 50 and 8 give min(5, 4) = 4, or 2 after
            // coeff 0.5.
            float chinLength = min(distanceBetween(landmarks[104], landmarks[55]) * 0.1f, noseOffset * 0.5f);
            PointF v = scaleByFactor(offsetPolar(new PointF(0, 0),
                            (float) -(rotation - PI / 2),
                            chinLength),
                    coeff);
            // Ten landmarks, including 74 and 104, move by subtracting v.
            int[] candidates = new int[]{52, 53, 72, 54, 55, 56, 73, 57, 74, 104};
            for (int idx : candidates) {
                PointF position = landmarks[idx];
                landmarks[idx] = subtract(position, v);
            }

            float eyeRatio = eyeOffset / (noseOffset + eyeOffset);
            float activation = inverseLerp(0.8f, 0.4f, eyeRatio);
            // Only positive coefficients damp the eye point shift with the activation; negative
            // ones move the eye points by the full v.
            if (coeff > 0) {
                v = scaleByFactor(v, activation);
            }
            for (int idx = 0; idx < leftEyePoints.length; idx++) {
                PointF position = leftEyePoints[idx];
                leftEyePoints[idx] = subtract(position, v);
            }
        }
        // Mirror block around landmark 105. It keeps the same angle as the left block rather than
        // a mirrored one.
        if (lipWarp[1] != 0) {
            float coeff = lipWarp[1];
            float noseOffset = max(measureRightBrow(), 0);
            float eyeOffset = max(measureLeftBrow(), EPSILON);
            float chinLength = min(distanceBetween(landmarks[105], landmarks[58]) * 0.1f, noseOffset * 0.5f);
            PointF v = scaleByFactor(offsetPolar(new PointF(0, 0),
                            (float) -(rotation - PI / 2),
                            chinLength),
                    coeff);
            int[] candidates = new int[]{61, 60, 75, 59, 58, 63, 76, 62, 77, 105};
            for (int idx : candidates) {
                PointF position = landmarks[idx];
                landmarks[idx] = subtract(position, v);
            }

            float eyeRatio = eyeOffset / (noseOffset + eyeOffset);
            float activation = inverseLerp(0.8f, 0.4f, eyeRatio);
            if (coeff > 0) {
                v = scaleByFactor(v, activation);
            }
            for (int idx = 0; idx < rightEyePoints.length; idx++) {
                PointF position = rightEyePoints[idx];
                rightEyePoints[idx] = subtract(position, v);
            }
        }
    }

    /**
     * Loads interleaved x, y floats into landmarks, takes the image width from data.count, the
     * height from data.size and rotation from data.scale, then builds contours, triangles and
     * texture coordinates in that order.
     */
    public void setup(float[] points, PointData data) {
        imageSize = new Size(data.count, data.size);
        // Integer division drops an odd trailing float.
        landmarks = new PointF[points.length / 2];
        for (int i = 0; i < points.length / 2; i++) {
            PointF point = new PointF(
                    points[i * 2],
                    points[i * 2 + 1]
            );
            landmarks[i] = point;
        }
        this.rotation = data.scale;

        // buildContours must come first: computeTexCoords reads the contour and eye arrays through
        // collectPoints, and null entries would fail there.
        buildContours();
        buildTriangles();
        computeTexCoords();
    }
}
