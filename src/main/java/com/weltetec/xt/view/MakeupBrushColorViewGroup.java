/*
 * Combines a scrolling list of preset brush colors, a palette toggle icon, a picker toggle icon
 * and a preset ring view, and forwards the user's choices to a BrushCallback. List picks reach the
 * callback through itemSelectListener, which the adapter consults before a selection. A tap on the
 * ring view clears the list selection and reports index -1 with null data. A click on the palette
 * or picker icon always deselects the other one. The public setters act only on the bound views
 * and adapter.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.weltetec.xt.bean.MakeupBrushColorBean;
import app.ui.adapter.BrushColorAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.ColorPaletteBinding;
import app.util.ClickThrottle;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.List;

public class MakeupBrushColorViewGroup extends ConstraintLayout {

    /**
     * The callback may be null; every call site checks before using it.
     */
    public interface BrushCallback {
        void onItemSelected(int oldPos, MakeupBrushColorBean brushColorBean);
        void onColorSelected(boolean colorCanceled);
        void onBrushSelected(boolean brushCanceled);
    }

    public BrushCallback callback;
    public ColorPaletteBinding binding;

    public BrushColorAdapter adapter;

    public MakeupBrushColorViewGroup(Context context) {
        this(context, null);
    }

    public MakeupBrushColorViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MakeupBrushColorViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The binding attaches its views to this layout, so setupRecycler and bindClicks must run
        // after it.
        binding = ColorPaletteBinding.inflate(LayoutInflater.from(context), this, true);

        setupRecycler();
        bindClicks();
    }

    private void onViewerClick(View v) {
        // Taps that fail the ClickThrottle 200L interval check are dropped. All three click handlers
        // share this gate.
        if (!ClickThrottle.isIntervalElapsed(200L)) return;
        // Clearing first means the list already shows no selection when the callback receives -1
        // and null.
        clearSelection();
        if (callback != null) {
            callback.onItemSelected(-1, null);
        }
    }

    private void onColorClick(View v) {
        if (!ClickThrottle.isIntervalElapsed(200L)) return;

        // The inverted current state becomes the icon's new state and is what the callback
        // receives; e.g. a deselected icon gives canceled true and ends selected.
        boolean canceled = !binding.paletteIcon.isSelected();
        setColorSelected(canceled);
        // Any palette click turns the picker icon off, so after either icon's click at most one of
        // the two is selected.
        setBrushSelected(false);
        if (callback != null) {
            callback.onColorSelected(canceled);
        }
    }

    private void onBrushClick(View v) {
        if (!ClickThrottle.isIntervalElapsed(200L)) return;

        // The same pattern as the palette click, mirrored: the picker's inverted state is applied
        // and the palette is turned off.
        boolean canceled = !binding.colorPickerIcon.isSelected();
        setBrushSelected(canceled);
        setColorSelected(false);
        if (callback != null) {
            callback.onBrushSelected(canceled);
        }
    }

    public final void bindClicks() {
        binding.colorPickerIcon.setOnClickListener(this::onBrushClick);
        binding.paletteIcon.setOnClickListener(this::onColorClick);
        binding.presetRingView.setOnClickListener(this::onViewerClick);
    }

    public final void setupRecycler() {
        binding.colorRecyclerView.setLayoutManager(new SmoothLinearLayoutManager(getContext(), 0));
        // Disabling change animations stops the crossfade when an item is rebound, e.g. on a
        // selection change.
        if (binding.colorRecyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) binding.colorRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        adapter = new BrushColorAdapter();
        // itemSelectListener is already set here, because field initializers run right after
        // super() returns, before the constructor body calls setupRecycler.
        adapter.setListener(itemSelectListener);
        binding.colorRecyclerView.setAdapter(adapter);

        // The ring view starts with its animation stopped.
        setViewerAnimating(false);
    }

    public void clearSelection() {
        adapter.setSelectedItem(null);
    }

    public final SelectableAdapter.SelectionListener<MakeupBrushColorBean> itemSelectListener = new SelectableAdapter.SelectionListener<MakeupBrushColorBean>() {
        @Override
        public boolean onBeforeSelect(int index, MakeupBrushColorBean selectedData, boolean userClick) {
            // Null data returns false before any scrolling or callback; a real item returns true
            // after both.
            if (selectedData == null) {
                return false;
            }

            // User taps go through the list's smartShow, while programmatic picks jump straight
            // there with scrollToPosition.
            if (userClick) {
                binding.colorRecyclerView.smartShow(index);
            } else {
                binding.colorRecyclerView.scrollToPosition(index);
            }

            if (callback != null) {
                callback.onItemSelected(index, selectedData);
            }
            return true;
        }
    };

    public void selectItem(int position) {
        adapter.selectPosition(position);
    }

    public void setColorSelected(boolean selected) {
        binding.paletteIcon.setSelected(selected);
    }
    public void setBrushSelected(boolean selected) {
        if (selected) {
            binding.colorPickerIcon.setSelected(true);
        } else {
            binding.colorPickerIcon.setSelected(false);
        }
    }

    public void setViewerAnimating(boolean animating) {
        if (animating) {
            binding.presetRingView.startAnim();
        } else {
            binding.presetRingView.stopAnim();
        }
    }

    public void setColorVisible(boolean visible) {
        if (visible) {
            binding.paletteIcon.setVisibility(VISIBLE);
        } else {
            binding.paletteIcon.setVisibility(GONE);
        }
    }

    public void setBrushVisible(boolean visible) {
        if (visible) {
            binding.colorPickerIcon.setVisibility(VISIBLE);
        } else {
            binding.colorPickerIcon.setVisibility(GONE);
        }
    }

    /**
     * The hex string is handed to the ring view unchanged.
     */
    public void setViewerColor(String hexColor) {
        binding.presetRingView.setColor(hexColor);
    }

    public void setListVisible(boolean visible) {
        if (visible) {
            binding.colorRecyclerView.setVisibility(VISIBLE);
        } else {
            binding.colorRecyclerView.setVisibility(GONE);
        }
    }

    public void setCallback(BrushCallback cb) {
        this.callback = cb;
    }

    public void setData(List<MakeupBrushColorBean> dataList) {
        adapter.setData(dataList);
    }

    public void setShowViewerColor(boolean show) {
        if (show) {
            binding.presetRingView.setVisibility(VISIBLE);
        } else {
            binding.presetRingView.setVisibility(GONE);
        }
    }
}
