package ui.popup.text;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import ui.popup.PopupDefaults;
import ui.popup.PopupLayout;

/**
 * @description 文本弹窗布局
 */
public class TextPopupLayout implements PopupLayout<TextView> {

    /**
     * Placement comes from PopupDefaults. Override these getters to move the popup.
     */
    @Override
    public int getGravity() {
        return PopupDefaults.defaultGravity(this);
    }

    @Override
    public float getHorizontalMargin() {
        return PopupDefaults.defaultHorizontalMargin(this);
    }

    @Override
    public float getVerticalMargin() {
        return PopupDefaults.defaultVerticalMargin(this);
    }

    @Override
    public int getXOffset() {
        return PopupDefaults.defaultXOffset(this);
    }

    @Override
    public int getYOffset() {
        return PopupDefaults.defaultYOffset(this);
    }

    @Override
    public TextView createView(final Context context) {

        final TextView messageView = new TextView(context);

        // Uses the platform message id so lookups of android.R.id.message find this text view.
        messageView.setId(android.R.id.message);

        messageView.setGravity(getTextGravity(context));

        messageView.setTextColor(getTextColor(context));

        // getTextSize already returns pixels, so PX avoids scaling twice. 14sp at a scaled density
        // of 2.0 gives 28px.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize(context));

        final int hPadding = getHorizontalPadding(context);
        final int vPadding = getVerticalPadding(context);
        if (Build.VERSION.SDK_INT >= 17) {
            messageView.setPaddingRelative(hPadding, vPadding, hPadding, vPadding);
        } else {
            messageView.setPadding(hPadding, vPadding, hPadding, vPadding);
        }

        messageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Drawable drawable = createBackground(context);
        // setBackground exists from API 16. Older versions use setBackgroundDrawable instead.
        if (Build.VERSION.SDK_INT >= 16) {
            messageView.setBackground(drawable);
        } else {
            messageView.setBackgroundDrawable(drawable);
        }
        // setZ exists only from API 21, so older devices get no elevation shadow.
        if (Build.VERSION.SDK_INT >= 21) {
            messageView.setZ(getElevation(context));
        }

        // Limits the view height to five lines of text.
        final int maxLines = getMaxLines(context);
        messageView.setMaxLines(maxLines);

        return messageView;
    }

    public Drawable createBackground(final Context context) {
        GradientDrawable drawable = new GradientDrawable();
        // Semi-transparent black. Alpha 0x88 is 136 of 255, about 53% opaque.
        drawable.setColor(0x88000000);
        // The 10dp corner radius is converted to pixels for this display.
        drawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()));
        return drawable;
    }

    public int getTextGravity(Context context) {
        return Gravity.CENTER;
    }

    public int getTextColor(Context context) {
        // Near-opaque white. Alpha 0xEE is 238 of 255.
        return 0xEEFFFFFF;
    }

    /**
     * The int cast truncates. 24dp at density 1.33 is 31.92px, which becomes 31.
     */
    public int getHorizontalPadding(final Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
    }

    public int getVerticalPadding(final Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
    }

    /**
     * This is in sp, so it follows the user's font scale as well as density.
     */
    public float getTextSize(Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics());
    }

    public float getElevation(final Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics());
    }

    public int getMaxLines(final Context context) {
        return 5;
    }

}
