/*
 * Describes one menu entry: numeric id, display and inner names, icon resource, optional child
 * entries and paid-feature flags. Every convenience constructor funnels into the seven-argument
 * constructor and fills missing values with iconId -1, no sub-menus and pro false. proBean() picks
 * which of the two paid flags applies, and updateSubMenusPro() pushes this entry's pro flag down
 * one level of children.
 */
package com.weltetec.xt.bean;

import app.config.NoOpStubs;

import java.util.List;

public class MenuBean {

    public int id;

    public String innerName;

    public String name;

    public int iconId;

    public List<MenuBean> subMenuBeans;

    public boolean pro;

    public boolean usedPro;

    public boolean hasEdit;

    public boolean developedCountryPro;

    public MenuBean() {
    }

    public MenuBean(int id, String name) {
        this(id, name, -1);
    }

    /**
     * Null and empty lists both count as having no sub-menus.
     */
    public boolean hasSubMenus() {
        return subMenuBeans != null && subMenuBeans.size() > 0;
    }

    /**
     * Looks only at direct children, not deeper levels; it returns true at the first child with
     * usedPro set, and false for a null or empty list.
     */
    public boolean isSubMenusUsedPro() {
        if (subMenuBeans == null) {
            return false;
        }
        for (MenuBean subMenu : subMenuBeans) {
            if (subMenu.usedPro) {
                return true;
            }
        }
        return false;
    }

    /**
     * When NoOpStubs.returnFalse() is true the developed-country flag decides; otherwise the plain
     * pro flag does.
     */
    public boolean proBean() {
        if (NoOpStubs.returnFalse()) {
            return developedCountryPro;
        }
        return pro;
    }

    public MenuBean(int id, String name, int iconId) {
        this(id, name, iconId, null, null);
    }

    public MenuBean(int id, String name, int iconId, List<? extends MenuBean> subMenuBeans, String innerName) {
        this(id, name, iconId, subMenuBeans, false, innerName);
    }

    public MenuBean(int id, String name, List<? extends MenuBean> subMenuBeans, String innerName) {
        this(id, name, -1, subMenuBeans, false, innerName);
    }

    /**
     * developedCountryPro is set to the same value as pro, so the two flags differ only when the
     * full constructor is called directly.
     */
    public MenuBean(int id, String name, int iconId, List<? extends MenuBean> subMenuBeans, boolean pro, String innerName) {
        this(id, name, iconId, subMenuBeans, pro, pro, innerName);
    }

    /**
     * Copies only pro, not developedCountryPro or usedPro, and only to direct children, so nested
     * menus keep their own value.
     */
    public void updateSubMenusPro() {
        if (subMenuBeans == null) {
            return;
        }
        for (MenuBean subMenuBean : subMenuBeans) {
            subMenuBean.pro = pro;
        }
    }

    public MenuBean(int id, String name, int iconId, String innerName) {
        this(id, name, iconId, false, innerName);
    }

    public MenuBean(int id, String name, String innerName) {
        this(id, name, -1, false, innerName);
    }

    public MenuBean(int id, String name, int iconId, boolean pro, String innerName) {
        this(id, name, iconId, null, pro, innerName);
    }

    public MenuBean(int id, String name, int iconId, boolean pro, boolean developedCountryPro, String innerName) {
        this(id, name, iconId, null, pro, developedCountryPro, innerName);
    }

    @SuppressWarnings("unchecked")
    public MenuBean(int id, String name, int iconId, List<? extends MenuBean> subMenuBeans, boolean pro, boolean developedCountryPro, String innerName) {
        this.id = id;
        this.name = name;
        this.iconId = iconId;
        // The menus only read the sub-menus, so a list of any menu type serves as one of MenuBean.
        this.subMenuBeans = (List<MenuBean>) subMenuBeans;
        this.pro = pro;
        this.developedCountryPro = developedCountryPro;
        this.innerName = innerName;
    }
}
