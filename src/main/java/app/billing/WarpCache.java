package app.billing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Size;

/**
 * The photo the crop tool works on, kept while the tool is open, and its perspective correction.
 * initCache keeps the full photo and a copy no larger than the crop view; warpImage tilts one of
 * them horizontally (correctX), vertically (correctY) and turns it in the plane (correctZ), each
 * from -1 to 1 of its largest angle, into a bitmap of the same size.
 */
public final class WarpCache {

    /** Largest tilt about the vertical axis (correctX = +-1), in degrees. */
    public static final float MAX_TILT_X = 30f;
    /** Largest tilt about the horizontal axis (correctY = +-1), in degrees. */
    public static final float MAX_TILT_Y = 30f;
    /** Largest turn in the plane (correctZ = +-1), in degrees. */
    public static final float MAX_ROTATION = 90f;
    /** Distance of the virtual camera from the image, in multiples of its longer side. */
    private static final float CAMERA_DEPTH = 2f;

    private static Bitmap source;
    private static Bitmap preview;

    private WarpCache() {
    }

    /**
     * Keeps the photo (not copied; the caller keeps it alive while the tool is open) and a copy
     * scaled down to fit viewSize, used for drawing while the user drags.
     */
    public static synchronized void initCache(Bitmap bitmap, Size viewSize) {
        releaseCache();
        source = bitmap;
        if (bitmap == null) {
            return;
        }
        preview = bitmap;
        if (viewSize != null && viewSize.getWidth() > 0 && viewSize.getHeight() > 0) {
            float scale = Math.min(viewSize.getWidth() / (float) bitmap.getWidth(), viewSize.getHeight() / (float) bitmap.getHeight());
            if (scale < 1f) {
                int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
                int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
                preview = Bitmap.createScaledBitmap(bitmap, w, h, true);
            }
        }
    }

    /** Forgets the photo; the scaled copy it made is recycled. */
    public static synchronized void releaseCache() {
        if (preview != null && preview != source && !preview.isRecycled()) {
            preview.recycle();
        }
        preview = null;
        source = null;
    }

    public static synchronized boolean hasCache() {
        return source != null;
    }

    /**
     * The cached photo (full size when full, else the view-size copy) seen through the correction,
     * in a new bitmap of the same size; null when nothing is cached. With autoFill the result is
     * zoomed about its centre until the warped photo covers the whole frame (no empty corners);
     * without it the warped photo keeps its size and the uncovered corners stay transparent.
     */
    public static synchronized Bitmap warpImage(float correctX, float correctY, float correctZ, boolean autoFill, boolean full) {
        Bitmap src = full ? source : preview;
        if (src == null || src.isRecycled()) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        Matrix matrix = buildMatrix(correctX, correctY, correctZ, w, h, autoFill);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return out;
    }

    /**
     * The transform of a w x h image for the given correction: the tilts and the turn about the
     * image centre, then, with autoFill, the zoom that makes the result cover the frame.
     */
    public static Matrix buildMatrix(float correctX, float correctY, float correctZ, int w, int h, boolean autoFill) {
        float ax = (float) Math.toRadians(clamp(correctY) * MAX_TILT_Y);
        float ay = (float) Math.toRadians(clamp(correctX) * MAX_TILT_X);
        float az = (float) Math.toRadians(clamp(correctZ) * MAX_ROTATION);
        float depth = CAMERA_DEPTH * Math.max(w, h);
        float cx = w / 2f;
        float cy = h / 2f;
        float[] src = {0f, 0f, w, 0f, w, h, 0f, h};
        float[] dst = new float[8];
        for (int i = 0; i < 4; i++) {
            float x = src[2 * i] - cx;
            float y = src[2 * i + 1] - cy;
            float z = 0f;
            // Turn in the plane, then tilt about the horizontal axis, then about the vertical one.
            float x1 = x * (float) Math.cos(az) - y * (float) Math.sin(az);
            float y1 = x * (float) Math.sin(az) + y * (float) Math.cos(az);
            float y2 = y1 * (float) Math.cos(ax) - z * (float) Math.sin(ax);
            float z2 = y1 * (float) Math.sin(ax) + z * (float) Math.cos(ax);
            float x3 = x1 * (float) Math.cos(ay) + z2 * (float) Math.sin(ay);
            float z3 = -x1 * (float) Math.sin(ay) + z2 * (float) Math.cos(ay);
            // A pinhole camera depth away from the image plane.
            float scale = depth / (depth + z3);
            dst[2 * i] = cx + x3 * scale;
            dst[2 * i + 1] = cy + y2 * scale;
        }
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(src, 0, dst, 0, 4);
        if (autoFill) {
            float fill = fillScale(matrix, w, h);
            matrix.postScale(fill, fill, cx, cy);
        }
        return matrix;
    }

    /**
     * The smallest zoom about the centre after which the transformed image rect contains the
     * whole w x h frame (1 when it already does), found by bisection.
     */
    public static float fillScale(Matrix matrix, int w, int h) {
        float[] quad = {0f, 0f, w, 0f, w, h, 0f, h};
        matrix.mapPoints(quad);
        if (coversFrame(quad, 1f, w, h)) {
            return 1f;
        }
        float lo = 1f;
        float hi = 2f;
        while (!coversFrame(quad, hi, w, h) && hi < 64f) {
            lo = hi;
            hi *= 2f;
        }
        for (int i = 0; i < 30; i++) {
            float mid = (lo + hi) / 2f;
            if (coversFrame(quad, mid, w, h)) {
                hi = mid;
            } else {
                lo = mid;
            }
        }
        return hi;
    }

    /** Whether the quad zoomed by scale about the frame centre holds the four frame corners. */
    private static boolean coversFrame(float[] quad, float scale, int w, int h) {
        float cx = w / 2f;
        float cy = h / 2f;
        float[] scaled = new float[8];
        for (int i = 0; i < 4; i++) {
            scaled[2 * i] = cx + (quad[2 * i] - cx) * scale;
            scaled[2 * i + 1] = cy + (quad[2 * i + 1] - cy) * scale;
        }
        float[] corners = {0f, 0f, w, 0f, w, h, 0f, h};
        for (int i = 0; i < 4; i++) {
            if (!insideConvex(scaled, corners[2 * i], corners[2 * i + 1])) {
                return false;
            }
        }
        return true;
    }

    /** Point in a convex quad (either winding), edges included within a small tolerance. */
    private static boolean insideConvex(float[] quad, float x, float y) {
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            float x1 = quad[2 * i];
            float y1 = quad[2 * i + 1];
            float x2 = quad[(2 * i + 2) % 8];
            float y2 = quad[(2 * i + 3) % 8];
            float cross = (x2 - x1) * (y - y1) - (y2 - y1) * (x - x1);
            if (Math.abs(cross) < 1e-3f) {
                continue;
            }
            int s = cross > 0 ? 1 : -1;
            if (sign == 0) {
                sign = s;
            } else if (s != sign) {
                return false;
            }
        }
        return true;
    }

    private static float clamp(float v) {
        return Math.max(-1f, Math.min(1f, v));
    }
}
