/*
 * Holds one text in many language fields and picks the one for the current language id, falling
 * back first to the locale-keyed others map and then to en. FilterBean uses it for its
 * description.
 */
package com.weltetec.xt.bean;

import android.os.Build;
import android.text.TextUtils;

import app.util.LanguageUtils;

import java.util.HashMap;
import java.util.Locale;

public class LocalizedText {
    public String ar;
    public String bn;
    public String de;
    public String en;
    public String cn;
    public String hk;
    public String tw;
    public String fr;
    public String it;
    public String jp;
    public String ko;
    public String pt;
    public String ru;
    public String es;
    public String hi;
    public String in;

    public String ms;
    public String th;
    public String tr;
    public String vi;
    public String ur;

    /**
     * All twenty-one language fields are copied, and others gets a new map, so the copy's map can
     * change without affecting this one.
     */
    public LocalizedText instanceCopy() {
        LocalizedText result = new LocalizedText();
        result.en = en;
        result.cn = cn;
        result.hk = hk;
        result.tw = tw;
        result.fr = fr;
        result.de = de;
        result.it = it;
        result.jp = jp;
        result.ko = ko;
        result.pt = pt;
        result.ru = ru;
        result.es = es;

        result.ar = ar;
        result.bn = bn;
        result.hi = hi;
        result.in = in;
        result.ms = ms;
        result.th = th;
        result.tr = tr;
        result.vi = vi;
        result.ur = ur;
        result.others = others == null ? null : new HashMap<String, String>(others);
        return result;
    }

    /**
     * 根据手机语言区域来返回本地化文案, 未命中则按照[地区]->[地区]的映射表来匹配, 如果还没有则默认展示英语文案
     */
    /** 当前语言映射map */
    public HashMap<String, String> others;
    /**
     * Fallback rules match LocalizedCover, but this switch covers ids 1 to 21.
     */
    public String getShowText() {
        String result;
        // Ids 3 and 8 read hk and tw separately, and ids 13 to 21 reach the added languages. An
        // unknown id yields "", which goes on to the fallback step.
        switch (LanguageUtils.getLanguageId()) {
            case 1:
                result = en;
                break;
            case 2:
                result = cn;
                break;
            case 3:
                result = hk;
                break;
            case 8:
                result = tw;
                break;
            case 9:
                result = fr;
                break;
            case 4:
                result = de;
                break;
            case 11:
                result = it;
                break;
            case 12:
                result = jp;
                break;
            case 7:
                result = ko;
                break;
            case 5:
                result = pt;
                break;
            case 10:
                result = ru;
                break;
            case 6:
                result = es;
                break;
            case 13:
                result = ar;
                break;
            case 14:
                result = bn;
                break;
            case 15:
                result = hi;
                break;
            case 16:
                result = in;
                break;
            case 17:
                result = ms;
                break;
            case 18:
                result = th;
                break;
            case 19:
                result = tr;
                break;
            case 20:
                result = vi;
                break;
            case 21:
                result = ur;
                break;
            default:
                result = "";
        }

        // Before API 21 only the language code is used as the key, so tag-style keys in others
        // match only on newer devices.
        String curLanguage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            curLanguage = Locale.getDefault().toLanguageTag();
        } else {
            curLanguage = Locale.getDefault().getLanguage();
        }

        // An empty or null field triggers the fallback. Example: id 17 with ms unset first checks
        // others for the current tag, then returns en.
        if (TextUtils.isEmpty(result)) {
            if (others != null && others.containsKey(curLanguage)) {
                result = others.get(curLanguage);
            } else {
                result = en;
            }
        }
        return result;
    }
}
