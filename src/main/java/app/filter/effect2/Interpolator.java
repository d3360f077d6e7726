/*
 * Linear interpolation with t given as a percent: lerp(50, 0, 10) returns 5.
 */
package app.filter.effect2;

public class Interpolator {
    public static float lerp(float t, float start, float end) {
        return start + (t * (end - start)) / 100f;
    }
}
