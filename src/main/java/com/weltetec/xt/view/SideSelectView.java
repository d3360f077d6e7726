/*
 * Three-option selector whose options (indices 0, 1 and 2) keep exactly one selected state at a
 * time. A tap selects its option and then tells the listener, while setSelectedIndex changes the
 * selection without notifying. It can also hide itself after a delay, where only the latest
 * request counts.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cherisher.face.beauty.editor.R;
import app.util.ThreadUtils;

public class SideSelectView extends FrameLayout {

    private RelativeLayout wholeItem;
    private RelativeLayout leftItem;
    private RelativeLayout rightItem;

    public SideSelectView(Context context) {
        this(context, null);
    }

    public SideSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_side_select, this);
        wholeItem = findViewById(R.id.rl_whole);
        leftItem = findViewById(R.id.rl_left);
        rightItem = findViewById(R.id.rl_right);

        // The selection is updated before the listener runs, so the listener sees the new state
        // already shown.
        wholeItem.setOnClickListener(view -> {
            setSelectedIndex(0);
            if (selectListener != null) {
                selectListener.onSelect(0);
            }
        });
        leftItem.setOnClickListener(view -> {
            setSelectedIndex(1);
            if (selectListener != null) {
                selectListener.onSelect(1);
            }
        });
        rightItem.setOnClickListener(view -> {
            setSelectedIndex(2);
            if (selectListener != null) {
                selectListener.onSelect(2);
            }
        });
        // Index 0 is the default selection.
        setSelectedIndex(0);
    }

    public interface SelectListener {
        void onSelect(int selectedIndex);
    }

    private SelectListener selectListener;
    private int selectVersion = 0;

    /**
     * Each call bumps the version and captures it, so an earlier pending hide finds a newer
     * version and does nothing. Calling again within the delay therefore restarts the wait.
     */
    public void hideAfterDelay(long delay) {
        selectVersion++;
        final int oldVersion = selectVersion;
        ThreadUtils.runOnUiDelayed(() -> {
            // 只处理最后一次请求
            if (oldVersion != selectVersion) {
                return;
            }
            // Hides only if the view is currently shown, which also depends on its ancestors being
            // visible and attached.
            if (isShown()) {
                setVisibility(GONE);
            }
        }, delay);
    }

    /**
     * An index outside 0..2 clears all three options.
     */
    public void setSelectedIndex(int index) {
        wholeItem.setSelected(index == 0);
        leftItem.setSelected(index == 1);
        rightItem.setSelected(index == 2);
    }

    public void setCallback(SelectListener selectListener) {
        this.selectListener = selectListener;
    }
}
