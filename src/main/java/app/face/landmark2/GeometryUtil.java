/*
 * Plane-geometry helpers for face-landmark work on android.graphics points. They cover
 * point-in-quad tests, angles and distances, linear and bilinear interpolation inside a quad,
 * recovery of the bilinear (u, v) parameters of a point, and a 4×4 perspective matrix built from
 * four corners. Every method is static and none keeps state. bilinearPoint builds on lerp, and
 * intersectLines relies on float_zero for its degenerate-case tests. computeHomography rewrites
 * the array it is given, so a caller that reuses its corner array sees normalized values
 * afterwards.
 */
package app.face.landmark2;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class GeometryUtil {
    /**
     * Corners must be passed in order around the quad (lt, rt, rb, lb); the test is exact only for
     * a convex quad.
     */
    public static boolean pointInQuad(PointF p, PointF lt, PointF rt, PointF rb, PointF lb) {
        /**
         * 使用叉乘的顺时针和逆时针判断
         */
        // 叉乘
        float c1 = (rt.x - lt.x) * (p.y - lt.y) - (rt.y - lt.y) * (p.x - lt.x);
        float c2 = (rb.x - rt.x) * (p.y - rt.y) - (rb.y - rt.y) * (p.x - rt.x);
        float c3 = (lb.x - rb.x) * (p.y - rb.y) - (lb.y - rb.y) * (p.x - rb.x);
        float c4 = (lt.x - lb.x) * (p.y - lb.y) - (lt.y - lb.y) * (p.x - lb.x);
        // Inside only when all four signs agree, whichever way the corners wind; a point on an
        // edge gives a zero and returns false. Example: square lt(0,0), rt(1,0), rb(1,1), lb(0,1)
        // with p(0.5,0.5) gives c1..c4 = 0.5 each, so true.
        return (c1 > 0 && c2 > 0 && c3 > 0 && c4 > 0) || (c1 < 0 && c2 < 0 && c3 < 0 && c4 < 0);
    }

    public static float angleDegrees(PointF a, PointF b) {
        // The angle is that of the vector from b to a. For a(0,1), b(0,0), atan2(1,0) gives 90
        // degrees.
        double rad = Math.atan2(a.y - b.y, a.x - b.x);// [-π, π]
        float angle = (float) Math.toDegrees(rad);
        // Negative results are shifted into [0, 360). a(0,-1), b(0,0) gives -90, which becomes
        // 270.
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt((dx * dx + dy * dy));
    }

    public static float distanceBetween(PointF a, PointF b) {
        return (float) Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
    }

    /**
     * Solves p = s + u·(s2−s) + v·(e−s) + u·v·(s−e+e2−s2) for (u, v), per axis written as d = a·u
     * + b·v + c·u·v. This inverts a bilinear patch with corners s at (0,0), s2 at u=1, e at v=1
     * and e2 at (1,1). The result comes back as PointF(u, v), not as a position.
     */
    public static PointF intersectLines(PointF p, PointF s, PointF e, PointF s2, PointF e2) {
        float a1 = s2.x - s.x;
        float b1 = e.x - s.x;
        float c1 = s.x - e.x + e2.x - s2.x;
        float d1 = p.x - s.x;

        float a2 = s2.y - s.y;
        float b2 = e.y - s.y;
        float c2 = s.y - e.y + e2.y - s2.y;
        float d2 = p.y - s.y;

        // If every coefficient of one axis is zero, that axis gives no equation, and the centre
        // (0.5, 0.5) is returned as the fallback answer.
        if ((float_zero(a1) && float_zero(b1) && float_zero(c1))
                || (float_zero(a2) && float_zero(b2) && float_zero(c2))) {// 含有共线
            return new PointF(0.5f, 0.5f);
        }

        // With no u·v term on either axis, the system is linear. The branches below pick whichever
        // coefficient is zero so that the division is by the other one.
        if (float_zero(c1) && float_zero(c2)) {// 平行线
            if ((float_zero(a1) && float_zero(a2)) || (float_zero(b1) && float_zero(b2)))// 共线
            {
                return new PointF(0.5f, 0.5f);
            }
            if (float_zero(a1))// 两线的初始位置共线
            {
                float tmp2 = d1 / b1;
                float tmp1 = (d2 - b2 * tmp2) / a2;
                return new PointF(tmp1, tmp2);
            }
            if (float_zero(a2)) {
                float tmp2 = d2 / b2;
                float tmp1 = (d1 - b1 * tmp2) / a1;
                return new PointF(tmp1, tmp2);
            }
            if (float_zero(b1)) {
                float tmp1 = d1 / a1;
                float tmp2 = (d2 - a2 * tmp1) / b2;
                return new PointF(tmp1, tmp2);
            }
            if (float_zero(b2)) {
                float tmp1 = d2 / a2;
                float tmp2 = (d1 - a1 * tmp1) / b1;
                return new PointF(tmp1, tmp2);
            }

            // General linear case, solved for u by eliminating v between the two axis equations,
            // then back-substituted through the x equation.
            float tmp1 = (d2 * b1 - b2 * d1) / (a2 * b1 - b2 * a1);
            float tmp2 = (d1 - a1 * tmp1) / b1;
            return new PointF(tmp1, tmp2);
        }

        // 普通交叉
        float p_p_value = a1 * c2 - c1 * a2;
        float p_q_value = b1 * c2 - b2 * c1;
        float q_p_value = d1 * c2 - c1 * d2;

        float u_value = 0;// 参数u的求值
        float v_value = 0;

        if (float_zero(p_p_value) && float_zero(p_q_value)) {// 失败（判定无交点）
            return new PointF(0.5f, 0.5f);
        }
        // When one of the products is zero, the quadratic term drops out and the remaining unknown
        // is found with one division before back-substitution.
        if (float_zero(p_p_value)) {
            if (float_zero(a1) && float_zero(c1)) {
                v_value = d1 / b1;
                u_value = (d2 * b1 - b2 * d1) / (a2 * b1 + c2 * d1);
            } else {
                v_value = q_p_value / p_q_value;
                u_value = (d1 - b1 * v_value) / (a1 + c1 * v_value);
            }
        } else if (float_zero(p_q_value)) {
            // 使用低维化的p参数
            if (float_zero(b1) && float_zero(c1)) {
                u_value = d1 / a1;
                v_value = (d2 * a1 - a2 * d1) / (a1 * b2 + c2 * d1);
            } else {
                u_value = q_p_value / p_p_value;
                v_value = (d1 - a1 * u_value) / (b1 + c1 * u_value);
            }
        } else {
            // 使用完整参数
            float ml_param = -p_p_value; // param for u^2
            float m_param = a2 * b1 - a1 * b2 + c2 * d1 - d2 * c1;    // param for u
            float l_param = b2 * d1 - b1 * d2;

            // Discriminant of ml·u² + m·u + l = 0. A negative value means no real u, and the
            // method falls back to (0.5, 0.5).
            double determinant = m_param * m_param - 4 * ml_param * l_param;// judgement
            if (determinant < 0) {
                return new PointF(0.5f, 0.5f);//判定无交点
            } else if (float_zero(ml_param))//分母为零
            {
                return new PointF(0.5f, 0.5f);//判定无交点
            } else {
                // Only the root with −sqrt is taken; v then follows from the relation between q_p,
                // p_p and p_q.
                u_value = (float) ((-m_param - Math.sqrt(determinant)) / (2 * ml_param));
                v_value = (q_p_value - p_p_value * u_value) / p_q_value;
            }// end of maybe-intersected
        }
        return new PointF(u_value, v_value);
    }

    /**
     * Exact comparison, so any nonzero value, however small, counts as nonzero in intersectLines.
     */
    public static boolean float_zero(float v_value) {
        return v_value == 0;
    }

    /**
     * Clamps p onto the rectangle and returns the distance to that nearest point; inside or on the
     * border gives 0. Example: p(5,−2), rect (0,0,4,4) clamps to (4,0), giving √5.
     */
    public static float distanceToRect(PointF p, RectF rect) {
        float dx = 0, dy = 0;
        if (p.x >= rect.left && p.x <= rect.right && p.y >= rect.top && p.y <= rect.bottom) {
            return 0;
        } else if (p.x < rect.left) {
            dx = rect.left;
        } else {
            dx = Math.min(p.x, rect.right);
        }

        if (p.y < rect.top) {
            dy = rect.top;
        } else {
            dy = Math.min(p.y, rect.bottom);
        }
        return (float) Math.sqrt((p.x - dx) * (p.x - dx) + (p.y - dy) * (p.y - dy));
    }

    /**
     * p = 0 gives s and p = 1 gives e. p is not clamped, so values outside [0,1] extrapolate along
     * the line.
     */
    public static PointF lerp(PointF s, PointF e, float p) {
        PointF c = new PointF();
        c.x = s.x + p * (e.x - s.x);
        c.y = s.y + p * (e.y - s.y);
        return c;
    }

    /**
     * srcPoints holds four corners as x,y pairs in the order top-left, top-right, bottom-right,
     * bottom-left, so at least 8 floats are needed. It is overwritten with the normalized values.
     */
    public static float[] computeHomography(float[] srcPoints, int srcw, int srch, int destw, int desth) {
        // 归一化处理
        float dx = (srcw - destw) / 2.0f;
        float dy = (srch - desth) / 2.0f;
        for (int i = 0; i < srcPoints.length / 2; i++) {
            srcPoints[2 * i] = (srcPoints[2 * i] - dx) / destw;
            srcPoints[2 * i + 1] = (srch - srcPoints[2 * i + 1] - dy) / desth;
        }

        // The target is the clip-space square; as an integer Rect it has width and height 2.
        Rect destRect = new Rect(-1, -1, 1, 1);
        float ptl_x = (float) (srcPoints[0] * 2.0 - 1.0), ptl_y = (float) (srcPoints[1] * 2.0 - 1.0);
        float ptr_x = (float) (srcPoints[2] * 2.0 - 1.0), ptr_y = (float) (srcPoints[3] * 2.0 - 1.0);
        float pbr_x = (float) (srcPoints[4] * 2.0 - 1.0), pbr_y = (float) (srcPoints[5] * 2.0 - 1.0);
        float pbl_x = (float) (srcPoints[6] * 2.0 - 1.0), pbl_y = (float) (srcPoints[7] * 2.0 - 1.0);

        // 单应矩阵公式
        float x = destRect.left, y = destRect.top, w = destRect.width(), h = destRect.height();
        float x0 = ptl_x, y0 = ptl_y, x1 = ptr_x, y1 = ptr_y, x2 = pbr_x, y2 = pbr_y, x3 = pbl_x, y3 = pbl_y;
        float dy10 = y1 - y0;
        float dy21 = y2 - y1;
        float dy32 = y3 - y2;
        float dy20 = y2 - y0;
        float dy31 = y3 - y1;
        float p12 = x1 * x2 * (y0 - y3);
        float p03 = x0 * x3 * dy21;
        float sumA = p12 + x1 * x3 * dy20 - p03 + x0 * x2 * dy31;
        float m0 = -h * sumA;
        float sumB = p12 + x2 * x3 * dy10 + p03 + x0 * x1 * dy32;
        float m4 = w * sumB;
        float hx = h * x;
        float x2dy31 = x2 * dy31;
        float x1dy32 = x1 * dy32;
        float wy = w * y;
        float m12 = sumA * hx - h * w * x0 * (x3 * dy21 - x2dy31 + x1dy32) - sumB * wy;
        float x1y0dy32 = x1 * y0 * dy32;
        float x0y1 = x0 * y1;
        float x2y0 = x2 * y0;
        float x2y1 = x2 * y1;
        float x3y1 = x3 * y1;
        float x1dy20 = x1 * dy20;
        float m5 = (x3y1 * dy20 - x2y0 * dy31 - x1dy20 * y3 + x0 * y2 * dy31) * w;
        float m1 = (-x3 * dy10 * y2 + x1y0dy32 - x0y1 * dy32 - x2y0 * y3 + x2y1 * y3) * h;
        float x3dy10 = x3 * dy10;
        float m13 = -((x3 * (y * y1 * dy20 + h * y0 * dy21) - (h + y) * x2 * y0 * dy31 + h * x1 * y0 * dy32
                + x1 * y * (y0 - y2) * y3 + y * x0 * y2 * (-y1 + y3)) * w
                - hx * (x3dy10 * y2 - x1y0dy32 + (y0 - y1) * x2 * y3 + x0y1 * (-y2 + y3)));
        float x2dy10 = dy10 * x2;
        float m3 = (x2dy10 - x3dy10 + (-x0 + x1) * dy32) * h;
        float x3dy20 = x3 * dy20;
        float m7 = (-x1 * dy20 + x3dy20 + (x0 - x2) * dy31) * w;
        float det = wy * (x1dy20 - x3dy20 - dy31 * x0 + x2dy31) + h
                * (x * (-x2dy10 + x3dy10 + x0 * dy32 - x1dy32) + w * (-x2y1 + x3y1 + x1 * y2 - x3 * y2 - x1 * y3 + x2 * y3));

        // Near-zero determinants are pushed out to ±1e-4, keeping the sign. Exactly 0 falls to the
        // negative branch and becomes −1e-4.
        if (Math.abs(det) < 1e-4) {
            det = (float) (det > 0 ? 1e-4 : -1e-4);
        }

        // 转换
        float[] mat = new float[16];
        mat[0] = m0 / det;
        mat[1] = m1 / det;
        mat[2] = 0.0f;
        mat[3] = m3 / det;
        mat[4] = m4 / det;
        mat[5] = m5 / det;
        mat[6] = 0.0f;
        mat[7] = m7 / det;
        mat[8] = 0.0f;
        mat[9] = 0.0f;
        mat[10] = 1.0f;
        mat[11] = 0.0f;
        mat[12] = m12 / det;
        mat[13] = m13 / det;
        mat[14] = 0.0f;
        mat[15] = 1.0f;
        return mat;
    }

    /**
     * p is a position in unit quad coordinates. Note the corner order lt, rt, lb, rb, which
     * differs from pointInQuad.
     */
    public static PointF bilinearPoint(PointF p, PointF lt, PointF rt, PointF lb, PointF rb) {
        PointF tTop = lerp(lt, rt, p.x);
        PointF tBot = lerp(lb, rb, p.x);
        PointF tLef = lerp(lt, lb, p.y);
        PointF tRig = lerp(rt, rb, p.y);

        float tA = tTop.y - tBot.y;
        float tB = tBot.x - tTop.x;
        // Line through tTop and tBot in the form tA·x + tB·y + t0 = 0; the s-terms below describe
        // the line through tLef and tRig the same way.
        float t0 = tTop.x * tBot.y - tBot.x * tTop.y;

        float sA = tLef.y - tRig.y;
        float sB = tRig.x - tLef.x;
        float s0 = tLef.x * tRig.y - tRig.x * tLef.y;

        // 上下边插值点连线与左右边插值点连线的交点即为结果
        // 坐标值求解
        PointF result = new PointF();
        float param = tA * sB - sA * tB;
        // Cramer's rule on the two line equations. If the lines are parallel, param is 0 and (0,0)
        // is returned. Example: unit square with p(0.25,0.5) gives param −1 and result (0.25,
        // 0.5).
        if (param != 0) {
            result.x = (tB * s0 - sB * t0) / param;
            result.y = (t0 * sA - s0 * tA) / param;
        }
        return result;
    }
}
