/*
 * A small horizontal control showing a 30 dp restore icon at the start with a text label beside
 * it, built in code rather than from a layout file. Each constructor chains to the four-argument
 * one, which calls initViews, so the icon and title exist before any setter or getter is used. The
 * outer padding is swapped by hand for right-to-left locales, and the setters let callers change
 * the icon and text afterwards.
 */
package com.weltetec.xt.view.manual;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;

import app.util.LanguageUtils;
import app.util.ScreenUtils;

public class RestoreView extends FrameLayout {

    public TextView titleView;
    public ImageView iconView;

    public RestoreView(Context context) {
        this(context, null);
    }

    public RestoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RestoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RestoreView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    public final void initViews() {
        iconView = new ImageView(getContext());
        iconView.setImageResource(R.drawable.corp_icon_restore);
        iconView.setPadding(ScreenUtils.dpToPx(8.0f), ScreenUtils.dpToPx(8.0f), ScreenUtils.dpToPx(8.0f), ScreenUtils.dpToPx(8.0f));
        // The icon is 30 dp square, and the 8 dp padding on each side leaves 14 dp for the
        // drawable.
        LayoutParams params = new LayoutParams(ScreenUtils.dpToPx(30.0f), ScreenUtils.dpToPx(30.0f));
        addView(iconView, params);

        titleView = new TextView(getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleView.setTextColor(Color.parseColor("#ff615347"));
        titleView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setText(R.string.menu_crop_restore);
        params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A 30 dp start margin equals the icon width, so the label starts right after the icon;
        // start is mirrored in right-to-left layouts.
        params.setMarginStart(ScreenUtils.dpToPx(30.0f));
        params.gravity = Gravity.CENTER_VERTICAL;
        addView(titleView, params);

        // setPadding takes left and right, not start and end, so the sides are swapped here: 12 dp
        // always falls after the text and 4 dp before the icon.
        if (LanguageUtils.isRtlLocale()) {
            setPadding(ScreenUtils.dpToPx(12.0f), 0, ScreenUtils.dpToPx(4.0f), 0);
        } else {
            setPadding(ScreenUtils.dpToPx(4.0f), 0, ScreenUtils.dpToPx(12.0f), 0);
        }
    }

    public ImageView getIconView() {
        return iconView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setIconResource(int resId) {
        iconView.setImageResource(resId);
    }

    public void setTextContent(String content) {
        titleView.setText(content);
    }
}
