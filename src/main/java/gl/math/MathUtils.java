/*
 * Clamps a float to [min, max], or returns 0 if min >= max.
 */
package gl.math;

public class MathUtils {
    public static float clamp(float a, float min, float max) {
        if (min >= max) {
            return 0;
        } else {
            return Math.min(max, Math.max(min, a));
        }
    }

}
