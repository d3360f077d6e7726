package app.startup.res;

import com.cherisher.face.beauty.editor.R;

/**
 * Drawable ids of the feedback screens (the name is the one the callers use).
 */
public final class AesUtil {
    public static final int bubbleMaskDefault = R.drawable.feedback_bubble_mask_default;
    public static final int bubbleMaskOther = R.drawable.feedback_bubble_mask_other;
}
