/*
 * Converts dp to pixels with rounding, e.g. 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
 */
package uninstall.util;

import app.util.AppContextHolder;

public class DensityUtil {

    public static int dpToPx(float dp) {
        float scale = AppContextHolder.context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
