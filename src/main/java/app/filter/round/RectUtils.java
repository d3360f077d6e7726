/*
 * Holds one static rectangle helper whose empty body does nothing.
 */
package app.filter.round;

import android.graphics.RectF;

public final class RectUtils {

    public static void notifyRect(MagnifierRenderer.MagnifierListener listener, RectF rect) {
    }
}
