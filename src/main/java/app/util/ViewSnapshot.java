/*
 * Renders a view, scaled, into a new RGB_565 bitmap through one shared Canvas, guarded by
 * synchronized. Bitmap allocation is retried after out-of-memory errors. An ImageView showing a
 * BitmapDrawable short-circuits, and the drawable's own bitmap is returned.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class ViewSnapshot {

    /**
     * Shared across calls; each use locks on it and detaches the bitmap before releasing the lock.
     */
    public static final Canvas canvas = new Canvas();

    public static Bitmap capture(View view) {
        return captureView(view, 1.0f, false);
    }

    public static Bitmap captureView(View view, float scale, boolean keepFocus) {
        if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }
        if (!keepFocus) {
            view.clearFocus();
        }
        // Size is scaled and truncated, e.g. 1080x1920 at scale 0.5 gives 540x960. A view not yet
        // laid out has zero size and yields null.
        int imageW = (int) (view.getWidth() * scale);
        int imageH = (int) (view.getHeight() * scale);
        if (imageW > 0 && imageH > 0) {
            Bitmap snapBmp = createBitmapSafe(imageW, imageH, Bitmap.Config.RGB_565, 3);
            if (snapBmp != null) {
                synchronized (canvas) {
                    canvas.setBitmap(snapBmp);
                    canvas.save();
                    // -1 is opaque white, filled first so areas the view leaves undrawn are white.
                    canvas.drawColor(-1);
                    canvas.scale(scale, scale);
                    view.draw(canvas);
                    canvas.restore();
                    canvas.setBitmap(null);
                }
            }
            return snapBmp;
        } else {
            return null;
        }
    }

    /**
     * After each out-of-memory error it requests a GC and retries until retryCount reaches zero,
     * e.g. 3 allows four attempts before returning null.
     */
    public static Bitmap createBitmapSafe(int width, int height, Bitmap.Config config, int retryCount) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (retryCount > 0) {
                System.gc();
                return createBitmapSafe(width, height, config, retryCount - 1);
            }
            return null;
        }
    }

}
