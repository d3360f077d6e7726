/*
 * Packs lists of points into direct, native-order float buffers of x, y pairs, scaled into a
 * normalized, rect-relative or signed range, with an optional vertical flip. Writes use absolute
 * puts, so each buffer is returned with position 0 and limit at capacity, ready to read from the
 * start.
 */
package app.face.contour;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

public class PointBuffers {
    public static FloatBuffer toBuffer(List<PointF> list, float width, float height) {
        return toNormalizedBuffer(list, width, height, false);
    }

    public static FloatBuffer toNormalizedBuffer(List<PointF> list, float width, float height, boolean flipY) {
        // Each point takes two floats of 4 bytes, and an empty list gives a zero-capacity buffer.
        FloatBuffer asFloatBuffer = ByteBuffer.allocateDirect(list.size() * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int i = 0; i < list.size(); i++) {
            PointF pointF = list.get(i);
            asFloatBuffer.put(i * 2, pointF.x / width);
            float y = pointF.y / height;
            if (flipY) {
                // The flip turns y-down coordinates into y-up, so 0.25 becomes 0.75.
                y = 1.0f - y;
            }
            asFloatBuffer.put((i * 2) + 1, y);
        }
        return asFloatBuffer;
    }

    public static FloatBuffer toRectBuffer(List<PointF> list, Rect rect) {
        return toRectBufferFlipped(list, rect, false);
    }

    public static FloatBuffer toRectBufferFlipped(List<PointF> list, Rect rect, boolean flipY) {
        FloatBuffer asFloatBuffer = ByteBuffer.allocateDirect(list.size() * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        Size defaultSize = DefaultFrames.defaultSize();
        for (int i = 0; i < list.size(); i++) {
            PointF pointF = list.get(i);
            // Points are taken as fractions of the default frame size, scaled to pixels, then
            // placed relative to rect; with rect.left 100 and width 200, a pixel x of 200 becomes
            // 0.5.
            asFloatBuffer.put(i * 2, ((pointF.x * defaultSize.getWidth()) - rect.left) / rect.width());
            float height = ((pointF.y * defaultSize.getHeight()) - rect.top) / rect.height();
            if (flipY) {
                height = 1.0f - height;
            }
            asFloatBuffer.put((i * 2) + 1, height);
        }
        return asFloatBuffer;
    }

    public static FloatBuffer toNormalizedBufferFlipped(List<PointF> list, float width, float height, boolean flipY) {
        return toNormalizedBuffer(list, width, height, flipY);
    }

    public static FloatBuffer toSignedBuffer(List<PointF> list, float width, float height, boolean flipY) {
        FloatBuffer asFloatBuffer = ByteBuffer.allocateDirect(list.size() * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int i = 0; i < list.size(); i++) {
            PointF pointF = list.get(i);
            // Maps 0..width to −1..1, so x = width/2 gives 0.
            asFloatBuffer.put(i * 2, ((pointF.x / width) * 2.0f) - 1.0f);
            float y = pointF.y / height;
            if (flipY) {
                y = 1.0f - y;
            }
            asFloatBuffer.put((i * 2) + 1, (y * 2.0f) - 1.0f);
        }
        return asFloatBuffer;
    }
}
