/*
 * Overlay frame for a selected template element: a full-size border with a cancel icon and a
 * replace text button in its top-left corner. updateLayout moves, sizes and rotates the whole
 * overlay and shows or hides each button. Taps on either button pass a throttle check before
 * reaching the TopBtnListener set with setCallback.
 */
package com.weltetec.xt.view.template;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.util.TemplateUtil;

import app.util.ScreenUtils;
import app.util.Throttle;

public class LayoutTopBtnView extends FrameLayout {
    public final Context context;
    public ImageView cancelButton;
    public TextView replaceButton;
    public View borderView;
    public TopBtnListener callback;

    public LayoutTopBtnView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public final void initViews() {
        // 添加取消按钮
        cancelButton = new ImageView(context);
        // The square size is TemplateUtil.scaledPadding20, which is also the replace button's
        // height, so both line up.
        LayoutParams cancelParams = new LayoutParams(TemplateUtil.scaledPadding20, TemplateUtil.scaledPadding20);
        cancelButton.setLayoutParams(cancelParams);
        cancelButton.setScaleType(ImageView.ScaleType.CENTER);
        cancelButton.setImageDrawable(
                ResourcesCompat.getDrawable(getResources(), R.drawable.template_def_btn_cancel, null));
        addView(cancelButton);

        // 添加替换按钮
        replaceButton = new TextView(context);
        LayoutParams replaceParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                TemplateUtil.scaledPadding20
        );
        replaceButton.setLayoutParams(replaceParams);
        replaceButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        replaceButton.setTextColor(Color.parseColor("#CE8E53"));
        replaceButton.setGravity(Gravity.CENTER);
        replaceButton.setText(R.string.text_replate_image);
        replaceButton.setPadding(ScreenUtils.dpToPx(8), 0, ScreenUtils.dpToPx(8), 0);
        replaceButton.setBackgroundResource(R.drawable.xt_shape_circle_ffffff);
        addView(replaceButton);

        // 添加边框view
        borderView = new View(context);
        borderView.setBackground(getResources().getDrawable(R.drawable.edit_rect));
        LayoutParams borderParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        borderView.setLayoutParams(borderParams);
        borderView.setX(0);
        borderView.setY(0);
        addView(borderView);
        // Each bringChildToFront moves a child to the top, so after this order the replace button
        // is topmost, then cancel, then the border, which never covers the buttons.
        bringChildToFront(borderView);
        bringChildToFront(cancelButton);
        bringChildToFront(replaceButton);

        // 设置点击事件
        cancelButton.setOnClickListener(this::onCancelClick);
        replaceButton.setOnClickListener(this::onReplaceClick);
    }

    public void updateLayout(float x, float y, int width, int height, float rotation, boolean showCancel, boolean showReplace) {
        // 设置位置和大小
        this.setX(x);
        this.setY(y);
        this.setRotation(rotation);
        // The cast needs the overlay to already hold FrameLayout.LayoutParams, as it does once
        // added to a FrameLayout, before the first call.
        FrameLayout.LayoutParams params = (LayoutParams) this.getLayoutParams();
        params.width = width;
        params.height = height;
        this.setLayoutParams(params);

        // 显示边框
        borderView.setVisibility(View.VISIBLE);

        // 更新按钮显示状态
        cancelButton.setX(TemplateUtil.scaledPadding2 + ScreenUtils.dpToPx(4));
        cancelButton.setY(TemplateUtil.scaledPadding2 + ScreenUtils.dpToPx(4));
        cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);

        // With cancel shown, the replace button starts one button width plus one more
        // scaledPadding2 further right, so the two sit side by side; otherwise it takes the cancel
        // button's spot.
        if (showCancel) {
            replaceButton.setX(TemplateUtil.scaledPadding2 * 2 + ScreenUtils.dpToPx(4) + TemplateUtil.scaledPadding20);
        } else {
            replaceButton.setX(TemplateUtil.scaledPadding2 + ScreenUtils.dpToPx(4));
        }
        replaceButton.setY(TemplateUtil.scaledPadding2 + ScreenUtils.dpToPx(4));
        replaceButton.setVisibility(showReplace ? View.VISIBLE : View.GONE);
    }

    private void onCancelClick(View v) {
        // Taps are dropped whenever Throttle.isRecentlyTriggered returns true; with no callback
        // set they are ignored.
        if (Throttle.isRecentlyTriggered()) {
            return;
        }
        if (callback != null) {
            callback.onCancelClicked();
        }
    }

    private void onReplaceClick(View v) {
        if (Throttle.isRecentlyTriggered()) {
            return;
        }
        if (callback != null) {
            callback.onReplaceClicked();
        }
    }

    public void setCallback(TopBtnListener callback) {
        this.callback = callback;
    }

    /**
     * Implemented by the owner to react to the two buttons; each method runs on the UI thread from
     * a click.
     */
    public interface TopBtnListener {
        void onReplaceClicked();

        void onCancelClicked();
    }
}
