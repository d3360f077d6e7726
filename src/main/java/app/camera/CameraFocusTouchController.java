/*
 * Turns raw touches on the root layout into camera gestures. These are a tap that goes to menu
 * dismissal or focus, a vertical drag that moves the focus overlay's exposure seek bar, a
 * two-finger pinch that zooms, and a fast horizontal swipe reported to the activity. handleTouch
 * follows one gesture from down to up using shared fields: down point and time, last point,
 * touchMode and whether the slop was passed. A list of disabled gesture ids gates each branch, and
 * blockTouch swallows every event. Zoom and exposure changes go to the drawer, and the zoom label
 * is updated on the UI thread.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.math.MathUtils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.view.XConstraintLayout;
import com.weltetec.xt.view.camera.CameraFocusView;

import app.util.ClickThrottle;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ViewPointUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraFocusTouchController extends CameraControllerBase {

    /**
     * Latest positions of the first two pointers during a pinch.
     */
    public final PointF pointer1 = new PointF();
    public final PointF pointer2 = new PointF();
    public final PointF downPoint = new PointF();
    public final PointF lastPoint = new PointF();
    /**
     * Distance at the previous applied zoom step. It is reset after each step, so every scale is
     * relative to the last one.
     */
    public float pinchStartDistance = -1f;
    public TextView focalLengthView;
    /**
     * Starts true, so touches are swallowed until onFlashChanged clears it. onBurstChanged sets it
     * again.
     */
    public boolean blockTouch = true;
    public float zoomRatio = 1.0f;
    public CameraFocusView focusView;
    public boolean focusDirty;
    /**
     * Static and set from the platform's scaled touch slop in the constructor. Movement below it
     * does not count as a move.
     */
    public static int touchSlop;
    public long touchDownTime;
    // gesture ids: 1 tap, 2 and 3 swipe, 4 focus drag, 6 pinch
    public final List<Integer> disabledGestures = new ArrayList<>();
    public boolean pinching;
    /**
     * handleTouch consumes every event. Each touch-up is also passed to the activity's menu
     * handling.
     */
    public final XConstraintLayout.XTouchListener touchListener = new XConstraintLayout.XTouchListener() {
        @Override
        public boolean handleTouch(MotionEvent ev) {
            return CameraFocusTouchController.this.handleTouch(ev);
        }

        @Override
        public void onTouchUp(MotionEvent event) {
            activity.handleMenuTouch(event);
        }
    };
    /**
     * Last exposure progress sent to the drawer. -1 means nothing has been sent yet.
     */
    public float lastProgress = -1f;
    /**
     * Set once the finger passes the touch slop after the down event.
     */
    public boolean moveStarted;
    // 0 idle, 5 focus drag, 6 pinch
    public int touchMode = 0;

    public CameraFocusTouchController(CameraActivity activity) {
        super(activity);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    @Override
    public void onShow() {
        super.onShow();
        focalLengthView = activity.hintText;
        activity.findViewById(R.id.tv_focal_length).setOnClickListener(this::onFocalLengthClick);
        activity.rootLayout.setXTouchListener(touchListener);
        setupFocusView();
    }

    @Override
    public void onBurstChanged(boolean active) {
        super.onBurstChanged(active);
        blockTouch = true;
    }

    @Override
    public void onFlashChanged(boolean isFront) {
        super.onFlashChanged(isFront);
        updateZoomText(1.0f);
        blockTouch = false;
    }

    private void onFocalLengthClick(View v) {
        onFocalLengthTap();
    }

    /**
     * Starts with ids 1 to 6 all disabled, then removes each given id. remove with an Integer
     * removes by value, not by index. Null or no arguments leaves everything disabled. Example:
     * enableGestures(4, 6) leaves 1, 2, 3 and 5 disabled.
     */
    public void enableGestures(Integer... enabled) {
        if (enabled == null) {
            enabled = new Integer[0];
        }

        disabledGestures.clear();
        disabledGestures.add(2);
        disabledGestures.add(3);
        disabledGestures.add(1);
        disabledGestures.add(4);
        disabledGestures.add(5);
        disabledGestures.add(6);

        for (Integer type : enabled) {
            disabledGestures.remove(type);
        }
    }

    /**
     * Replaces the list with exactly the given ids, so calling it with no ids enables every
     * gesture.
     */
    public void disableGestures(Integer... disabled) {
        if (disabled == null) {
            disabled = new Integer[0];
        }

        disabledGestures.clear();
        disabledGestures.addAll(Arrays.asList(disabled));
    }

    public final boolean isGestureEnabled(int gestureType) {
        return !disabledGestures.contains(gestureType);
    }

    /**
     * Applies only when no drag or pinch took place, the touch lasted at most 500 ms and it moved
     * at least 40 dp horizontally. A positive deltaX gives 2 and a negative one gives 3. Example:
     * 60 dp to the right in 300 ms gives 2.
     */
    public final boolean checkSwipe(MotionEvent ev) {
        if (touchMode != 0) {
            return false;
        }

        long duration = System.currentTimeMillis() - touchDownTime;
        float deltaX = ev.getX() - downPoint.x;
        if (duration > 500 || Math.abs(deltaX) < ScreenUtils.dpToPx(40)) {
            return false;
        }

        int direction = deltaX > 0 ? 2 : 3;
        onSwipeDirection(direction);
        return true;
    }

    /**
     * Applies only with one finger and a visible focus overlay. Moving up gives a positive delta,
     * scaled by 0.6, so 100 px up seeks by 60. lastPoint is updated so each move is measured from
     * the previous one.
     */
    public final boolean handleDrag(MotionEvent ev) {
        if (!focusView.isFocusVisible() || ev.getPointerCount() > 1) {
            return false;
        }
        touchMode = 5;
        float deltaY = (lastPoint.y - ev.getY()) * 0.6f;
        focusView.seekBy(deltaY);
        lastPoint.set(ev.getX(), ev.getY());
        syncSeekBar();
        return true;
    }

    /**
     * After a focus drag, the overlay is only scheduled to hide. Otherwise a tap inside the
     * surface view focuses at that point.
     */
    public final boolean handleDragEnd(MotionEvent ev) {
        if (touchMode == 5) {
            hideFocusView();
            return true;
        }

        if (isTap(ev) && isTouchingFocus(ev)) {
            focusAt(new PointF(ev.getX(), ev.getY()));
            hideFocusView();
            return true;
        }

        return false;
    }

    /**
     * Applies only to a tap with no drag or pinch. The activity's answer decides whether the
     * release is consumed.
     */
    public final boolean handleTapRelease(MotionEvent ev) {
        if (touchMode == 0 && isTap(ev)) {
            return activity.dismissMenusOrBack(isTouchingFocus(ev));
        }
        return false;
    }

    public final boolean handleTouch(MotionEvent ev) {
        if (blockTouch) {
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = 0;
                downPoint.set(ev.getX(), ev.getY());
                lastPoint.set(downPoint);
                touchDownTime = System.currentTimeMillis();
                moveStarted = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (isGestureEnabled(6) && (touchMode == 0 || touchMode == 6)) {
                    touchMode = 6;
                    beginPinch(ev);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves below the slop return before any state changes, so small jitter neither
                // drags nor zooms.
                if (!moveStarted) {
                    float distance = GeometryUtil.pointDistance(new PointF(ev.getX(), ev.getY()), downPoint);
                    if (distance < touchSlop) {
                        return true;
                    }
                    moveStarted = true;
                }

                if (touchMode == 6) {
                    updatePinch(ev);
                } else if (isGestureEnabled(4)) {
                    handleDrag(ev);
                }
                break;

            case MotionEvent.ACTION_UP:
                // A release that ends a pinch skips tap, focus and swipe handling.
                if (touchMode == 6) {
                    break;
                }

                // Checks run in a fixed order: tap first, then focus drag, then swipe. The swipe
                // check needs both swipe ids enabled.
                if (isGestureEnabled(1) && handleTapRelease(ev)) {
                    break;
                }

                if (isGestureEnabled(4) && handleDragEnd(ev)) {
                    break;
                }

                if (isGestureEnabled(2) && isGestureEnabled(3)) {
                    checkSwipe(ev);
                }
                break;
        }

        return true;
    }

    /**
     * Only action indices 0 and 1 update a stored point. For a third finger, the distance is
     * recomputed from the points already stored.
     */
    public final void beginPinch(MotionEvent ev) {
        int index = ev.getActionIndex();
        if (index == 0) {
            pointer1.set(ev.getX(), ev.getY());
        } else if (index == 1) {
            pointer2.set(ev.getX(index), ev.getY(index));
        }
        pinchStartDistance = GeometryUtil.pointDistance(pointer1, pointer2);
        pinching = false;
    }

    /**
     * The scale is relative to the previous step. Changes within 0.5% are ignored, and larger ones
     * are clamped to between 0.9 and 1.1. Example: going from 200 px to 250 px gives 1.25, which
     * is clamped to 1.1, and 250 becomes the new base.
     */
    public final void updatePinch(MotionEvent ev) {
        if (ev.getPointerCount() < 2) {
            return;
        }

        pointer1.set(ev.getX(), ev.getY());
        pointer2.set(ev.getX(1), ev.getY(1));
        float newDistance = GeometryUtil.pointDistance(pointer1, pointer2);
        float scale = newDistance / pinchStartDistance;
        if (Math.abs(1f - scale) > 0.005f) {
            float clamped = MathUtils.clamp(scale, 0.9f, 1.1f);
            zoomTo(clamped);
            pinchStartDistance = newDistance;
        }
        if (!pinching) {
            pinching = true;
        }
    }

    public final void onSwipeDirection(int direction) {
        activity.onSwipe(direction);
    }

    /**
     * Maps the point into the overlay's space, then subtracts the root layout's on-screen top. The
     * overlay moves unless both coordinates are at most 0. The drawer always focuses at the
     * overlay's current focus point.
     */
    public final void focusAt(PointF point) {
        ViewPointUtils.mapPointToViewSpace(point, focusView, activity.rootLayout);
        int[] location = new int[2];
        activity.rootLayout.getLocationOnScreen(location);
        float y = point.y - location[1];
        point.y = y;
        if (point.x > 0 || y > 0) {
            focusView.focusAt(point.x, y);
        }

        captureListener.focusAt(focusView.getFocusPoint().x, focusView.getFocusPoint().y);
        focusDirty = false;
    }

    public final void hideFocusView() {
        focusView.scheduleHide();
    }

    public final void zoomTo(float scale) {
        // The drawer reports the zoom it actually applied, and that value updates the label.
        captureListener.setZoom(scale, zoom -> updateZoomText((float) zoom));
    }

    /**
     * Progress is sent only when it changes by more than 0.1, or when it lands exactly on 0 or 1
     * after being elsewhere, so the ends always get through. Example: going from 0.35 to 0.4 is
     * not sent, while 0.5 is.
     */
    public final void syncSeekBar() {
        float progress = focusView.getSeekBarProgress();
        if (Math.abs(lastProgress - progress) > 0.1f
                || (GeometryUtil.isEqual(progress, 0f) && GeometryUtil.isNotEqual(lastProgress, 0f))
                || (GeometryUtil.isEqual(progress, 1f) && GeometryUtil.isNotEqual(lastProgress, 1f))) {
            lastProgress = progress;
            captureListener.setExposureProgress(progress);
        }
        if (!focusDirty) {
            focusDirty = true;
        }
    }

    public final void setupFocusView() {
        focusView = new CameraFocusView(activity);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
        params.topToTop = activity.surfaceView.getId();
        params.bottomToBottom = activity.surfaceView.getId();
        params.startToStart = activity.surfaceView.getId();
        params.endToEnd = activity.surfaceView.getId();
        activity.rootLayout.addView(focusView, params);
    }

    public void onFocalLengthTap() {
        if (ClickThrottle.isWithinInterval(400)) {
            return;
        }

        // Sends -1 to the drawer and displays the zoom it reports back.
        captureListener.setZoom(-1, zoom -> updateZoomText((float) zoom));
    }

    @SuppressLint("DefaultLocale")
    public final void updateZoomText(float zoom) {
        activity.runOnUiThread(() -> showZoomText(zoom));
    }

    /**
     * Formats to one decimal, so 2 becomes "2.0x". zoomRatio changes only when the label is
     * actually shown.
     */
    private void showZoomText(float zoom) {
        if (isActivityGone()) {
            return;
        }
        String text = String.format("%.1fx", zoom);
        focalLengthView.setText(text);
        zoomRatio = zoom;
    }

    public void resetZoom() {
        updateZoomText(1);
    }

    public final boolean isTouchingFocus(MotionEvent ev) {
        return !ViewPointUtils.isOutsideView(activity.surfaceView, ev.getX(), ev.getY());
    }

    /**
     * A tap is a release within 160 ms of the down event and at most 20 dp from it.
     */
    public final boolean isTap(MotionEvent ev) {
        long duration = System.currentTimeMillis() - touchDownTime;
        PointF currentPoint = new PointF(ev.getX(), ev.getY());
        float distance = GeometryUtil.pointDistance(currentPoint, downPoint);
        return duration <= 160 && !(distance > ScreenUtils.dpToPx(20));
    }

}
