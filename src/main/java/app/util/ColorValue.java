/*
 * Holds one mutable color as separate int channels and supports comparing brightness by channel
 * average, scaling, and saturating addition in place. Only addClamped clamps channels to 0..255,
 * and alpha is carried along but never used in the math.
 */
package app.util;

public class ColorValue {
    public int red;
    public int green;
    public int blue;
    public int alpha;

    public ColorValue(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public int average() {
        return (red + green + blue) / 3;
    }

    public boolean isDarkerThan(ColorValue other) {
        return average() < other.average();
    }

    public ColorValue scale(float ratio) {
        return new ColorValue((int) (red * ratio), (int) (green * ratio), (int) (blue * ratio), alpha);
    }

    /**
     * Mutates this value: red 200 plus 100 gives 300, which is then clamped to 255.
     */
    public void addClamped(ColorValue other) {
        red += other.red;
        green += other.green;
        blue += other.blue;
        if (red < 0) {
            red = 0;
        }
        if (green < 0) {
            green = 0;
        }
        if (blue < 0) {
            blue = 0;
        }
        if (red > 0xff) {
            red = 0xff;
        }
        if (green > 0xff) {
            green = 0xff;
        }
        if (blue > 0xff) {
            blue = 0xff;
        }
    }

}
