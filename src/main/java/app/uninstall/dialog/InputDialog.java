/*
 * Shows a full-width text input sheet at the bottom of the screen and hands the typed text back to
 * a caller-supplied InputCallback. onCreateView finds the views, sizes the window, prefills the
 * field from initialText and wires the listeners. About 100 ms later the field takes focus and the
 * soft keyboard opens, but only if the activity is still alive. Typing toggles the clear button
 * and the right padding, and the submit button and the keyboard's done action both go through
 * submit. onDismiss hides the keyboard, and a fragment rebuilt from saved state dismisses itself
 * as soon as its view exists.
 */
package app.uninstall.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.uninstall.LayoutIds;
import app.uninstall.StyleIds;
import app.uninstall.ViewIds;
import uninstall.util.DensityUtil;

/**
 * Bottom-anchored text input dialog. It reports the field text through InputCallback.onSubmit, or
 * calls onCancel when the dialog is cancelled. The cancel callback is attached only if getDialog() returns
 * non-null in bindListeners.
 */
public class InputDialog extends DialogFragment {
    /**
     * Text placed in the field when the view is built; an empty value leaves the field blank. It
     * is fixed per instance, and the no-argument constructor sets it to an empty string.
     */
    public final String initialText;
    /**
     * Used only for the liveness check before focusing the field. It is set by the two-argument
     * constructor and replaced by getActivity() in onViewCreated, so an instance built without
     * arguments still gets one.
     */
    public Activity activity;
    public ImageView clearButton;
    public EditText inputField;
    /**
     * Optional: when it is null, submit and cancel only close the dialog. It is a plain field and
     * is not written to the saved state.
     */
    public InputCallback listener;
    /**
     * Holds the inner container, not the inflated root that onCreateView returns; it is used only
     * to post the delayed focus.
     */
    public View rootView;
    public ImageView submitButton;

    public interface InputCallback {
        void onSubmit(String content);

        void onCancel();
    }

    /**
     * A public no-argument constructor lets the framework recreate the fragment; such an instance
     * has no listener and empty initial text.
     */
    public InputDialog() {
        initialText = "";
    }

    public InputDialog(Activity activity, String initialText) {
        this.activity = activity;
        this.initialText = initialText;
    }

    public void setListener(InputCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run here, before the dialog is created, for the no-title flag and the
        // theme to take effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, StyleIds.inputDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.dialogInput, container);
        this.rootView = rootView.findViewById(ViewIds.inputContainer);
        this.submitButton = rootView.findViewById(ViewIds.inputSubmit);
        this.inputField = rootView.findViewById(ViewIds.inputEdit);
        this.clearButton = rootView.findViewById(ViewIds.inputClear);
        setCancelable(true);
        // getDialog() is null when the fragment is not shown as a dialog, and the window sizing is
        // then skipped.
        if (getDialog() != null) {
            // full-width dialog anchored to the bottom of the screen
            Window window = getDialog().getWindow();
            // Clearing the decor padding lets the MATCH_PARENT width reach the screen edges
            // instead of stopping at the theme's inset.
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        // Both helpers use the views assigned just above, so calling them earlier would throw
        // NullPointerException.
        initInputField();
        bindListeners();
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // The field gives up focus and the keyboard is closed while the field still has its
            // window token, which hideSoftInputFromWindow needs.
            inputField.clearFocus();
            inputField.setCursorVisible(false);
            hideKeyboard();
            // Pops one entry from the child back stack if there is one, then commits a transaction
            // that holds no operations. Any exception is printed and swallowed so that
            // super.onDismiss still runs.
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marker read in onViewCreated, so that a recreated instance can tell it was restored from
        // saved state.
        outState.putBoolean("KEY_FRAGMENT_RESUME", true);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null) return;
        // Reapplies bottom gravity on every start, once the window exists; nothing is done when no
        // dialog is attached.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Refreshes the activity from the host, so the delayed focus step checks the current
        // activity.
        activity = getActivity();
        // a dialog restored from saved state is closed right away
        if (savedInstanceState != null && savedInstanceState.getBoolean("KEY_FRAGMENT_RESUME")) {
            dismiss();
        }
    }

    public final void initInputField() {
        inputField.setVerticalScrollBarEnabled(false);
        // The prefill runs before bindListeners adds the TextWatcher, so the clear button has to
        // be shown by hand here.
        if (!TextUtils.isEmpty(initialText)) {
            clearButton.setVisibility(View.VISIBLE);
            inputField.setText(initialText);
        }
        // Both sides start at 10 dp. onTextChanged widens the right side to 50 dp when there is
        // text, but a prefilled field keeps 10 dp until its first edit.
        inputField.setPadding(DensityUtil.dpToPx(10.0F), 0, DensityUtil.dpToPx(10.0F), 0);
        // The callback runs later and rechecks the activity, because the dialog may already be
        // gone by then.
        rootView.postDelayed(this::focusInputAndShowKeyboard, 100L);
    }

    private void focusInputAndShowKeyboard() {
        // Focus and keyboard are skipped if the activity is null, finishing or destroyed when the
        // posted call finally runs.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            inputField.requestFocus();
            showKeyboard();
        }
    }

    /**
     * Clearing triggers onTextChanged, which hides the clear button and resets the right padding
     * to 10 dp.
     */
    private void clearInput(View view) {
        inputField.setText("");
    }

    private void onSubmitClicked(View view) {
        submit();
    }

    private void focusInput(View view) {
        inputField.requestFocus();
    }

    public final void showKeyboard() {
        // A null input method manager is skipped. SHOW_IMPLICIT marks this as an implicit request
        // rather than one the user made directly.
        InputMethodManager imm = (InputMethodManager) inputField.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) inputField.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flag 0 closes the keyboard however it was opened.
            imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        }
    }

    public final void bindListeners() {
        clearButton.setOnClickListener(this::clearInput);

        submitButton.setOnClickListener(this::onSubmitClicked);

        inputField.setOnClickListener(this::focusInput);

        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // submit on the keyboard's done action
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    // Returning true consumes the done action so default handling does not also
                    // run; other actions return false and keep their default behaviour.
                    return true;
                }
                return false;
            }
        });

        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = inputField.getText().toString();
                // INVISIBLE keeps the clear button's space in the layout. For example, typing the
                // first character shows the button and changes the right padding from 10 to 50 dp,
                // and deleting the last character reverses both.
                if (TextUtils.isEmpty(content)) {
                    clearButton.setVisibility(View.INVISIBLE);
                    inputField.setPadding(DensityUtil.dpToPx(10.0F), 0, DensityUtil.dpToPx(10.0F), 0);
                } else {
                    // leave room on the right for the clear button
                    clearButton.setVisibility(View.VISIBLE);
                    inputField.setPadding(DensityUtil.dpToPx(10.0F), 0, DensityUtil.dpToPx(50.0F), 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Attached only when a dialog exists. With a null listener, cancelling just closes the
        // dialog.
        if (getDialog() != null) {
            getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
        }
    }

    public final void submit() {
        dismiss();
        // The text is read after dismiss() and the field still holds it, so the listener gets
        // exactly what was typed, possibly an empty string.
        String content = inputField.getText().toString();
        if (listener != null) {
            listener.onSubmit(content);
        }
    }
}
