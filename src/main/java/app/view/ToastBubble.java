/*
 * Shows a styled text bubble directly on an Activity's decor view. Setters store style choices.
 * show builds the TextView once from those choices, adds it to the decor view if it is detached,
 * sets its Y from the text's line count and then sets the text. hide removes the view, so a later
 * show re-attaches the same view.
 */
package app.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;

public class ToastBubble {
    public final PointF offset = new PointF(0, 0);
    public int maxWidth = 100;
    public int textColor = Color.parseColor("#FF6B6B6B");
    public int textSize = 14;
    public int backgroundRes = R.drawable.xt_bg_toast_light;
    public int paddingX = 10;
    public int paddingY = 10;
    public boolean bold = false;
    public int gravity = Gravity.CENTER;
    public int anchorGravity = Gravity.CENTER_HORIZONTAL;
    /**
     * -1 means no right margin is applied; values from 0 upward are used as pixels.
     */
    public int marginRight = -1;

    public Activity activity;
    public TextView textView;

    public ToastBubble(Activity activity) {
        this.activity = activity;
    }

    public final void attachView() {
        // Skipping when a parent exists stops the view being added twice, which addView would
        // reject by throwing.
        if (textView.getParent() != null) {
            return;
        }
        // The decor view is a FrameLayout, hence FrameLayout.LayoutParams; anchorGravity positions
        // the bubble within it.
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = anchorGravity;
        if (marginRight >= 0) {
            lp.rightMargin = marginRight;
        }
        rootView.addView(textView, lp);
    }

    public final void createTextView() {
        // Style is read only here, so setters called after the first show don't affect the
        // existing view.
        if (textView != null) {
            return;
        }
        // maxWidth is overwritten with 250dp in pixels, replacing the field's default.
        maxWidth = dpToPx(250);
        TextView textView = new TextView(activity);
        textView.setTextColor(textColor);
        // TextView.setTextSize(float) treats this value as sp.
        textView.setTextSize(textSize);
        if (bold) {
            textView.setTypeface(null, Typeface.BOLD);
        }
        int paddingX = dpToPx(this.paddingX);
        int paddingY = dpToPx(this.paddingY);
        textView.setPadding(paddingX, paddingY, paddingX, paddingY);
        textView.setBackgroundResource(backgroundRes);
        textView.setGravity(gravity);
        textView.setMaxWidth(maxWidth);
        this.textView = textView;
    }

    public final void detachView() {
        if (textView == null) {
            return;
        }
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        rootView.removeView(textView);
    }

    public final int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds the result: 10dp at density 2.625 gives 26.25 +
        // 0.5 = 26.75, which becomes 26, and at 2.75 gives 28.
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void hide() {
        detachView();
    }

    public ToastBubble setBackground(int backgroundRes) {
        this.backgroundRes = backgroundRes;
        return this;
    }

    public ToastBubble setBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public ToastBubble setPadding(int x, int y) {
        this.paddingX = x;
        this.paddingY = y;
        return this;
    }

    public ToastBubble setTextColor(String textColor) {
        this.textColor = Color.parseColor(textColor);
        return this;
    }

    public ToastBubble setTextSize(int dp) {
        textSize = dp;
        return this;
    }

    public ToastBubble setOffsetY(int dp) {
        // The value is stored as given, and layoutText uses offset.y directly as a pixel Y.
        offset.set(0, dp);
        return this;
    }

    public ToastBubble show(String text) {
        if (text == null) {
            text = "";
        }
        // createTextView must run before layoutText, which reads the TextView's paint.
        createTextView();
        attachView();
        layoutText(text);
        textView.setText(text);
        return this;
    }

    public final void layoutText(String text) {
        // split drops trailing empty strings, so "a\n" counts as one line, and "" still counts as
        // one.
        String[] lines = text.split("\n");
        float textHeight = 0;
        Paint paint = textView.getPaint();
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (String ignored : lines) {
            textHeight += (fm.bottom - fm.top);
        }
        // The bubble sits above offset.y by its text height and both paddings: 2 lines of 50 px,
        // paddingY 10dp at density 3 and offset.y 500 give 500 - 100 - 60 = 340.
        textView.setY(offset.y - textHeight - 2 * dpToPx(paddingY));
    }
}
