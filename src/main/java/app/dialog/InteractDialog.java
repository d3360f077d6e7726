/*
 * Shows a prompt with either a pair of active and inactive buttons or a single confirm button, and
 * routes clicks to an InteractListener. Setters only store values and return the dialog for
 * chaining. bindViews finds the views and wires clicks when the view is created, and applyViews
 * copies the stored values onto them each time the dialog is shown. A value left empty or at its
 * default keeps the layout's own text, size or visibility, except that empty content hides the
 * tip. Many setters are aliases that forward to one another.
 */
package app.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;

public class InteractDialog extends OverlayDialog {
    public TextView tipView;
    public TextView inactiveButton;
    public TextView activeButton;
    public InteractListener listener;
    /**
     * True shows the active and inactive pair and hides confirm; false shows only the confirm
     * button.
     */
    public boolean buttonsActive = true;
    public boolean dismissOnClick = true;
    public TextView titleView;
    /**
     * Passed to the panel's LayoutParams as given, and only when both are non-zero.
     */
    public int panelWidth;
    public int panelHeight;
    /**
     * Upper bounds for the panel, applied only when both are positive.
     */
    public int maxWidth;
    public int maxHeight;
    public TextView confirmView;
    public String activeLabel;
    public String inactiveLabel;
    public SpannableString spannedText;
    /**
     * -1 keeps the layout's sizes; positive values are sp, the unit TextView.setTextSize uses.
     */
    public int buttonTextSize = -1;
    public int contentTextSize = -1;
    public String titleLabel;
    /**
     * -1 means no icon; any other value is a drawable placed left of the title text.
     */
    public int titleIconRes = -1;
    public int titleColor = Color.parseColor("#CE8E53");
    public String confirmLabel;
    /**
     * Returned by getLayoutId, so any layout used here must contain every id that bindViews looks
     * up.
     */
    public int layoutRes = R.layout.dialog_interact;
    public ConstraintLayout panel;

    public InteractDialog(Activity activity) {
        super(activity);
    }

    /**
     * With dismissOnClick the dialog closes before the listener hears of the click; with no
     * listener the button only closes it. The active and confirm handlers below follow the same
     * order.
     */
    private void onInactiveClicked(View v) {
        if (dismissOnClick) {
            dismiss();
        }
        if (listener != null) {
            listener.onInactive();
        }
    }

    private void onActiveClicked(View v) {
        if (dismissOnClick) {
            dismiss();
        }
        if (listener != null) {
            listener.onActive();
        }
    }

    private void onConfirmClicked(View v) {
        if (dismissOnClick) {
            dismiss();
        }
        if (listener != null) {
            listener.onConfirm();
        }
    }

    /**
     * The movement method lets link spans in the content respond to taps, and the dialog is made
     * non-cancelable here.
     */
    public final void bindViews() {
        tipView = (TextView) findViewById(R.id.tv_tip_content);
        tipView.setMovementMethod(LinkMovementMethod.getInstance());
        inactiveButton = (TextView) findViewById(R.id.tv_inactive);
        activeButton = (TextView) findViewById(R.id.tv_active);
        titleView = (TextView) findViewById(com.weltetec.moledetect.R.id.tv_title);
        panel = (ConstraintLayout) findViewById(R.id.cl_panel);
        confirmView = (TextView) findViewById(R.id.tv_confirm);
        setCancelable(false);
        setClickListeners();
    }

    public final void setClickListeners() {
        inactiveButton.setOnClickListener(this::onInactiveClicked);
        activeButton.setOnClickListener(this::onActiveClicked);
        confirmView.setOnClickListener(this::onConfirmClicked);
    }

    public InteractDialog setActiveLabel(String label) {
        this.activeLabel = label;
        return this;
    }

    public InteractDialog setDismissOnClick(boolean dismissOnClick) {
        this.dismissOnClick = dismissOnClick;
        return this;
    }

    public InteractDialog setListener(InteractListener l) {
        this.listener = l;
        return this;
    }

    public InteractDialog setConfirmLabel(String label) {
        this.confirmLabel = label;
        return this;
    }

    public final void applyViews() {
        // Content that is empty or was never set hides the tip view.
        if (!TextUtils.isEmpty(spannedText)) {
            tipView.setText(spannedText);
        } else {
            tipView.setVisibility(View.GONE);
        }
        if (contentTextSize > 0) {
            tipView.setTextSize(contentTextSize);
        }
        if (!TextUtils.isEmpty(inactiveLabel)) {
            inactiveButton.setText(inactiveLabel);
        }
        if (!TextUtils.isEmpty(activeLabel)) {
            activeButton.setText(activeLabel);
        }
        if (buttonTextSize > 0) {
            activeButton.setTextSize(buttonTextSize);
            inactiveButton.setTextSize(buttonTextSize);
        }
        if (!TextUtils.isEmpty(confirmLabel)) {
            confirmView.setText(confirmLabel);
        }
        // INVISIBLE rather than GONE keeps the hidden pair's space in the layout.
        if (buttonsActive) {
            activeButton.setVisibility(View.VISIBLE);
            inactiveButton.setVisibility(View.VISIBLE);
            confirmView.setVisibility(View.GONE);
        } else {
            activeButton.setVisibility(View.INVISIBLE);
            inactiveButton.setVisibility(View.INVISIBLE);
            confirmView.setVisibility(View.VISIBLE);
        }
        // A title label sets the text and color and shows the title. With no label and no icon the
        // title is hidden; with no label but an icon, its visibility stays as the layout has it.
        if (titleView != null) {
            if (!TextUtils.isEmpty(titleLabel)) {
                titleView.setText(titleLabel);
                titleView.setTextColor(titleColor);
                titleView.setVisibility(View.VISIBLE);
            } else if (titleIconRes == -1) {
                titleView.setVisibility(View.GONE);
            }
            if (titleIconRes == -1) {
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                titleView.setCompoundDrawablesWithIntrinsicBounds(titleIconRes, 0, 0, 0);
            }
        }
        // maxWidth > 0 with a positive product means both limits are positive, e.g. 600 and 400; a
        // zero in either skips the limits.
        if (maxHeight * maxWidth > 0 && maxWidth > 0) {
            panel.setMaxWidth(maxWidth);
            panel.setMaxHeight(maxHeight);
        }
        // The panel must sit in a FrameLayout, since its params are cast to
        // FrameLayout.LayoutParams.
        if (panelWidth * panelHeight != 0) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) panel.getLayoutParams();
            lp.width = panelWidth;
            lp.height = panelHeight;
            panel.setLayoutParams(lp);
        }
    }

    public InteractDialog setInactiveLabel(String label) {
        this.inactiveLabel = label;
        return this;
    }

    public InteractDialog setPanelSize(int width, int height) {
        this.panelWidth = width;
        this.panelHeight = height;
        return this;
    }

    public InteractDialog setContentText(String text) {
        this.spannedText = new SpannableString(text);
        return this;
    }

    /**
     * Colors the whole current content, so it must follow setContentText; a later setContentText
     * builds a new string without the span, and with no content set this does nothing.
     */
    public InteractDialog setContentColor(int color) {
        if (spannedText != null) {
            spannedText.setSpan(new ForegroundColorSpan(color), 0, spannedText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    public InteractDialog setTitleColor(int color) {
        this.titleColor = color;
        return this;
    }

    public InteractDialog setTitleLabel(String label) {
        this.titleLabel = label;
        return this;
    }

    public InteractDialog setButtonsActive(boolean active) {
        this.buttonsActive = active;
        return this;
    }

    // The same setters under the other names the callers use.
    public InteractDialog setInteractListener(InteractListener l) {
        return setListener(l);
    }

    public InteractDialog setClickListener(InteractListener l) {
        return setListener(l);
    }

    /**
     * onPositive is the active button, onNegative the inactive one.
     */
    public InteractDialog setCallback(final Callback callback) {
        // The confirm click falls to the empty default, so with a single confirm button a Callback
        // hears nothing.
        return setListener(new EmptyInteractListener() {
            @Override
            public void onActive() {
                callback.onPositive();
            }

            @Override
            public void onInactive() {
                callback.onNegative();
            }
        });
    }

    public InteractDialog setSize(int width, int height) {
        return setPanelSize(width, height);
    }

    public InteractDialog setTitleText(String label) {
        return setTitleLabel(label);
    }

    public InteractDialog setContent(String text) {
        return setContentText(text);
    }

    public InteractDialog setPositiveText(String label) {
        return setActiveLabel(label);
    }

    public InteractDialog setNegativeText(String label) {
        return setInactiveLabel(label);
    }

    public InteractDialog setConfirmText(String label) {
        return setConfirmLabel(label);
    }

    public InteractDialog setShowCancel(boolean show) {
        return setButtonsActive(show);
    }

    /**
     * bindViews also calls setCancelable(false), so whichever call runs last decides.
     */
    public InteractDialog setCancelableOutside(boolean flag) {
        setCancelable(flag);
        return this;
    }

    public void showDialog() {
        show();
    }

    public void safeShow() {
        show();
    }

    public void dismissDialog() {
        dismiss();
    }

    @Override
    public int getLayoutId() {
        return layoutRes;
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        bindViews();
    }

    /**
     * Values are applied on every showing, so setters called between showings take effect on the
     * next one.
     */
    @Override
    public void onShown() {
        super.onShown();
        applyViews();
    }

    public interface InteractListener {
        void onInactive();

        void onActive();

        void onConfirm();
    }

    public interface Callback {
        void onPositive();

        void onNegative();
    }

    /**
     * No-op base, so a subclass overrides only the clicks it needs.
     */
    public static class EmptyInteractListener implements InteractListener {
        @Override
        public void onInactive() {
        }

        @Override
        public void onActive() {
        }

        @Override
        public void onConfirm() {
        }
    }
}
