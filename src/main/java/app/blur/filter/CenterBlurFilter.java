/*
 * Center blur built as a group of three filters added in this order: an original-image draw, a
 * focus blur and a rotating focus blur. Radius and angle are forwarded only to the focus blur.
 */
package app.blur.filter;

import app.filter2.base.GroupFilter;

/**
 * 中心模糊效果。
 *
 * 将原图绘制和两个 focus 模糊 filter 组合在一个 group 中。
 */
public class CenterBlurFilter extends GroupFilter {

    public DrawOriginalFilter originalFilter = new DrawOriginalFilter();
    public FocusBlurFilter focusBlur = new FocusBlurFilter();
    public FocusRotateBlurFilter rotateBlur = new FocusRotateBlurFilter();


    public CenterBlurFilter() {
        addFilter(originalFilter);
        addFilter(focusBlur);
        addFilter(rotateBlur);
    }

    public void setRadius(float radius) {
        focusBlur.setRadius(radius);
    }

    public void setAngle(float angle) {
        focusBlur.setAngle(angle);
    }
}
