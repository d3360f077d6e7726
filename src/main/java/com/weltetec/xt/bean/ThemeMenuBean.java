/*
 * A MenuBean variant that adds a second icon id and a drawing style chosen from three constants.
 */
package com.weltetec.xt.bean;

import java.util.List;

public class ThemeMenuBean extends MenuBean {
    /**
     * Stays 0 for the no-argument and style-only constructors.
     */
    public int lightIconId;

    /**
     * Only the single-int constructor sets style, so every other constructor leaves it at
     * STYLE_NORMAL.
     */
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_LINE = 1;
    public static final int STYLE_ARROW = 2;

    public int style = STYLE_NORMAL;

    public ThemeMenuBean() {

    }

    public ThemeMenuBean(int style) {
        this.style = style;
    }

    /**
     * Each of these constructors forwards its arguments to the matching MenuBean constructor and
     * then stores lightIconId.
     */
    public ThemeMenuBean(int id, String title, int iconId, int lightIconId) {
        super(id, title, iconId);
        this.lightIconId = lightIconId;
    }

    public ThemeMenuBean(int id, String title, int iconId, int lightIconId, String tag) {
        super(id, title, iconId, tag);
        this.lightIconId = lightIconId;
    }

    public ThemeMenuBean(int id, String title, int iconId, int lightIconId, boolean canSelect, String tag) {
        super(id, title, iconId, canSelect, tag);
        this.lightIconId = lightIconId;
    }

    public ThemeMenuBean(int id, String title, int iconId, int lightIconId, boolean canSelect, boolean pro, String tag) {
        super(id, title, iconId, canSelect, pro, tag);
        this.lightIconId = lightIconId;
    }

    public ThemeMenuBean(int id, String title, int iconId, int lightIconId, List<? extends MenuBean> childMenu, String tag) {
        super(id, title, iconId, childMenu, tag);
        this.lightIconId = lightIconId;
    }

    public ThemeMenuBean(int id, String title, int iconId, int lightIconId, List<? extends MenuBean> childMenu, boolean pro, String tag) {
        super(id, title, iconId, childMenu, pro, tag);
        this.lightIconId = lightIconId;
    }
}
