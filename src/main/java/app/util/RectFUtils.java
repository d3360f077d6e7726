/*
 * Computes the largest centered rectangle with a given width-to-height ratio inside a box, and
 * moves rectangles with the move clamped so they stay inside bounds.
 */
package app.util;

import android.graphics.RectF;

public class RectFUtils {
    public static RectF fitRect(float w, float h, float ratio) {
        return fitRectWithTolerance(w, h, ratio, 0);
    }

    public static RectF fitRectWithTolerance(float width, float height, float ratio, float tolerance) {
        float r = width / height;
        if (Math.abs(r - ratio) <= tolerance) {
            return new RectF(0, 0, width, height);
        }
        // The box is too narrow for the ratio: keep the full width, shrink the height and center
        // it vertically.
        if (r < ratio) {
            float transHeight = width / ratio;
            float offsetY = (height - transHeight) / 2;
            return new RectF(0, offsetY, width, offsetY + transHeight);
        } else if (r > ratio) {
            float transWidth = height * ratio;
            float offsetX = (width - transWidth) / 2;
            return new RectF(offsetX, 0, offsetX + transWidth, height);
        }
        return new RectF(0, 0, width, height);
    }

    public static void offsetRect(RectF r, float dx, float dy) {
        r.set(r.left + dx, r.top + dy,
                r.right + dx, r.bottom + dy);
    }

    public static void clampRectToBounds(RectF skeleton, float dx, float dy, RectF bounds) {
        // Each delta is limited so that no edge crosses bounds: with skeleton right at 90, bounds
        // right at 100 and dx of 25, the rectangle moves by 10.
        float tempDx = Math.min(bounds.right - skeleton.right, dx);
        tempDx = Math.max(bounds.left - skeleton.left, tempDx);
        float tempDy = Math.min(bounds.bottom - skeleton.bottom, dy);
        tempDy = Math.max(bounds.top - skeleton.top, tempDy);
        offsetRect(skeleton, tempDx, tempDy);
    }

    public static RectF arrayToRectF(float[] arr) {
        return new RectF(arr[0], arr[1], arr[2], arr[3]);
    }

}
