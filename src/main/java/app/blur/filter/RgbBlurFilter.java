/*
 * Per-channel blur made of a horizontal pass followed by a vertical pass in one group. Mode and
 * the r, g, b intensities are sent identically to both passes so they stay in step.
 */
package app.blur.filter;

import app.filter2.base.GroupFilter;

public class RgbBlurFilter extends GroupFilter {

    public ChannelBlurHoriFilter horizontalBlur = new ChannelBlurHoriFilter();
    public ChannelBlurVerFilter verticalBlur = new ChannelBlurVerFilter();
    public RgbBlurFilter() {
        addFilter(horizontalBlur);
        addFilter(verticalBlur);
    }


    public void setMode(float mode) {
        horizontalBlur.setMode(mode);
        verticalBlur.setMode(mode);
    }

    public void setIntensity(float r, float g, float b) {
        horizontalBlur.setIntensity(r, g, b);
        verticalBlur.setIntensity(r, g, b);
    }
}
