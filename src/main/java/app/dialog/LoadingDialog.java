/*
 * Shows a modal loading indicator with an optional message and cancel link. With autoDismiss set,
 * the default, onShown hides the content and posts onDelayElapsed after delayMs. That callback
 * reveals the content and starts the spinning animation only if the dialog is still showing, so a
 * load that ends sooner shows nothing. With autoDismiss cleared, content and animation start at
 * once, and dismiss stops the animation before closing.
 */
package app.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.weltetec.moledetect.R;

import app.util.ThreadUtils;

public class LoadingDialog extends OverlayDialog {
    public TextView cancelView;
    public ConstraintLayout contentPanel;
    public ImageView loadingView;
    public TextView contentView;
    public String message;
    /**
     * Delay before the content appears, 500 ms by default; it is read in onShown, so it must be
     * set before showing.
     */
    public int delayMs = 500;
    public boolean autoDismiss = true;
    /**
     * Set by showCancel; updateVisibility shows the cancel link only together with the content
     * panel.
     */
    public boolean cancelVisible = false;
    public boolean animate = true;

    public LoadingDialog(Activity activity) {
        super(activity, false);
    }

    public LoadingDialog(Activity activity, String text) {
        super(activity, false);
        this.message = text;
    }

    public LoadingDialog(Activity activity, String text, boolean enableAnim) {
        super(activity, false);
        this.message = text;
        this.animate = enableAnim;
    }

    /**
     * Calls cancel() rather than dismiss(), so the dialog's cancel handling runs.
     */
    private void onCancelClicked(View v) {
        cancel();
    }

    private void onDelayElapsed() {
        if (isShowing()) {
            updateVisibility(true);
            startLoadingAnimation();
        }
    }

    public final void bindViews() {
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        cancelView.setOnClickListener(this::onCancelClicked);
        contentPanel = (ConstraintLayout) findViewById(com.cherisher.face.beauty.editor.R.id.clContent);
        loadingView = (ImageView) findViewById(com.cherisher.face.beauty.editor.R.id.view_loading);
        contentView = (TextView) findViewById(com.cherisher.face.beauty.editor.R.id.tvContent);
        // With an empty message the text view keeps the visibility and text the layout gives it.
        if (!TextUtils.isEmpty(message)) {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(message);
        }
    }

    public final void updateVisibility(boolean show) {
        contentPanel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        cancelView.setVisibility((show && cancelVisible) ? View.VISIBLE : View.INVISIBLE);
    }

    public void setDelayMs(int ms) {
        this.delayMs = ms;
    }

    public void setAutoDismiss(boolean auto) {
        this.autoDismiss = auto;
    }

    /**
     * If bound, the link appears at once, even during the delay phase while the content panel is
     * hidden.
     */
    public void showCancel() {
        this.cancelVisible = true;
        if (cancelView != null) {
            cancelView.setVisibility(View.VISIBLE);
        }
    }

    public final void startLoadingAnimation() {
        if (loadingView == null) return;
        // With animate false the indicator stays still; otherwise the anim resource is loaded anew
        // on each start and runs at constant speed.
        if (animate) {
            Animation anim = AnimationUtils.loadAnimation(activity, com.cherisher.face.beauty.editor.R.anim.xt_loading);
            anim.setInterpolator(new LinearInterpolator());
            loadingView.startAnimation(anim);
        }
    }

    public final void stopLoadingAnimation() {
        if (loadingView == null) {
            return;
        }
        loadingView.clearAnimation();
    }

    @Override
    public void dismiss() {
        // Clears the animation first, then lets the base dismiss close the dialog.
        stopLoadingAnimation();
        super.dismiss();
    }

    @Override
    public int getLayoutId() {
        return com.cherisher.face.beauty.editor.R.layout.dialog_loading;
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        bindViews();
    }

    @Override
    public void onShown() {
        super.onShown();
        if (autoDismiss) {
            // 先隐藏内容，延迟 delayMs 后再显示
            updateVisibility(false);
            ThreadUtils.runOnUiThreadDelayed(this::onDelayElapsed, delayMs);
        } else {
            updateVisibility(true);
            startLoadingAnimation();
        }
    }
}
