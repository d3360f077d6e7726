/*
 * Shows a spinning loading indicator with an optional message and a cancel button over an
 * activity. When shown, it either reveals the content and starts the spinner at once, or hides the
 * content and reveals it in a task run after delayMillis. That task does nothing if the dialog has
 * closed in the meantime. Dismissing stops the spinner animation before closing.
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

import com.cherisher.face.beauty.editor.R;

import app.util.ThreadUtils;

public class ExportLoadingDialog extends OverlayDialog {
    public ConstraintLayout container;

    public TextView cancelView;
    public TextView contentView;
    public ImageView loadingView;

    public String message;

    /**
     * With the default of zero and delayLoading true, the content still takes the delayed path
     * instead of being shown directly in onShown.
     */
    public int delayMillis = 0;
    public boolean delayLoading = true;

    public ExportLoadingDialog(Activity activity) {
        super(activity);
    }

    public ExportLoadingDialog(Activity activity, String message) {
        super(activity);
        this.message = message;
    }

    private void onCancelClicked(View view) {
        cancel();
    }

    public final void initViews() {
        container = (ConstraintLayout) findViewById(R.id.clContent);
        cancelView = (TextView) findViewById(com.weltetec.moledetect.R.id.tv_cancel);
        loadingView = (ImageView) findViewById(R.id.view_loading);
        contentView = (TextView) findViewById(R.id.tvContent);

        cancelView.setOnClickListener(this::onCancelClicked);

        // A null or empty message keeps the layout's own text.
        if (!TextUtils.isEmpty(message)) {
            contentView.setText(message);
        }
    }

    public final void setContainerVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the content's space in the layout, so the dialog's size
        // does not change when the content appears.
        container.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void showLoadingAfterDelay() {
        // The check stops the delayed task from revealing content or starting the animation after
        // the dialog has closed during the delay.
        if (isShowing()) {
            setContainerVisible(true);
            startSpinner();
        }
    }

    public final void startSpinner() {
        if (loadingView == null) return;
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.xt_loading);
        animation.setInterpolator(new LinearInterpolator());
        loadingView.startAnimation(animation);
    }

    public final void stopSpinner() {
        if (loadingView == null) return;
        loadingView.clearAnimation();
    }

    @Override
    public void dismiss() {
        stopSpinner();

        super.dismiss();
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        initViews();
    }

    @Override
    public void onShown() {
        super.onShown();

        if (delayLoading) {
            setContainerVisible(false);
            ThreadUtils.runDelayed(this::showLoadingAfterDelay, delayMillis);
        } else {
            setContainerVisible(true);
            startSpinner();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_export_loading;
    }
}
