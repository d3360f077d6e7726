/*
 * Dims a whole container except for a rounded hole over an anchor view, and places a guide card
 * below that anchor with a close button. show builds the view and adds it to the container at full
 * size. The constructor reads the anchor's position and size once, through init, and uses them
 * both for the hole's path and for the card's margins. dispatchDraw paints the dim layer outside
 * the hole before drawing the card, and dismiss detaches the view from its parent.
 */
package com.prilaren.feedback.view;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import app.startup.res.FileUtil;
import app.startup.res.JsonUtil;
import uninstall.util.DensityUtil;

public class RefundEntryGuideView extends FrameLayout {

    public View anchorView;

    public View closeButton;

    public Path clipPath;

    public static RefundEntryGuideView show(ViewGroup container, View anchorView) {
        RefundEntryGuideView refundEntryGuideView = new RefundEntryGuideView(container, anchorView);
        container.addView(refundEntryGuideView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        return refundEntryGuideView;
    }

    public static void dismiss(RefundEntryGuideView refundEntryGuideView) {
        refundEntryGuideView.removeSelf();
    }

    public RefundEntryGuideView(ViewGroup container, View anchorView) {
        super(container.getContext(), null);
        this.anchorView = anchorView;
        init();
    }

    public final void removeSelf() {
        // Does nothing when the view is not attached to a ViewGroup, so calling dismiss twice is
        // harmless.
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }

    public final void init() {
        // getX and getY are relative to the anchor's own parent, so the hole and the card line up
        // only when that parent shares the container's origin. The anchor must already be laid
        // out, or its size reads as zero.
        int[] anchorViewPosition = new int[]{ (int) anchorView.getX(), (int) anchorView.getY() };
        buildClipPath(anchorViewPosition);
        addGuideViews(anchorViewPosition);
    }

    public final void addGuideViews(int[] anchorViewPosition) {
        View guideView = LayoutInflater.from(getContext()).inflate(JsonUtil.refundEntryGuide, this, false);
        LayoutParams layoutParams = new LayoutParams(DensityUtil.dpToPx(260.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
        // The card's right edge lines up with the anchor's right edge, and its top sits 10dp below
        // the anchor. Example: an anchor at x 700 with width 300 ends at 1000; if dpToPx(260)
        // gives 780, leftMargin is 220. A narrow anchor near the left edge gives a negative
        // margin.
        layoutParams.topMargin = anchorViewPosition[1] + anchorView.getHeight() + DensityUtil.dpToPx(10.0f);
        layoutParams.leftMargin = anchorViewPosition[0] + anchorView.getWidth() - DensityUtil.dpToPx(260.0f);
        addView(guideView, layoutParams);

        closeButton = guideView.findViewById(FileUtil.closeBtn);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RefundEntryGuideView.dismiss(RefundEntryGuideView.this);
            }
        });

        // Swallows clicks so the views underneath the guide are not reachable
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public final void buildClipPath(int[] anchorViewPosition) {
        int borderRadius = DensityUtil.dpToPx(20.0f);
        clipPath = new Path();
        RectF rectF = new RectF(anchorViewPosition[0], anchorViewPosition[1],
                anchorViewPosition[0] + anchorView.getWidth(),
                anchorViewPosition[1] + anchorView.getHeight());
        // Corners use a 20dp radius. The path is built only once, so it does not follow the anchor
        // if the anchor moves later.
        clipPath.addRoundRect(rectF, borderRadius, borderRadius, Path.Direction.CW);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        canvas.save();
        // DIFFERENCE leaves the whole canvas drawable except inside the path, so the black fill
        // with 0xCC alpha covers everything except the anchor's hole.
        canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
        canvas.drawColor(0xCC000000);
        // Restoring before the children are drawn keeps the guide card out of the clip, so the
        // card is drawn in full.
        canvas.restore();

        super.dispatchDraw(canvas);
    }
}
