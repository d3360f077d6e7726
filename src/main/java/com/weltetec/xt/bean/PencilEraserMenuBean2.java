/*
 * A menu entry with two icon resources and a two-valued state, plus flags for whether the second
 * option is shown and clickable.
 */
package com.weltetec.xt.bean;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// 底部菜单单选中数，又可以有铅笔橡皮擦的标识
public class PencilEraserMenuBean2 extends MenuBean {

    /**
     * Source retention means only lint checks these values; at run time state can hold any int.
     */
    @IntDef({STATE_FIRST, STATE_SECOND})
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {

    }

    public static final int STATE_FIRST = 0;
    public static final int STATE_SECOND = 1;

    private int pencilResId;

    private int eraserResId;

    public int state = STATE_FIRST;

    /**
     * Both flags default to true, so the second option is visible and clickable unless turned off.
     */
    public boolean showSecond = true;

    public boolean secondClickable = true;

    public PencilEraserMenuBean2() {
    }

    public PencilEraserMenuBean2(int id, String name, int iconId, int pencilResId, int eraserResId, boolean pro, String innerName) {
        super(id, name, iconId, pro, innerName);
        this.pencilResId = pencilResId;
        this.eraserResId = eraserResId;
    }

    public int getPencilResId() {
        return pencilResId;
    }

    public int getEraserResId() {
        return eraserResId;
    }
}
