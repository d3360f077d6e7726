package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.util.DeviceUtil;
import com.weltetec.xt.util.LocalizedTextPicker;

/**
 * Sale text from config. The discount and title getters choose a per-language variant from
 * DeviceUtil.getLanguageCode().
 */
public class SaleConfig {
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
        switch (DeviceUtil.getLanguageCode()) {
            case 2:
                return LocalizedTextPicker.pick(discountCN, discount);
            case 3:
            case 8:
                return LocalizedTextPicker.pick(discountHK, discount);
            case 4:
                return LocalizedTextPicker.pick(discountDE, discount);
            case 5:
                return LocalizedTextPicker.pick(discountPT, discount);
            case 6:
                return LocalizedTextPicker.pick(discountES, discount);
            case 7:
                return LocalizedTextPicker.pick(discountKO, discount);
            case 9:
                return LocalizedTextPicker.pick(discountFR, discount);
            case 10:
                return LocalizedTextPicker.pick(discountRU, discount);
            case 11:
                return LocalizedTextPicker.pick(discountIT, discount);
            case 12:
                return LocalizedTextPicker.pick(discountJP, discount);
            default:
                return discount;
        }
    }

    /**
     * Uses the same code-to-field mapping as getDiscountByLanguage, with title in place of
     * discount. When a language is added, change both switches together.
     */
    @JsonIgnore
    public String getTitleByLanguage() {
        switch (DeviceUtil.getLanguageCode()) {
            case 2:
                return LocalizedTextPicker.pick(titleCN, title);
            case 3:
            case 8:
                return LocalizedTextPicker.pick(titleHK, title);
            case 4:
                return LocalizedTextPicker.pick(titleDE, title);
            case 5:
                return LocalizedTextPicker.pick(titlePT, title);
            case 6:
                return LocalizedTextPicker.pick(titleES, title);
            case 7:
                return LocalizedTextPicker.pick(titleKO, title);
            case 9:
                return LocalizedTextPicker.pick(titleFR, title);
            case 10:
                return LocalizedTextPicker.pick(titleRU, title);
            case 11:
                return LocalizedTextPicker.pick(titleIT, title);
            case 12:
                return LocalizedTextPicker.pick(titleJP, title);
            default:
                return title;
        }
    }
}
