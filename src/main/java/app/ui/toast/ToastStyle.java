/*
 * Applies a text color, a text size in sp and a background drawable to a TextView; the sole
 * constructor always replaces the field initializers with its arguments.
 */
package app.ui.toast;

import android.graphics.Color;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;

public class ToastStyle implements ToastStyler {
    public int textColor = Color.parseColor("#FF6B6B6B");
    public int textSize = 14;
    public int backgroundRes = R.drawable.xt_bg_toast_light;

    public ToastStyle(int textColor, int textSize, int backgroundRes) {
        this.textColor = textColor;
        this.textSize = textSize;
        this.backgroundRes = backgroundRes;
    }

    @Override
    public void applyStyle(TextView tv) {
        tv.setTextColor(textColor);
        tv.setTextSize(textSize);
        tv.setBackgroundResource(backgroundRes);
    }
}
