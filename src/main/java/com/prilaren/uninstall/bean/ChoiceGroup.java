/*
 * Holds a titled group of ChoiceBean entries mapped by Jackson, with the same per-language title
 * fields and id-based title lookup as ChoiceBean. getBeans never returns null. instanceCopy
 * produces a group with a new bean list filled with copies of the beans.
 */
package com.prilaren.uninstall.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import uninstall.util.LanguageUtil;
import uninstall.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ChoiceGroup {

    public String title;
    public List<ChoiceBean> beans;

    public String titleZh;
    public String titleHk;
    public String titleIn;
    public String titleJa;
    public String titleKo;
    public String titleHi;
    public String titleBn;
    public String titleEs;
    public String titleAr;
    public String titleFr;
    public String titleDe;
    public String titleIt;
    public String titlePt;
    public String titleRu;
    public String titleTh;
    public String titleVi;
    public String titleTr;
    public String titleMs;

    /**
     * A null list yields a new empty list on each call, so items added to that result are not kept
     * in the group.
     */
    public List<ChoiceBean> getBeans() {
        return beans == null ? new ArrayList<>() : beans;
    }

    /**
     * 填充内容的实例拷贝
     */
    public ChoiceGroup instanceCopy() {
        ChoiceGroup copy = new ChoiceGroup();
        copy.title = title;
        copy.titleAr = titleAr;
        copy.titleBn = titleBn;
        copy.titleDe = titleDe;
        copy.titleEs = titleEs;
        copy.titleFr = titleFr;
        copy.titleHi = titleHi;
        copy.titleIn = titleIn;
        copy.titleIt = titleIt;
        copy.titleJa = titleJa;
        copy.titleKo = titleKo;
        copy.titleMs = titleMs;
        copy.titlePt = titlePt;
        copy.titleRu = titleRu;
        copy.titleTh = titleTh;
        copy.titleTr = titleTr;
        copy.titleVi = titleVi;
        copy.titleZh = titleZh;
        copy.titleHk = titleHk;
        if(beans != null) {
            copy.beans = new ArrayList<>();
            for (ChoiceBean bean : beans) {
                if(bean == null) {
                    continue;
                }
                copy.beans.add(bean.instanceCopy());
            }
        }
        return copy;
    }


    @JsonIgnore
    public String getTitleByLanguage() {
        int id = LanguageUtil.getLanguageId();
        switch (id) {
            case 4:
                return StringUtil.defaultIfNull(titleDe, title);
            case 5:
                return StringUtil.defaultIfNull(titleEs, title);
            case 6:
                return StringUtil.defaultIfNull(titleFr, title);
            case 8:
                return StringUtil.defaultIfNull(titleIn, title);
            case 10:
                return StringUtil.defaultIfNull(titleJa, title);
            case 11:
                return StringUtil.defaultIfNull(titleKo, title);
            case 13:
                return StringUtil.defaultIfNull(titlePt, title);
            case 14:
                return StringUtil.defaultIfNull(titleRu, title);
            case 18:
                return StringUtil.defaultIfNull(titleZh, title);
            case 19:
                return StringUtil.defaultIfNull(titleHk, title);
            case 16:
                return StringUtil.defaultIfNull(titleTr, title);
            case 15:
                return StringUtil.defaultIfNull(titleTh, title);
            case 7:
                return StringUtil.defaultIfNull(titleHi, title);
            case 9:
                return StringUtil.defaultIfNull(titleIt, title);
            case 3:
                return StringUtil.defaultIfNull(titleBn, title);
            case 2:
                return StringUtil.defaultIfNull(titleAr, title);
            case 17:
                return StringUtil.defaultIfNull(titleVi, title);
            case 12:
                return StringUtil.defaultIfNull(titleMs, title);
            default:
                return this.title;
        }
    }
}
