/*
 * Wraps a text box capped at 500 characters with a live "n/500" counter and reports each user edit
 * to a listener. showText stores the listener, shows the view and loads the initial text. The
 * ignoreChange flag, shared with the TextWatcher, makes the watcher skip exactly the one change
 * that this load causes. Only later edits update the text field and reach onTextEdited.
 * updateCounter reads the EditText directly, so it is called both from the watcher and after
 * showText.
 */
package com.prilaren.jalrodex.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.research.res.Ids;
import app.research.res.Layouts;

public class FillBlankView extends RelativeLayout {

    public EditText editText;
    public TextView counterText;
    /**
     * Set by showText just before setText and cleared by the next onTextChanged; while it is true,
     * that change is not copied into text or sent to the listener.
     */
    public boolean ignoreChange;
    /**
     * Last text the user typed; it stays "" until the first edit after showText.
     */
    public String text = "";
    public TextChangeListener listener;

    public FillBlankView(Context context) {
        this(context, null);
    }

    public FillBlankView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FillBlankView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(Layouts.viewFillBlank, this);
        editText = view.findViewById(Ids.etContent);
        counterText = view.findViewById(Ids.tvCount);
        // Caps the content at 500 characters, the same limit that updateCounter shows and turns
        // red at.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        addTextWatcher();
    }

    public final void addTextWatcher() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skip the change caused by showText() setting the initial text
                if (ignoreChange) {
                    ignoreChange = false;
                    return;
                }

                text = s == null ? "" : s.toString();
                updateCounter();
                if (listener != null) {
                    listener.onTextEdited(text);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void updateCounter() {
        int len = editText.getText().length();
        // Equality is enough because the filter keeps the length at 500 or below; for example 500
        // characters show "500/500" in red and 37 show "37/500" in opaque grey.
        if (len == 500) {
            counterText.setTextColor(Color.RED);
        } else {
            counterText.setTextColor(0xFF999999);
        }
        counterText.setText(len + "/500");
    }

    public void showText(String t, TextChangeListener l) {
        listener = l;
        setVisibility(VISIBLE);
        ignoreChange = true;
        editText.setText(t);
        updateCounter();
    }

    public interface TextChangeListener {
        void onTextEdited(String newText);
    }

}
