/*
 * Shows one image inside a card with 6dp rounded corners and no elevation. Every constructor ends
 * in setupImageView, which adds a full-size, center-cropped ImageView. setImgPath loads a path
 * into that view through Glide.
 */
package com.prilaren.feedback.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import uninstall.util.DensityUtil;

public class RefundImgCardView extends CardView {

    public Context context;
    public ImageView imageView;

    public RefundImgCardView(Context context) {
        this(context, null);
    }

    public RefundImgCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefundImgCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setupImageView();
    }

    public final void setupImageView() {
        setRadius(DensityUtil.dpToPx(6.0f));
        setCardElevation(0f);

        imageView = new ImageView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView);
    }

    public void setImgPath(String path) {
        // Glide.with(imageView) ties the request to the view's lifecycle, and a later call
        // replaces the earlier load in the same ImageView.
        Glide.with(imageView).load(path).into(imageView);
    }
}
