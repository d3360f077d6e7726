/*
 * A white view used as a screen flash. addTo adds it to a ConstraintLayout, filling the parent,
 * and saves the window's current brightness before raising it to the maximum. removeFrom takes the
 * view out and restores the saved value. If addTo never ran, that value is -1, which is Android's
 * "no override".
 */
package com.weltetec.xt.view.camera;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;

public class CameraFlashView extends View {

    public float savedBrightness = -1f;

    public CameraFlashView(Activity activity) {
        super(activity);
    }

    private float getWindowBrightness() {
        // The cast holds because the only constructor takes an Activity as the context.
        Window window = ((Activity) getContext()).getWindow();
        return window.getAttributes().screenBrightness;
    }

    private void setWindowBrightness(float brightness) {
        Window window = ((Activity) getContext()).getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = brightness;
        // Attribute changes only apply once they are set back on the window.
        window.setAttributes(params);
    }

    public void addTo(ConstraintLayout flashParent, int index) {
        // -1 is MATCH_PARENT for both width and height, so the flash covers the parent.
        flashParent.addView(this, index, new ConstraintLayout.LayoutParams(-1, -1));
        savedBrightness = getWindowBrightness();
        setWindowBrightness(1.0f);
    }

    public void removeFrom(ConstraintLayout flashParent) {
        flashParent.removeView(this);
        setWindowBrightness(savedBrightness);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(0xffffffff);
    }
}
