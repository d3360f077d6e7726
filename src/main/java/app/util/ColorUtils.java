/*
 * Converts between packed ARGB ints, 0..1 float channel arrays and hex strings, and blends two
 * colors linearly. The float-to-int paths round each channel and set alpha to fully opaque.
 * toRgbFloats drops alpha, while toRgbaFloats keeps it.
 */
package app.util;

import android.graphics.Color;

public class ColorUtils {
    public static float[] toRgbFloats(int rgb) {
        int r = (rgb & 0xff0000) >> 16;
        int g = (rgb & 0xff00) >> 8;
        int b = (rgb & 0xff);
        return new float[]{r / 255f, g / 255f, b / 255f};
    }

    public static int blend(int color1, int color2, float ratio) {
        // Ratio 0 yields color1 and ratio 1 yields color2; blending black with white at 0.5 gives
        // 0.5*255+0.5 = 128 per channel, which packs to 0xFF808080.
        float inverseRatio = 1 - ratio;
        float[] rgb1 = ColorUtils.toRgbFloats(color1);
        float[] rgb2 = ColorUtils.toRgbFloats(color2);
        float r = rgb1[0] * inverseRatio + rgb2[0] * ratio;
        float g = rgb1[1] * inverseRatio + rgb2[1] * ratio;
        float b = rgb1[2] * inverseRatio + rgb2[2] * ratio;
        return ColorUtils.rgbToColor(r, g, b);
    }

    public static int rgbToColor(float r, float g, float b) {
        // Adding 0.5 before the int cast rounds to the nearest value; each channel must lie in
        // 0..1 so that its byte stays within its own eight bits.
        return 0xff000000 |
                ((int) (r * 255 + 0.5f)) << 16 |
                ((int) (g * 255 + 0.5f)) << 8 |
                ((int) (b * 255 + 0.5f));
    }

    public static int floatsToColor(float[] floats) {
        return 0xff000000 |
                ((int) (floats[0] * 255 + 0.5f)) << 16 |
                ((int) (floats[1] * 255 + 0.5f)) << 8 |
                ((int) (floats[2] * 255 + 0.5f));
    }

    public static int parseColorOrDefault(String color) {
        int res;
        try {
            res = Color.parseColor(color);
        } catch (Exception e) {
            e.printStackTrace();
            res = Color.WHITE;
        }
        return res;
    }

    public static int withAlpha(int color, int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        // Replaces only the top byte: withAlpha(0xFF112233, 0x80) gives 0x80112233.
        return (color & 0x00ffffff) | (alpha << 24);
    }

    /**
     * Opaque colors and colors without an alpha byte give #RRGGBB, any other alpha #AARRGGBB.
     */
    public static String toHex(int color) {
        // The unsigned shift keeps the alpha byte in 0..255, even for negative colors.
        if ((color >>> 24) == 0 || (color >>> 24) == 0xFF) {
            return String.format("#%06X", (0xFFFFFF & color));
        } else {
            return String.format("#%08X", color);
        }
    }

    public static float[] toRgbaFloats(int color) {
        return new float[]{
                Color.red(color) / 255f,
                Color.green(color) / 255f,
                Color.blue(color) / 255f,
                Color.alpha(color) / 255f
        };
    }
}
