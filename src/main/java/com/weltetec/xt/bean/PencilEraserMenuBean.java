/*
 * A menu entry that also tracks whether its pencil or eraser mode is selected, with an icon
 * resource for each mode.
 */
package com.weltetec.xt.bean;

// 底部菜单单选中数，又可以有铅笔橡皮擦的标识
public class PencilEraserMenuBean extends MenuBean {

    private int pencilResId;

    private int eraserResId;

    /**
     * Starts on pencil; the no-argument constructor leaves both resource ids at 0.
     */
    private boolean isSelectPencil = true;

    public PencilEraserMenuBean() {
    }

    public PencilEraserMenuBean(int id, String name, int iconId, int pencilResId, int eraserResId, boolean pro, String innerName) {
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

    public boolean isSelectPencil() {
        return isSelectPencil;
    }

    public void setSelectPencil(boolean selectPencil) {
        this.isSelectPencil = selectPencil;
    }
}
