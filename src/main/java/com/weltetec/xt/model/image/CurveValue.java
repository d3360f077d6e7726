/*
 * Holds one editable tone curve: a short list of control points and a 256-sample table derived
 * from them. Each edit (addPoint, changePoint, delPoint, reset, updateTouchPoints) rewrites
 * touchPoints and then rebuilds allPoints through getCurvePointsByTouchPoints. That method draws
 * straight segments, a single line or a cubic spline, depending on the static
 * CurveView.useAllPoints flag and the point count. Edits set isChanged, and init and reset clear
 * it. The copy constructor and copyValue copy each PointF, so the result shares no point objects
 * with the source.
 */
package com.weltetec.xt.model.image;

import android.graphics.PointF;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.view.CurveView;

import app.util.CurveUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CurveValue {
    /**
     * Control points. addPoint inserts in ascending x with at least widthInPercent between
     * neighbours. delPoint never leaves fewer than two. updateTouchPoints adopts a caller's list
     * as it is.
     */
    public List<PointF> touchPoints;
    /**
     * Built from touchPoints in the three-or-more point mode, set to null in the two-point mode,
     * and left as it was when CurveView.useAllPoints is set.
     */
    public SAMCubicSpline spline;

    /**
     * 256 samples whose first x is 0 and last x is 1, rebuilt after every edit.
     */
    public List<PointF> allPoints;

    public boolean isChanged;

    /**
     * allPoints is read with update=false, so the cached samples are copied rather than rebuilt; a
     * new spline is made only when the source has one.
     */
    public CurveValue(CurveValue value) {
        List<PointF> pointList = value.getTouchPoints();
        touchPoints = new ArrayList<>(pointList.size());
        for (int i = 0; i < pointList.size(); i++) {
            PointF pointF = pointList.get(i);
            touchPoints.add(new PointF(pointF.x, pointF.y));
        }

        pointList = value.getAllPoints(false);

        allPoints = new ArrayList<>(pointList.size());
        for (int i = 0; i < pointList.size(); i++) {
            PointF pointF = pointList.get(i);
            allPoints.add(new PointF(pointF.x, pointF.y));
        }

        isChanged = value.isChanged();

        if (value.getSpline() != null) {
            spline = new SAMCubicSpline(value.getSpline());
        }
    }

    public CurveValue() {
        init();
    }

    /**
     * Starts from the diagonal (0,0)-(1,1), which takes the two-point linear path, and allocates
     * fresh lists, whereas reset reuses the existing touchPoints list.
     */
    public void init() {
        touchPoints = new ArrayList<>();
        touchPoints.add(new PointF(0, 0));
        touchPoints.add(new PointF(1, 1));
        allPoints = getCurvePointsByTouchPoints(touchPoints);
        isChanged = false;
    }

    public void reset() {
        touchPoints.clear();
        touchPoints.add(new PointF(0, 0));
        touchPoints.add(new PointF(1, 1));
        allPoints = getCurvePointsByTouchPoints(touchPoints);
        isChanged = false;
    }

    /**
     * Inserts before the first point with a larger x, or at the end, and returns the new index, or
     * -1 when the point would sit closer than widthInPercent to a neighbour. The PointF itself is
     * stored, not a copy. With points at x 0 and 1 and width 0.05, x 0.5 passes (0.55 <= 1 and
     * 0.45 >= 0) and lands at index 1, while x 0.98 fails because 1.03 > 1.
     */
    public int addPoint(PointF newPoint, float widthInPercent) {
        CurveUtils.clampPoint01(newPoint);
        for (int i = 0; i < touchPoints.size(); i++) {
            PointF currentPoint = touchPoints.get(i);
            if (currentPoint.x > newPoint.x) {
                if (newPoint.x + widthInPercent > currentPoint.x) {
                    return -1;
                }

                PointF pre = i - 1 >= 0 ? touchPoints.get(i - 1) : null;
                if (pre != null && newPoint.x - widthInPercent < pre.x) {
                    return -1;
                }

                touchPoints.add(i, newPoint);
                allPoints = getCurvePointsByTouchPoints(touchPoints);
                isChanged = true;
                return i;
            }
        }

        // Reading the last element needs a non-empty list, which clear() does not leave.
        PointF lastPoint = touchPoints.get(touchPoints.size() - 1);
        if (newPoint.x - widthInPercent < lastPoint.x) {
            return -1;
        }
        touchPoints.add(newPoint);
        allPoints = getCurvePointsByTouchPoints(touchPoints);
        isChanged = true;
        return touchPoints.size() - 1;
    }

    /**
     * Moves only x, so the point stays widthInPercent from each neighbour, then copies the values
     * into the stored PointF with set. The right-neighbour check runs last, so it wins when the
     * gap is too narrow. With an out-of-range touchId nothing is moved, but isChanged is still set
     * and the samples are rebuilt.
     */
    public void changePoint(int touchId, PointF newPoint, float widthInPercent) {
        CurveUtils.clampPoint01(newPoint);
        if (touchId - 1 >= 0 && touchId - 1 < touchPoints.size()) {
            PointF nearPoint = touchPoints.get(touchId - 1);
            if (newPoint.x - widthInPercent < nearPoint.x) {
                newPoint.x = nearPoint.x + widthInPercent;
            }
        }
        if (touchId + 1 >= 0 && touchId + 1 < touchPoints.size()) {
            PointF nearPoint = touchPoints.get(touchId + 1);
            if (newPoint.x + widthInPercent > nearPoint.x) {
                newPoint.x = nearPoint.x - widthInPercent;
            }
        }
        if (touchId >= 0 && touchId < touchPoints.size()) {
            touchPoints.get(touchId).set(newPoint);
        }

        isChanged = true;
        allPoints = getCurvePointsByTouchPoints(touchPoints);
    }

    /**
     * An out-of-range touchId makes List.remove throw.
     */
    public void delPoint(int touchId) {
        if (touchPoints.size() <= 2) return;

        touchPoints.remove(touchId);
        isChanged = true;
        allPoints = getCurvePointsByTouchPoints(touchPoints);
    }

    /**
     * Samples at x = 0, at x = i/255 for i = 1..254 (i = 51 gives 0.2), and at x = 1. Samples left
     * of the first point take its y, and samples right of the last point take the last point's y.
     * Works on a copy, so the three-point padding below never reaches touchPoints.
     */
    public List<PointF> getCurvePointsByTouchPoints(List<PointF> pointFSet) {
        int pointCount = 256;
        List<PointF> points = new ArrayList<>(pointCount);
        List<PointF> tmpList = new ArrayList<>(pointFSet);

        PointF leftP = tmpList.get(0);
        PointF rightP = tmpList.get(tmpList.size() - 1);

        // Straight segments: ks holds each slope, ys each start y and xs each end x, and a sample
        // uses the first segment whose end x is at or beyond it. With (0,0),(0.5,1),(1,1), x 0.2
        // falls in segment 0 with slope 2, giving y 0.4.
        if (CurveView.useAllPoints) {
            points.add(new PointF(0, leftP.y));

            int useCount = tmpList.size() - 1;
            float[] ks = new float[useCount];
            float[] ys = new float[useCount];
            float[] xs = new float[useCount];
            for (int i = 0; i < useCount; i++) {
                PointF pointF1 = tmpList.get(i);
                PointF pointF2 = tmpList.get(i + 1);
                ks[i] = (pointF2.y - pointF1.y) / (pointF2.x - pointF1.x);
                ys[i] = pointF1.y;
                xs[i] = pointF2.x;
            }

            for (int i = 1; i <= pointCount - 2; i++) {
                float xi = i * (1f / (pointCount - 1));
                if (xi <= leftP.x) {
                    points.add(new PointF(xi, leftP.y));
                    continue;
                }
                if (xi > rightP.x) {
                    points.add(new PointF(xi, rightP.y));
                    continue;
                }

                for (int j = 0; j < useCount; j++) {
                    if (xi <= xs[j]) {
                        float xj = j > 0 ? xs[j - 1] : leftP.x;
                        float yi = ks[j] * (xi - xj) + ys[j];
                        points.add(new PointF(xi, yi));
                        break;
                    }
                }
            }

            points.add(new PointF(1, rightP.y));
        } else if (pointFSet.size() == 2) {
            points.add(new PointF(0, leftP.y));
            for (int i = 1; i <= pointCount - 2; i++) {
                float xi = i * (1f / (pointCount - 1));
                if (xi <= leftP.x) {
                    points.add(new PointF(xi, leftP.y));
                    continue;
                }
                if (xi > rightP.x) {
                    points.add(new PointF(xi, rightP.y));
                    continue;
                }

                float ka = (xi - leftP.x) / (rightP.x - leftP.x);
                float yi = (rightP.y - leftP.y) * ka + leftP.y;
                points.add(new PointF(xi, yi));
            }
            spline = null;
            points.add(new PointF(1, rightP.y));
        } else {
            if (pointFSet.size() == 3) {
                // With exactly three points, the copy gets a fourth knot 10 to the right at y =
                // 2*y - 0.5. Samples at or past the last real x take that point's y, so this knot
                // is never sampled itself.
                tmpList.add(new PointF(rightP.x + 10, rightP.y * 2 - .5f));
            }
            spline = new SAMCubicSpline(tmpList);
            // Only this spline mode clamps its output and end values to 0..1.
            float y = leftP.y < 0 ? 0 : leftP.y > 1 ? 1 : leftP.y;
            points.add(new PointF(0, y));
            for (int i = 1; i <= pointCount - 2; i++) {
                float xi = i * (1f / (pointCount - 1));
                if (xi <= leftP.x) {
                    y = leftP.y;
                } else if (xi >= rightP.x) {
                    y = rightP.y;
                } else {
                    y = spline.interpolate(xi);
                }
                y = y < 0 ? 0 : y > 1 ? 1 : y;
                points.add(new PointF(xi, y));
            }
            y = rightP.y < 0 ? 0 : rightP.y > 1 ? 1 : rightP.y;
            points.add(new PointF(1, y));
        }

        return points;
    }


    public List<PointF> getTouchPoints() {
        return touchPoints;
    }

    public List<PointF> getAllPoints() {
        return allPoints;
    }

    public void setAllPoints(List<PointF> allPoints) {
        this.allPoints = allPoints;
    }

    public List<PointF> getAllPoints(boolean update) {
        if (update) {
            allPoints = getCurvePointsByTouchPoints(touchPoints);
        }
        return allPoints;
    }

    /**
     * The caller's list becomes the control list, so later changes to that list alter this curve.
     */
    public void updateTouchPoints(List<PointF> newPoints) {
        touchPoints = newPoints;
        allPoints = getCurvePointsByTouchPoints(touchPoints);
        isChanged = true;
    }

    /**
     * Fills the existing lists in place, so holders of those lists see the new contents. The self
     * check stops touchPoints.clear() from emptying the very list being read.
     */
    public void copyValue(CurveValue value) {
        if (value == this) {
            return;
        }

        List<PointF> pointList = value.getTouchPoints();
        touchPoints.clear();
        for (int i = 0; i < pointList.size(); i++) {
            PointF pointF = pointList.get(i);
            touchPoints.add(new PointF(pointF.x, pointF.y));
        }

        pointList = value.getAllPoints(false);
        allPoints.clear();
        for (int i = 0; i < pointList.size(); i++) {
            PointF pointF = pointList.get(i);
            allPoints.add(new PointF(pointF.x, pointF.y));
        }

        isChanged = value.isChanged();

        if (value.getSpline() != null) {
            spline = new SAMCubicSpline(value.getSpline());
        }
    }


    /**
     * Leaves spline and isChanged as they are. Rebuilding the samples and addPoint read the first
     * or last point, so call init or reset before editing again.
     */
    public void clear() {
        if (touchPoints != null) {
            touchPoints.clear();
        }
        if (allPoints != null) {
            allPoints.clear();
        }
    }

    public boolean isChanged() {
        return isChanged;
    }

    public void setChanged(boolean changed) {
        isChanged = changed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CurveValue that = (CurveValue) o;
        return Objects.equals(touchPoints, that.touchPoints)
                && Objects.equals(spline, that.spline)
                && Objects.equals(allPoints, that.allPoints)
                && isChanged == that.isChanged;
    }

    @Override
    public int hashCode() {
        return Objects.hash(touchPoints, spline, allPoints, isChanged);
    }

    /**
     * True when every control point lies on y = x, for example (0,0),(0.5,0.5),(1,1); an empty
     * list also counts. JsonIgnore keeps Jackson from writing it as a property.
     */
    @JsonIgnore
    public boolean isDefaultValue() {
        for (int i = 0; i < touchPoints.size(); i++) {
            PointF pointF = touchPoints.get(i);
            if (pointF.x != pointF.y) {
                return false;
            }
        }
        return true;
    }

    public void setSpline(SAMCubicSpline spline) {
        this.spline = spline;
    }

    public SAMCubicSpline getSpline() {
        return spline;
    }

    @Override
    public String toString() {
        return "CurveValue{" +
                "\n touchPoints=" + touchPoints +
                ",\n spline=" + spline +
                ",\n allPoints=" + allPoints +
                ",\n isChanged=" + isChanged +
                ",\n}";
    }
}
