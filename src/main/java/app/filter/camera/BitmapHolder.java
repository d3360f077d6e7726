/*
 * Pairs a bitmap with its rotation; hasBitmap rejects null or recycled bitmaps.
 */
package app.filter.camera;

import android.graphics.Bitmap;

public class BitmapHolder {
    public Bitmap bitmap;
    public int rotation;

    public boolean hasBitmap() {
        return bitmap != null && !bitmap.isRecycled();
    }
}
