/*
 * Extends the highlight overlay with a movable, resizable capture frame drawn from two nine-patch
 * images, one for the top and one for the bottom of the frame. The frame stays inside a
 * caller-supplied bounds rect: setBounds centres it, one-finger drags move it, and two-finger
 * pinches change frameScale, each ending in updateFrame to recompute the two piece rects.
 * Touch-down events on the identify text or on a highlight are handled before the frame logic
 * runs. The chosen frame can be read back as a pixel rect relative to the bounds or as fractions
 * of the bounds size.
 */
package com.weltetec.xt.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;

public class IdentifyControlView extends HighlightView {
    public final PointF center = new PointF(0, 0);
    /**
     * Rects for the top and bottom frame images; together they span the frame from upperRect.top
     * to lowerRect.bottom.
     */
    public final RectF upperRect = new RectF();
    public final RectF lowerRect = new RectF();
    public final PointF touch1 = new PointF();
    public final PointF touch2 = new PointF();
    /**
     * Must be set through setBounds before anything calls updateFrame, getIdentifyRect or
     * getFormatIdentifyRect, since those read it without a null check.
     */
    public RectF bounds;
    public float lastX;
    public float lastY;

    public float lastPinchDistance;
    public boolean dragging;
    public boolean pinching;

    public NinePatch upperPatch;
    public NinePatch lowerPatch;
    /**
     * Width over height of the frame, set by loadFrameImages.
     */
    public float aspectRatio = 1;

    public CancelListener callback;

    /**
     * Multiplier on the base frame size; pinching changes it and updateFrame lowers it again when
     * the frame would not fit.
     */
    public float frameScale = 1;
    public float frameRatio = 0.5f;//宽高比

    public IdentifyControlView(Activity activity, boolean isPortrait, boolean isPhoto) {
        super(activity, R.layout.view_image_identify_control);

        // Assigned before initViews because initViews reads it to set the cancel text's
        // visibility.
        cancelVisible = isPhoto;
        initViews(isPortrait);
    }

    public TextView identifyText;
    public TextView tipText;
    public TextView cancelText;

    public boolean cancelVisible = true;

    private void onCancelClicked(View v) {
        if (callback != null) {
            callback.onCancel();
        }
    }

    public final void updateFrame() {
        float baseWidth;
        float baseHeight;
        // The base size is 40% of the limiting side: bounds of 1000x800 with aspect 0.7 give 1.25
        // > 0.7, so the base height is 320 and the base width is 224.
        if (bounds.width() * 1f / bounds.height() > aspectRatio) {
            // 比较宽
            baseHeight = bounds.height() * 0.4f;
            baseWidth = baseHeight * aspectRatio;
        } else {
            baseWidth = bounds.width() * 0.4f;
            baseHeight = baseWidth / aspectRatio;
        }
        float width = baseWidth * frameScale;
        float height = baseHeight * frameScale;

        // Clamps an oversized frame to the bounds and writes the reached scale back, so the next
        // pinch starts from the clamped size.
        if (width > bounds.width()) {
            width = bounds.width();
            height = width / aspectRatio;
            frameScale = width / baseWidth;
        } else if (height > bounds.height()) {
            height = bounds.height();
            width = height * aspectRatio;
            frameScale = height / baseHeight;
        }

        float left = center.x - width * 0.5f;
        float right = left + width;
        float top = center.y - height * 0.5f;
        float bottom = top + height;
        // Slides the frame back inside the bounds while keeping its size; the centre field itself
        // is not corrected.
        if (left < bounds.left) {
            left = bounds.left;
            right = left + width;
        } else if (right > bounds.right) {
            right = bounds.right;
            left = right - width;
        }
        if (top < bounds.top) {
            top = bounds.top;
            bottom = top + height;
        } else if (bottom > bounds.bottom) {
            bottom = bounds.bottom;
            top = bottom - height;
        }

        // Each piece is as tall as the frame width divided by the image's width-to-height ratio,
        // so the images keep their proportions.
        upperRect.set(left, top, right, top + width / frameRatio);
        lowerRect.set(left, bottom - width / frameRatio, right, bottom);
    }

    public boolean touchInside;

    public final void handleTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A gesture can only start inside the frame; otherwise touchInside stays false and
                // later moves are ignored.
                if (!isInsideFrame(event.getX(), event.getY())) {
                    touchInside = false;
                    return;
                }
                touch1.set(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                pinching = false;
                dragging = false;
                touchInside = true;
                break;
            case 5:
                // Records both pointers and the starting distance, and switches the gesture to
                // pinching even if a drag was in progress.
                touch1.set(event.getX(), event.getY());
                touch2.set(event.getX(1), event.getY(1));

                lastPinchDistance = distance(touch1, touch2);
                dragging = false;
                pinching = true;

                break;
            case MotionEvent.ACTION_MOVE:
                if (!touchInside) {
                    return;
                }
                // Once pinching is set it stays set until the next first-finger down, so lifting
                // one finger after a pinch does not resume dragging.
                if (event.getPointerCount() == 1 && !pinching) {
                    dragging = true;
                    dragFrame(event);
                } else if (event.getPointerCount() == 2 && !dragging) {
                    pinching = true;
                    scaleFrame(event);
                }
        }

        // Every handled event redraws, including down events that only record the start point.
        invalidate();
    }

    public final float distance(PointF p1, PointF p2) {
        float dx = p1.x - p2.x;
        float dy = p1.y - p2.y;

        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }

    public final void initViews(boolean isPortrait) {
        identifyText = (TextView) findViewById(R.id.tv_identify);
        tipText = (TextView) findViewById(R.id.tv_identify_tip);
        cancelText = (TextView) findViewById(R.id.tvCancel);
        String cancel = getContext().getString(R.string.Cancel);
        SpannableStringBuilder content = new SpannableStringBuilder(cancel);
        content.setSpan(new UnderlineSpan(),
                0, cancel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        cancelText.setText(content);
        cancelText.setOnClickListener(this::onCancelClicked);
        cancelText.setVisibility(cancelVisible ? VISIBLE : INVISIBLE);
        loadFrameImages(isPortrait);

        setClickable(true);
    }

    public final boolean isInsideIdentifyText(float x, float y) {
        return identifyText.getLeft() <= x && identifyText.getRight() >= x &&
                identifyText.getTop() <= y && identifyText.getBottom() >= y;
    }

    public final boolean isInsideFrame(float x, float y) {
        // The vertical test runs from the top piece to the bottom piece, so the gap between them
        // counts as inside.
        return upperRect.left <= x && upperRect.right >= x &&
                upperRect.top <= y && lowerRect.bottom >= y;
    }

    public final boolean isInsideHighlight(float x, float y) {
        for (HighlightItem h : highlights) {
            if (containsPoint(h, x, y)) {
                return true;
            }
        }

        return false;
    }

    public final void dragFrame(MotionEvent event) {
        // Moves by the change since the previous event, then stores the new point so the deltas do
        // not add up twice.
        float x = event.getX() - lastX;
        float y = event.getY() - lastY;

        center.set(center.x + x, center.y + y);

        updateFrame();

        lastX = event.getX();
        lastY = event.getY();
    }

    public final void recycleBitmaps() {
        // Only a bitmap that is not yet recycled is recycled, and its patch is then nulled so
        // onDraw stops drawing the frame.
        if (upperPatch != null && upperPatch.getBitmap() != null && !upperPatch.getBitmap().isRecycled()) {
            upperPatch.getBitmap().recycle();
            upperPatch = null;
        }

        if (lowerPatch != null && lowerPatch.getBitmap() != null && !lowerPatch.getBitmap().isRecycled()) {
            lowerPatch.getBitmap().recycle();
            lowerPatch = null;
        }
    }

    public final void scaleFrame(MotionEvent event) {
        touch1.set(event.getX(), event.getY());
        touch2.set(event.getX(1), event.getY(1));

        float distance = distance(touch1, touch2);

        float scale = distance / lastPinchDistance;

        // The scale changes additively: a pinch distance going from 200 to 220 gives 1.1, adding
        // 0.1; the result never drops below 0.1.
        frameScale += (scale - 1);
        frameScale = Math.max(0.1f, frameScale);

        lastPinchDistance = distance;

        updateFrame();
    }

    public IdentifyControlView setBounds(RectF bounds) {
        this.bounds = bounds;
        // Recentres the frame in the new bounds before computing the piece rects.
        this.center.set(bounds.left + bounds.width() * 0.5f, bounds.top + bounds.height() * 0.5f);

        updateFrame();

        return this;
    }

    public IdentifyControlView setTipText(String tip) {
        this.tipText.setText(tip);
        return this;
    }

    public IdentifyControlView setIdentifyBottomMargin(int dp10) {
        // The cast requires the identify text to sit inside a RelativeLayout.
        RelativeLayout.LayoutParams rel = (RelativeLayout.LayoutParams) identifyText.getLayoutParams();
        rel.bottomMargin = dp10;
        identifyText.setLayoutParams(rel);
        return this;
    }

    public final IdentifyControlView loadFrameImages(boolean isPortrait) {
        if (isPortrait) {
            Bitmap topFrame = BitmapFactory.decodeResource(getResources(), R.drawable.portrait_frame_up_np);
            Bitmap bottomFrame = BitmapFactory.decodeResource(getResources(), R.drawable.portrait_frame_down_np);

            upperPatch = new NinePatch(topFrame, topFrame.getNinePatchChunk(), null);
            lowerPatch = new NinePatch(bottomFrame, bottomFrame.getNinePatchChunk(), null);
            // The ratio is read from the decoded top image, and updateFrame uses it to size both
            // pieces.
            frameRatio = topFrame.getWidth() / (float) topFrame.getHeight();
            aspectRatio = 1.0f;
        } else {

            Bitmap topFrame = BitmapFactory.decodeResource(getResources(), R.drawable.portrait_frame_up_np);
            Bitmap bottomFrame = BitmapFactory.decodeResource(getResources(), R.drawable.portrait_frame_down_np);

            upperPatch = new NinePatch(topFrame, topFrame.getNinePatchChunk(), null);
            lowerPatch = new NinePatch(bottomFrame, bottomFrame.getNinePatchChunk(), null);
            frameRatio = topFrame.getWidth() / (float) topFrame.getHeight();
            aspectRatio = 0.7f;
        }

        return this;
    }

    public RectF getFormatIdentifyRect() {
        Rect identifyRect = getIdentifyRect();
        // Divides the pixel rect by the bounds size: a left of 100 in bounds 1000 wide gives 0.1.
        float scaleW = identifyRect.width() / bounds.width();
        float scaleH = identifyRect.height() / bounds.height();
        float l = identifyRect.left / bounds.width();
        float t = identifyRect.top / bounds.height();
        return new RectF(l, t, l + scaleW, t + scaleH);
    }

    public Rect getIdentifyRect() {
        // Relative to the bounds origin, truncated to whole pixels, and clamped to this view's
        // size. The height spans from upperRect.top to lowerRect.bottom.
        int l = (int) Math.max(0, upperRect.left - bounds.left);
        int t = (int) Math.max(0, upperRect.top - bounds.top);
        int r = (int) Math.min(getWidth(), l + upperRect.width());
        int b = (int) (t + (lowerRect.bottom - upperRect.top));
        b = Math.min(getHeight(), b);

        return new Rect(l, t, r, b);
    }

    @Override
    public void onDetachedFromWindow() {
        // The parent call stops the pulse animation before the frame bitmaps are recycled.
        super.onDetachedFromWindow();
        recycleBitmaps();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bounds != null && upperPatch != null &&
                upperPatch.getBitmap() != null &&
                !upperPatch.getBitmap().isRecycled()) {
            // Drawn after the mask, so the frame images sit on top of the dimmed area and the
            // highlight holes.
            upperPatch.draw(canvas, upperRect);
            lowerPatch.draw(canvas, lowerRect);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A down on the identify text clicks it and then still passes through the frame
            // handling below.
            if (isInsideIdentifyText(e.getX(), e.getY())) {
                identifyText.callOnClick();
            } else if (isInsideHighlight(e.getX(), e.getY())) {
                // A down on a highlight is handed to the parent's tap logic, and touchInside is
                // cleared so the moves that follow do not drag the frame.
                touchInside = false;
                return super.onTouchEvent(e);
            }
        }

        handleTouchEvent(e);
        return true;
    }

    public void setCallback(CancelListener callback) {
        this.callback = callback;
    }

    public interface CancelListener {
        void onCancel();
    }
}
