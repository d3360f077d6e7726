/*
 * Evaluates a cubic Bezier easing curve whose endpoints are fixed at (0,0) and (1,1). bezierYAtX
 * finds the parameter t whose x equals the input with solveCurveParameter, then evaluates y at
 * that t with cubicBezier.
 */
package gl.effect.shader;

public class BezierCurve {
    /**
     * 1. 求表达式的根。
     * 2.循环遍历根来寻找一个根，满足的0<=t<=1
     * 3. 使用根（在这种情况下是唯一的）求t，并使用t来找到曲线上的y点。
     */
    public static float bezierYAtX(float c1x, float c1y, float c2x, float c2y, float x) {
        float t = solveCurveParameter(0, c1x, c2x, 1, x);
        return cubicBezier(0, c1y, c2y, 1, t);
    }

    /**
     * 获取方程的根，并找到一个根来满足时0<=t<=1。
     */
    public static float solveCurveParameter(float p0, float p1, float p2, float p3, float x) {
        // Inputs at or beyond the end x values clamp to t = 0 or t = 1; this also keeps pa = p0 -
        // x negative, and never zero, in the divisions below.
        if (x <= p0) {
            return 0f;
        } else if (x >= p3) {
            return 1f;
        }
        // 三次方程化为缩减形式 y^3 + p*y + q = 0，再按判别式用卡尔达诺公式求根
        float pa = p0 - x;
        float pb = (p1 - x) * 3;
        float pc = (p2 - x) * 3;
        float pa27 = 27 * pa * pa;
        float q = ((p3 - x) * pa27 - 9 * pa * pb * pc + pb * 2 * pb * pb) / (pa27 * pa);
        float pa3 = pa * 3;
        float halfQ = q / 2;
        float pThird = (pc * pa3 - pb * pb) / (pa * pa3) / 3;
        float delta = halfQ * halfQ + pThird * pThird * pThird;

        float t = 0f, t1, t2, t3;

        if (delta > 0) {
            double u1 = -q / 2 + Math.sqrt(delta);
            double u2 = -q / 2 - Math.sqrt(delta);
            // Each root is shifted back by -pb/(3pa) to get s; adding 1 gives s + 1 = 1/t, and
            // inverting yields t.
            t = (float) (Math.cbrt(u1) + Math.cbrt(u2)) - pb / pa3 + 1;
            t = 1 / t;
        } else if (delta == 0) {
            t1 = (float) (2 * Math.cbrt(-q / 2)) - pb / pa3 + 1;
            t2 = (float) -Math.cbrt(-q / 2) - pb / pa3 + 1;
            t1 = 1 / t1;
            t2 = 1 / t2;
            if (isUnitInterval(t1)) {
                return t1;
            }
            if (isUnitInterval(t2)) {
                return t2;
            }
        } else {
            float r = (float) Math.sqrt(-pThird * pThird * pThird);
            float phi = (float) (Math.acos(-q / (2 * r)) * (1f / 3f));
            t1 = (float) (2 * Math.cbrt(r) * Math.cos(phi)) - pb / pa3 + 1;
            t2 = (float) (2 * Math.cbrt(r) * Math.cos(Math.toRadians(120.0) + phi)) - pb / pa3 + 1;
            t3 = (float) (2 * Math.cbrt(r) * Math.cos(phi + Math.toRadians(240.0))) - pb / pa3 + 1;
            t1 = 1 / t1;
            t2 = 1 / t2;
            t3 = 1 / t3;
            if (isUnitInterval(t1)) {
                return t1;
            }
            if (isUnitInterval(t2)) {
                return t2;
            }
            if (isUnitInterval(t3)) {
                return t3;
            }
        }
        // Reached when delta is positive, where the single real root is returned without a range
        // check, or when no candidate lies in [0,1], which yields 0.
        return t;
    }

    public static float cubicBezier(float p0, float p1, float p2, float p3, float t) {
        float t2 = 1 - t;
        // Bernstein form; for example, points 0, 0, 1, 1 at t = 0.5 give 0.375 + 0.125 = 0.5.
        return p0 * t2 * t2 * t2 + p1 * 3 * t * t2 * t2 + p2 * 3 * t * t * t2 + p3 * t * t * t;
    }

    public static boolean isUnitInterval(float v) {
        return v >= 0 && v <= 1;
    }
}
