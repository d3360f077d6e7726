/*
 * A color picker panel in which a hue seek bar and a saturation/value layer together define an HSV
 * color. While the user drags either control, the color is reported to a listener as an opaque
 * int, and it is reported again when the done icon is tapped. Only user drags set the changed
 * flag. setColor loads a color into both controls and reports it once without touching that flag.
 * The hsv array is shared: updateColor writes it and the done button reads it.
 */
package com.weltetec.xt.view.makeup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.hsv.HSVLayer;
import com.weltetec.xt.view.hsv.HSVSeekBar;

public class MakeupColorPaletteView extends ConstraintLayout {

    private HSVLayer hsvLayer;
    private HSVSeekBar hueSeekBar;

    /**
     * Set only by user-driven drags or setChange; setColor leaves it as it is.
     */
    private boolean changed;
    /**
     * The done button converts this array, so confirming returns the color last computed by
     * updateColor or setColor.
     */
    private float[] hsv = new float[3];
    private ColorPaletteListener listener;

    public MakeupColorPaletteView(Context context) {
        this(context, null);
    }

    public MakeupColorPaletteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MakeupColorPaletteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void updateColor() {
        // Progress is a 0..1 fraction scaled to hue degrees; for example, 0.5 gives 180. setColor
        // does the inverse division.
        hsv[0] = hueSeekBar.getProgress() * 360;
        hsv[1] = hsvLayer.getSaturation();
        hsv[2] = hsvLayer.getValue();
        // The single-argument HSVToColor always yields full alpha, so any alpha in the input color
        // is lost.
        int color = Color.HSVToColor(hsv);
        if (listener != null) {
            listener.onColorChanged(color);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        inflate(getContext(), R.layout.view_makeup_color_palette, this);
        View bgView = findViewById(R.id.view_bg);
        ImageView doneView = findViewById(R.id.iv_done);

        hsvLayer = findViewById(R.id.hsv_layer);
        hueSeekBar = findViewById(R.id.hsv_seek_bar);
        // The hue is pushed to the layer even for programmatic changes such as setColor, so the
        // layer's shading always follows the bar.
        hueSeekBar.setOnChangeListener((seekBar, progress, fromUser) -> {
            hsvLayer.setHue(progress);
            if (fromUser) {
                updateColor();
                changed = true;
            }
        });
        hsvLayer.setOnChangeListener((hsvLayer1, saturation, value, fromUser) -> {
            if (fromUser) {
                updateColor();
                changed = true;
            }
        });
        hsvLayer.setTouchable(true);
        doneView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onColorConfirmed(Color.HSVToColor(hsv));
            }
        });
        // The background consumes every touch, so touches never reach the views behind the panel.
        bgView.setOnTouchListener((v, event) -> true);
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChange(boolean change) {
        changed = change;
    }

    public void setColor(int color) {
        // For example, opaque red gives hsv {0, 1, 1}, so the bar is set to progress 0.
        Color.colorToHSV(color, hsv);
        hueSeekBar.setProgress(hsv[0] / 360f);
        hsvLayer.setSaturation(hsv[1]);
        hsvLayer.setValue(hsv[2]);
        // The color is rebuilt from the controls' values and reported through onColorChanged even
        // though no user touch happened.
        updateColor();
    }

    public void setColorPaletteListener(ColorPaletteListener listener) {
        this.listener = listener;
    }

    public interface ColorPaletteListener {
        void onColorConfirmed(int color);

        void onColorChanged(int color);
    }
}
