/*
 * Turns touches on the camera root view into camera gestures: pinch zoom, a vertical drag that
 * sets exposure through the focus view, tap to focus, single taps passed to the activity, and
 * horizontal swipes that switch mode. onEnter installs the touch listener and adds the focus view,
 * and it must run before any touch is handled because most handlers use focusView. onTouchEvent
 * tracks each gesture in touchMode, downPoint and touchDownTime from ACTION_DOWN onward. It
 * decides the gesture on ACTION_UP. Numbered modes can be switched off through the list that
 * isModeAllowed checks.
 */
package com.weltetec.xt.activity.camera.module;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.math.MathUtils;

import butterknife.BindView;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.camera.CameraActivity;
import app.billing.EventReporter;
import app.util.GeometryUtil;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import com.weltetec.xt.util.HitTestUtils;
import com.weltetec.xt.view.XConstraintLayout;
import com.weltetec.xt.view.camera.CameraFocusView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraTouchModule extends CameraModule {
    // 0: none, 5: brightness drag, 6: pinch zoom
    private int touchMode = 0;
    /**
     * Finger positions for pinch zoom; their distance is compared with startSpan on each move.
     */
    private final PointF pointerOne = new PointF();
    private final PointF pointerTwo = new PointF();
    /**
     * Where the current gesture began; used for the slop, tap and swipe distance checks.
     */
    private final PointF downPoint = new PointF();
    /**
     * Previous position during a vertical drag, so each move adjusts brightness only by its own
     * delta.
     */
    private final PointF lastPoint = new PointF();
    /**
     * Finger distance at the last applied zoom step; it is moved forward after each step, so zoom
     * follows the change between steps.
     */
    private float startSpan = -1f;
    /**
     * Last exposure sent to the camera; starting at -1 means the first progress of 0 or more
     * differs by over 0.1 and is always applied.
     */
    private float brightness = -1f;
    private long touchDownTime;
    private CameraFocusView focusView;
    /**
     * Keeps the brightness event to one report per focus; focusAt resets it.
     */
    private boolean focusLogged;
    private boolean zoomLogged;
    /**
     * Starts true so touches are swallowed until onActive; any visibility change blocks them
     * again.
     */
    private boolean touchDisabled = true;
    /**
     * Last zoom shown on the label, set only inside showZoomText and read when a capture is saved.
     */
    private float zoomRatio = 1f;
    @BindView(R.id.tv_focal_length)
    TextView tvFocalLength;

    // modes listed here are disabled
    private final List<Integer> allowedModes = new ArrayList<>();

    public CameraTouchModule(CameraActivity activity) {
        super(activity);
    }

    /**
     * Resets only the label to 1.0x and does not call the camera controller.
     */
    public void resetZoom() {
        showZoomText(1f);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        activity.rootView.setXTouchListener(touchListener);
        addFocusView();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        touchDisabled = true;
    }

    @Override
    public void onActive(boolean firstTime) {
        super.onActive(firstTime);
        showZoomText(1f);
        touchDisabled = false;
    }

    @Override
    public void onCaptureSave() {
        super.onCaptureSave();
        // Picks one of four events by lens and by whether the displayed zoom is below 2; a zoom of
        // exactly 2.0 counts as "2more". Nothing is reported when there is no controller.
        if (cameraController != null && cameraController.isFrontCamera()) {
            if (zoomRatio < 2f) {
                EventReporter.report("cam_front_focus_1to2_save", "4.6.0");
            } else {
                EventReporter.report("cam_front_focus_2more_save", "4.6.0");
            }
        } else if (cameraController != null && !cameraController.isFrontCamera()) {
            if (zoomRatio < 2f) {
                EventReporter.report("cam_rear_focus_1to2_save", "4.6.0");
            } else {
                EventReporter.report("cam_rear_focus_2more_save", "4.6.0");
            }
        }
    }

    @OnClick({R.id.tv_focal_length})
    void onClickFocalLengthBtn() {
        // Clicks less than 400 ms apart are dropped.
        if (ClickThrottle.isFastClick(400L)) {
            return;
        }
        // The callback receives the ratio the controller applied, and the label shows that value.
        cameraController.setZoom(-1f, ratio -> {
            showZoomText(ratio);
        });
        logDefaultFocus();
    }

    void setDisabledModes(Integer... modes) {
        // With no arguments every mode stays in the list.
        if (modes == null) {
            modes = new Integer[]{};
        }
        // Fills the list with modes 1 to 6 and then takes out the ones passed. Because
        // isModeAllowed treats listed modes as off, only the passed modes stay enabled.
        allowedModes.clear();
        allowedModes.add(2);
        allowedModes.add(3);
        allowedModes.add(1);
        allowedModes.add(4);
        allowedModes.add(5);
        allowedModes.add(6);
        // The argument is an Integer, so remove(Object) removes by value and not by index; a value
        // not in the list is ignored.
        for (Integer mode : modes) {
            allowedModes.remove(mode);
        }
    }

    void setAllowedModes(Integer... modes) {
        // Puts exactly the passed modes in the list; null gives an empty list, which turns every
        // mode on.
        if (modes == null) {
            modes = new Integer[]{};
        }
        allowedModes.clear();
        allowedModes.addAll(Arrays.asList(modes));
    }

    private final XConstraintLayout.XTouchListener touchListener = new XConstraintLayout.XTouchListener() {
        @Override
        public boolean onTouch(MotionEvent event) {
            return onTouchEvent(event);
        }

        @Override
        public void onTouchPassed(MotionEvent event) {
            // Touches the listener does not handle go to the activity.
            activity.onRootTouch(event);
        }
    };

    private boolean isTouchInSurface(MotionEvent event) {
        return HitTestUtils.isPointInView(activity.cameraSv, event.getX(), event.getY());
    }

    private boolean isTapCandidate(MotionEvent event) {
        // A tap lasts at most 160 ms and moves no more than 20 dp; a 150 ms press that moved 10 dp
        // qualifies.
        long upTouchDuration = System.currentTimeMillis() - touchDownTime;
        boolean timeIn = upTouchDuration <= 160L;
        PointF upPoint = new PointF(event.getX(), event.getY());
        float distance = GeometryUtil.distance(upPoint, downPoint);
        boolean moveIn = !(distance > ScreenUtils.dpToPx(20.0f));
        return timeIn && moveIn;
    }

    private void switchMode(int mode) {
        activity.switchByGesture(mode);
    }

    private void applyBrightness() {
        float brightness = focusView.getSeekBarProgress();
        // Exposure is sent only when progress moves more than 0.1 from the last value sent, or
        // lands exactly on 0 or 1. From 0.5, a value of 0.55 is skipped and 0.65 is applied, and
        // ending at 1 is never missed.
        if (Math.abs(this.brightness - brightness) > 0.1f
                || (GeometryUtil.isEqual(brightness, 0) && GeometryUtil.isNotEqual(this.brightness, 0))
                || (GeometryUtil.isEqual(brightness, 1) && GeometryUtil.isNotEqual(this.brightness, 1))
        ) {
            this.brightness = brightness;
            cameraController.setExposure(brightness);
        }
        // The event uses the last value sent: above 0.5 reports "more", otherwise "less".
        if (!focusLogged) {
            focusLogged = true;
            EventReporter.report(String.format("cam_brightness_%s", this.brightness > 0.5f ? "more" : "less"), "4.6.0");
        }
    }

    private void focusAt(PointF point) {
        // Converts the touch point from the focus view's coordinates to the root's, then subtracts
        // the root's top on screen.
        HitTestUtils.convertPoint(point, focusView, activity.rootView);
        int[] loc = new int[2];
        activity.rootView.getLocationOnScreen(loc);
        point.y -= loc[1];
        if (point.x > 0 || point.y > 0) {
            focusView.showAt(point.x, point.y);
        }
        // The camera gets the focus view's own focus coordinates, not the raw touch point.
        cameraController.setFocusPoint(focusView.getFocusX(), focusView.getFocusY());
        focusLogged = false;
        EventReporter.report("cam_focus_click", "4.6.0");
    }

    private void hideFocusView() {
        focusView.hide();
    }

    private boolean onTouchEvent(MotionEvent event) {
        // Returning true while disabled still consumes the event, so it is not passed on.
        if (touchDisabled) {
            return true;
        }
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch only when no other gesture is under way.
                if (!isModeAllowed(6))
                    break;
                if (touchMode == 0 || touchMode == 6) {
                    touchMode = 6;
                    startPinch(event);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Each new gesture resets the mode and the slop flag and stores its start point
                // and time.
                touchMode = 0;
                downPoint.set(event.getX(), event.getY());
                lastPoint.set(downPoint);
                touchDownTime = System.currentTimeMillis();
                touchSlopExceeded = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored until the finger leaves the system touch slop, so small jitter
                // neither drags brightness nor ends a tap.
                if (!touchSlopExceeded) {
                    PointF curPoint = new PointF(event.getX(), event.getY());
                    float xy = GeometryUtil.distance(curPoint, downPoint);
                    int scaleTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
                    if (xy < scaleTouchSlop) {
                        // ignore moves within the touch slop
                        return true;
                    } else {
                        touchSlopExceeded = true;
                    }
                }
                // When a pinch is under way, later moves only zoom, even when mode 4 is allowed.
                if (touchMode == 6) {
                    handlePinch(event);
                } else if (isModeAllowed(4)) {
                    handleVerticalDrag(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Release is checked in this order: the end of a pinch, a single tap for the
                // activity, a tap or drag on the focus view, then a swipe. The first handler that
                // takes the event ends the chain, and the swipe needs both modes 2 and 3 allowed.
                if (touchMode == 6) {
                    break;
                } else if (isModeAllowed(1) && handleEdgeRelease(event)) {
                    break;
                } else if (isModeAllowed(4) && handleTapRelease(event)) {
                    break;
                } else if (isModeAllowed(3)
                        && isModeAllowed(2)
                        && handleSwipe(event)) {
                    break;
                }
                break;
        }
        // Every event is reported as consumed.
        return true;
    }

    /**
     * Set once a move passes the touch slop; cleared on ACTION_DOWN.
     */
    private boolean touchSlopExceeded;

    private void applyZoom(float ratio) {
        // The label shows the ratio the controller reports back, not the ratio that was requested.
        cameraController.setZoom(ratio, r -> {
            showZoomText(r.floatValue());
        });
    }

    @SuppressLint("DefaultLocale")
    private void showZoomText(float ratio) {
        // The label is posted to the UI thread and skipped once the module is released, because
        // controller callbacks may arrive on other threads.
        activity.runOnUiThread(() -> {
            if (isReleased()) {
                return;
            }
            // One decimal place: a ratio of 2.0 shows "2.0x".
            String tip = String.format("%.1fx", ratio);
            tvFocalLength.setText(tip);
            zoomRatio = ratio;
        });
    }

    private boolean isModeAllowed(int mode) {
        // Membership means off: a listed mode is not allowed.
        return !allowedModes.contains(mode);
    }

    private void logDefaultFocus() {
        if (cameraController != null && cameraController.isFrontCamera()) {
            EventReporter.report("cam_front_focus_default_1", "4.6.0");
        } else if (cameraController != null && !cameraController.isFrontCamera()) {
            EventReporter.report("cam_rear_focus_default_1", "4.6.0");
        }
    }

    private boolean handleSwipe(MotionEvent event) {
        // Only a gesture that was neither a pinch nor a brightness drag can be a swipe.
        if (touchMode != 0) {
            return false;
        }
        long upTouchDuration = System.currentTimeMillis() - touchDownTime;
        boolean timeIn = upTouchDuration <= 500L;
        float distance = event.getX() - downPoint.x;
        // A swipe must cover at least 40 dp across within 500 ms; vertical movement is not
        // checked.
        boolean moveIn = !(Math.abs(distance) < ScreenUtils.dpToPx(40.0f));
        if (timeIn && moveIn) {
            // Rightward movement, a positive distance, switches to mode 2 and leftward to mode 3.
            if (distance > 0) {
                // left to right
                switchMode(2);
            } else {
                // right to left
                switchMode(3);
            }
            return true;
        }
        return false;
    }

    private boolean handleVerticalDrag(MotionEvent event) {
        // Dragging works only while the focus view is showing and one finger is down; it sets
        // touchMode to 5, so the release hides the view.
        if (focusView.isShowing() && event.getPointerCount() <= 1) {
            touchMode = 5;
            // Upward movement gives a positive delta scaled by 0.6; a 50 px move upward adjusts
            // progress by 30.
            float distance = (lastPoint.y - event.getY()) * .6f;
            focusView.adjustProgress(distance);
            lastPoint.set(event.getX(), event.getY());
            applyBrightness();
            return true;
        }
        return false;
    }

    private boolean handleTapRelease(MotionEvent event) {
        // After a brightness drag the release only hides the focus view.
        if (touchMode == 5) {
            hideFocusView();
            return true;
        } else if (isTapCandidate(event) && isTouchInSurface(event)) {
            PointF point = new PointF(event.getX(), event.getY());
            focusAt(point);
            hideFocusView();
            return true;
        }
        return false;
    }

    private boolean handleEdgeRelease(MotionEvent event) {
        if (touchMode == 0 && isTapCandidate(event)) {
            // The activity decides whether it took the tap and is told whether the tap hit the
            // surface.
            return activity.onSingleTap(isTouchInSurface(event));
        }
        return false;
    }

    private void startPinch(MotionEvent event) {
        int i = event.getActionIndex();
        // The pointer that just went down fills one of the two slots, and the span is measured
        // from both stored points.
        if (i == 0) {
            pointerOne.set(event.getX(), event.getY());
        } else if (i == 1) {
            pointerTwo.set(event.getX(i), event.getY(i));
        }
        startSpan = GeometryUtil.distance(pointerOne, pointerTwo);
        zoomLogged = false;
    }

    private void handlePinch(MotionEvent event) {
        // Nothing happens once fewer than two fingers remain.
        if (event.getPointerCount() < 2) {
            return;
        }
        pointerOne.set(event.getX(0), event.getY(0));
        pointerTwo.set(event.getX(1), event.getY(1));
        float span = GeometryUtil.distance(pointerOne, pointerTwo);
        float ratio = span / startSpan;
        // Changes under 0.5 % are ignored and the start span is kept, so slow movement adds up
        // until it passes the threshold. From 200 px, 200.5 px is skipped and 260 px gives a ratio
        // of 1.3.
        if (Math.abs(1 - ratio) > 0.005f) {
            // Each step is limited to between 0.9 and 1.1, so the 1.3 above is sent as 1.1.
            ratio = MathUtils.clamp(ratio, 0.9f, 1.1f);
            applyZoom(ratio);
            // The next step is measured from the span of this step.
            startSpan = span;
        }
        // Only the direction of the first move is logged for each pinch; startPinch resets the
        // flag.
        if (!zoomLogged) {
            zoomLogged = true;
            EventReporter.report(String.format("cam_focus_zoom%s", ratio > 1 ? "in" : "out"), "4.6.0");
        }
    }

    private void addFocusView() {
        focusView = new CameraFocusView(activity);
        // A size of 0 with all four sides constrained to the camera surface makes the focus view
        // fill the surface bounds.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                0, 0);
        layoutParams.topToTop = activity.cameraSv.getId();
        layoutParams.bottomToBottom = activity.cameraSv.getId();
        layoutParams.startToStart = activity.cameraSv.getId();
        layoutParams.endToEnd = activity.cameraSv.getId();
        activity.rootView.addView(focusView, layoutParams);
    }

}
