package ui.popup;

import android.content.Context;
import android.view.View;

/**
 * @description Toast View 容器
 * <p>
 * 用于指定如何创建和显示 popup，它控制 popup 显示应该在何时何地根据什么样式。
 */
public interface PopupLayout<V extends View> {
    public V createView(Context context);


    /**
     * These values place the view from createView. Margins are float, offsets int.
     */
    public int getGravity();

    public float getHorizontalMargin();

    public float getVerticalMargin();

    public int getXOffset();

    public int getYOffset();
}
