/*
 * Asks the user a yes-or-no question about changing detection, with an optional toggle for not
 * asking again. Callers supply the title, two tip messages, the toggle's visibility and a listener
 * through chained setters before showing. onCreate looks up and wires the views, and onStart
 * copies the stored values into them each time the dialog starts. Either answer dismisses the
 * dialog and then reports the choice together with the toggle's selected state.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;

public class DetectChangeDialog extends SafeDialog {

    public ConstraintLayout panel;
    public TextView titleView;
    public TextView tip1View;
    public TextView tip2View;
    public TextView yesButton;
    public TextView noButton;
    public TextView neverPopView;

    public ImageView modeImage;

    /**
     * bindData reads exactly two entries, so a non-null array shorter than two throws there.
     */
    public String[] messages;

    public OnDetectChangeListener listener;

    public String title = "";

    public boolean showNeverPop;

    public DetectChangeDialog(Context context) {
        super(context);
    }

    private void onYesClicked(View view) {
        dismiss();

        if (listener != null) {
            // When the toggle is hidden it cannot be tapped, so the second flag is whatever
            // selection the layout gave the image.
            listener.onResult(true, modeImage.isSelected());
        }
    }

    private void onNoClicked(View view) {
        dismiss();

        if (listener != null) {
            listener.onResult(false, modeImage.isSelected());
        }
    }

    /**
     * The label and the image flip the same selected state, so tapping the text works like tapping
     * the box.
     */
    private void onNeverPopClicked(View view) {
        modeImage.setSelected(!modeImage.isSelected());
    }

    private void onModeClicked(View view) {
        modeImage.setSelected(!modeImage.isSelected());
    }

    public final void initViews() {
        panel = findViewById(R.id.cl_panel);
        titleView = findViewById(com.weltetec.moledetect.R.id.tv_title);
        tip1View = findViewById(R.id.tv_tip1);
        tip2View = findViewById(R.id.tv_tip2);
        yesButton = findViewById(com.weltetec.moledetect.R.id.tv_yes);
        noButton = findViewById(com.weltetec.moledetect.R.id.tv_no);
        neverPopView = findViewById(R.id.tv_never_pop);
        modeImage = findViewById(R.id.ivMode);

        yesButton.setOnClickListener(this::onYesClicked);
        noButton.setOnClickListener(this::onNoClicked);
        neverPopView.setOnClickListener(this::onNeverPopClicked);
        modeImage.setOnClickListener(this::onModeClicked);
    }

    public final void bindData() {
        titleView.setText(title);

        if (messages != null) {
            tip1View.setText(messages[0]);
            tip2View.setText(messages[1]);
        }

        neverPopView.setVisibility(showNeverPop ? View.VISIBLE : View.GONE);
        modeImage.setVisibility(showNeverPop ? View.VISIBLE : View.GONE);
    }

    public DetectChangeDialog setListener(OnDetectChangeListener listener) {
        this.listener = listener;
        return this;
    }

    public DetectChangeDialog setShowNeverPop(boolean showNeverPop) {
        this.showNeverPop = showNeverPop;
        return this;
    }

    public DetectChangeDialog setMessages(String[] messages) {
        this.messages = messages;
        return this;
    }

    /**
     * This overloads the platform setTitle(CharSequence); a String argument selects this version,
     * which only stores the text for bindData.
     */
    public DetectChangeDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_detect_change);
        initViews();
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding here rather than in onCreate lets setters called before a later show take
        // effect.
        bindData();
    }

    public interface OnDetectChangeListener {
        void onResult(boolean change, boolean never);
    }
}
