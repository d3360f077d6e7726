/*
 * Shows a non-cancelable error dialog with an OK and a feedback button and reports each tap to a
 * listener. The views are looked up and wired in onCreate, so they exist only once the dialog has
 * first been created. The listener is held through a soft reference, so a tap may reach nobody if
 * the listener has been collected.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;

import java.lang.ref.SoftReference;

public class CdnErrorDialog extends SafeDialog {

    public TextView okView;

    public SoftReference<OnCdnErrorListener> listenerRef;

    public CdnErrorDialog(Context context) {
        this(context, 0);
    }

    private void onOkClicked(View view) {
        dismiss();

        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onOk();
        }
    }

    /**
     * Unlike OK, feedback leaves the dialog open, so the listener decides whether to close it.
     */
    private void onFeedbackClicked(View view) {
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onFeedback();
        }
    }

    public final void initViews() {
        okView = findViewById(R.id.tv_ok);

        setCancelable(false);
        bindListeners();
    }

    public final void bindListeners() {
        okView.setOnClickListener(this::onOkClicked);

        findViewById(R.id.tv_feedback).setOnClickListener(this::onFeedbackClicked);
    }

    /**
     * The listener is held softly, so callers must keep their own strong reference to it or
     * callbacks may silently stop.
     */
    public CdnErrorDialog setListener(OnCdnErrorListener listener) {
        listenerRef = new SoftReference<>(listener);
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cdn_error);

        initViews();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // The theme argument is ignored; the dialog always uses the shared Dialog style.
    public CdnErrorDialog(Context context, int themeResId) {
        super(context, com.weltetec.moledetect.R.style.Dialog);
    }

    public interface OnCdnErrorListener {
        void onOk();
        void onFeedback();
    }
}
