package app.common.lib.view.touch;

import android.view.MotionEvent;

/**
 * Turns one finger's touch events into press, drag start, move and release steps. A drag starts
 * once the finger has moved past the slop from where it went down; onMove then gets that start
 * point and the offset from it. Subclasses override the steps they need.
 */
public abstract class TouchListener {
    public float touchSlop = 8f;
    public float startX, startY;
    public boolean dragging;

    /** Returns true while the gesture is in progress. */
    public boolean handleEvent(MotionEvent event) {
        float x = event.getX(0);
        float y = event.getY(0);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                dragging = false;
                onPress(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - startX, y - startY) > touchSlop) {
                    dragging = true;
                    onDragStart(x, y);
                }
                if (dragging) {
                    onMove(startX, startY, x - startX, y - startY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                onRelease(x, y, event.getActionMasked() == MotionEvent.ACTION_CANCEL);
                return false;
            default:
                return true;
        }
    }

    public void onPress(float x, float y) {
    }

    public void onDragStart(float x, float y) {
    }

    public void onMove(float startX, float startY, float offsetX, float offsetY) {
    }

    public void onRelease(float x, float y, boolean isCancel) {
    }
}
