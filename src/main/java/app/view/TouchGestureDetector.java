/*
 * Turns a MotionEvent stream into down, tap, up and transform callbacks for one listener. A touch
 * starts in drag mode. Once the primary pointer moves beyond touch slop, every later move reports
 * translation, plus scale and rotation when two pointers are down, each relative to the previous
 * move. handleMultiTouch and updatePointers share the pointer ids and last positions. These are
 * cleared on pointer changes, so the next move re-seeds them instead of jumping.
 */
package app.view;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TouchGestureDetector {

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_MULTI_TOUCH = 2;

    public interface TouchGestureListener {
        void onDown(float x, float y);

        void onTransform(float deltaX, float deltaY, float scale, float angle);

        void onTap(float x, float y);

        void onUp(float x, float y);

        boolean onTouch(MotionEvent touchEvent);

        void onPointerCountChanged(int count);
    }

    public final TouchGestureListener listener;
    /**
     * Scaled touch slop in pixels; a touch whose moves stay within it still counts as a tap.
     */
    public final int touchSlop;

    public int mode = MODE_NONE;

    public int pointerId1 = -1;
    public int pointerId2 = -1;

    public int pointerCount = 0;

    public final PointF downPoint = new PointF();
    public final PointF lastPoint1 = new PointF();
    public final PointF lastPoint2 = new PointF();

    public MotionEvent lastEvent;

    public TouchGestureDetector(Context context, TouchGestureListener listener) {
        this.listener = listener;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean onTouchEvent(MotionEvent event) {
        lastEvent = event;

        float x = event.getX();
        float y = event.getY();

        // The count is reported before the action is handled, so the listener already knows it
        // when the matching callback arrives.
        if (event.getPointerCount() != pointerCount) {
            pointerCount = event.getPointerCount();
            listener.onPointerCountChanged(pointerCount);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = MODE_DRAG;
                downPoint.set(x, y);
                listener.onDown(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                // The first move past slop switches the mode and seeds lastPoint1 at the current
                // position.
                if (mode == MODE_DRAG && distance(x, y, downPoint.x, downPoint.y) > touchSlop) {
                    mode = MODE_MULTI_TOUCH;
                    lastPoint1.set(x, y);
                }

                if (mode == MODE_MULTI_TOUCH) {
                    handleMultiTouch(event);
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Clearing the ids makes updatePointers re-seed from the new pointer set on the
                // next move, so a finger joining or leaving causes no jump.
                reset();
                break;

            case MotionEvent.ACTION_UP:
                listener.onUp(x, y);
                // Only a touch still in drag mode and ending within slop of its down point counts
                // as a tap; onUp fires either way.
                if (mode == MODE_DRAG && distance(x, y, downPoint.x, downPoint.y) <= touchSlop) {
                    listener.onTap(x, y);
                }
                mode = MODE_NONE;
                reset();
                break;
        }

        return listener.onTouch(event);
    }

    public final void reset() {
        pointerId1 = -1;
        pointerId2 = -1;
    }

    public final void handleMultiTouch(MotionEvent event) {
        updatePointers(event);

        if (event.getPointerCount() >= 2) {
            int idx1 = event.findPointerIndex(pointerId1);
            int idx2 = event.findPointerIndex(pointerId2);

            float x1 = event.getX(idx1);
            float y1 = event.getY(idx1);
            float x2 = event.getX(idx2);
            float y2 = event.getY(idx2);

            // Translation is the movement of the midpoint: fingers at (100,100) and (200,100)
            // after (90,100) and (190,100) give deltaX (300-280)/2 = 10.
            float deltaX = (x1 + x2 - (lastPoint1.x + lastPoint2.x)) / 2;
            float deltaY = (y1 + y2 - (lastPoint1.y + lastPoint2.y)) / 2;

            float dist = distance(x1, y1, x2, y2);
            float lastDist = distance(lastPoint1.x, lastPoint1.y, lastPoint2.x, lastPoint2.y);
            // Scale compares finger spacing, so 150 px now against 100 px before gives 1.5; angle
            // is the change in the line's direction, in radians.
            float scale = dist / lastDist;

            float angle = angle(x1, y1, x2, y2) - angle(lastPoint1.x, lastPoint1.y, lastPoint2.x, lastPoint2.y);

            listener.onTransform(deltaX, deltaY, scale, angle);

            lastPoint1.set(x1, y1);
            lastPoint2.set(x2, y2);
        } else {
            int idx = event.findPointerIndex(pointerId1);
            float x = event.getX(idx);
            float y = event.getY(idx);

            float deltaX = x - lastPoint1.x;
            float deltaY = y - lastPoint1.y;

            // A single pointer gives pure translation, with scale 1 and angle 0.
            listener.onTransform(deltaX, deltaY, 1.0f, 0f);
            lastPoint1.set(x, y);
        }
    }

    public final void updatePointers(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            int idx1 = event.findPointerIndex(pointerId1);
            int idx2 = event.findPointerIndex(pointerId2);

            // findPointerIndex returns -1 for a missing id, including the -1 set by reset, which
            // triggers re-seeding from pointers 0 and 1.
            if (idx1 < 0 || idx2 < 0) {
                pointerId1 = event.getPointerId(0);
                pointerId2 = event.getPointerId(1);

                lastPoint1.set(event.getX(0), event.getY(0));
                lastPoint2.set(event.getX(1), event.getY(1));
            }
        } else {
            // Keeps tracking the same finger while it is still down; otherwise adopts pointer 0.
            // The second id is cleared in both cases.
            if (event.findPointerIndex(pointerId1) < 0) {
                pointerId1 = event.getPointerId(0);
                lastPoint1.set(event.getX(0), event.getY(0));
            }
            pointerId2 = -1;
        }
    }

    public final float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public final float angle(float x1, float y1, float x2, float y2) {
        // atan2 gives the direction from point 2 to point 1 in radians, between -π and π.
        return (float) Math.atan2(y1 - y2, x1 - x2);
    }
}
