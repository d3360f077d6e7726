/*
 * Runs the face landmark engine on Android bitmaps. Pixels are copied out at four bytes each,
 * packed into three-byte RGB by convertToRgb, and passed to FaceLibEngine after its models are
 * loaded from assets. computeBodyAreaRatio chains these steps: it draws the source into a bitmap
 * sized by computeScaledSize, then passes that copy to detectBodyPointsRecycle. Both of those
 * methods recycle the bitmaps they are given, so a caller must not touch the bitmap afterwards.
 */
package app.detect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Size;

import com.weltetec.xt.util.BitmapUtil;

import app.face.landmark2.FaceLibEngine;

import java.nio.ByteBuffer;

public class PoseBitmapUtil {
    /**
     * Sets the longer side to 720 and scales the other side by the aspect ratio, truncating the
     * result. For a rotation of 90 or 270 the two sides are then swapped. For example, 1000x500
     * gives 720x360, or 360x720 with rotation 90, and a portrait 500x1000 gives 360x720.
     */
    public static Size computeScaledSize(int srcW, int srcH, int rotation) {
        int dstW;
        int dstH;
        int target = 720;
        if (srcW > srcH) {
            dstW = target;
            float ratio = (float) srcW / srcH;
            dstH = (int) (target / ratio);
        } else {
            dstH = target;
            float ratio = (float) srcW / srcH;
            dstW = (int) (target * ratio);
        }
        if (rotation == 90 || rotation == 270) {
            int t = dstW;
            dstW = dstH;
            dstH = t;
        }
        return new Size(dstW, dstH);
    }

    public static float[] detectBodyPoints(Bitmap src) {
        // Returns null for any bitmap that BitmapUtil rejects, before any pixel memory is
        // allocated.
        if (!BitmapUtil.isBitmapValid(src)) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();

        // Allocates four bytes per pixel, which is the layout convertToRgb reads back.
        ByteBuffer buffer = ByteBuffer.allocate(w * h * 4);
        src.copyPixelsToBuffer(buffer);
        byte[] bytes = convertToRgb(buffer, w, h);

        FaceLibEngine.loadModelsFromAssets();
        return FaceLibEngine.processFace(bytes, w, h, 1);
    }

    public static float[] detectBodyPointsRecycle(final Bitmap src, int rotation) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        ByteBuffer buffer = ByteBuffer.allocate(w * h * 4);
        // The pixels are copied before the bitmap is recycled, because a recycled bitmap can no
        // longer be read; only w, h and the buffer are used after this point.
        src.copyPixelsToBuffer(buffer);
        if (!src.isRecycled()) {
            src.recycle();
        }
        byte[] bytes = convertToRgb(buffer, w, h);
        FaceLibEngine.loadModelsFromAssets();
        return FaceLibEngine.processFace(bytes, w, h, 1);

    }

    public static float computeBodyAreaRatio(Bitmap src, int rotation) {
        if (src == null || src.isRecycled()) {
            return 0f;
        }

        try {
            // The scaled copy is what gets analysed, so detection runs on a frame of at most 720
            // pixels per side.
            Size dstSize = computeScaledSize(src.getWidth(), src.getHeight(), rotation);
            Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
            Rect dstRect = new Rect(0, 0, dstSize.getWidth(), dstSize.getHeight());

            Bitmap scaled = Bitmap.createBitmap(dstSize.getWidth(), dstSize.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaled);
            // Draws the whole source into the whole destination rectangle, so the source is
            // stretched to the destination size.
            canvas.drawBitmap(src, srcRect, dstRect, null);
            // The caller's bitmap is consumed here. If an exception is thrown before this line,
            // the source is left unrecycled and 0 is returned.
            if (!src.isRecycled()) {
                src.recycle();
            }
                // Width and height are read now because detectBodyPointsRecycle recycles the
                // scaled bitmap.
                int w = scaled.getWidth();
                int h = scaled.getHeight();
                float[] pts = detectBodyPointsRecycle(scaled, rotation);

                float ret = 0f;
                // Values 1 to 4 are read as the two corners of a box, and its area is divided by
                // the scaled pixel count. For example, a box from (180,0) to (540,360) on a
                // 720x360 bitmap gives 129600 / 259200 = 0.5.
                if (pts != null && !(pts[0] < 1f) && pts.length >= 212) {
                    float x1 = pts[1];
                    float y1 = pts[2];
                    float x2 = pts[3];
                    float y2 = pts[4];
                    float area = (x2 - x1) * (y2 - y1);
                    float maskArea = w * h;
                    ret = area / maskArea;
                }
                return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0f;
    }

    /**
     * Keeps the first three bytes of each four-byte pixel and drops the fourth. Reads use absolute
     * indexes, so resetting the position does not affect them. The loop stops at whichever is
     * smaller, the buffer's pixel count or width*height, so a short buffer leaves zero bytes at
     * the end. array() needs a heap buffer, such as the ones allocate returns.
     */
    public static byte[] convertToRgb(ByteBuffer buffer, int width, int height) {
        buffer.position(0);
        int index = 0;
        int pixelNum = width * height;
        byte[] destArray = new byte[pixelNum * 3];
        for (int i = 0; i < buffer.array().length / 4 && i < pixelNum; i++) {
            short red = (short) buffer.get(i * 4);
            short green = (short) buffer.get(i * 4 + 1);
            short blue = (short) buffer.get(i * 4 + 2);
            destArray[index++] = (byte) (red & 0xFF);
            destArray[index++] = (byte) (green & 0xFF);
            destArray[index++] = (byte) (blue & 0xFF);
        }
        return destArray;
    }
}
