/*
 * Builds a 256-entry RGBA lookup texture from four control-point curves (master, red, green and
 * blue) and hands it to the fragment shader as a sampler on texture unit 3. Each curve's points
 * are sorted, scaled to 0..255 and interpolated with a natural cubic spline into one point per x.
 * Each point is then turned into an offset from the identity line. uploadCurveTexture adds each
 * channel's offset and the master offset to the index to get that channel's byte.
 * createProgramFromAssets must run first to create the texture and find the uniform, and
 * onBeforeDraw rebuilds and reuploads the table before each draw.
 */
package app.gl.effect2;

import static android.opengl.GLES20.*;

import android.graphics.Point;
import android.graphics.PointF;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ToneCurveFilter extends GlFilter {

    /**
     * Location of the shader sampler uniform "toneCurveTexture", filled in by
     * createProgramFromAssets.
     */
    public int toneCurveLocation;
    /**
     * One-element array because glGenTextures writes the name into an array; -1 means no texture
     * has been generated yet, which onBeforeDraw checks.
     */
    public int[] textureHandles = new int[] { -1 };

    public PointF[] masterPoints;
    public PointF[] redPoints;
    public PointF[] greenPoints;
    public PointF[] bluePoints;

    /**
     * Per-x offsets from toDeltas. uploadCurveTexture needs all four lists to hold at least 256
     * entries, so these empty starting lists block any upload until every channel has been set.
     */
    public ArrayList<Float> masterDeltas = new ArrayList<>();
    public ArrayList<Float> redDeltas = new ArrayList<>();
    public ArrayList<Float> greenDeltas = new ArrayList<>();
    public ArrayList<Float> blueDeltas = new ArrayList<>();


    public ToneCurveFilter(Bounds bounds) {
        super(1);
        initFragmentShader("jkgliohf");
        applyBounds(bounds, false);

        // Three points on the diagonal give the identity curve, so every offset is 0 and the table
        // maps each value to itself. All four fields share this one array, so changing one of its
        // points in place would change every channel; the setters replace the reference instead.
        PointF[] c = new PointF[] {
                new PointF(0.0f, 0.0f),
                new PointF(0.5f, 0.5f),
                new PointF(1.0f, 1.0f)
        };
        masterPoints = c;
        redPoints = c;
        greenPoints = c;
        bluePoints = c;
    }

    /**
     * Each setter stores the points, recomputes that channel's offsets and tries to reupload; the
     * upload does nothing until all four offset lists are filled.
     */
    public void setGreenCurve(PointF[] greenCurvePoints) {
        greenPoints = greenCurvePoints;
        greenDeltas = toDeltas(greenCurvePoints);
        uploadCurveTexture();
    }
    public void setRedCurve(PointF[] redCurvePoints) {
        redPoints = redCurvePoints;
        redDeltas = toDeltas(redCurvePoints);
        uploadCurveTexture();
    }

    public void setMasterCurve(PointF[] masterCurvePoints) {
        masterPoints = masterCurvePoints;
        masterDeltas = toDeltas(masterCurvePoints);
        uploadCurveTexture();
    }

    /**
     * Binds the texture on unit 3 before filling it, because glTexImage2D writes into whichever
     * texture is bound there.
     */
    public final void uploadCurveTexture() {
        glActiveTexture(GL_TEXTURE3);
        glBindTexture(GL_TEXTURE_2D, textureHandles[0]);

        // The upload is skipped while any channel is incomplete, but only after the bind, so unit
        // 3 is still left bound to the texture.
        if (redDeltas.size() < 256 ||
                greenDeltas.size() < 256 ||
                blueDeltas.size() < 256 ||
                masterDeltas.size() < 256
        ) {
            return;
        }

        byte[] toneCurveByteArray = new byte[256 * 4];

        // Worked: at index 100 with a red offset of 20 and a master offset of -5, the red byte is
        // 115; sums outside 0..255 are clamped before the byte cast.
        for (int currentCurveIndex = 0; currentCurveIndex < 256; currentCurveIndex++) {
            // Step 1: Apply the blue curve change
            int bVal = (int) Math.min(Math.max(currentCurveIndex + blueDeltas.get(currentCurveIndex) + masterDeltas.get(currentCurveIndex), 0), 255);
            toneCurveByteArray[currentCurveIndex * 4 + 2] = (byte) (bVal & 0xFF);

            // Step 2: Apply the green curve change
            int gVal = (int) Math.min(Math.max(currentCurveIndex + greenDeltas.get(currentCurveIndex) + masterDeltas.get(currentCurveIndex), 0), 255);
            toneCurveByteArray[currentCurveIndex * 4 + 1] = (byte) (gVal & 0xFF);

            // Step 3: Apply the red curve change
            int rVal = (int) Math.min(Math.max(currentCurveIndex + redDeltas.get(currentCurveIndex) + masterDeltas.get(currentCurveIndex), 0), 255);
            // Red sits at byte 0, green at 1 and blue at 2 of each 4-byte texel, matching GL_RGBA
            // order.
            toneCurveByteArray[currentCurveIndex * 4] = (byte) (rVal & 0xFF);

            // Alpha is always fully opaque
            toneCurveByteArray[currentCurveIndex * 4 + 3] = -1;
        }

        // 256x1 2D texture
        glTexImage2D(
                GL_TEXTURE_2D,
                0,
                GL_RGBA,
                256,
                1,
                0,
                GL_RGBA,
                GL_UNSIGNED_BYTE,
                ByteBuffer.wrap(toneCurveByteArray)
        );
    }

    @Override
    public void onBeforeDraw() {
        // The points are turned into offsets again on every draw. Blue is set last, so on the
        // first frame the three earlier uploads return early, and the blue setter's upload is the
        // first to run with all lists full; the explicit call after it sends the table once more.
        setMasterCurve(masterPoints);
        setRedCurve(redPoints);
        setGreenCurve(greenPoints);
        setBlueCurve(bluePoints);
        uploadCurveTexture();

        // Points the sampler uniform at unit 3, where uploadCurveTexture binds the texture.
        if (textureHandles[0] != -1) {
            glActiveTexture(GL_TEXTURE3);
            glBindTexture(GL_TEXTURE_2D, textureHandles[0]);
            glUniform1i(toneCurveLocation, 3);
            // Now that `toneCurveLocation` (see uniform sampler2D
            // toneCurveTexture in fragment shader) is bound to the
            // `textureHandles` we can write to it in uploadCurveTexture()
            // when needed.
        }
    }

    @Override
    public void createProgramFromAssets(String vertexName, String fragmentName, String externalDir) {
        super.createProgramFromAssets(vertexName, fragmentName, externalDir);

        // Looked up after the superclass call, from the program field.
        toneCurveLocation = glGetUniformLocation(program, "toneCurveTexture");

        // Prepare a space for the texture to be created
        glActiveTexture(GL_TEXTURE3);
        // Starting at 0 makes the loop run at least once; it stops once glGenTextures gives a
        // positive name or after 10 tries.
        textureHandles[0] = 0;
        // Retry until a valid texture name is generated, at most 10 times
        for (int i = 0; textureHandles[0] <= 0 && i < 10; i++) {
            glGenTextures(1, textureHandles, 0);
        }
        glBindTexture(GL_TEXTURE_2D, textureHandles[0]);
        // Linear filtering when scaling
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        // And the texture is clamped (none repeated)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
    }

    /**
     * Solves for the second derivative of a natural cubic spline at each point. Each interior row
     * holds the tridiagonal equation built from the x gaps to its neighbours, with the slope
     * change across that point on the right side. The first and last rows pin the end values to 0.
     * Points need strictly increasing x, since equal x values make the slope divisions non-finite.
     * Returns null for fewer than two points.
     */
    public static ArrayList<Double> computeSplineCoefficients(Point[] points) {
        int n = points.length;
        if (n <= 1) {
            // We cannot compute an interpolation of one point
            return null;
        }

        // Each row stores the sub-diagonal, diagonal and super-diagonal in columns 0, 1 and 2.
        double[][] matrix = new double[n][3];
        double[] result = new double[n];
        matrix[0][1] = 1;
        matrix[0][0] = 0;
        matrix[0][2] = 0;
        for (int i = 1;
             i < n - 1; i++) {
            Point p1 = points[(i - 1)];
            Point p2 = points[i];
            Point p3 = points[(i + 1)];

            matrix[i][0] = ((p2.x - p1.x) / 6.0D);
            matrix[i][1] = ((p3.x - p1.x) / 3.0D);
            matrix[i][2] = ((p3.x - p2.x) / 6.0D);
            // Worked: for (0,0), (127,127) and (255,255) this is 128/128 - 127/127 = 0, so a
            // straight line gets all-zero second derivatives.
            result[i] = ((double) (p3.y - p2.y) / (p3.x - p2.x) - (double) (p2.y - p1.y) / (p2.x - p1.x));
        }
        result[0] = 0.0D;
        result[(n - 1)] = 0.0D;

        matrix[(n - 1)][1] = 1;
        matrix[(n - 1)][0] = 0;
        matrix[(n - 1)][2] = 0;
        // solving pass1
        for (int i = 1; i < n; i++) {
            // Forward elimination clears each row's sub-diagonal using the row above.
            double k = matrix[i][0] / matrix[(i - 1)][1];
            matrix[i][1] -= k * matrix[(i - 1)][2];
            matrix[i][0] = 0;
            result[i] -= k * result[(i - 1)];
        }
        // solving pass2
        for (int i = n - 2; i >= 0; i--) {
            // Back substitution clears each super-diagonal using the row below, leaving a diagonal
            // system, so each answer is result divided by its diagonal.
            double k = matrix[i][2] / matrix[(i + 1)][1];
            matrix[i][1] -= k * matrix[(i + 1)][0];
            matrix[i][2] = 0;
            result[i] -= k * result[(i + 1)];
        }
        // return second derivative value for each point
        ArrayList<Double> output = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            output.add(Double.valueOf(result[i] / matrix[i][1]));
        }
        return output;
    }


    /**
     * Maps a curve's control points, expected in 0..1, to one offset per x: the y of the
     * interpolated curve minus x. Returns null for null or empty input.
     */
    public static ArrayList<Float> toDeltas(PointF[] pointFs) {
        if (pointFs == null || pointFs.length <= 0) {
            return null;
        }

        // Sorts a copy by x, so the caller's array keeps its order; the spline code needs
        // increasing x.
        PointF[] pointArrCopy = pointFs.clone();
        Arrays.sort(pointArrCopy, new Comparator<PointF>() {
            @Override
            public int compare(PointF p1, PointF p2) {
                if (p1.x < p2.x) {
                    return -1;
                }

                return p1.x > p2.x ? 1 : 0;
            }
        });

        // Get the points
        Point[] points = new Point[pointArrCopy.length];
        for (int i = 0; i < pointFs.length; i++) {
            PointF f = pointArrCopy[i];
            // Scaling truncates, so 0.5 becomes 127 and 1.0 becomes 255.
            points[i] = new Point((int)(f.x * 255.0F), (int)(f.y * 255.0F));
        }

        ArrayList<Point> curve = interpolateCurve(points);

        // ensure the curve is always defined right to the edge
        int minimumXPoint = curve.get(0).x;
        // Left of the first point the curve is filled with y 0, and right of the last point with y
        // 255, one point per missing x.
        if (minimumXPoint > 0) {
            for (int  i = minimumXPoint; i >= 0; i--) {
                curve.add(0, new Point(i, 0));
            }
        }
        int maximumXPoint = curve.get(curve.size() - 1).x;
        if (maximumXPoint < 255) {
            for (int i = maximumXPoint + 1; i <= 255; i++) {
                curve.add(new Point(i, 255));
            }
        }

        ArrayList<Float> output = new ArrayList<>(curve.size());

        // Now for each value on the x axis we can count the corresponding
        // y axis change in value and add it to the deltas.
        for (Point point2D : curve) {
            // The offset is the distance from (x, x) to (x, y), negated when y is below the
            // diagonal, which comes to y - x. For (100, 115) it is 15, and for (100, 90) it is
            // -10.
            Point diagonalPoint = new Point(point2D.x, point2D.x);
            float delta = (float) Math.sqrt(
                    Math.pow(diagonalPoint.x - point2D.x, 2) +
                            Math.pow(diagonalPoint.y - point2D.y, 2)
            );
            if (diagonalPoint.y > point2D.y) {
                delta = -delta;
            }
            output.add(Float.valueOf(delta));
        }
        return output;
    }

    /**
     * Samples the spline between each pair of neighbouring points at every integer x from the left
     * point up to, but not including, the right one. Each sample uses the segment's end values and
     * second derivatives. With a single point it returns that point alone.
     */
    public static ArrayList<Point> interpolateCurve(Point[] points) {
        ArrayList<Double> splineCoefficients = computeSplineCoefficients(points);
        if (splineCoefficients == null) {
            // A single point has no spline, so the curve is just that point
            return new ArrayList<>(Arrays.asList(points));
        }
        int i = splineCoefficients.size();
        if (i < 1) {
            return null;
        }
        double[] d = new double[i];
        for (int j = 0; j < i; j++) {
            d[j] = splineCoefficients.get(j).doubleValue();
        }
        ArrayList<Point> output = new ArrayList<>(i + 1);
        for (int k = 0; k < i - 1; k++) {
            Point start = points[k];
            Point end = points[(k + 1)];
            for (int m = start.x; m < end.x; m++) {
                double t = (double) (m - start.x) / (end.x - start.x);
                double a = 1.0D - t;
                double b = t;
                double h = end.x - start.x;
                // Linear interpolation between the segment ends, plus a correction weighted by the
                // two second derivatives that vanishes at t 0 and t 1.
                double currentY = a * start.y + b * end.y + h * h / 6.0D * (
                        (a * a * a - a) * d[k] + (b * b * b - b) * d[(k + 1)]
                );

                // Clamped to 0..255 and rounded so each sample fits a byte.
                if (currentY > 255.0D) {
                    currentY = 255.0D;
                } else if (currentY < 0.0D) {
                    currentY = 0.0D;
                }
                output.add(new Point(m, (int)Math.round(currentY)));
            }
        }
        // The loop never emits the last point's own x. When the samples cover exactly 255 x
        // values, as for points spanning 0 to 255, the end point is appended to reach 256.
        if (output.size() == 255) {
            output.add(points[(points.length - 1)]);
        }
        return output;
    }

    /**
     * In onBeforeDraw, setting blue is the step that completes all four offset lists, so its
     * upload is the first to go through.
     */
    public void setBlueCurve(PointF[] blueCurvePoints) {
        bluePoints = blueCurvePoints;
        blueDeltas = toDeltas(blueCurvePoints);
        uploadCurveTexture();
    }


}
