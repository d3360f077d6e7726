/*
 * Describes a menu entry that can switch between a first and a second look, each with its own name
 * and icon, on top of fields inherited from EnableMenuBean. Every constructor funnels into the
 * nine-argument one; state starts at STATE_FIRST.
 */
package com.weltetec.xt.bean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 菜单栏信息，包括子菜单栏
 */
public class AttachableMenu extends EnableMenuBean {

    public String secondName;
    public int secondIcon;

    public String firstName;
    public int firstIcon;

    public boolean showSecond;
    public boolean secondClickable = true;

    public int state = STATE_FIRST;

    public static final int STATE_FIRST = 0;
    public static final int STATE_SECOND = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
    }

    public AttachableMenu(int id, String name, int iconId, String secondName, int secondIcon, String innerName) {
        // Shortcut for a non-pro menu: pro becomes false, and the next constructor then sets
        // showSecond to true.
        this(id, name, iconId, secondName, secondIcon, false, innerName);
    }

    public AttachableMenu(int id, String name, int iconId, String secondName, int secondIcon, boolean pro, String innerName) {
        this(id, name, iconId, secondName, secondIcon, pro, innerName, true);
    }

    // 直接显示二级菜单的时候 显示第一级别的菜单图标名称
    public AttachableMenu(int id, String name, int iconId,
                          String firstName, int firstIcon,
                          String secondName, int secondIcon,
                          boolean pro, String innerName) {
        // Delegates first so the chained constructors set the common fields, then adds the
        // first-level name and icon, which every other constructor leaves at null and 0.
        this(id, name, iconId, secondName, secondIcon, pro, innerName, true);

        this.firstIcon = firstIcon;
        this.firstName = firstName;
    }

    public AttachableMenu(int id, String name, int iconId, String secondName, int secondIcon, boolean pro, String innerName, boolean showSecond) {
        // Uses pro for developedCountryPro too, so both flags agree unless the last constructor is
        // called directly.
        this(id, name, iconId, secondName, secondIcon, pro, pro, innerName, showSecond);
    }

    public AttachableMenu(int id, String name, int iconId, String secondName, int secondIcon, boolean pro, boolean developedCountryPro, String innerName, boolean showSecond) {
        this.id = id;
        this.name = name;
        this.iconId = iconId;
        this.pro = pro;
        this.developedCountryPro = developedCountryPro;
        this.innerName = innerName;
        this.secondName = secondName;
        this.secondIcon = secondIcon;
        this.showSecond = showSecond;
    }

    public boolean isFirstState() {
        return state == STATE_FIRST;
    }

}
