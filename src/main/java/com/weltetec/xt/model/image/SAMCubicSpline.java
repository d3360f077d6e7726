/*
 * Fits a natural cubic spline through control points and evaluates it. initWithPoints solves a
 * tridiagonal system for per-segment coefficients b, c and d. interpolate then finds the segment
 * containing an x and returns y + b·dx + c·dx² + d·dx³. It reads the coefficients at the same
 * indices as the points, so both must come from one initWithPoints call. The copy constructor
 * makes independent copies of the points and all three arrays.
 */
package com.weltetec.xt.model.image;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class SAMCubicSpline {

    /**
     * X values must increase strictly, since an interval of zero width is divided by in the
     * coefficient formulas.
     */
    public List<PointF> touchPoints;
    public float[] b;
    public float[] c;
    public float[] d;

    // constructor
    public SAMCubicSpline() {
    }

    // constructor
    public SAMCubicSpline(List<PointF> points) {
        touchPoints = points;
        initWithPoints(points);
    }

    // copy constructor
    public SAMCubicSpline(SAMCubicSpline other) {
        List<PointF> otherTouchPoints = other.getTouchPoints();
        if (otherTouchPoints != null) {
            touchPoints = new ArrayList<>(otherTouchPoints.size());
            for (int i = 0; i < otherTouchPoints.size(); i++) {
                PointF point = otherTouchPoints.get(i);
                touchPoints.add(new PointF(point.x, point.y));
            }
        }
        float[] otherB = other.getB();
        if (otherB != null) {
            b = new float[otherB.length];
            System.arraycopy(otherB, 0, b, 0, otherB.length);
        }
        float[] otherC = other.getC();
        if (otherC != null) {
            c = new float[otherC.length];
            System.arraycopy(otherC, 0, c, 0, otherC.length);
        }
        float[] otherD = other.getD();
        if (otherD != null) {
            d = new float[otherD.length];
            System.arraycopy(otherD, 0, d, 0, otherD.length);
        }
    }

    /**
     * Stores the given list itself, not a copy. With one point n is 0, every loop is skipped and
     * b, c and d each hold a single 0, so interpolate returns that point's y for any input.
     */
    public void initWithPoints(List<PointF> points) {
        touchPoints = points;

        if (touchPoints.size() > 0) {
            int n = touchPoints.size() - 1;
            float[] x = new float[touchPoints.size()];
            float[] y = new float[touchPoints.size()];
            for (int i = 0; i < touchPoints.size(); i++) {
                PointF point = touchPoints.get(i);
                x[i] = point.x;
                y[i] = point.y;
            }
            float[] h = new float[touchPoints.size()];
            float[] alpha = new float[touchPoints.size()];
            float[] l = new float[touchPoints.size()];
            float[] u = new float[touchPoints.size()];
            float[] z = new float[touchPoints.size()];
            // 计算h的值
            for (int i = 0; i < n; i++) {
                h[i] = x[i + 1] - x[i];
            }
            // 计算alpha的值
            for (int i = 1; i < n; i++) {
                alpha[i] = 3 / h[i] * (y[i + 1] - y[i]) - 3 / h[i - 1] * (y[i] - y[i - 1]);
            }
            // 计算l、u和z的值
            l[0] = 1;
            u[0] = 0;
            z[0] = 0;
            // Forward elimination of the tridiagonal system; l[0]=1 with z[0]=0 and z[n]=0 fix the
            // second derivative at zero at both ends.
            for (int i = 1; i < n; i++) {
                l[i] = 2 * (x[i + 1] - x[i - 1]) - h[i - 1] * u[i - 1];
                u[i] = h[i] / l[i];
                z[i] = (alpha[i] - h[i - 1] * z[i - 1]) / l[i];
            }
            l[n] = 1;
            z[n] = 0;
            // 计算b、c、d的值
            b = new float[n + 1];
            c = new float[n + 1];
            d = new float[n + 1];
            // Index n is never overwritten below, so the last point keeps b, c and d of 0, and any
            // x past it evaluates to that point's y.
            for (int j = 0; j <= n; j++) {
                b[j] = 0;
                c[j] = 0;
                d[j] = 0;
            }
            // Back substitution from the end: for points (0,0) and (1,1), n is 1, h[0] is 1, there
            // are no inner points, c[0] and c[1] are 0, b[0] is 1 and d[0] is 0, giving the line
            // y=x.
            for (int j = n - 1; j >= 0; j--) {
                c[j] = z[j] - u[j] * c[j + 1];
                b[j] = (y[j + 1] - y[j]) / h[j] - h[j] * (c[j + 1] + 2 * c[j]) / 3;
                d[j] = (c[j + 1] - c[j]) / (3 * h[j]);
            }
        }
    }

    public float interpolate(float x) {
        if (touchPoints != null && touchPoints.size() != 0) {
            float[] points = new float[touchPoints.size()];
            float[] values = new float[touchPoints.size()];
            for (int i = 0; i < touchPoints.size(); i++) {
                PointF point = touchPoints.get(i);
                points[i] = point.x;
                values[i] = point.y;
            }
            // Scans down from the last point to the last one whose x is at most the input. Inputs
            // left of the first point stop at index 0 and extrapolate its cubic. With (0,0),(1,1)
            // and x=0.5, the scan stops at i=0 with dx=0.5 and yields 0.5.
            int i = touchPoints.size() - 1;
            while (true) {
                if (i <= 0) {
                    break;
                } else if (points[i] <= x) {
                    break;
                } else {
                    i--;
                }
            }
            float dx = x - points[i];
            return (float) (values[i] + b[i] * dx + c[i] * Math.pow(dx, 2) + d[i] * Math.pow(dx, 3));
        }
        // With no points the input is returned unchanged.
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SAMCubicSpline that = (SAMCubicSpline) o;
        // Points are compared with List.equals and the arrays element by element; hashCode hashes
        // the same four values so it agrees with this.
        return Objects.equals(touchPoints, that.touchPoints) && Arrays.equals(b, that.b) && Arrays.equals(c, that.c) && Arrays.equals(d, that.d);
    }

    public float[] getB() {
        return b;
    }

    public float[] getC() {
        return c;
    }

    public float[] getD() {
        return d;
    }

    public List<PointF> getTouchPoints() {
        return touchPoints;
    }

    @Override
    public int hashCode() {
        return Objects.hash(touchPoints, Arrays.hashCode(b), Arrays.hashCode(c), Arrays.hashCode(d));
    }

    public void setB(float[] b) {
        this.b = b;
    }

    public void setC(float[] c) {
        this.c = c;
    }

    public void setD(float[] d) {
        this.d = d;
    }

    public void setTouchPoints(List<PointF> touchPoints) {
        this.touchPoints = touchPoints;
    }

    @Override
    public String toString() {
        return "SAMCubicSpline{" +
                "\n touchPoints=" + touchPoints +
                ",\n b=" + Arrays.toString(b) +
                ",\n c=" + Arrays.toString(c) +
                ",\n d=" + Arrays.toString(d) +
                ",\n}";
    }
}
