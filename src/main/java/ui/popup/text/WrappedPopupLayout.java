package ui.popup.text;

import android.content.Context;
import android.view.View;

import ui.popup.PopupLayout;

/**
 * @description toast view 容器实现
 */
public class WrappedPopupLayout implements PopupLayout<View> {

    /**
     * The delegate only supplies the view. Every placement getter returns the values fixed here at
     * construction.
     */
    public final PopupLayout<?> delegate;
    public final int gravity;
    public final int xOffset;
    public final int yOffset;
    public final float horizontalMargin;
    public final float verticalMargin;

    /**
     * delegate must not be null, or createView throws NullPointerException.
     */
    public WrappedPopupLayout(PopupLayout<?> delegate, int gravity, int xOffset, int yOffset, float horizontalMargin, float verticalMargin) {
        this.delegate = delegate;
        this.gravity = gravity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.horizontalMargin = horizontalMargin;
        this.verticalMargin = verticalMargin;
    }

    /**
     * The view type is widened to View, whatever the delegate's type parameter is.
     */
    @Override
    public View createView(Context context) {
        return delegate.createView(context);
    }

    @Override
    public int getGravity() {
        return gravity;
    }

    @Override
    public float getHorizontalMargin() {
        return horizontalMargin;
    }

    @Override
    public float getVerticalMargin() {
        return verticalMargin;
    }

    @Override
    public int getXOffset() {
        return xOffset;
    }

    @Override
    public int getYOffset() {
        return yOffset;
    }

}
