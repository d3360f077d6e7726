/*
 * Maps the app's languageCode string resource to a fixed numeric id from 1 to 19, and returns -1
 * for any code not listed.
 */
package uninstall.util;

import app.util.AppContextHolder;
import app.uninstall.StringIds;

public class LanguageUtil {
    public static int getLanguageId() {
        String language = AppContextHolder.context.getString(StringIds.languageCode);
        // Matching is exact and case-sensitive, so "ja" gives 10 while "JA" or a region form such
        // as "pt-BR" gives -1.
        switch (language) {
            case "en":
                return 1;
            case "ar":
                return 2;
            case "bn":
                return 3;
            case "de":
                return 4;
            case "es":
                return 5;
            case "fr":
                return 6;
            case "hi":
                return 7;
            case "in":
                return 8;
            case "it":
                return 9;
            case "ja":
                return 10;
            case "ko":
                return 11;
            case "ms":
                return 12;
            case "pt":
                return 13;
            case "ru":
                return 14;
            case "th":
                return 15;
            case "tr":
                return 16;
            case "vi":
                return 17;
            case "cn":
                return 18;
            case "hk":
                return 19;
        }
        return -1;
    }
}
