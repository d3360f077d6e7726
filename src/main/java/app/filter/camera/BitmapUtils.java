/*
 * Turns captured image planes into a Bitmap, and rotates or mirrors bitmaps.
 */
package app.filter.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

public class BitmapUtils {

    /**
     * Rotation is applied first, then a horizontal flip. The input is recycled whenever a new
     * bitmap is returned, so callers must use only the result. For example, 640x480 at 90 degrees
     * gives 480x640.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, boolean mirror, int rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        if (mirror) {
            matrix.postScale(-1.0f, 1.0f);
        }
        Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (finalBitmap == null) {
            finalBitmap = bitmap;
        }
        if (bitmap != finalBitmap) {
            bitmap.recycle();
        }
        return finalBitmap;
    }

    public static Bitmap imageProxyToBitmap(ImageProxy image) {
        ImageProxy.PlaneProxy[] planes = image.getPlanes();
        int remaining = 0;
        for (ImageProxy.PlaneProxy plane : planes) {
            remaining += plane.getBuffer().remaining();
        }
        // put advances each plane buffer to its end. The joined bytes must be an encoded image, or
        // decodeByteArray returns null.
        ByteBuffer buffer = ByteBuffer.allocate(remaining);
        for (ImageProxy.PlaneProxy plane : image.getPlanes()) {
            buffer.put(plane.getBuffer());
        }
        byte[] bytes = buffer.array();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
