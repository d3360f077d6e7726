/*
 * Hosts a fixed-size ColorPickerView child that the user can drag around inside the displayed
 * image area, and reports its centre through ColorPickerListener. At touchDown the hit test fixes
 * the dragging flag, and every later event of that gesture is routed by it. Drags move the picker
 * by the delta since the previous event and report start, move and end. Other touches go to
 * transformView, and a short, still tap there also raises onClick.
 */
package com.weltetec.xt.view.manual;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.weltetec.xt.view.ColorPickerView;

import app.util.GeometryUtil;
import app.util.ScreenUtils;

public class ColorPickerControlView extends BaseControlView {

    /**
     * Picker size is 90dp converted to pixels once per instance; the width and height getters
     * return these values, not the measured size.
     */
    public int pickerWidth = ScreenUtils.dpToPx(90);
    public int pickerHeight = ScreenUtils.dpToPx(90);
    public ColorPickerView colorPickerView;

    /**
     * Chosen in touchDown and left unchanged until the gesture ends, so a drag that starts on the
     * picker never falls back to transformView.
     */
    public boolean dragging;
    public long pressTime;
    public PointF centerPoint = new PointF();
    /**
     * Holds the centre last reported, so onDragMove fires only when the centre really changes, for
     * example not while it is pinned against an edge.
     */
    public PointF lastCenterPoint = new PointF();
    public ColorPickerListener colorPickerListener;
    /**
     * During a drag this is overwritten on each move, so it holds the previous event position;
     * otherwise it keeps the down position for the tap test in touchUp.
     */
    public PointF touchDownPoint = new PointF();
    public RectF validBounds = new RectF();

    public ColorPickerControlView(Context context) {
        this(context, null);
    }

    public ColorPickerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The picker is created and added during construction, so colorPickerView is non-null for
        // every other method.
        initColorPickerView(context);
    }

    @Override
    public void touchCancel(MotionEvent event) {
        // A cancelled drag is finished like a lift, so the listener still receives onDragEnd.
        if (dragging) {
            touchUp(event);
        } else if (transformView != null) {
            transformView.touchCancel(event);
        }
    }

    @Override
    public boolean touchDown(MotionEvent event) {
        touchDownPoint.set(event.getX(), event.getY());
        // Edges count as inside; the test uses the picker's current translated position, not its
        // layout position.
        dragging = isTouchInsidePicker(event.getX(), event.getY());

        if (dragging) {
            if (colorPickerListener != null) {
                updateCenterPoint();
                colorPickerListener.onDragStart(centerPoint.x, centerPoint.y);
                // Seeds the last centre so that the first move reports only if the centre has
                // changed.
                lastCenterPoint.set(centerPoint);
            }
        } else {
            // Recorded only for touches that miss the picker; touchUp compares it against 200 ms
            // to detect a tap.
            pressTime = System.currentTimeMillis();
            if (transformView != null) {
                transformView.onTouchEvent(event);
            }
        }
        // Always consumes the down event so that the rest of the gesture is delivered here.
        return true;
    }

    @Override
    public void touchMove(MotionEvent event) {
        if (!dragging) {
            if (transformView != null) {
                transformView.onTouchEvent(event);
            }
            return;
        }

        // Worked example: previous point (100,100), event at (110,95), picker at (50,50) gives a
        // target of (60,45) before clamping.
        float dx = event.getX() - touchDownPoint.x;
        float dy = event.getY() - touchDownPoint.y;
        float targetX = colorPickerView.getX() + dx;
        float targetY = colorPickerView.getY() + dy;

        float width = colorPickerView.getWidth();
        float height = colorPickerView.getHeight();

        // When no display rect is available the move is dropped and touchDownPoint keeps its old
        // value, so the next delta also includes this movement.
        if (!this.transformHelper.copyDisplayRect(validBounds)) {
            return;
        }

        // The allowed area is the display rect cut to this view's own bounds.
        float left = Math.max(0, validBounds.left);
        float right = Math.min(getWidth(), validBounds.right);
        float top = Math.max(0, validBounds.top);
        float bottom = Math.min(getHeight(), validBounds.bottom);

        // Only the picker's centre is clamped, so up to half the picker can hang outside. Example:
        // width 270, left 0, targetX -200 puts the centre at -65, so targetX becomes -135.
        if (targetX + width / 2f < left) {
            targetX = left - width / 2f;
        } else if (targetX + width / 2f > right) {
            targetX = right - width / 2f;
        }

        if (targetY + height / 2f < top) {
            targetY = top - height / 2f;
        } else if (targetY + height / 2f > bottom) {
            targetY = bottom - height / 2f;
        }

        colorPickerView.setX(targetX);
        colorPickerView.setY(targetY);

        touchDownPoint.set(event.getX(), event.getY());

        if (colorPickerListener != null) {
            updateCenterPoint();
            // PointF.equals compares exact float coordinates.
            if (!centerPoint.equals(lastCenterPoint)) {
                colorPickerListener.onDragMove(centerPoint.x, centerPoint.y);
            }
            lastCenterPoint.set(centerPoint);
        }
    }

    @Override
    public void pointerDown(MotionEvent event) {
        // A second finger ends an active drag as if it were lifted.
        if (dragging) {
            touchUp(event);
        } else if (transformView != null) {
            transformView.pointerDown(event);
        }
    }

    @Override
    public void twoPointerMove(MotionEvent event) {
        if (!dragging) {
            if (transformView != null) {
                transformView.onTouchEvent(event);
            }
        }
    }

    @Override
    public void pointerUp(MotionEvent event) {
        if (!dragging && transformView != null) {
            transformView.onTouchEvent(event);
        }
    }

    @Override
    public void touchUp(MotionEvent event) {
        if (!dragging) {
            // A tap is less than 5 px of travel within 200 ms. Example: down at t=1000 and up at
            // t=1150 after 3 px fires onClick, and the event is still passed to transformView
            // afterwards.
            if (GeometryUtil.distance(touchDownPoint.x, touchDownPoint.y, event.getX(), event.getY()) < 5 && System.currentTimeMillis() - pressTime < 200) {
                if (colorPickerListener != null) {
                    colorPickerListener.onClick();
                }
            }
            if (transformView != null) {
                transformView.onTouchEvent(event);
            }
        } else {
            if (this.colorPickerListener != null) {
                dragging = false;
                // Reports the final centre in this view's coordinates.
                updateCenterPoint();
                colorPickerListener.onDragEnd(centerPoint.x, centerPoint.y);
            }
        }
    }

    public final void initColorPickerView(Context context) {
        colorPickerView = new ColorPickerView(context);
        ConstraintLayout.LayoutParams constraintLayoutParams = new ConstraintLayout.LayoutParams(pickerWidth, pickerHeight);
        // Constraining all four sides to the parent centres the picker in the initial layout.
        constraintLayoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        constraintLayoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        constraintLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        constraintLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        colorPickerView.setLayoutParams(constraintLayoutParams);
        addView(colorPickerView);
    }

    public final boolean isTouchInsidePicker(float x, float y) {
        return x >= colorPickerView.getX() && x <= colorPickerView.getX() + colorPickerView.getWidth()
                && y >= colorPickerView.getY() && y <= colorPickerView.getY() + colorPickerView.getHeight();
    }

    public void centerColorPicker() {
        // Centres the picker within this view; this needs both views to be laid out, because
        // before layout both sizes are 0.
        colorPickerView.setX((getWidth() - colorPickerView.getWidth()) / 2f);
        colorPickerView.setY((getHeight() - colorPickerView.getHeight()) / 2f);
    }

    public final void updateCenterPoint() {
        centerPoint.set(colorPickerView.getX() + colorPickerView.getWidth() / 2f, colorPickerView.getY() + colorPickerView.getHeight() / 2f);
    }

    public int getColorPickerViewHeight() {
        return pickerHeight;
    }

    public int getColorPickerViewWidth() {
        return pickerWidth;
    }

    public void setColor(int color) {
        // Setting a colour also turns on colour display.
        colorPickerView.setShowColor(true);
        colorPickerView.setColor(color);
    }

    public void setColorPickerListener(ColorPickerListener colorPickerListener) {
        this.colorPickerListener = colorPickerListener;
    }

    public void setShowColor(boolean showColor) {
        colorPickerView.setShowColor(showColor);
    }

    /**
     * Every coordinate passed here is the picker's centre in this view's coordinate space.
     */
    public interface ColorPickerListener {
        void onDragStart(float x, float y);

        void onDragMove(float x, float y);

        void onDragEnd(float x, float y);

        void onClick();
    }
}
