/*
 * Extends a menu entry with a three-valued state (inactive, active, changed) and an enable flag;
 * the setters move between states and the two queries read them. A new instance starts inactive,
 * with enable and multiState false. Its constructors pass their arguments straight to MenuBean, so
 * pro stays false unless it is given.
 */
package com.weltetec.xt.bean;

import java.util.List;

//多状态菜单
public class MultiStateMenuBean extends MenuBean {

    /**
     * state is meant to hold one of these three; any other value would also read as active.
     */
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_CHANGED = 2;

    public boolean multiState = false;//多状态标志
    public int state;
    public boolean enable;

    public MultiStateMenuBean() {
    }

    public MultiStateMenuBean(int id, String name, int iconId) {
        super(id, name, iconId);
    }

    public MultiStateMenuBean(int id, String name, int iconId, String innerName) {
        super(id, name, iconId, innerName);
    }

    public MultiStateMenuBean(int id, String name, int iconId, boolean pro, String innerName) {
        super(id, name, iconId, pro, innerName);
    }

    public MultiStateMenuBean(int id, String name, int iconId, List<? extends MenuBean> subMenuBeans, String innerName) {
        super(id, name, iconId, subMenuBeans, innerName);
    }

    public MultiStateMenuBean(int id, String name, List<? extends MenuBean> subMenuBeans, String innerName) {
        super(id, name, subMenuBeans, innerName);
    }

    public MultiStateMenuBean(int id, String name, int iconId, List<? extends MenuBean> subMenuBeans, boolean pro, String innerName) {
        super(id, name, iconId, subMenuBeans, pro, innerName);
    }

    /**
     * Changed also counts as active, so this is true for both STATE_ACTIVE and STATE_CHANGED.
     */
    public boolean isActive() {
        return state != STATE_INACTIVE;
    }

    public boolean isChanged() {
        return state == STATE_CHANGED;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setActive() {
        state = STATE_ACTIVE;
    }

    public void setChanged() {
        state = STATE_CHANGED;
    }

    public void setInActive() {
        state = STATE_INACTIVE;
    }
}
