/*
 * Builds a fixed restore entry entirely in code. It shows a 30dp padded icon at the start and a
 * 14sp label beside it, vertically centred. Its horizontal padding depends on layout direction.
 * All children are created during construction, and callers reach the label through getTitleView
 * to change its text or style.
 */
package com.weltetec.xt.view.manual;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;
import app.util.ScreenUtils;
import com.weltetec.xt.activity.BaseActivity;

public class CropRestoreView extends FrameLayout {

    private ImageView iconView;
    private TextView titleView;

    public CropRestoreView(Context context) {
        this(context, null);
    }

    public CropRestoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropRestoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Every other constructor delegates here, so initViews runs exactly once per instance, whether
     * the view is built in code or inflated.
     */
    public CropRestoreView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initViews();
    }

    private void initViews() {
        iconView = new ImageView(getContext());
        iconView.setImageResource(R.drawable.corp_icon_restore);
        // Padding of 8dp on each side of the 30dp box leaves a 14dp area for the drawable.
        int paddingByDp8 = ScreenUtils.dpToPx(8);
        iconView.setPadding(paddingByDp8, paddingByDp8, paddingByDp8, paddingByDp8);
        LayoutParams iconLp = new LayoutParams(ScreenUtils.dpToPx(30), ScreenUtils.dpToPx(30));
        addView(iconView, iconLp);

        titleView = new TextView(getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleView.setTextColor(Color.parseColor("#ff615347"));
        titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setText(R.string.menu_crop_restore);
        LayoutParams titleLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // FrameLayout stacks children, so a start margin equal to the 30dp icon width places the
        // text after the icon instead of over it. MATCH_PARENT height with vertical gravity keeps
        // it centred.
        titleLp.setMarginStart(ScreenUtils.dpToPx(30));
        titleLp.gravity = Gravity.CENTER_VERTICAL;
        addView(titleView, titleLp);

        // Mirror the horizontal padding for right-to-left layouts
        if (BaseActivity.isRtl()) {
            // setPadding takes absolute left and right, so both branches give 4dp on the start
            // side and 12dp on the end side.
            setPadding(ScreenUtils.dpToPx(12), 0, ScreenUtils.dpToPx(4), 0);
        } else {
            setPadding(ScreenUtils.dpToPx(4), 0, ScreenUtils.dpToPx(12), 0);
        }
    }

    /**
     * Returns the label built in initViews, which is set for every constructed instance.
     */
    public TextView getTitleView() {
        return titleView;
    }
}
