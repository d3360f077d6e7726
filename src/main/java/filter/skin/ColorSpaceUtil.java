/*
 * Converts a packed RGB int to hue, saturation and lightness, each a float from 0 to 1.
 */
package filter.skin;

/**
 * 颜色空间转换
 */
public class ColorSpaceUtil {
    /**
     * rgb转hsl
     *
     * @param color rgb色值
     * @return float[3] 0h, 1s, 2l
     */
    public static float[] rgbToHsl(int color) {
        float[] hsl = new float[3];

        int R, G, B;

        // Red is read from bits 16 to 23, green from 8 to 15 and blue from 0 to 7; any bits above
        // are ignored.
        R = (color >> 16) & 0xFF;
        G = (color >> 8) & 0xFF;
        B = (color & 0xFF);

        float r, g, b;

        r = R / 255f;
        g = G / 255f;
        b = B / 255f;

        float max, min, sum, diff;
        max = Math.max(r, Math.max(g, b));
        min = Math.min(r, Math.min(g, b));
        sum = max + min;
        // Lightness is the midpoint of the largest and smallest channel.
        hsl[2] = sum / 2;

        if (max == min) {
            //achromatic case
            hsl[1] = 0;
            hsl[0] = 0;
        } else {
            //chromatic case
            diff = max - min;
            //saturation
            if (hsl[2] < 0.5) {
                // Below half lightness the spread is divided by max+min, otherwise by 2-max-min,
                // so pure red 0xFF0000 gets saturation 1.
                hsl[1] = diff / sum;
            } else {
                hsl[1] = diff / (2f - max - min);
            }

            //hue
            if (diff == 0f) {
                diff = 1f;
            }
            // Hue is chosen by the largest channel, red first on ties, giving a sector from -1 to
            // 5. Dividing by 6 and wrapping negatives maps it to 0..1, so 0x00FF00 gives 2/6,
            // about 0.333.
            if (r == max) {
                hsl[0] = (g - b) / diff;
            } else if (g == max) {
                hsl[0] = 2f + ((b - r) / diff);
            } else {
                hsl[0] = 4f + ((r - g) / diff);
            }

            hsl[0] /= 6;
            if (hsl[0] < 0) {
                hsl[0] += 1f;
            }
        }
        return hsl;
    }

}
