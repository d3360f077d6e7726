package app.common.lib.view.touch;

import android.view.MotionEvent;

/**
 * Turns one finger's events into a press, a drag start once the finger has moved past dragSlop,
 * moves as offsets from the press point, and a release. Subclasses override the hooks they need.
 */
public abstract class TouchListener {
    public float dragSlop = 10f;
    public float startX;
    public float startY;
    public boolean dragging;

    public boolean handleEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                dragging = false;
                onPress(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                float offsetX = x - startX;
                float offsetY = y - startY;
                if (!dragging) {
                    if (Math.hypot(offsetX, offsetY) < dragSlop) {
                        return true;
                    }
                    dragging = true;
                    onDragStart(startX, startY);
                }
                onMove(startX, startY, offsetX, offsetY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onRelease(x, y, event.getActionMasked() == MotionEvent.ACTION_CANCEL);
                dragging = false;
                return true;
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
