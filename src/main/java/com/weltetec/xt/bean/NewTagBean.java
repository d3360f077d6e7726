/*
 * Describes a new-item tag for a menu, with menu type and mode chosen from the string constants
 * here, an app-version range and a per-language icon name.
 */
package com.weltetec.xt.bean;

import android.text.TextUtils;

import app.util.LanguageUtils;

import java.util.List;

public class NewTagBean {

    public String menuId;
    public String iconName;
    public String iconNameCn;

    public static final String MENU_TYPE_EFFECT = "effect";
    public static final String MENU_TYPE_MAGIC = "magic";
    public static final String MENU_TYPE_MENU = "menu";
    public static final String MENU_TYPE_MAKEUP = "makeup";
    public static final String MENU_TYPE_TEMPLATE = "template";
    public static final String MENU_TYPE_FACE_RESHAPE = "face";
    public String menuType; // 使用常量
    public int version;
    public int minVersionCode;
    public int maxVersionCode; // 增加此新标的 最高app版本号
    public List<String> subItems; // 子分类的id
    public String mode;
    public static final String MODE_IMAGE = "image";
    public static final String MODE_CAMERA = "camera";
    public static final String MODE_VIDEO = "video";

    /**
     * The lower bound is always enforced, and a maxVersionCode of zero or less means no upper
     * bound. Example: min 100, max 0, current 150 gives true; min 100, max 120, current 130 gives
     * false.
     */
    public boolean checkVersionCode(int currentVersionCode) {
        if (currentVersionCode < minVersionCode) {
            return false;
        }
        return currentVersionCode <= maxVersionCode || maxVersionCode <= 0;
    }

    /**
     * For language ids 2, 3 or 8 a non-empty iconNameCn wins; any other id, or an empty
     * iconNameCn, falls back to iconName.
     */
    public String getIconNameByLanguage() {
        int languageId = LanguageUtils.getLanguageId();
        if (languageId == 2 || languageId == 3 || languageId == 8) {
            if (!TextUtils.isEmpty(iconNameCn)) {
                return iconNameCn;
            }
        }
        return iconName;
    }
}
