/*
 * Reports whether an effect name belongs to a fixed set of 19 names, comparing it with each one in
 * turn through StringUtils.isSameNonEmpty. A name outside the set gives false.
 */
package app.filter.effect2;

import app.util.StringUtils;

public class BlurTypeCheck {

    public static boolean isBlurEffect(String name) {
        // The chain stops at the first match. A new effect name is recognised only once it is
        // added here as another clause.
        if (StringUtils.isSameNonEmpty(name, "blur")
                || StringUtils.isSameNonEmpty(name, "dispersion")
                || StringUtils.isSameNonEmpty(name, "fade")
                || StringUtils.isSameNonEmpty(name, "grain")
                || StringUtils.isSameNonEmpty(name, "glow")
                || StringUtils.isSameNonEmpty(name, "hue")
                || StringUtils.isSameNonEmpty(name, "motion")
                || StringUtils.isSameNonEmpty(name, "radialBlur")
                || StringUtils.isSameNonEmpty(name, "unSharpMask")
                || StringUtils.isSameNonEmpty(name, "vhs2")
                || StringUtils.isSameNonEmpty(name, "vhsGrain")
                || StringUtils.isSameNonEmpty(name, "vhsMosaic")
                || StringUtils.isSameNonEmpty(name, "vhsEmboss")
                || StringUtils.isSameNonEmpty(name, "vhsRgbShift")
                || StringUtils.isSameNonEmpty(name, "grainpro")
                || StringUtils.isSameNonEmpty(name, "nomoBlur")
                || StringUtils.isSameNonEmpty(name, "nomoGrain")
                || StringUtils.isSameNonEmpty(name, "koDispersion")
                || StringUtils.isSameNonEmpty(name, "koBlurDispersion")) {
            return true;
        }
        return false;
    }
}
