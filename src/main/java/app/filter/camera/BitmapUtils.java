package app.filter.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import c.e.b.k2;

import java.nio.ByteBuffer;

public class BitmapUtils {

    /**
     * The rotation is applied before the horizontal flip. When a new bitmap is made, the input is
     * recycled, so callers must use only the returned one.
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

    /**
     * Sizes the buffer from the total remaining bytes of all planes, then copies them end to end
     * and decodes. decodeByteArray returns null if the bytes are not a decodable image.
     */
    public static Bitmap imageProxyToBitmap(k2 image) {
        k2.a_2[] planes = image.l();
        int remaining = 0;
        for (k2.a_2 plane : planes) {
            remaining += plane.e().remaining();
        }
        ByteBuffer buffer = ByteBuffer.allocate(remaining);
        for (k2.a_2 plane : image.l()) {
            buffer.put(plane.e());
        }
        byte[] bytes = buffer.array();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
