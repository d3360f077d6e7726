/*
 * Holds price strings for a one-time purchase and for monthly and yearly plans, plus a separate
 * note, each with per-language copies. Each SubPrice and SubInfo getter reads
 * LanguageUtils.getLanguageId() on every call. It picks the copy for that id and hands it, with
 * the base value, to StringUtils.orDefault; unlisted ids get the base value. The id-to-language
 * mapping follows NewFeature's descriptor, except that ids 3 and 8 use the Tc fields here.
 */
package com.weltetec.xt.bean;

import app.util.LanguageUtils;
import app.util.StringUtils;

public class PriceInfo {
    // 一次性
    public SubPrice onetimePrice;
    // 会员
    public SubPrice monthlyPrice;
    /**
     * Each price slot, like subInfo, starts null until assigned, so callers check it before asking
     * for localized text.
     */
    public SubPrice yearlyPrice;

    public SubInfo subInfo;

    /**
     * One price string and one tip, each with ten language copies that the two getters below
     * choose between.
     */
    public static class SubPrice {
        public String price;
        public String tip;

        public String priceCn;
        public String tipCn;

        public String priceTc;
        public String tipTc;

        public String priceDe;
        public String tipDe;

        public String priceEs;
        public String tipEs;

        public String priceFr;
        public String tipFr;

        public String priceIt;
        public String tipIt;

        public String priceJp;
        public String tipJp;

        public String priceKo;
        public String tipKo;

        public String pricePt;
        public String tipPt;

        public String priceRu;
        public String tipRu;

        /**
         * Maps ids 2 to Cn, 3 and 8 to Tc, 4 De, 5 Pt, 6 Es, 7 Ko, 9 Fr, 10 Ru, 11 It, 12 Jp. For
         * example, id 4 passes priceDe and price to StringUtils.orDefault.
         */
        public String getPriceByLanguage() {
            switch (LanguageUtils.getLanguageId()) {
                case 2:
                    return StringUtils.orDefault(this.priceCn, this.price);
                case 3:
                case 8:
                    return StringUtils.orDefault(this.priceTc, this.price);
                case 4:
                    return StringUtils.orDefault(this.priceDe, this.price);
                case 5:
                    return StringUtils.orDefault(this.pricePt, this.price);
                case 6:
                    return StringUtils.orDefault(this.priceEs, this.price);
                case 7:
                    return StringUtils.orDefault(this.priceKo, this.price);
                case 9:
                    return StringUtils.orDefault(this.priceFr, this.price);
                case 10:
                    return StringUtils.orDefault(this.priceRu, this.price);
                case 11:
                    return StringUtils.orDefault(this.priceIt, this.price);
                case 12:
                    return StringUtils.orDefault(this.priceJp, this.price);
                // Id 1, and any id outside 2 to 12, returns price as stored, even if it is null.
                default:
                    return this.price;
            }
        }

        /**
         * Same mapping as getPriceByLanguage, applied to tip. A language added to one getter must
         * be added to the other too.
         */
        public String getTipByLanguage() {
            switch (LanguageUtils.getLanguageId()) {
                case 2:
                    return StringUtils.orDefault(this.tipCn, this.tip);
                case 3:
                case 8:
                    return StringUtils.orDefault(this.tipTc, this.tip);
                case 4:
                    return StringUtils.orDefault(this.tipDe, this.tip);
                case 5:
                    return StringUtils.orDefault(this.tipPt, this.tip);
                case 6:
                    return StringUtils.orDefault(this.tipEs, this.tip);
                case 7:
                    return StringUtils.orDefault(this.tipKo, this.tip);
                case 9:
                    return StringUtils.orDefault(this.tipFr, this.tip);
                case 10:
                    return StringUtils.orDefault(this.tipRu, this.tip);
                case 11:
                    return StringUtils.orDefault(this.tipIt, this.tip);
                case 12:
                    return StringUtils.orDefault(this.tipJp, this.tip);
                default:
                    return this.tip;
            }
        }
    }

    /**
     * A single localized note, shaped like SubPrice but with only text and its copies.
     */
    public static class SubInfo {
        public String text;
        public String textCn;

        public String textTc;

        public String textDe;

        public String textEs;

        public String textFr;

        public String textIt;

        public String textJp;

        public String textKo;

        public String textPt;

        public String textRu;

        /**
         * Same id mapping. Id 10 passes textRu and text to StringUtils.orDefault, while id 1
         * returns text directly.
         */
        public String getTextByLanguage() {
            switch (LanguageUtils.getLanguageId()) {
                case 2:
                    return StringUtils.orDefault(this.textCn, this.text);
                case 3:
                case 8:
                    return StringUtils.orDefault(this.textTc, this.text);
                case 4:
                    return StringUtils.orDefault(this.textDe, this.text);
                case 5:
                    return StringUtils.orDefault(this.textPt, this.text);
                case 6:
                    return StringUtils.orDefault(this.textEs, this.text);
                case 7:
                    return StringUtils.orDefault(this.textKo, this.text);
                case 9:
                    return StringUtils.orDefault(this.textFr, this.text);
                case 10:
                    return StringUtils.orDefault(this.textRu, this.text);
                case 11:
                    return StringUtils.orDefault(this.textIt, this.text);
                case 12:
                    return StringUtils.orDefault(this.textJp, this.text);
                default:
                    return this.text;
            }
        }
    }


}
