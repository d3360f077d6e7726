/*
 * Derives eye bounds, eye size and soft mask textures from a flat landmark array of x,y pairs set
 * by setLandmarks. Each result is computed lazily on first request and cached in a field.
 * setLandmarks does not clear these caches, so reset must come before new landmarks, otherwise
 * results from the previous face are returned. A mask is the cutout polygon intersected with the
 * contour polygon, filled white on black, then eroded and Gaussian-blurred with OpenCV and
 * uploaded as a GlTexture. The eye-open checks compare the distance between two lid points against
 * a reference distance.
 */
package app.eye.retouch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.weltetec.xt.util.BitmapUtil;

import app.gl.model.GlTexture;
import app.util.GeometryUtil;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 眼部的部分数据处理
 */
public class FaceEyeMasks {
    /**
     * Landmark point indices, not array offsets; point 259 serves as the left eye centre in
     * leftEyeSizeValue.
     */
    public final int[] leftEyeContour = new int[]{
        /* 00 */ 240, 241, 242, 243, 244, 245, /* 06 */ 245, 247,
        /* 08 */ 248, 249, 250, 251, 252, 253, /* 14 */ 254, 255,
        /* 16 */ 256, 257, 258
        // center: 259
    };

    /**
     * Point indices of the outline that is intersected with the contour when building the left
     * mask.
     */
    public final int[] leftEyeCutout = new int[]{
        /* 00 */ 132, 133, 134, 135, 136, 137, /* 06 */ 138, 139,
        /* 08 */ 140, 141, 142, 143, /* 12 */ 144, 145,
        /* 14 */ 146, 147, 148, 149, /* 18 */ 150, 151,
        /* 20 */ 152, 153
    };

    /**
     * Point indices for the right eye; point 279 serves as the centre in rightEyeSizeValue.
     */
    public final int[] rightEyeContour = new int[]{
        /* 00 */ 260, 261, 262, 263, 264, 265, /* 06 */ 265, 267,
        /* 08 */ 268, 269, 270, 271, 272, 273, /* 14 */ 274, 275,
        /* 16 */ 276, 277, 278
        // center: 279
    };

    public final int[] rightEyeCutout = new int[]{
        /* 00 */ 154, 155, 156, 157, 158, 159, /* 06 */ 160, 161,
        /* 08 */ 162, 163, 164, 165, /* 12 */ 166, 167,
        /* 14 */ 168, 169, 170, 171, /* 18 */ 172, 173,
        /* 20 */ 174, 175
    };

    public RectF leftEyeRect;
    public RectF rightEyeRect;
    public GlTexture leftEyeMask;
    public GlTexture rightEyeMask;
    public float leftEyeSize;
    public float rightEyeSize;
    public float[] leftEyeCache;
    public float[] rightEyeCache;

    public float[] landmarks;

    /**
     * Points are shifted by rect.left and rect.top so the path fits a bitmap of rect's size. Each
     * quadTo uses the previous point as its control point and the current point as its end, so
     * every segment lies on the straight line between them. close joins the last point back to the
     * first.
     */
    public final Path buildPath(int[] ids, RectF rect) {
        if (landmarks == null) {
            return null;
        }
        Path path = new Path();
        for (int i = 0; i < ids.length; i++) {
            int idx = ids[i];
            PointF point = pointAt(landmarks, idx);
            if (i == 0) {
                path.moveTo(point.x - rect.left,
                    point.y - rect.top);
            } else {
                PointF last = pointAt(landmarks, ids[i - 1]);

                path.quadTo(
                    last.x - rect.left,
                    last.y - rect.top,
                    point.x - rect.left,
                    point.y - rect.top
                );
            }
        }
        path.close();
        return path;
    }

    public final PointF pointAt(float[] factors, int idx) {
        // Point idx occupies offsets 2*idx and 2*idx+1; for example, point 259 reads offsets 518
        // and 519.
        return new PointF(factors[idx * 2], factors[idx * 2 + 1]);
    }

    public final RectF boundsOf(int[] ids) {
        if (landmarks == null) {
            return null;
        }
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = Float.MIN_VALUE;
        float maxY = Float.MIN_VALUE;
        // Scans every listed point to find the minimum and maximum x and y.
        for (int idx : ids) {
            PointF point = pointAt(landmarks, idx);
            minX = Math.min(point.x, minX);
            maxX = Math.max(point.x, maxX);
            minY = Math.min(point.y, minY);
            maxY = Math.max(point.y, maxY);
        }
        return new RectF(minX, minY, maxX, maxY);
    }

    public RectF leftEyeBounds() {
        if (landmarks == null) {
            return null;
        }
        // Bounds are recomputed only when absent or empty. Negative insets grow the rectangle by
        // 16 on each side, so (100, 50, 160, 80) becomes (84, 34, 176, 96).
        if (leftEyeRect == null || leftEyeRect.isEmpty()) {
            RectF bounds = boundsOf(leftEyeContour);
            if (bounds == null) {
                return null;
            }
            bounds.inset(-16, -16);
            leftEyeRect = bounds;
        }
        return leftEyeRect;
    }

    public RectF rightEyeBounds() {
        if (landmarks == null) {
            return null;
        }
        if (rightEyeRect == null || rightEyeRect.isEmpty()) {
            RectF bounds = boundsOf(rightEyeContour);
            if (bounds == null) {
                return null;
            }
            bounds.inset(-16, -16);
            rightEyeRect = bounds;
        }
        return rightEyeRect;
    }

    // 计算所有点距离中心的距离，返回平均值
    public float leftEyeSizeValue() {
        if (landmarks == null) {
            return 0.0f;
        }
        if (leftEyeSize > 0.0f) {
            return leftEyeSize;
        }
        // Averages over the 19 points 240..258. Zero counts as not yet computed, so an eye whose
        // average is zero is recalculated on every call.
        float sum = 0.0f;

        PointF center = pointAt(landmarks, 259);
        for (int i = 240; i <= 258; i++) {
            PointF point = pointAt(landmarks, i);
            sum += GeometryUtil.pointDistance(center, point);
        }
        return leftEyeSize = (sum / (258 - 240 + 1));
    }

    public float rightEyeSizeValue() {
        if (landmarks == null) {
            return 0.0f;
        }
        if (rightEyeSize > 0.0f) {
            return rightEyeSize;
        }
        // Same averaging as the left eye, over points 260..278 around centre 279.
        float sum = 0.0f;

        PointF center = pointAt(landmarks, 279);
        for (int i = 260; i <= 278; i++) {
            PointF point = pointAt(landmarks, i);
            sum += GeometryUtil.pointDistance(center, point);
        }
        return rightEyeSize = (sum / (278 - 260 + 1));
    }

    public GlTexture leftEyeMaskBitmap() {
        if (landmarks == null) {
            return null;
        }
        // The mask is rebuilt when it was never built or its texture id is 0.
        if (leftEyeMask == null || leftEyeMask.getTextureId() == 0) {
            RectF rect = leftEyeBounds();
            float size = leftEyeSizeValue();
            if (rect == null || size <= 0.0f) {
                return null;
            }
            Path cutoutPath = buildPath(leftEyeCutout, rect);
            Path eyePath = buildPath(leftEyeContour, rect);
            if (cutoutPath == null || eyePath == null) {
                return null;
            }
            // The bitmap size truncates the float bounds.
            Bitmap mask = Bitmap.createBitmap((int) rect.width(), (int) rect.height(),
                Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mask);
            canvas.drawColor(0xFF000000);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xFFFFFFFF);
            // INTERSECT replaces cutoutPath with the area inside both outlines, which is the only
            // part painted white.
            cutoutPath.op(eyePath, Path.Op.INTERSECT);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(cutoutPath, paint);
            Mat mat = new Mat();
            Utils.bitmapToMat(mask, mat, true);

            // 腐蚀，收缩白色遮罩区域
            int spread = Math.round(size * 0.1f);
            if (spread > 0) {
                Imgproc.erode(mat, mat,
                    Imgproc.getStructuringElement(
                        Imgproc.MORPH_RECT,
                        new Size(spread, spread)
                    ));
            }
            // 高斯，消除锯齿
            spread = Math.round(size * 0.12f);
            Imgproc.GaussianBlur(mat, mat, new Size(spread * 2 + 1, spread * 2 + 1),
                spread / 3.f);
            Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(),
                Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mat, bitmap);
            // Both bitmaps are recycled once the GlTexture exists; only the texture is kept in
            // leftEyeMask.
            BitmapUtil.recycleBitmap(mask);
            leftEyeMask = new GlTexture(bitmap);
            BitmapUtil.recycleBitmap(bitmap);
        }
        return leftEyeMask;
    }

    public GlTexture rightEyeMaskBitmap() {
        if (landmarks == null) {
            return null;
        }
        // Mirrors leftEyeMaskBitmap using the right-eye bounds, size and outlines.
        if (rightEyeMask == null || rightEyeMask.getTextureId() == 0) {
            RectF rect = rightEyeBounds();
            float size = rightEyeSizeValue();
            if (rect == null || size <= 0.0f) {
                return null;
            }
            Path cutoutPath = buildPath(rightEyeCutout, rect);
            Path eyePath = buildPath(rightEyeContour, rect);
            if (cutoutPath == null || eyePath == null) {
                return null;
            }
            Bitmap mask = Bitmap.createBitmap((int) rect.width(), (int) rect.height(),
                Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mask);
            canvas.drawColor(0xFF000000);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xFFFFFFFF);
            cutoutPath.op(eyePath, Path.Op.INTERSECT);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(cutoutPath, paint);
            Mat mat = new Mat();
            Utils.bitmapToMat(mask, mat, true);

            // 腐蚀，收缩白色遮罩区域
            int spread = Math.round(size * 0.1f);
            if (spread > 0) {
                Imgproc.erode(mat, mat,
                    Imgproc.getStructuringElement(
                        Imgproc.MORPH_RECT,
                        new Size(spread, spread)
                    ));
            }
            // 高斯，消除锯齿
            spread = Math.round(size * 0.12f);
            Imgproc.GaussianBlur(mat, mat, new Size(spread * 2 + 1, spread * 2 + 1),
                spread / 3.f);
            Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(),
                Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mat, bitmap);
            BitmapUtil.recycleBitmap(mask);
            rightEyeMask = new GlTexture(bitmap);
            BitmapUtil.recycleBitmap(bitmap);
        }
        return rightEyeMask;
    }

    public boolean isLeftEyeOpen() {
        if (landmarks == null) {
            return false;
        }
        // The eye counts as open when 6 × the distance between points 72 and 73, divided by the
        // distance between points 104 and 105, exceeds 0.1. Example: a reference distance of 120
        // requires a lid gap above 2.
        PointF top = pointAt(landmarks, 72);
        PointF bottom = pointAt(landmarks, 73);
        float length = (float) Math.sqrt(Math.pow(top.x - bottom.x, 2) + Math.pow(top.y - bottom.y, 2));
        PointF left = pointAt(landmarks, 104);
        PointF right = pointAt(landmarks, 105);
        float win = (float) Math.sqrt(Math.pow(left.x - right.x, 2) + Math.pow(left.y - right.y, 2));
        return length * 6 / win > 0.1;
    }

    public boolean isRightEyeOpen() {
        if (landmarks == null) {
            return false;
        }
        // Uses points 75 and 76 against the same 104–105 reference distance as the left eye.
        PointF top = pointAt(landmarks, 75);
        PointF bottom = pointAt(landmarks, 76);
        float length = (float) Math.sqrt(Math.pow(top.x - bottom.x, 2) + Math.pow(top.y - bottom.y, 2));
        PointF left = pointAt(landmarks, 104);
        PointF right = pointAt(landmarks, 105);
        float win = (float) Math.sqrt(Math.pow(left.x - right.x, 2) + Math.pow(left.y - right.y, 2));
        return length * 6 / win > 0.1;
    }

    public void reset() {
        // Releases both mask textures and clears all cached geometry and the landmarks, so every
        // getter returns null, 0 or false until setLandmarks is called again.
        if (leftEyeMask != null && leftEyeMask.getTextureId() != 0) {
            leftEyeMask.release();
        }
        if (rightEyeMask != null && rightEyeMask.getTextureId() != 0) {
            rightEyeMask.release();
        }
        leftEyeRect = null;
        rightEyeRect = null;
        leftEyeSize = 0;
        rightEyeSize = 0;
        leftEyeCache = null;
        rightEyeCache = null;
        landmarks = null;
    }

    /**
     * Only stores the array; call reset first if cached results from earlier landmarks must be
     * dropped.
     */
    public void setLandmarks(float[] landmarks) {
        this.landmarks = landmarks;
    }
}
