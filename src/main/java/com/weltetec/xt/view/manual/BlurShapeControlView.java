/*
 * Lets the user drag a rectangle with one finger and resize it with a two-finger pinch. The shape
 * is kept in image pixel units in shapeRect and reported to a ShapeChangeListener as fractions of
 * imageWidth and imageHeight, both while changing and once at the end. Events are processed only
 * while respondEvent is set. A second finger switches the gesture to pinch mode until the next
 * first-finger down, and onChangeFinished fires only if the gesture actually moved or scaled the
 * shape. shapeRect and tempRect are not created here, so both must be set before any move arrives.
 */
package com.weltetec.xt.view.manual;

import android.graphics.RectF;
import android.view.MotionEvent;

import app.util.GeometryUtil;

public class BlurShapeControlView extends BaseTouchView {
    public RectF shapeRect;
    public ShapeChangeListener shapeListener;
    /**
     * Distance between the first two pointers at the previous pinch step; each step scales by the
     * ratio to it.
     */
    public float lastDistance;
    public float lastX;
    public float lastY;
    public int imageWidth;
    public int imageHeight;
    public float widthScale;
    public float heightScale;
    public boolean respondEvent;
    /**
     * Set on a second finger and cleared only at the next first-finger down, so single-finger
     * moves after a pinch do nothing.
     */
    public boolean multiTouch;
    public boolean changed;
    public RectF tempRect;

    protected BlurShapeControlView() {
        super(null);
    }

    @Override
    public void touchCancel(MotionEvent event) {
        if (shapeListener != null && changed) {
            shapeListener.onChangeFinished(getNormalizedShapeRect());
        }
    }

    @Override
    public boolean touchDown(MotionEvent event) {
        lastX = event.getX();
        lastY = event.getY();
        multiTouch = false;
        changed = false;
        return true;
    }

    @Override
    public void touchMove(MotionEvent event) {
        if (multiTouch) {
            return;
        }

        float distanceX = event.getX() - lastX;
        float distanceY = event.getY() - lastY;
        float left = shapeRect.left + distanceX;
        // The vertical drag is subtracted, so top and bottom move opposite to screen y.
        float top = shapeRect.top - distanceY;
        float right = shapeRect.right + distanceX;
        float bottom = shapeRect.bottom - distanceY;
        tempRect.set(left, top, right, bottom);

        // The rectangle may extend past each image edge by up to about 0.6 of its own size, with
        // its size unchanged. For a width of 200 in a 1000-wide image, left is held at about -120
        // or more and right at about 1120 or less.
        float maxExceedRatio = 0.59999996f;
        if (left < -tempRect.width() * maxExceedRatio) {
            left = -tempRect.width() * maxExceedRatio;
            right = left + tempRect.width();
        } else if (right > imageWidth + tempRect.width() * maxExceedRatio) {
            right = imageWidth + tempRect.width() * maxExceedRatio;
            left = right - tempRect.width();
        }

        if (top < -tempRect.height() * maxExceedRatio) {
            top = -tempRect.height() * maxExceedRatio;
            bottom = top + tempRect.height();
        } else if (bottom > imageHeight + tempRect.height() * maxExceedRatio) {
            bottom = imageHeight + tempRect.height() * maxExceedRatio;
            top = bottom - tempRect.height();
        }

        shapeRect.set(left, top, right, bottom);

        lastX = event.getX();
        lastY = event.getY();
        changed = true;
        if (shapeListener != null) {
            shapeListener.onChanging(getNormalizedShapeRect());
        }
    }

    @Override
    public void pointerDown(MotionEvent event) {
        // Uses pointers 0 and 1, so a third finger resets the baseline to the first two.
        lastDistance = GeometryUtil.distance(event.getX(), event.getY(), event.getX(1), event.getY(1));
        multiTouch = true;
    }

    @Override
    public void twoPointerMove(MotionEvent event) {
        float currentDistance = GeometryUtil.distance(event.getX(), event.getY(), event.getX(1), event.getY(1));
        float scale = currentDistance / lastDistance;
        RectF newRect = GeometryUtil.scaleAroundCenter(shapeRect, scale);
        tempRect.set(newRect);
        lastDistance = currentDistance;

        // The shorter side, scaled by widthScale or heightScale, is compared with 10% of the
        // smaller image dimension and with the larger dimension. With a 1000 by 800 image the
        // limits are 80 and 1000, so a length of 40 gives a correcting scale of 2. A scale of 0
        // marks the case where no correction is needed, and Math.max(1, ...) keeps the divisor at
        // least 1.
        double lengthInView = Math.min(tempRect.width() * widthScale, tempRect.height() * heightScale);
        float minLength = Math.min(imageWidth, imageHeight) * 0.1f;
        float maxLength = Math.max(imageWidth, imageHeight) * 1f;
        if (lengthInView < minLength) {
            scale = minLength / Math.max(1f, (float) lengthInView);
        } else if (lengthInView > maxLength) {
            scale = maxLength / Math.max(1f, (float) lengthInView);
        } else {
            scale = 0;
        }
        if (scale > 0) {
            // Replaces tempRect with the newly created rectangle instead of filling it in place.
            tempRect = GeometryUtil.scaleAroundCenter(tempRect, scale);
        }
        shapeRect.set(tempRect);
        changed = true;
        if (shapeListener != null) {
            shapeListener.onChanging(getNormalizedShapeRect());
        }
    }

    @Override
    public void pointerUp(MotionEvent event) {

    }

    @Override
    public void touchUp(MotionEvent event) {
        if (shapeListener != null && changed) {
            shapeListener.onChangeFinished(getNormalizedShapeRect());
        }
    }

    public RectF getNormalizedShapeRect() {
        // A zero or negative image size yields an empty rectangle rather than a division by zero.
        if (imageWidth <= 0 || imageHeight <= 0) {
            return new RectF(0, 0, 0, 0);
        }
        // For example, shapeRect (100, 50, 300, 250) in a 1000 by 500 image becomes (0.1, 0.1,
        // 0.3, 0.6).
        float left = shapeRect.left / imageWidth;
        float top = shapeRect.top / imageHeight;
        float width = shapeRect.width() / imageWidth;
        float height = shapeRect.height() / imageHeight;
        return new RectF(left, top, left + width, top + height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When respondEvent is false the parent dispatch is skipped entirely and false is
        // returned, so a down is refused and the gesture is not tracked.
        return respondEvent && super.onTouchEvent(event);
    }

    public void setControlListener(ShapeChangeListener l) {
        this.shapeListener = l;
    }

    /**
     * Inverse of getNormalizedShapeRect; needs imageWidth and imageHeight set first, and updates
     * shapeRect without notifying the listener.
     */
    public void setNormalizedShapeRect(RectF normalizedRect) {
        float left = normalizedRect.left * imageWidth;
        float top = normalizedRect.top * imageHeight;
        float width = normalizedRect.width() * imageWidth;
        float height = normalizedRect.height() * imageHeight;
        shapeRect.set(left, top, left + width, top + height);
    }

    public void setRespondEvent(boolean b) {
        respondEvent = b;
    }

    public interface ShapeChangeListener {
        void onChanging(RectF normalizedShapeRect);

        void onChangeFinished(RectF normalizedShapeRect);
    }
}
