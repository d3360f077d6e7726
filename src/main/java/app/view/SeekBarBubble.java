/*
 * Shows a seek-bar value bubble in a screen-wide, 22dp-tall, non-touchable PopupWindow and centres
 * its text container on an anchor x. show records the anchor and positions the container before
 * display. The layout listener repositions it whenever the container's left or right edge moves,
 * so the bubble re-centres when new text changes its width.
 */
package app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;

import app.face.contour.FloatGeometry;
import app.util.Assertions;
import app.util.ScreenUtils;

@SuppressLint("InflateParams")
public class SeekBarBubble {
    public final PopupWindow popup;
    public final TextView textView;
    public final ConstraintLayout container;
    public int anchorX;

    public SeekBarBubble(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_seek_bar_bubble, null);
        popup = new PopupWindow(view, ScreenUtils.getScreenWidth(), ScreenUtils.dpToPx(22));

        popup.setTouchable(false);
        textView = view.findViewById(R.id.tv_text);
        container = view.findViewById(R.id.cl_text_container);
        container.addOnLayoutChangeListener(this::onLayoutChange);
    }

    public void dismiss() {
        try {
            popup.dismiss();
            // showCount rises on each dismiss that doesn't throw, as well as on each show.
            ++showCount;
        } catch (Throwable e) {
            Assertions.logThrowable(e);
        }
    }

    public int showCount = 0;

    public void setText(String text) {
        textView.setText(text);
    }

    public void show(View anchor, int centerX, int y) {
        anchorX = centerX;
        updatePosition();
        // Subtracting the popup height puts the bubble's bottom edge at y.
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, y - popup.getHeight());
        ++showCount;
    }

    private void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right != oldRight || left != oldLeft) {
            updatePosition();
            Log.d("TAG", "addOnLayoutChangeListenerxx: ");
        }
    }

    public final void updatePosition() {
        // Before the first layout the width is 0, so x starts at anchorX, and onLayoutChange
        // corrects it once the width is known.
        float width = container.getWidth();

        float x = anchorX - 0.5f * width;
        int edge = ScreenUtils.dpToPx(10);

        // The bounds passed are edge and screen width minus edge minus width: with a 1080 px
        // screen, a 30 px edge and a 200 px width they are 30 and 850.
        x = FloatGeometry.clampFloat(x, edge, ScreenUtils.getScreenWidth() - edge - width);
        container.setX(x);
    }
}
