/*
 * Adds a full-window overlay to the activity's decor view that reports which of a set of screen
 * rectangles an ACTION_DOWN falls in. Regions are built with RegionBuilder from a view's on-screen
 * position and size, added through addRegions, and then show attaches the overlay. The listener
 * receives the index of the first region containing the point, or -1, and its return value becomes
 * the touch result. dismiss detaches the overlay and clears the regions.
 */
package com.weltetec.xt.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class RegionTouchView extends View {

    private Activity activity;
    private RegionClickListener listener;
    /**
     * List order defines region ids, and the first region that matches wins.
     */
    protected final List<Region2> regions = new ArrayList<>(3);

    /**
     * Defaults to filling the window; only the height can be changed, through withHeight.
     */
    private int viewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private int viewHeight = ViewGroup.LayoutParams.MATCH_PARENT;

    public RegionTouchView(Activity context, RegionClickListener listener) {
        super(context);
        this.activity = context;
        this.listener = listener;

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Scans in list order, so for overlapping regions the lower index is reported.
     */
    private boolean handleTouch(MotionEvent event) {
        if (regions == null) {
            return listener.onRegionHit(-1);
        }

        for (int i = 0; i < regions.size(); i++) {
            if (isInside(regions.get(i), event.getX(), event.getY()))
                return listener.onRegionHit(i);
        }

        return listener.onRegionHit(-1);
    }

    private void clearRegions() {
        if (regions != null) {
            regions.clear();
        }
    }

    public RegionTouchView addRegions(List<Region2> rect) {
        this.regions.addAll(rect);
        return this;
    }

    public RegionTouchView withHeight(int heightInPx) {
        this.viewHeight = heightInPx;
        return this;
    }

    /**
     * Stores the view's position in screen coordinates and its current size, so the view must
     * already be laid out or the region has zero size.
     */
    private static void measureView(View view, Region2 region) {
        int[] position = new int[2];
        view.getLocationOnScreen(position);

        region.left = position[0];
        region.top = position[1];
        region.width = view.getWidth();
        region.height = view.getHeight();
    }

    public RegionTouchView show() {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(viewWidth, viewHeight));
        // Focus is requested so the overlay, not the views beneath it, receives focus once it is
        // shown.
        requestFocus();
        return this;
    }

    public void dismiss() {
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(this);
        // After dismiss the regions are gone, so a reused overlay needs addRegions again.
        clearRegions();
    }

    public interface RegionClickListener {
        boolean onRegionHit(int regionId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN consults the regions. Every other action returns true, so the rest of
        // the gesture stays with the overlay.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return handleTouch(event);
        }

        return true;
    }

    /**
     * Edges are inclusive: a region with left 100 and width 50 matches x from 100 through 150.
     */
    protected boolean isInside(Region2 region, float x, float y) {
        float rRegionLeft, rRegionTop, rRegionRight, rRegionBottom;

        rRegionLeft = region.left;
        rRegionTop = region.top;
        rRegionRight = rRegionLeft + region.width;
        rRegionBottom = rRegionTop + region.height;

        if (rRegionLeft <= x && rRegionRight >= x &&
                rRegionTop <= y && rRegionBottom >= y) {
            return true;
        }

        return false;
    }

    public static class Region2 {
        public float left;
        public float top;
        public float width;
        public float height;
    }

    /**
     * Each builder holds a single Region2. fromView overwrites its fields, and build returns that
     * same instance every time.
     */
    public static class RegionBuilder {
        private final Region2 region = new Region2();

        public RegionBuilder fromView(View view) {
            measureView(view, region);
            return this;
        }

        public Region2 build() {
            return region;
        }
    }
}
