/*
 * Three-way selector for whole, left or right, stored as indices 1, 2 and 3. A button click
 * selects its index and then reports it to the callback, while a direct setSelectedIndex call only
 * updates the buttons' selected states.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cherisher.face.beauty.editor.R;

public class HalfFaceSelectView extends FrameLayout {

    /**
     * Starts at 0, so the setSelectedIndex(1) call in init is not skipped by the equality check.
     */
    public int selectedIndex;

    public RelativeLayout wholeButton;
    public RelativeLayout leftButton;
    public RelativeLayout rightButton;

    public SelectCallback callback;

    public HalfFaceSelectView(Context context) {
        this(context, null);
    }

    public HalfFaceSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HalfFaceSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_half_face_select, this);
        wholeButton = findViewById(R.id.rl_whole);
        leftButton = findViewById(R.id.rl_left);
        rightButton = findViewById(R.id.rl_right);

        wholeButton.setOnClickListener(this::onWholeClick);
        leftButton.setOnClickListener(this::onLeftClick);
        rightButton.setOnClickListener(this::onRightClick);

        // Whole is the starting choice; no callback can be set yet, so nothing is reported.
        setSelectedIndex(1);
    }

    private void onWholeClick(View v) {
        setSelectedIndex(1);
        if (callback != null) {
            callback.onSelect(1);
        }
    }

    private void onLeftClick(View v) {
        setSelectedIndex(2);
        if (callback != null) {
            callback.onSelect(2);
        }
    }

    private void onRightClick(View v) {
        setSelectedIndex(3);
        if (callback != null) {
            callback.onSelect(3);
        }
    }

    public void setSelectedIndex(int idx) {
        // The early return skips redundant view updates, but the click handlers still report to
        // the callback when the same button is pressed again.
        if (selectedIndex == idx) return;
        selectedIndex = idx;
        // Any index other than 1, 2 or 3 leaves all three buttons unselected.
        wholeButton.setSelected(selectedIndex == 1);
        leftButton.setSelected(selectedIndex == 2);
        rightButton.setSelected(selectedIndex == 3);
    }

    public void setCallback(SelectCallback callback) {
        this.callback = callback;
    }

    public interface SelectCallback {
        void onSelect(int idx);
    }

}
