/*
 * A menu entry type with an optional text color list; apart from that it adds nothing to MenuBean.
 */
package com.weltetec.xt.bean;

import android.content.res.ColorStateList;

import androidx.appcompat.content.res.AppCompatResources;

import com.weltetec.xt.App;

import java.util.List;

public class NotClickableMenu extends MenuBean {

    /**
     * Set only by the constructor that takes textColorId; every other constructor leaves it null,
     * so readers must handle null.
     */
    public ColorStateList csl;

    public NotClickableMenu() {
    }

    public NotClickableMenu(int id, String name, int iconId) {
        super(id, name, iconId);
    }

    public NotClickableMenu(int id, String name, int iconId, String innerName) {
        super(id, name, iconId, innerName);
    }

    /**
     * Resolves the color resource through App.appContext at construction time, so that context
     * must already be set; pro stays false here.
     */
    public NotClickableMenu(int id, String name, int iconId, String innerName, int textColorId) {
        super(id, name, iconId, innerName);
        csl = AppCompatResources.getColorStateList(App.appContext, textColorId);
    }

    public NotClickableMenu(int id, String name, int iconId, boolean pro, String innerName) {
        super(id, name, iconId, pro, innerName);
    }

    public NotClickableMenu(int id, String name, int iconId, List<? extends MenuBean> subMenuBeans, String innerName) {
        super(id, name, iconId, subMenuBeans, innerName);
    }

    public NotClickableMenu(int id, String name, List<? extends MenuBean> subMenuBeans, String innerName) {
        super(id, name, subMenuBeans, innerName);
    }

    public NotClickableMenu(int id, String name, int iconId, List<? extends MenuBean> subMenuBeans, boolean pro, String innerName) {
        super(id, name, iconId, subMenuBeans, pro, innerName);
    }
}
