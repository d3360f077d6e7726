package ui.popup;

import android.view.Gravity;

//ui 配置属性默认实现。可重写这些这些属性
public final class PopupDefaults {

    /**
     * Default placement is centred, with zero margins and offsets. The layout argument is not
     * read.
     */
    public static int defaultGravity(PopupLayout layout) {
        return Gravity.CENTER;
    }

    public static float defaultHorizontalMargin(PopupLayout layout) {
        return 0;
    }

    public static float defaultVerticalMargin(PopupLayout layout) {
        return 0;
    }

    public static int defaultXOffset(PopupLayout layout) {
        return 0;
    }

    public static int defaultYOffset(PopupLayout layout) {
        return 0;
    }
}
