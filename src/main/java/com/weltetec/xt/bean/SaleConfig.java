/*
 * Holds an open flag plus a base discount and title string, each with per-language variants filled
 * from JSON. Both getters are @JsonIgnore, so Jackson does not write them out as properties. Each
 * getter reads the language id once per call, so its result follows the current app language
 * without reloading the bean.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import app.util.LanguageUtils;
import app.util.StringUtils;

/**
 * Sale text from config. The discount and title getters choose a per-language variant from
 * LanguageUtils.getLanguageId().
 */
public class SaleConfig {
    /**
     * open is a plain flag; neither getter checks it before returning text.
     */
    public boolean open;
    public String discount;
    public String discountJP;
    public String discountCN;
    public String discountKO;
    public String discountHK;
    public String discountDE;
    public String discountPT;
    public String discountES;
    public String discountFR;
    public String discountRU;
    public String discountIT;

    public String title;
    public String titleCN;
    public String titleJP;
    public String titleKO;
    public String titleHK;
    public String titleDE;
    public String titlePT;
    public String titleES;
    public String titleFR;
    public String titleRU;
    public String titleIT;

    @JsonIgnore
    public String getDiscountByLanguage() {
        // Ids 2 through 12 each map to one variant field, which is passed with discount as the
        // second argument to StringUtils.orDefault; any other id, such as 0 or 1, returns discount
        // as is without that call. Example: id 4 passes discountDE and discount.
        switch (LanguageUtils.getLanguageId()) {
            case 2:
                return StringUtils.orDefault(discountCN, discount);
            case 3:
            // Ids 3 and 8 share the HK variant.
            case 8:
                return StringUtils.orDefault(discountHK, discount);
            case 4:
                return StringUtils.orDefault(discountDE, discount);
            case 5:
                return StringUtils.orDefault(discountPT, discount);
            case 6:
                return StringUtils.orDefault(discountES, discount);
            case 7:
                return StringUtils.orDefault(discountKO, discount);
            case 9:
                return StringUtils.orDefault(discountFR, discount);
            case 10:
                return StringUtils.orDefault(discountRU, discount);
            case 11:
                return StringUtils.orDefault(discountIT, discount);
            case 12:
                return StringUtils.orDefault(discountJP, discount);
            default:
                return discount;
        }
    }

    @JsonIgnore
    public String getTitleByLanguage() {
        // Uses the same id-to-suffix mapping as getDiscountByLanguage, so adding a language means
        // changing both switches together.
        switch (LanguageUtils.getLanguageId()) {
            case 2:
                return StringUtils.orDefault(titleCN, title);
            case 3:
            case 8:
                return StringUtils.orDefault(titleHK, title);
            case 4:
                return StringUtils.orDefault(titleDE, title);
            case 5:
                return StringUtils.orDefault(titlePT, title);
            case 6:
                return StringUtils.orDefault(titleES, title);
            case 7:
                return StringUtils.orDefault(titleKO, title);
            case 9:
                return StringUtils.orDefault(titleFR, title);
            case 10:
                return StringUtils.orDefault(titleRU, title);
            case 11:
                return StringUtils.orDefault(titleIT, title);
            case 12:
                return StringUtils.orDefault(titleJP, title);
            default:
                return title;
        }
    }
}
