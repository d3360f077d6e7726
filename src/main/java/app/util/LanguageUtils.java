/*
 * Maps the app's language resource string to a numeric id, groups ids into Asia, South Asia and
 * Europe lists to pick a region suffix for names, and answers locale checks. The language checks
 * read R.string.language from App.appContext on each call, while right-to-left status comes from
 * the default Locale and is kept in a static cache.
 */
package app.util;

import android.content.Context;

import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;

import java.util.Locale;

public class LanguageUtils {
    /**
     * Null until isRtlLocale or refreshRtlCache first runs; afterwards it holds the last computed
     * direction.
     */
    public static Boolean rtlCache;

    /**
     * Linear scan; an empty array gives false.
     */
    public static boolean containsId(int id, int[] ids) {
        for (int item : ids) {
            if (id == item) {
                return true;
            }
        }
        return false;
    }

    public static int[] asiaLanguageIds() {
        // in, cn, hk, tw, jp, ko, th, vi, ms
        return new int[]{16, 2, 3, 8, 12, 7, 18, 20, 17};
    }

    public static int[] southAsiaLanguageIds() {
        // ur, hi, enIN, bn, ar
        return new int[]{21, 15, 22, 14, 13};
    }

    public static int[] europeLanguageIds() {
        // enAU, de, fr, it, es, pt, nl, ru, tr, da, el, fi, no, sv
        return new int[]{23, 4, 9, 11, 6, 5, 24, 10, 19, 25, 26, 27, 28, 29};
    }

    /**
     * At most one suffix is added, tried in Asia, South Asia, Europe order; the lists share no id.
     * With "jp" the id is 12, in the Asia list, so "banner" becomes "banner_asia". English (1) and
     * unknown languages (-1) are in no list, so the name comes back unchanged.
     */
    public static String appendRegionSuffix(String name) {
        int id = getLanguageId();
        if (containsId(id, asiaLanguageIds())) {
            name += "_asia";
        } else if (containsId(id, southAsiaLanguageIds())) {
            name += "_south_asia";
        } else if (containsId(id, europeLanguageIds())) {
            name += "_europe";
        }
        return name;
    }

    /**
     * Ids 1 to 29 are all used; any other string returns -1. The region lists reuse these ids, so
     * a new language needs a case here and, for a suffix, an entry in one list.
     */
    public static int getLanguageId() {
        int index = -1;
        Context context = App.appContext;
        String language = context.getString(R.string.language);
        switch (language) {
            case "cn":
                index = 2;
                break;
            case "hk":
                index = 3;
                break;
            case "de":
                index = 4;
                break;
            case "pt":
                index = 5;
                break;
            case "es":
                index = 6;
                break;
            case "ko":
                index = 7;
                break;
            case "tw":
                index = 8;
                break;
            case "fr":
                index = 9;
                break;
            case "ru":
                index = 10;
                break;
            case "it":
                index = 11;
                break;
            case "jp":
                index = 12;
                break;
            case "ar":
                index = 13;
                break;
            case "bn":
                index = 14;
                break;
            case "hi":
                index = 15;
                break;
            case "in":
                index = 16;
                break;
            case "ms":
                index = 17;
                break;
            case "th":
                index = 18;
                break;
            case "tr":
                index = 19;
                break;
            case "vi":
                index = 20;
                break;
            case "ur":
                index = 21;
                break;
            case "enIN":
                index = 22;
                break;
            case "enAU":
                index = 23;
                break;
            case "nl":
                index = 24;
                break;
            case "da":
                index = 25;
                break;
            case "el":
                index = 26;
                break;
            case "fi":
                index = 27;
                break;
            case "no":
                index = 28;
                break;
            case "en":
                index = 1;
                break;
            case "sv":
                index = 29;
                break;
        }
        return index;
    }

    /**
     * The value is cached after the first call. refreshRtlCache must be called after the default
     * locale changes, or the old value keeps being returned.
     */
    public static boolean isRtlLocale() {
        if (rtlCache == null) {
            rtlCache = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
        }
        return rtlCache;
    }

    /**
     * Recomputes every time, whereas isRtlLocale only fills the cache while it is null.
     */
    public static void refreshRtlCache() {
        rtlCache = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * True for cn, hk, tw, ko or jp; each check reads the resource again.
     */
    public static boolean isEastAsianLanguage() {
        return isChinese() || isHongKong() || isTaiwan() || isKorean() || isJapanese();
    }

    public static boolean isChinese() {
        return App.appContext.getString(R.string.language).equals("cn");
    }

    public static boolean isHongKong() {
        return App.appContext.getString(R.string.language).equals("hk");
    }

    public static boolean isJapanese() {
        return App.appContext.getString(R.string.language).equals("jp");
    }

    public static boolean isKorean() {
        return App.appContext.getString(R.string.language).equals("ko");
    }

    public static boolean isTaiwan() {
        return App.appContext.getString(R.string.language).equals("tw");
    }
}
