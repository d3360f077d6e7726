/*
 * Lets the user choose between single and multiple detection in an overlay, then reports confirm
 * or cancel to a listener. The choice is kept in singleSelected. Tapping either image sets it, and
 * refreshSelection marks exactly one of the two images as selected. The views are wired when the
 * overlay creates its view, and the stored choice is drawn at that point.
 */
package app.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;

public class DetectModeDialog extends OverlayDialog {
    public TextView okView;
    public ImageView singleSelectView, multiSelectView;

    /**
     * True means single mode; false, the default, means multiple.
     */
    public boolean singleSelected;
    public OnDetectModeListener listener;

    public DetectModeDialog(Activity activity) {
        super(activity);
    }

    private void onCloseClicked(View view) {
        dismiss();

        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Both buttons call dismiss before notifying, so the listener runs after the dialog has been
     * told to close.
     */
    private void onOkClicked(View view) {
        dismiss();

        if (listener != null) {
            listener.onConfirm(singleSelected);
        }
    }

    private void onSingleClicked(View view) {
        singleSelected = true;

        refreshSelection();
    }

    private void onMultiClicked(View view) {
        singleSelected = false;
        refreshSelection();
    }

    public final void initViews() {
        okView = (TextView) findViewById(R.id.tv_ok);
        singleSelectView = (ImageView) findViewById(R.id.iv_single_select);
        multiSelectView = (ImageView) findViewById(R.id.iv_multi_select);

        findViewById(R.id.iv_close).setOnClickListener(this::onCloseClicked);

        okView.setOnClickListener(this::onOkClicked);
        singleSelectView.setOnClickListener(this::onSingleClicked);
        multiSelectView.setOnClickListener(this::onMultiClicked);

        refreshSelection();
    }

    public DetectModeDialog setListener(OnDetectModeListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The images reflect this value only if it is set before the view is created, because
     * refreshSelection is not called here. A later call changes what onConfirm reports without
     * redrawing the images.
     */
    public DetectModeDialog setSingleSelected(boolean singleSelected) {
        this.singleSelected = singleSelected;
        return this;
    }

    public final void refreshSelection() {
        singleSelectView.setSelected(singleSelected);
        multiSelectView.setSelected(!singleSelected);
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        initViews();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_detect_mode;
    }

    public interface OnDetectModeListener {
        void onCancel();
        void onConfirm(boolean singleDetectMode);
    }

}
