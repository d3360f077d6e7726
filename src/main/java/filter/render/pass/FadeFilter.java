/*
 * Builds tone curves for a fade look and applies them on the GPU through a 256x1 lookup texture.
 * Each curve is a set of control points in [0, 1]; computeDeltas sorts them, scales them to
 * 0..255, fits a natural cubic spline with computeSplineSecondDerivatives and interpolateCurve,
 * and stores each level's signed offset from the identity line. uploadCurveTexture adds each
 * channel's offsets to the master offsets to form RGBA bytes, and process draws the source
 * together with that texture into a new texture. setStrength drives contrast and the master curve
 * from a single progress value.
 */
package filter.render.pass;

import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLES20;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FadeFilter extends TwoInputFilter {
    public final float blackPoint;
    /**
     * Set by every curve setter; process re-derives the channel offsets and re-uploads the lookup
     * texture while it is true.
     */
    public boolean curvesDirty;
    public ArrayList<Float> mBlueDeltas;
    public PointF[] mBluePoints;
    /**
     * Created in process on first use at the source size, then redefined as 256x1 by
     * uploadCurveTexture; freed in release.
     */
    public GlTexture mCurveTexture;
    public ArrayList<Float> mGreenDeltas;
    public PointF[] mGreenPoints;
    /**
     * One offset per level 0..255 from computeDeltas, null until the matching setter runs, and
     * added to every channel's offsets in uploadCurveTexture.
     */
    public ArrayList<Float> mMasterDeltas;
    public PointF[] mMasterPoints;
    public ArrayList<Float> mRedDeltas;
    public PointF[] mRedPoints;
    /**
     * Uploaded as the "contrast" uniform; it stays 1 until setStrength changes it.
     */
    public float contrast;
    public int contrastLocation;
    public final float gammaLift;
    public final float highlightGain;
    public final float highlightGainBase;
    public final float highlightStrength;
    public float highlightLevel;
    public final float initialContrast;
    public final float initialSaturation;
    public final float midGain;
    public final float midGammaBoost;
    public final float midpoint;
    public float midLevel;
    public final float pivot;
    public final float shadowLift;
    /**
     * Master curve outputs at inputs 0, 0.5 and 1, which buildMidCurve turns into control points;
     * setStrength sets all three.
     */
    public float shadowLevel;

    public FadeFilter() {
        super("filter_fade_fs");
        this.initialContrast = 1.0f;
        this.highlightGain = 1.376344f;
        this.initialSaturation = 1.0f;
        this.blackPoint = 0.0f;
        this.gammaLift = 0.311828f;
        this.shadowLift = 0.0f;
        this.midpoint = 0.5f;
        this.midGain = 0.530466f;
        this.pivot = 0.5f;
        this.highlightGainBase = 1.0f;
        this.highlightStrength = 1.0f;
        this.midGammaBoost = 0.887087f;
        this.contrast = 1.0f;
        this.shadowLevel = 0.0f;
        this.midLevel = 0.5f;
        this.highlightLevel = 1.0f;
        this.curvesDirty = true;
        // All four channels start on the same identity array, and its three collinear points give
        // all-zero offsets.
        PointF[] defaultCurve = new PointF[]{new PointF(0.0f, 0.0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)};
        this.mMasterPoints = defaultCurve;
        this.mRedPoints = defaultCurve;
        this.mGreenPoints = defaultCurve;
        this.mBluePoints = defaultCurve;
    }

    public void setRedPoints(PointF[] redCurve) {
        this.mRedPoints = redCurve;
        // Offsets are recomputed right away, so the new points appear at the next texture upload.
        this.mRedDeltas = computeDeltas(redCurve);
        markCurvesDirty();
    }

    public void setMasterPoints(PointF[] masterCurve) {
        this.mMasterPoints = masterCurve;
        this.mMasterDeltas = computeDeltas(masterCurve);
        markCurvesDirty();
    }

    // Packs the per-channel curves (channel delta plus master delta) into a 256x1 RGBA lookup texture.
    public final void uploadCurveTexture() {
        // Binds the curve texture on unit 0 so that glTexImage2D below writes into it.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.mCurveTexture.getTextureId());
        // The upload is skipped when any list holds fewer than 256 offsets, which leaves the
        // texture's previous contents in place.
        if (this.mRedDeltas.size() >= 256 && this.mGreenDeltas.size() >= 256 && this.mBlueDeltas.size() >= 256 && this.mMasterDeltas.size() >= 256) {
            byte[] colorBytes = new byte[1024];
            for (int i = 0; i < 256; i++) {
                // Each byte is level i plus the channel offset plus the master offset, clamped to
                // [0, 255] before the int cast; for example, i 100 with blue offset 10 and master
                // offset -5 stores 105. Texel bytes are red, green, blue, then alpha at 255.
                colorBytes[(i * 4) + 2] = (byte) (((int) Math.min(Math.max((((float) i) + this.mBlueDeltas.get(i).floatValue()) + this.mMasterDeltas.get(i).floatValue(), 0.0f), 255.0f)) & 0xff);
                colorBytes[(i * 4) + 1] = (byte) (((int) Math.min(Math.max((((float) i) + this.mGreenDeltas.get(i).floatValue()) + this.mMasterDeltas.get(i).floatValue(), 0.0f), 255.0f)) & 0xff);
                colorBytes[(i * 4) + 0] = (byte) (((int) Math.min(Math.max((((float) i) + this.mRedDeltas.get(i).floatValue()) + this.mMasterDeltas.get(i).floatValue(), 0.0f), 255.0f)) & 0xff);
                colorBytes[(i * 4) + 3] = (byte) 255;
            }
            // This redefines the bound texture as 256x1, whatever size it was created with.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(colorBytes));
        }
    }

    public void release() {
        // Releases the base program first, then recycles the curve texture once and clears the
        // field, so a second call skips it.
        super.release();
        if (this.mCurveTexture != null) {
            this.mCurveTexture.recycle();
            this.mCurveTexture = null;
        }
    }

    public void onInit() {
        super.onInit();
        // Turns the stored control points into offsets for all four curves and marks them dirty,
        // so the first process call uploads them.
        setMasterPoints(this.mMasterPoints);
        setRedPoints(this.mRedPoints);
        setGreenPoints(this.mGreenPoints);
        setBluePoints(this.mBluePoints);
        this.contrastLocation = GLES20.glGetUniformLocation(this.program, "contrast");
    }

    public void setUniforms() {
        super.setUniforms();
        setFloat(this.contrastLocation, this.contrast);
    }

    // Natural cubic spline: solves the tridiagonal system for the second derivatives at each point.
    public final ArrayList<Double> computeSplineSecondDerivatives(Point[] points) {
        int N = points.length;
        if (N <= 1) {
            return null;
        }
        // Each row holds the sub-, main and super-diagonal entries of the tridiagonal system in
        // columns 0, 1 and 2.
        double[][] matrix = (double[][]) Array.newInstance(Double.TYPE, new int[]{N, 3});
        double[] result = new double[N];
        // The first and last rows are identity rows with right side 0, which forces a zero second
        // derivative at both ends, the natural-spline condition.
        matrix[0][1] = 1.0d;
        matrix[0][0] = 0.0d;
        matrix[0][2] = 0.0d;
        for (int i = 1; i < N - 1; i++) {
            Point P1 = points[i - 1];
            Point P2 = points[i];
            Point P3 = points[i + 1];
            // Interior row i holds (x_i - x_(i-1))/6, (x_(i+1) - x_(i-1))/3 and (x_(i+1) - x_i)/6,
            // and its right side is the change in slope across point i. Two points with the same x
            // give an infinite or NaN slope here, because the division is done in double.
            matrix[i][0] = ((double) (P2.x - P1.x)) / 6.0d;
            matrix[i][1] = ((double) (P3.x - P1.x)) / 3.0d;
            matrix[i][2] = ((double) (P3.x - P2.x)) / 6.0d;
            // For (0,0), (127,127), (255,255) both slopes are 1, so the right side is 0, every
            // second derivative is 0 and the spline is the straight line y = x.
            result[i] = (((double) (P3.y - P2.y)) / ((double) (P3.x - P2.x))) - (((double) (P2.y - P1.y)) / ((double) (P2.x - P1.x)));
        }
        result[0] = 0.0d;
        result[N - 1] = 0.0d;
        matrix[N - 1][1] = 1.0d;
        matrix[N - 1][0] = 0.0d;
        matrix[N - 1][2] = 0.0d;
        // Forward elimination clears the sub-diagonal row by row and applies the same factor to
        // the right side.
        for (int i = 1; i < N; i++) {
            double k = matrix[i][0] / matrix[i - 1][1];
            matrix[i][1] = matrix[i][1] - (matrix[i - 1][2] * k);
            matrix[i][0] = 0.0d;
            result[i] = result[i] - (result[i - 1] * k);
        }
        // Back substitution clears the super-diagonal from the bottom up, leaving a diagonal
        // system, so each second derivative is result[i] / matrix[i][1].
        for (int i = N - 2; i >= 0; i--) {
            double k = matrix[i][2] / matrix[i + 1][1];
            matrix[i][1] = matrix[i][1] - (matrix[i + 1][0] * k);
            matrix[i][2] = 0.0d;
            result[i] = result[i] - (result[i + 1] * k);
        }
        ArrayList<Double> output = new ArrayList<>(N);
        for (int i = 0; i < N; i++) {
            output.add(Double.valueOf(result[i] / matrix[i][1]));
        }
        return output;
    }

    // Offset of each curve value from the identity line, for x in [0, 255].
    public final ArrayList<Float> computeDeltas(PointF[] pts) {
        if (pts == null || pts.length <= 0) {
            return null;
        }
        // Sorts a copy by x so the caller's array keeps its order; the spline requires ascending
        // x.
        PointF[] sorted = pts.clone();
        Arrays.sort(sorted, new Comparator<PointF>() {
            public int compare(PointF pt1, PointF pt2) {
                if (pt1.x < pt2.x) {
                    return -1;
                }
                if (pt1.x > pt2.x) {
                    return 1;
                }
                return 0;
            }
        });
        Point[] convertedPoints = new Point[sorted.length];
        for (int i = 0; i < pts.length; i++) {
            // Scales to 0..255 and truncates, so 0.5 becomes 127.
            convertedPoints[i] = new Point((int) (sorted[i].x * 255.0f), (int) (sorted[i].y * 255.0f));
        }
        ArrayList<Point> splinePoints = interpolateCurve(convertedPoints);
        int firstX = splinePoints.get(0).x;
        // When the first control x is above 0, levels below it are filled in at the front of the
        // list with output 0.
        if (firstX > 0) {
            for (int x = firstX; x >= 0; x--) {
                splinePoints.add(0, new Point(x, 0));
            }
        }
        int lastX = splinePoints.get(splinePoints.size() - 1).x;
        // Levels after the last control x get output 255.
        if (lastX < 255) {
            for (int x = lastX + 1; x <= 255; x++) {
                splinePoints.add(new Point(x, 255));
            }
        }
        ArrayList<Float> deltas = new ArrayList<>(splinePoints.size());
        // The distance from (x, y) to (x, x) is |y - x|, and the sign flip makes it y - x: point
        // (100, 110) gives +10 and (100, 90) gives -10. uploadCurveTexture reads list index i as
        // level i.
        for (Point originP : splinePoints) {
            Point point = new Point(originP.x, originP.x);
            float distance = (float) Math.sqrt(Math.pow((double) (point.x - originP.x), 2.0d) + Math.pow((double) (point.y - originP.y), 2.0d));
            if (point.y > originP.y) {
                distance = -distance;
            }
            deltas.add(Float.valueOf(distance));
        }
        return deltas;
    }

    /**
     * Evaluates the spline at each integer x from the first control point up to, but not
     * including, the last, adding one Point per x.
     */
    public final ArrayList<Point> interpolateCurve(Point[] points) {
        ArrayList<Double> derivativeList = computeSplineSecondDerivatives(points);
        int count = derivativeList.size();
        if (count < 1) {
            return null;
        }
        double[] derivatives = new double[count];
        for (int j = 0; j < count; j++) {
            derivatives[j] = derivativeList.get(j).doubleValue();
        }
        ArrayList<Point> list = new ArrayList<>(derivatives.length + 1);
        int j = 0;
        while (j < count - 1) {
            Point p1 = points[j];
            Point p2 = points[j + 1];
            // A segment whose two points share an x adds nothing, because this loop does not run.
            for (int x = p1.x; x < p2.x; x++) {
                double t = ((double) (x - p1.x)) / ((double) (p2.x - p1.x));
                double a = 1.0d - t;
                double b = t;
                double h = (double) (p2.x - p1.x);
                // The result blends the two endpoint ys linearly by t and adds the
                // second-derivative term scaled by h²/6. With zero derivatives, p1 (0,0), p2
                // (127,127) and x 50 give t = 50/127 and y = 50.
                double y = (((((t * ((double) p2.y)) + (a * ((double) p1.y))) + ((((((a * a) * a) - a) * derivatives[j]) + ((((b * b) * b) - b) * derivatives[j + 1])) * ((h * h) / 6.0d))) / 1.0d) / 1.0d);
                // Clamped to [0, 255] and then rounded to the nearest int.
                if (y > 255.0d) {
                    y = 255.0d;
                } else if (y < 0.0d) {
                    y = 0.0d;
                }
                list.add(new Point(x, (int) Math.round(y)));
            }
            j++;
        }
        // Control points spanning 0..255 yield exactly 255 entries here (x 0..254), and appending
        // the last control point makes 256, one per level.
        if (list.size() == 255) {
            list.add(points[points.length - 1]);
        }
        return list;
    }

    public GlTexture process(TextureManager textureManager, GlTexture sourceTexture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // Created only once; uploadCurveTexture then reshapes it to 256x1.
        if (this.mCurveTexture == null) {
            this.mCurveTexture = textureManager.createTextureSized(sourceTexture.getWidth(), sourceTexture.getHeight());
        }
        // Re-derives the red, green and blue offsets from the stored points before uploading; the
        // master offsets come from setMasterPoints, onInit or setStrength.
        if (this.curvesDirty) {
            setRedPoints(this.mRedPoints);
            setGreenPoints(this.mGreenPoints);
            setBluePoints(this.mBluePoints);
            uploadCurveTexture();
        }
        // A new output texture on every call; the caller owns it, and sourceTexture is not
        // recycled here.
        GlTexture finalTexture = textureManager.createTextureSized(sourceTexture.getWidth(), sourceTexture.getHeight());
        textureManager.bindOutput(finalTexture);
        // Draws with the output bound as render target and hands the source and curve texture ids
        // to the two-input draw.
        super.drawTwoTextures(sourceTexture.getTextureId(), this.mCurveTexture.getTextureId(), vertexBuffer, textureBuffer);
        textureManager.unbindFramebuffer();
        return finalTexture;
    }

    public final PointF[] buildMidCurve() {
        // Three master control points at inputs 0, 0.5 and 1, with the current shadow, mid and
        // highlight levels as their outputs.
        return new PointF[]{new PointF(0.0f, this.shadowLevel), new PointF(0.5f, this.midLevel), new PointF(1.0f, this.highlightLevel)};
    }

    public final void markCurvesDirty() {
        this.curvesDirty = true;
    }

    public void setBluePoints(PointF[] blueCurve) {
        this.mBluePoints = blueCurve;
        this.mBlueDeltas = computeDeltas(blueCurve);
        markCurvesDirty();
    }

    public void setGreenPoints(PointF[] greenCurve) {
        this.mGreenPoints = greenCurve;
        this.mGreenDeltas = computeDeltas(greenCurve);
        markCurvesDirty();
    }

    public void setStrength(double progress) {
        // Progress runs on a 0..100 scale. At 0, contrast is 1 and the levels are 0, 0.5 and 1,
        // the identity curve; at 100, contrast is about 1.376 and the levels are about 0.312,
        // 0.530 and 0.887, which lifts blacks and lowers whites.
        this.contrast = (float) (((0.3763439655303955d * progress) / 100.0d) + 1.0d);
        this.shadowLevel = (float) (((0.31182798743247986d * progress) / 100.0d) + 0.0d);
        this.midLevel = (float) (((0.030466020107269287d * progress) / 100.0d) + 0.5d);
        this.highlightLevel = (float) (((progress * -0.11291301250457764d) / 100.0d) + 1.0d);
        // Rebuilds the master offsets at once and marks the curves dirty for the next process
        // call.
        setMasterPoints(buildMidCurve());
    }
}
