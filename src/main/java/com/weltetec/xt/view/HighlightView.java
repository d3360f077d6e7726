/*
 * Draws a translucent mask over the whole activity window and cuts clear holes in it for a list of
 * highlight items, which can be rectangles, circles or ovals. Items are built with the nested
 * builders or the static bound helpers, added to the view, and shown by attaching the view to the
 * window's decor view. onDraw paints the mask in its own layer and erases each item's shape with a
 * DST_OUT paint. The first touch-down is routed through handleTouch, which decides whether the tap
 * hits an item, falls through, or dismisses the overlay. An optional pulse animator rescales
 * circle items and redraws them.
 */
package com.weltetec.xt.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class HighlightView extends FrameLayout {
    /**
     * Items are drawn in list order, and touch hit-testing walks them in the same order, so the
     * first matching item decides how a tap is handled.
     */
    public final List<HighlightItem> highlights = new ArrayList<>(5);
    public Activity activity;
    public Paint paint;
    /**
     * ARGB colour painted over the whole view before the highlight shapes are erased from it.
     */
    public int maskColor = Color.parseColor("#90000000");
    public ValueAnimator animator;
    public ViewClickListener clickListener;
    public boolean showing = false;
    /**
     * When false, onTouchEvent runs passThroughAction and returns false for every event, so
     * touches are not handled here.
     */
    public boolean consumeTouch = true;
    public DismissListener dismissListener;
    public TouchFilter touchFilter;
    public OutsideTouchListener outsideTouchListener;
    /**
     * Returns true for every back-key event, so while this view has focus the back key is
     * swallowed instead of reaching the activity.
     */
    public final OnKeyListener keyListener = (v, kc, e) -> kc == KeyEvent.KEYCODE_BACK;
    public Runnable passThroughAction;

    public HighlightView(Activity activity) {
        // A layout id of -1 makes initView skip inflation, leaving an empty overlay.
        this(activity, -1);
    }

    /**
     * Copies the bounds of a rect into a highlight item.
     *
     * @param rect  Rect to take the bounds from.
     * @param field Highlight item receiving the bounds.
     */
    public static void applyRect(RectF rect, HighlightItem field) {
        setRectBounds(rect, field);
    }

    /**
     * Copies the on-screen bounds of a view into a highlight item.
     *
     * @param view  View to take the bounds from.
     * @param field Highlight item receiving the bounds.
     */
    public static void applyView(View view, HighlightType type, HighlightItem field, int offset) {
        setViewBounds(view, type, field, offset);
    }

    /**
     * Apply the values of a circle
     *
     * @param center   Circle center.
     * @param diameter Circle diameter.
     * @param item     Configuration object to apply values to.
     */
    public static void applyCircle(PointF center, float diameter, HighlightItem item) {
        setCircleBounds(center, diameter, item);
    }

    /**
     * The "listener" called for the pulse animation
     *
     * @param animation ValueAnimator
     */
    private void updateCircleScale(ValueAnimator animation) {
        float scale = (float) animation.getAnimatedValue();

        // Only circle items take the animated scale; rectangles keep their own scale and ovals
        // ignore scale when drawn.
        for (HighlightItem item : highlights) {
            if (item.type != HighlightType.Circle) {
                continue;
            }

            item.scale = scale;
            invalidate();
        }
    }

    /**
     * Apply the values of a circle to a configuration object
     *
     * @param center     Circle center.
     * @param diameter   Circle diameter.
     * @param similarObj Configuration object to apply values to.
     */
    public static void setCircleBounds(PointF center, float diameter, HighlightItem similarObj) {
        similarObj.x = center.x;
        similarObj.y = center.y;

        similarObj.width = diameter;
        similarObj.height = diameter;
    }

    /**
     * Apply the values of a rect to a configuration object
     *
     * @param rect       The RectF.  Values should be relative to HighlightView
     * @param similarObj Configuration object to apply values to.
     */
    public static void setRectBounds(RectF rect, HighlightItem similarObj) {
        similarObj.x = rect.left;
        similarObj.y = rect.top;

        similarObj.width = rect.width();
        similarObj.height = rect.height();
    }

    /**
     * Apply the values of a View to a configuration object
     *
     * @param view       The View to get the location and size from
     * @param similarObj Configuration object to apply values to.
     */
    public static void setViewBounds(View view, HighlightType type, HighlightItem similarObj, int offset) {
        int[] location = new int[2];
        // Screen coordinates are used directly as item coordinates, so they only line up with
        // drawing if the overlay's origin matches the screen's.
        view.getLocationOnScreen(location);
        // The offset is added to y only; for example, a location of (40, 300) with offset -24
        // becomes (40, 276).
        location[1] += offset;

        switch (type) {
            case Rectangle:
            case Oval:
                similarObj.x = location[0];
                similarObj.y = location[1];
                similarObj.width = view.getWidth();
                similarObj.height = view.getHeight();
                break;
            case Circle:
                // A circle covers the larger side and is centred on the view: a 100x60 view at
                // (10, 20) gives diameter 100 and centre (60, 50).
                similarObj.width = similarObj.height = Math.max(view.getWidth(), view.getHeight());
                similarObj.x = location[0] + view.getWidth() * 0.5f;
                similarObj.y = location[1] + view.getHeight() * 0.5f;
                break;
        }

    }

    public HighlightView setMaskColor2(int maskColor) {
        this.maskColor = maskColor;
        invalidate();
        return this;
    }

    public HighlightView startPulseAnimation() {
        // Cancels any running animator first, so two animators never fight over the circle scale.
        stopAnimation();

        // The scale goes 0.8 to 1.0 and back within each 600 ms cycle and repeats until
        // stopAnimation or detach.
        animator = ValueAnimator.ofFloat(0.8f, 1.0f, 0.8f);
        animator.setDuration(600);
        animator.setRepeatCount(ValueAnimator.INFINITE);

        animator.addUpdateListener(this::updateCircleScale);
        animator.start();

        return this;
    }

    /**
     * Add a single highlight for the background mask drawing.
     *
     * @param rect Highlight item.  Values use view pixel units.
     * @return HighlightView for chaining.
     */
    public HighlightView addHighlight(HighlightItem rect) {
        // The item is stored by reference, so changes made to it later show on the next draw;
        // duplicates are not checked.
        highlights.add(rect);
        return this;
    }

    /**
     * Add a list of highlights for the background mask drawing.
     *
     * @param rects Highlight items.  Values use view pixel units.
     * @return HighlightView for chaining.
     */
    public HighlightView addHighlights(List<HighlightItem> rects) {
        highlights.addAll(rects);
        return this;
    }

    /**
     * Show the highlights view with background mask rects.
     */
    public HighlightView show() {
        ((android.view.ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The flag only reports state through isShowing; show does not check it, so calling show
        // twice adds the view twice.
        showing = true;

        // Focus is needed so the key listener receives back-key events.
        requestFocus();
        return this;
    }

    public void setPassThroughAction(Runnable action) {
        this.passThroughAction = action;
    }

    /**
     * Handles a touch-down on the overall HighlightView.
     *
     * @return true when the touch is consumed.
     */
    public final boolean handleTouch(MotionEvent e) {
        if (highlights == null) {
            return false;
        }

        // Any hit item marked ignoreTouch is skipped, so the search continues to later items and
        // may end in the outside-touch branch.
        for (HighlightItem hr : highlights) {
            if (containsPoint(hr, e.getX(), e.getY())) {

                if (!hr.ignoreTouch) {

                    if (hr.view != null && hr.clickable) {
                        // Runs the highlighted view's own click listener as if it had been tapped.
                        hr.view.callOnClick();

                        if (clickListener != null) {
                            clickListener.onClick(hr.view);
                        }

                        if (hr.dismissOnTap) {
                            dismiss();
                            return true;
                        }
                    }

                    // The filter receives raw screen coordinates, not coordinates local to this
                    // view.
                    if (touchFilter != null && touchFilter.intercepts(e.getRawX(), e.getRawY())) {
                        dismiss();
                        return true;
                    }

                    // Returning false for the down event means this view gets no further events
                    // from the gesture, so the touch is not handled here.
                    return false;
                }
            }
        }

        // A down that hits no usable item counts as an outside touch and is always consumed.
        if (outsideTouchListener != null) {
            outsideTouchListener.onOutsideTouch();
        }

        return true;
    }

    /**
     * Stop the pulse animation.
     */
    public void stopAnimation() {
        if (animator != null) {
            // Listeners are removed and the field is cleared so a cancelled animator cannot keep
            // updating circle scales.
            animator.cancel();
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator = null;
        }
    }

    public final void clearHighlights() {
        if (highlights != null) {
            highlights.clear();
        }
    }

    public HighlightView setOutsideTouchListener(OutsideTouchListener outsideTouchListener) {
        this.outsideTouchListener = outsideTouchListener;
        return this;
    }

    public void dismiss() {
        // Removing the view triggers onDetachedFromWindow, which stops the pulse animation.
        showing = false;

        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        rootView.removeView(this);

        // Highlights are cleared on dismiss, so a reused overlay must be given its items again
        // before the next show.
        clearHighlights();

        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public int dpToPx(float dp) {
        // Adds 0.5 before truncating to round: 10 dp at density 2.75 gives 27.5 + 0.5, which
        // becomes 28 px.
        return (int) ((dp * getContext().getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * The paint set up in initView erases rather than paints, so each shape drawn here becomes a
     * clear hole in the mask layer.
     */
    public final void drawHighlight(Canvas canvas, HighlightItem item) {
        switch (item.type) {
            case Circle:
                // For circles x and y are the centre and width is the diameter, so the radius is
                // half the width times the pulse scale.
                canvas.drawCircle(item.x,
                        item.y, 0.5f * item.width * item.scale,
                        paint);
                break;
            case Oval:
                RectF rectF = new RectF(item.x, item.y, item.x + item.width, item.y + item.height);
                canvas.drawOval(rectF, paint);
                break;
            case Rectangle:
                // Scale shrinks the rectangle evenly around its centre: width 200 at scale 0.8
                // gives 20 px of padding on each side.
                float wPadding = item.width * (1 - item.scale) * 0.5f;
                float hPadding = item.height * (1 - item.scale) * 0.5f;
                float l = item.x + wPadding;
                float t = item.y + hPadding;
                float r = item.x + item.width - wPadding;
                float b = item.y + item.height - hPadding;

                if (item.cornerRadii != null) {
                    float maxR = item.cornerRadii[0];
                    for (float f : item.cornerRadii) {
                        maxR = Math.max(maxR, f);
                    }

                    // The whole rectangle is cut with the largest radius first, so every corner is
                    // at least that round.
                    canvas.drawRoundRect(l, t, r, b, maxR, maxR, paint);

                    // Corners with a smaller radius are redrawn as quarter rects on top
                    float halfWidth = item.width * 0.5f;
                    float halfHeight = item.height * 0.5f;
                    // Each corner with a smaller radius gets an extra half-size round rect
                    // anchored at that corner, which erases the extra curve the larger radius left
                    // behind; with radii {8, 16, 16, 16} only the top-left pass runs, using radius
                    // 8. The array needs at least four entries.
                    if (item.cornerRadii[0] < maxR) {
                        canvas.drawRoundRect(l, t, l + halfWidth, t + halfHeight, item.cornerRadii[0], item.cornerRadii[0], paint);
                    }
                    if (item.cornerRadii[1] < maxR) {
                        canvas.drawRoundRect(r - halfWidth, t, r, t + halfHeight, item.cornerRadii[1], item.cornerRadii[1], paint);
                    }
                    if (item.cornerRadii[2] < maxR) {
                        canvas.drawRoundRect(l, b - halfHeight, l + halfWidth, b, item.cornerRadii[2], item.cornerRadii[2], paint);
                    }
                    if (item.cornerRadii[3] < maxR) {
                        canvas.drawRoundRect(r - halfWidth, b - halfHeight, r, b, item.cornerRadii[3], item.cornerRadii[3], paint);
                    }

                } else {
                    // A negative radius, which is the item default, means 10% of the width,
                    // truncated: a width of 150 gives radius 15.
                    float rad = item.cornerRadius < 0 ? (int) (item.width * 0.1f) : (int) item.cornerRadius;
                    canvas.drawRoundRect(l, t, r, b, rad, rad, paint);
                }
                break;
        }
    }

    public final void initView(Context context, int layoutId) {
        if (layoutId != -1) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            layoutInflater.inflate(layoutId, this);
        }

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // DST_OUT with an opaque white paint clears the destination wherever a shape is drawn,
        // whatever the paint colour.
        PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        paint.setXfermode(xfermode);

        // FrameLayout skips onDraw by default; without this the mask would never be painted.
        this.setWillNotDraw(false);
        this.setClickable(true);
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops the animator when the view leaves the window, so it no longer updates items or
        // calls invalidate on a detached view.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (highlights == null) {
            canvas.drawColor(maskColor);
            return;
        }

        // The offscreen layer limits the DST_OUT erasing to the mask itself, so the holes show the
        // window below instead of cutting through it.
        int saveCount = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);

        canvas.drawColor(maskColor);

        for (HighlightItem highlightItem : highlights) {
            drawHighlight(canvas, highlightItem);
        }

        canvas.restoreToCount(saveCount);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!consumeTouch) {
            if (passThroughAction != null) {
                passThroughAction.run();
            }
            return false;
        }

        // Only the down event is evaluated; every later event of a consumed gesture is swallowed
        // with true.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            return handleTouch(e);
        }

        return true;
    }

    public boolean containsPoint(HighlightItem item, float x, float y) {
        HighlightType hrType = item.type;

        // Circles store their centre, so the box is moved back by half the size; other types
        // already store their top-left corner.
        float left = hrType == HighlightType.Circle ? item.x - item.width * 0.5f : item.x;
        float top = hrType == HighlightType.Circle ? item.y - item.height * 0.5f : item.y;

        // Small highlights get an enlarged touch area
        float extra = 0.0f;
        if (getWidth() > 0) {
            // Items whose width plus height is under 10% of the view width get extra hit margin:
            // in a 1080 px view a 40x40 item gives 80 / 1080, about 0.074, so extra is 40.
            float widthPerc = ((item.width + item.height)) / getWidth();
            if (widthPerc < 0.1f) {
                extra = (item.width + item.height) * 0.5f;
            }
        }

        left -= extra;
        top -= extra;
        // Right and bottom are measured from the shifted left and top, so for x = 100, width 40
        // and extra 40 the box spans 60 to 140.
        float right = left + item.width + extra;
        float bottom = top + item.height + extra;

        // Edges are inclusive, so a tap exactly on the border counts as inside.
        return left <= x && right >= x && top <= y && bottom >= y;
    }

    public boolean isShowing() {
        return showing;
    }

    public HighlightView setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    public HighlightView setTouchFilter(TouchFilter touchFilter) {
        this.touchFilter = touchFilter;
        return this;
    }

    public HighlightView setConsumeTouch(boolean consumeTouch) {
        this.consumeTouch = consumeTouch;
        return this;
    }

    public HighlightView(Activity activity, int layoutId) {
        super(activity);

        this.activity = activity;

        initView(activity, layoutId);
        setFocusable(true);
        setFocusableInTouchMode(true);

        setOnKeyListener(keyListener);
    }

    public enum HighlightType {
        Rectangle,
        Circle,
        Oval
    }

    public interface ViewClickListener {
        void onClick(View v);
    }

    public interface DismissListener {
        void onDismiss();
    }

    public interface TouchFilter {
        boolean intercepts(float screenX, float screenY);
    }

    public interface OutsideTouchListener {
        void onOutsideTouch();
    }

    public static class HighlightItem {
        /**
         * For circles x and y hold the centre and width and height the diameter; for rectangles
         * and ovals x and y are the top-left corner.
         */
        public HighlightType type = HighlightType.Rectangle;
        public float width;
        public float height;
        public float x;
        public float y;
        public View view;
        /**
         * The default of -1 selects the automatic radius in drawHighlight; cornerRadii takes
         * precedence when it is set.
         */
        public float cornerRadius = -1;
        public float[] cornerRadii;
        public float scale = 1.0f;
        public boolean clickable = true;
        /**
         * This only matters for clickable items that have a view; other hit items never dismiss on
         * their own.
         */
        public boolean dismissOnTap = true;
        public boolean ignoreTouch = false;

        public HighlightItem() {

        }
    }

    public static class HighlightListBuilder {
        public final List<HighlightItem> highlights = new ArrayList<>(5);

        /**
         * Grows every item already in the list by the given amount on each side, unconverted;
         * items added afterwards are not grown.
         */
        public HighlightListBuilder expand(float 膨胀dp) {
            for (HighlightItem item : highlights) {
                item.x -= 膨胀dp;
                item.y -= 膨胀dp;
                item.width += 2 * 膨胀dp;
                item.height += 2 * 膨胀dp;
            }
            return this;
        }

        public List<HighlightItem> getHighlights() {
            // Returns the builder's own list, so later calls to expand or rects also change what
            // the caller holds.
            return highlights;
        }

        public HighlightListBuilder rects(List<RectF> rects) {
            for (RectF field : rects) {
                // Items made here keep the default rectangle type and have no view, so taps on
                // them never call a click listener.
                HighlightItem hr = new HighlightItem();
                applyRect(field, hr);
                highlights.add(hr);
            }
            return this;
        }
    }

    public static class HighlightBuilder {
        /**
         * build and addTo hand out this single instance, so calling setters after adding it
         * changes the item already in the view.
         */
        public final HighlightItem highlight = new HighlightItem();
        /**
         * Only read by view, so it must be set before view is called.
         */
        public int offset = 0;

        /**
         * Add the built highlight to a HighlightView.
         *
         * @param highlightView HighlightView receiving the highlight.
         * @return HighlightView for chaining.
         */
        public HighlightView addTo(HighlightView highlightView) {
            highlightView.addHighlight(highlight);
            return highlightView;
        }

        /**
         * The circle to highlight
         *
         * @param center   Center of circle.
         * @param diameter Diameter of circle.
         * @return HighlightBuilder for chaining.
         */
        public HighlightBuilder circle(PointF center, float diameter) {
            highlight.type = HighlightType.Circle;

            applyCircle(center, diameter, highlight);
            return this;
        }

        public HighlightBuilder clickable(boolean clickable) {
            highlight.clickable = clickable;
            return this;
        }

        public HighlightBuilder dismissOnTap(boolean dismiss) {
            highlight.dismissOnTap = dismiss;
            return this;
        }

        public HighlightItem build() {
            return highlight;
        }

        /**
         * The rect to highlight
         *
         * @param rect RectF of the highlight.
         * @return HighlightBuilder for chaining.
         */
        public HighlightBuilder rect(RectF rect) {
            highlight.type = HighlightType.Rectangle;

            applyRect(rect, highlight);
            return this;
        }

        public HighlightBuilder cornerRadius(float cornerRadius) {
            highlight.cornerRadius = cornerRadius;
            return this;
        }

        public HighlightBuilder cornerRadii(float cornerRadiusLT, float cornerRadiusRT, float cornerRadiusRB, float cornerRadiusLB) {
            highlight.cornerRadii = new float[]{cornerRadiusLT, cornerRadiusRT, cornerRadiusRB, cornerRadiusLB};
            return this;
        }

        public HighlightBuilder scale(float scale) {
            highlight.scale = scale;
            return this;
        }

        /**
         * The View to highlight.
         *
         * @param view View of the highlight.
         * @return HighlightBuilder for chaining.
         */
        public HighlightBuilder view(View view, HighlightType type) {
            // A null view leaves the item's type, view and bounds unchanged.
            if (view == null) return this;
            highlight.type = type;
            highlight.view = view;

            applyView(view, type, highlight, offset);
            return this;
        }
    }
}
