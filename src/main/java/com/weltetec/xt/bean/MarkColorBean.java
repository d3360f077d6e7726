package com.weltetec.xt.bean;

/**
 * The colour (as "#RRGGBB") that marks one edited range on the video timeline.
 */
public class MarkColorBean {
    public String color;

    public String getColor() {
        return color;
    }
}
