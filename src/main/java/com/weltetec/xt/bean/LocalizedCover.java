/*
 * Holds cover names keyed by region-suffixed fields and resolves one of them for the current
 * language. It tries the field for the language id first, then the others map keyed by the default
 * locale, and finally en.
 */
package com.weltetec.xt.bean;

import android.os.Build;
import android.text.TextUtils;

import app.util.LanguageUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * 国际化cover名字
 */
public class LocalizedCover {
    public String en;//美国(英语国家/地区)
    public String cn;//中国大陆(汉语国家/地区)
    public String hk;//中国香港(汉语国家/地区)
    public String tw;//中国台湾(汉语国家/地区)
    public String fr;//法国(法语国家/地区)
    public String de;//德国(德语国家/地区)
    public String it;//意大利(意大利语国家/地区)
    public String jp;//日本(日语国家/地区)
    public String ko;//韩国(韩语国家/地区)
    public String pt;//葡萄牙(葡萄牙语国家/地区)
    public String ru;//俄罗斯(俄语国家/地区)
    public String es;//西班牙(西班牙语国家/地区)


    /**
     * 根据手机语言区域来返回本地化文案, 未命中则按照[地区]->[地区]的映射表来匹配, 如果还没有则默认展示英语文案
     */
    /** 当前语言映射map */
    public HashMap<String, String> others;
    /**
     * The result may still be null if en or a matched others value is null.
     */
    public String getCoverNameByLanguage() {
        String result;
        // Ids 1 to 12 each map to one field, so 3 and 8 split into hk and tw here. Any other id
        // starts from an empty string.
        switch (LanguageUtils.getLanguageId()) {
            case 2:
                result = cn;
                break;
            case 4:
                result = de;
                break;
            case 6:
                result = es;
                break;
            case 9:
                result = fr;
                break;
            case 3:
                result = hk;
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
            case 8:
                result = tw;
                break;
            case 1:
                result = en;
                break;
            default:
                result = "";
        }

        // From API 21 the key is a full tag such as "en-US"; earlier it is only the language code.
        // The others map keys must use the form that matches the device.
        String curLanguage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            curLanguage = Locale.getDefault().toLanguageTag();
        } else {
            curLanguage = Locale.getDefault().getLanguage();
        }

        // Example: id 13 gives "". If others holds the current tag, that value is used; otherwise
        // en is returned.
        if (TextUtils.isEmpty(result)) {
            if (others != null && others.containsKey(curLanguage)) {
                result = others.get(curLanguage);
            } else {
                result = en;
            }
        }
        return result;
    }


    public LocalizedCover instanceCopy() {
        LocalizedCover result = new LocalizedCover();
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
        // others is copied into a new map, so changes to the copy's map do not reach this
        // instance.
        result.others = others == null ? null : new HashMap<String, String>(others);
        return result;
    }
}
