/*
 * A menu divider whose style is STYLE_LINE by default, or whatever int the second constructor
 * receives.
 */
package com.weltetec.xt.bean;

public class DivideMenuBean extends MenuBean {
    public static final int STYLE_LINE = 0;
    public static final int STYLE_CIRCLE = 1;

    public int style = STYLE_LINE;

    public DivideMenuBean() {
    }

    public DivideMenuBean(int style) {
        this.style = style;
    }
}
