/*
 * Serves as the base for the editing overlays. Each touch callback is forwarded unchanged to a
 * TransformView, found as the grandparent when the view is attached, and the reference is dropped
 * on detach. Subclasses call these methods through super before doing their own work, and they
 * share the lastX, lastY, pointerDown and transform helper fields kept here.
 */
package com.weltetec.xt.view.manual;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import app.beauty.menu.ZoomController;

public class BaseControlView extends BaseTouchView {
    public TransformView transformView;
    public float lastX;
    public float lastY;
    public boolean pointerDown;

    public ZoomController transformHelper;

    public BaseControlView(Context context) {
        super(context);
        // Lets onDraw run for this layout; the overlays draw their guides in onDraw.
        setWillNotDraw(false);
    }

    public BaseControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    private void findTransformView() {
        try {
            // If the grandparent is not a TransformView the cast throws and the exception is
            // swallowed, so transformView keeps its previous value and touches are simply not
            // forwarded.
            ViewParent viewGroup = getParent().getParent();
            TransformView timelineAndGLSurfaceView = (TransformView) viewGroup;
            transformView = timelineAndGLSurfaceView;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void touchCancel(MotionEvent event) {
        if (transformView != null) {
            transformView.touchCancel(event);
        }
    }

    @Override
    public boolean touchDown(MotionEvent event) {
        if (transformView != null) {
            return transformView.touchDown(event);
        } else {
            // Without a TransformView the down is still accepted, so the rest of the gesture
            // reaches this view.
            return true;
        }
    }

    @Override
    public void touchMove(MotionEvent event) {
        if (transformView != null) {
            transformView.touchMove(event);
        }
    }

    @Override
    public void pointerDown(MotionEvent event) {
        if (transformView != null) {
            transformView.pointerDown(event);
        }
    }

    @Override
    public void twoPointerMove(MotionEvent event) {
        if (transformView != null) {
            transformView.twoPointerMove(event);
        }
    }

    @Override
    public void pointerUp(MotionEvent event) {
        if (transformView != null) {
            transformView.pointerUp(event);
        }
    }

    @Override
    public void touchUp(MotionEvent event) {
        if (transformView != null) {
            transformView.touchUp(event);
        }
    }

    @Override
    public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        super.attachViewToParent(child, index, params);
    }

    /**
     * Fit scale on the y axis, or 1 when no helper is set.
     */
    public float getCurrentScale() {
        if (transformHelper == null) {
            return 1f;
        }
        return transformHelper.getFitScaleY();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        findTransformView();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Re-resolved on the next attach, so events are not forwarded to a view this one has left.
        transformView = null;
    }

    public void setTransformHelper(ZoomController transformHelper) {
        this.transformHelper = transformHelper;
    }

    /**
     * Hook for subclasses that hold bitmaps; does nothing here.
     */
    public void recycle() {

    }
}
