/*
 * A menu entry with an enabled flag plus two int resource ids for its disabled state. Every
 * constructor forwards its shared arguments to MenuBean.
 */
package com.weltetec.xt.bean;

import java.util.List;

public class EnableMenuBean extends MenuBean {
    /**
     * New entries start enabled, and only setEnable changes this.
     */
    private boolean enable = true;

    /**
     * unableRes and tipRes are set only by the constructor that takes them; every other
     * constructor leaves both at 0.
     */
    private int unableRes;
    private int tipRes;

    public EnableMenuBean() {
    }

    public EnableMenuBean(int id, String name, int iconRes) {
        super(id, name, iconRes);
    }

    public EnableMenuBean(int id, String name, int iconRes, String tag) {
        super(id, name, iconRes, tag);
    }

    public EnableMenuBean(int id, String name, int iconRes, List<? extends MenuBean> children, String tag) {
        super(id, name, iconRes, children, tag);
    }

    public EnableMenuBean(int id, String name, List<? extends MenuBean> children, String tag) {
        super(id, name, children, tag);
    }

    /**
     * The only constructor that fills unableRes and tipRes; its other arguments, including
     * showCircle, go to MenuBean.
     */
    public EnableMenuBean(int id, String name, int iconRes, boolean showCircle, String tag, int unableRes, int tipRes) {
        super(id, name, iconRes, showCircle, tag);
        this.unableRes = unableRes;
        this.tipRes = tipRes;
    }

    public EnableMenuBean(int id, String name, int iconRes, List<? extends MenuBean> children, boolean showCircle, String tag) {
        super(id, name, iconRes, children, showCircle, tag);
    }

    public int getTipRes() {
        return tipRes;
    }

    public int getUnableRes() {
        return unableRes;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
