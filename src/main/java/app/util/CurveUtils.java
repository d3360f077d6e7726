/*
 * Maps curve points between a normalized 0..1 space with y pointing up and a padded screen area
 * with y pointing down, clamping into range in both directions. Also supplies colors for each
 * level and linear interpolation between two points.
 */
package app.util;

import android.graphics.Color;
import android.graphics.PointF;

public class CurveUtils {
    public static void clampPoint01(PointF pt) {
        if (pt.x < 0) {
            pt.x = 0f;
        }
        if (pt.x > 1f) {
            pt.x = 1f;
        }
        if (pt.y < 0f) {
            pt.y = 0f;
        }
        if (pt.y > 1f) {
            pt.y = 1f;
        }
    }

    /**
     * With width 400, height 200 and padding 10, the point (0.25, 0.75) lands at (110, 60);
     * flipping y puts curve value 1 at the top.
     */
    public static PointF normalizedToScreen(float curveX, float curveY, float width, float height, float padding) {
        PointF dot = new PointF(curveX, curveY);
        CurveUtils.clampPoint01(dot);
        dot.set(
                (dot.x * width + padding),
                ((1f - dot.y) * height + padding)
        );
        return dot;
    }

    public static PointF screenToNormalized(float screenX, float screenY, float width, float height, float padding) {
        PointF res = new PointF(
                (screenX - padding) / width,
                1 - (screenY - padding) / height
        );
        // Clamping after conversion pins taps in the padding or outside the area to the nearest
        // edge of the curve.
        clampPoint01(res);
        return res;
    }

    public static int getColorForLevel(int level) {
        int color = Color.WHITE;
        // Levels 1 to 3 get fixed colors; any other level stays white.
        switch (level) {
            case 1:
                color = Color.parseColor("#F23939");
                break;
            case 2:
                color = Color.parseColor("#55E66F");
                break;
            case 3:
                color = Color.parseColor("#40B0F0");
                break;
        }
        return color;
    }

    public static float interpolateYForX(PointF point2, PointF point3, float yOfLine) {
        float ratio = (yOfLine - point3.x) / (point2.x - point3.x);
        return ratio * (point2.y - point3.y) + point3.y;
    }


}
