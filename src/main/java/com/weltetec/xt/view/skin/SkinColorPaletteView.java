/*
 * A colour picker panel: a seek bar sets the hue, and a two-dimensional HSV layer sets saturation
 * and value. Changes flagged by these widgets rebuild the colour from their current values into
 * the shared hsv array. The ring preview gets the colour after ColorUtils.adjustColor, while the
 * listener gets the raw colour. setColor goes the other way, spreading a colour out over the
 * widgets. The panel consumes every touch so that touches don't reach the views behind it.
 */
package com.weltetec.xt.view.skin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import app.util.ColorUtils;
import com.weltetec.xt.view.RingCircleView;
import com.weltetec.xt.view.hsv.HSVLayer;
import com.weltetec.xt.view.hsv.HSVSeekBar;

public class SkinColorPaletteView extends ConstraintLayout {
    /**
     * Uses the layout of android.graphics.Color: hue from 0 to 360, then saturation and value from
     * 0 to 1.
     */
    private float[] hsv = new float[3];
    private RingCircleView ringCircleView;
    private HSVLayer hsvLayer;
    private HSVSeekBar hsvSeekBar;
    private ColorPaletteListener listener;

    public SkinColorPaletteView(Context context) {
        this(context,null);
    }

    public SkinColorPaletteView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public SkinColorPaletteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void updateColor(){
        // The seek bar works from 0 to 1, so a progress of 0.5 gives a hue of 180.
        hsv[0] = hsvSeekBar.getProgress() * 360f;
        hsv[1] = hsvLayer.getSaturation();
        hsv[2] = hsvLayer.getValue();

        int color = Color.HSVToColor(hsv);
        // The ring shows the adjusted colour, while the listener is given the raw colour.
        ringCircleView.setColor(ColorUtils.adjustColor(color));
        if (listener != null) {
            listener.onColorChanged(color);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        ViewGroup.inflate(getContext(), R.layout.view_skin_color_palette,this);
        ImageView ivClose = findViewById(R.id.iv_close);
        ringCircleView = findViewById(R.id.v_circle);
        ImageView ivDone = findViewById(R.id.iv_done);
        hsvLayer = findViewById(R.id.hsv_layer);
        hsvSeekBar = findViewById(R.id.hsv_seek_bar);

        ringCircleView.setupStyle();

        // The hue is always passed on so the layer can follow it; the colour is only rebuilt when
        // the flag is true.
        hsvSeekBar.setOnChangeListener((view, progress, flag) -> {
            hsvLayer.setHue(progress);
            if (flag){
                updateColor();
            }
        });
        hsvLayer.setOnChangeListener((view, saturation, value, flag) -> {
            if (flag){
                updateColor();
            }
        });
        hsvLayer.setTouchable(true);

        ivClose.setOnClickListener(v -> {
            if (listener != null) {
                // Close also reports the current colour, leaving it to the listener whether to
                // keep it.
                listener.onClose(Color.HSVToColor(hsv));
            }
        });
        ivDone.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDone(Color.HSVToColor(hsv));
            }
        });
        //拦截触摸事件
        setOnTouchListener((v, event) -> true);
    }

    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    /**
     * Example: Color.RED gives hsv {0, 1, 1}, so the seek bar goes to 0. updateColor then reads
     * the widgets back, so the ring updates and onColorChanged fires even without a touch.
     */
    public void setColor(int color) {
        Color.colorToHSV(color,hsv);
        hsvSeekBar.setProgress(hsv[0] / 360f);
        hsvLayer.setSaturation(hsv[1]);
        hsvLayer.setValue(hsv[2]);

        updateColor();
    }

    public void setColorPaletteListener(ColorPaletteListener listener){
        this.listener = listener;
    }

    /**
     * The layout params are set again so the new bottom margin takes effect in layout.
     */
    public void setHsvSeekBarMarginBottom(int margin){
        ConstraintLayout.LayoutParams seekBarLp = (ConstraintLayout.LayoutParams) hsvSeekBar.getLayoutParams();
        seekBarLp.bottomMargin = margin;
        hsvSeekBar.setLayoutParams(seekBarLp);
    }

    public interface ColorPaletteListener{
        void onColorChanged(int color);
        void onDone(int color);
        void onClose(int color);
    }

}
