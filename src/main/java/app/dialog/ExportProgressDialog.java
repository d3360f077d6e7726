/*
 * Shows export progress as a bar and a percentage, with a cancel button, in an overlay. The views
 * are found and the progress is reset to zero when the view is created, so setProgress needs the
 * view to exist first. Cancel closes the dialog only when no listener is set or the listener's
 * canDismiss returns true.
 */
package app.dialog;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;

import app.util.ScreenUtils;

public class ExportProgressDialog extends OverlayDialog {

    public View progressBg;
    public TextView progressText;
    public TextView cancelView;

    public OnProgressCancelListener listener;

    public ExportProgressDialog(Activity activity) {
        super(activity);
    }

    private void onCancelClicked(View view) {
        boolean canDismiss = listener != null ? listener.canDismiss() : true;
        if (canDismiss) {
            dismiss();
        }
    }

    public final void bindClick() {
        cancelView.setOnClickListener(this::onCancelClicked);
    }

    public final void initViews() {
        progressBg = findViewById(R.id.progressBg);
        progressText = (TextView) findViewById(R.id.tvProgress);
        cancelView = (TextView) findViewById(R.id.tvCancel);

        setProgress(0);
    }

    public void setListener(OnProgressCancelListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        // The value is clamped to 0..100 before sizing the bar. For example, 50 gives half of
        // 240dp, and 150 is treated as 100, giving the full width.
        progress = Math.min(Math.max(progress, 0), 100);
        // The full bar is 240dp wide.
        int bgWidth = (int) (ScreenUtils.dpToPx(240.0f) * (progress / 100.0f));

        ViewGroup.LayoutParams layoutParams = progressBg.getLayoutParams();
        layoutParams.width = bgWidth;
        // The params are reassigned so the new width triggers a layout pass for the bar.
        progressBg.setLayoutParams(layoutParams);

        String progressString = progress + "%";
        progressText.setText(progressString);
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        initViews();
        bindClick();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_export_loading2;
    }

    public interface OnProgressCancelListener {
        boolean canDismiss();
    }
}
