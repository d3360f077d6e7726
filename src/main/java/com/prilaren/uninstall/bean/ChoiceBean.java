/*
 * Holds one answer choice mapped by Jackson: a name, a base title and one title field per language
 * suffix, plus a content string that @JsonIgnore keeps out of JSON. getTitleByLanguage picks the
 * title field that matches LanguageUtil's current id. instanceCopy duplicates every field, and
 * equality rests on name alone.
 */
package com.prilaren.uninstall.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import uninstall.util.LanguageUtil;
import uninstall.util.StringUtil;

import java.util.Objects;

public class ChoiceBean {

    @JsonIgnore
    public final static String OTHERS = "Others";

    public String name;
    public String title;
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
     * Kept out of JSON mapping, so it holds only what code sets at runtime; instanceCopy carries
     * it over.
     */
    @JsonIgnore
    public String content;

    /**
     * 填充内容的实例拷贝
     */
    public ChoiceBean instanceCopy() {
        ChoiceBean copy = new ChoiceBean();
        copy.name = name;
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
        copy.content = content;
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

    /**
     * Only name decides equality: two beans with the same name but different titles or content are
     * equal, and so are two beans whose names are both null. hashCode uses the same single field,
     * which keeps HashSet and HashMap lookups consistent with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChoiceBean that = (ChoiceBean) o;
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }
}
