/*
 * Edits one color as hue, saturation and value, using a hue seek bar and a saturation/value layer
 * inflated from a binding, and reports the color to a listener. Every widget callback goes through
 * notifyColorListener. It rebuilds the shared hsv array from the widgets' current state, then
 * calls onColorSelected for start/stop events or onColorChanging for in-drag updates. setColor
 * runs the other way: it loads a color into hsv and pushes it into the widgets before notifying.
 * The change flag is raised only by user interaction and cleared only through setChange.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.weltetec.xt.view.hsv.HSVLayer;
import com.weltetec.xt.view.hsv.HSVSeekBar;

import app.ui.binding.HsvPanelBinding;

public class MakeupBrushColorPaletteView extends ConstraintLayout {

    public final HsvPanelBinding binding;

    /**
     * Holds hue in degrees 0–360 at [0], with saturation and value at [1] and [2]. getColor reads
     * it directly, so it reflects the last notify or setColor.
     */
    public final float[] hsv = new float[3];

    public interface ColorPaletteListener {
        void onColorChanging(int currentColor);
        void onColorSelected(int currentColor);
    }

    public ColorPaletteListener colorListener;

    public boolean change;

    public boolean isChange() {
        return change;
    }

    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    public void setChange(boolean change) {
        this.change = change;
    }

    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        // The seek bar works in 0–1, so hue is divided by 360; e.g. cyan, hue 180, sets progress
        // 0.5.
        binding.hsvSeekBar.setProgress(hsv[0] / 360.0f);
        binding.hsvLayer.setSaturation(hsv[1]);
        binding.hsvLayer.setValue(hsv[2]);
        // Reports through onColorSelected and leaves change untouched, so a programmatic set is
        // not marked as a user edit.
        notifyColorListener(true);
    }

    public void setColorPaletteListener(ColorPaletteListener colorListener) {
        this.colorListener = colorListener;
    }

    public MakeupBrushColorPaletteView(Context context) {
        this(context, null);
    }

    public MakeupBrushColorPaletteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MakeupBrushColorPaletteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        binding = HsvPanelBinding.inflate(LayoutInflater.from(context), this, true);
        bindListeners();
    }

    public final void bindListeners() {
        binding.hsvSeekBar.setOnOperationListener(new HSVSeekBar.OnOperationListener() {
            @Override
            public void onStartTrackingTouch(HSVSeekBar seekBar, float progress) {
                binding.hsvLayer.setHue(progress);
                // The color is reported as selected as soon as the drag starts, not only when it
                // ends.
                notifyColorListener(true);
                change = true;
            }

            @Override
            public void onStopTrackingTouch(HSVSeekBar seekBar, float progress) {
                binding.hsvLayer.setHue(progress);
                notifyColorListener(true);
                change = true;
            }
        });
        binding.hsvSeekBar.setOnChangeListener(new HSVSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(HSVSeekBar seekBar, float progress, boolean fromUser) {
                // The layer's hue follows every progress change, but only user-driven changes
                // reach the listener, so non-user progress updates only refresh the layer.
                binding.hsvLayer.setHue(progress);
                if (fromUser) {
                    notifyColorListener(false);
                    change = true;
                }
            }
        });
        binding.hsvLayer.setOnChangeListener(new HSVLayer.OnColorChangeListener() {
            @Override
            public void onStopTrackingTouch(HSVLayer hsvLayer, float saturation, float value, boolean fromUser) {
                // Saturation/value changes that don't come from the user neither notify nor set
                // change.
                if (fromUser) {
                    notifyColorListener(true);
                    change = true;
                }
            }

            @Override
            public void onProgressChanged(HSVLayer hsvLayer, float saturation, float value, boolean fromUser) {
                if (fromUser) {
                    notifyColorListener(false);
                    change = true;
                }
            }
        });
        binding.hsvLayer.setTouchable(true);
    }

    public final void notifyColorListener(boolean startTracking) {
        // Reads the widgets rather than trusting hsv, so the reported color matches what is shown;
        // e.g. progress 0.25 becomes hue 90.
        hsv[0] = binding.hsvSeekBar.getProgress() * 360;
        hsv[1] = binding.hsvLayer.getSaturation();
        hsv[2] = binding.hsvLayer.getValue();
        int color = Color.HSVToColor(hsv);
        if (this.colorListener != null) {
            // true maps to onColorSelected and false to onColorChanging; with no listener, hsv is
            // still refreshed.
            if (startTracking) {
                this.colorListener.onColorSelected(color);
            } else {
                this.colorListener.onColorChanging(color);
            }
        }
    }
}
