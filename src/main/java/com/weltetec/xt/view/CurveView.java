/*
 * Draws an editable tone-curve panel and turns touches into edits of the channel currently
 * selected in a CurveValueForEdit. onMeasure derives the padded content area, and CurveUtils
 * converts every point between normalized and screen coordinates within it. onDraw paints a grid,
 * the changed curves of the other channels dimmed, a diagonal reference, and then the selected
 * channel at full opacity with its anchor points. A press on the curve selects or adds an anchor
 * and moves drag it, with each change reported through TouchCallback. Holding still on an anchor
 * for 400 ms while more than two exist deletes it through LongTouchHandler.
 */
package com.weltetec.xt.view;

import android.annotation.SuppressLint;
import app.util.ScreenUtils;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.model.image.CurveValue;
import com.weltetec.xt.model.image.CurveValueForEdit;
import com.weltetec.xt.model.image.SAMCubicSpline;

import app.util.CurveUtils;
import app.util.AppContextHolder;
import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

public class CurveView extends View {

    /**
     * Static, so shared by every CurveView. isTouchOnCurve reads it only when the selected channel
     * has no spline, to test nearness to all curve points instead of to the first-to-last straight
     * line.
     */
    public static boolean useAllPoints = false;
    // 对角参考线
    public Path baselinePath;
    // 蓝线
    public Path bluePath;
    /**
     * Width of the drawable area inside the padding on both sides, set in onMeasure. All
     * normalized-to-screen conversions scale by this and contentHeight.
     */
    public int contentWidth;
    public int contentHeight;
    // 被修改过的内容
    public CurveValueForEdit editValue;
    // 绿线
    public Path greenPath;
    // 格子
    public Paint gridPaint;
    /**
     * Optional listener; every use is null-checked, so the view works without one.
     */
    public TouchCallback callback;
    // 按下的点
    public PointF downPoint;
    /**
     * Posts the delayed long-press message from ACTION_DOWN; created in initPaths.
     */
    public LongTouchHandler handler;
    // 内边距
    public final int padding = ScreenUtils.dpToPx(10.0f);
    /**
     * One paint is shared by all curve and baseline drawing, so each draw method sets its own
     * color and alpha right before drawing.
     */
    public Paint linePaint;
    // 锚点画笔
    public Paint pointPaint;
    // RGB线
    public Path rgbPath;
    public final int pointRadius = ScreenUtils.dpToPx(6.0f);
    // 红线
    public Path redPath;
    public Paint selectedPointPaint;
    /**
     * Limit on anchor points in the selected channel; ACTION_DOWN refuses to add a point once the
     * list has this many.
     */
    public int maxPointCount = 8;
    // 当前选中的点的下标
    public int selectedIndex = -1;
    /**
     * Passed unchanged to addPoint and changePoint every time a point is placed.
     */
    public float snapRatio = 0.065f;
    // 最后触摸的点
    public PointF lastPoint;
    public CurveView(Context context) {
        this(context, null);
    }

    /**
     * Used as the message what for long-press messages. Each qualifying press increments it, so
     * only the message from the latest press matches in handleMessage and earlier pending ones do
     * nothing.
     */
    public int longTouchIndex;

    /**
     * Static bridge that LongTouchHandler calls, since the handler only holds a weak reference to
     * the view.
     */
    public static void removeLongTouchPoint(CurveView view, float strValue) {
        view.removeSelectedPoint(strValue);
    }

    public CurveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Euclidean distance computed in double and narrowed to float; used for hit tests in screen
     * pixels.
     */
    public final float distance(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    // 求两点之间的距离
    public final float distanceBetween(PointF p1, PointF p2) {
        return distance(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * Diagonal from the bottom-left to the top-right corner of the content area, drawn in gray at
     * alpha 110 as the identity reference.
     */
    public final void drawBaseline(Canvas canvas) {
        baselinePath.reset();
        baselinePath.moveTo(0 + padding, contentHeight + padding);
        baselinePath.lineTo(contentWidth + padding, 0 + padding);
        linePaint.setColor(Color.GRAY);
        linePaint.setAlpha(110);
        canvas.drawPath(baselinePath, linePaint);
    }

    public final void drawBlueCurve(Canvas canvas) {
        // Type 3 is blue. When blue is selected, drawSelectedCurve draws it instead, so this
        // background pass skips it.
        if (editValue.getColorType() == 3) return;
        // Unchanged channels are left out of the background pass.
        if (!editValue.getBlueValue().isChanged()) return;

        bluePath.reset();

        // Reads pts.get(0) unconditionally, so the list must hold at least one point; the curve is
        // a polyline through the returned points.
        List<PointF> pts = editValue.getBlueValue().getAllPoints(false);
        PointF first = CurveUtils.normalizedToScreen(pts.get(0).x, pts.get(0).y, contentWidth, contentHeight, padding);
        bluePath.moveTo(first.x, first.y);

        for (int i = 1; i < pts.size(); i++) {
            PointF p = pts.get(i);
            PointF s = CurveUtils.normalizedToScreen(p.x, p.y, contentWidth, contentHeight, padding);
            bluePath.lineTo(s.x, s.y);
        }

        linePaint.setColor(Color.parseColor("#40B0F0"));
        linePaint.setAlpha(130);
        canvas.drawPath(bluePath, linePaint);
    }

    /**
     * The order sets stacking: other channels first, then the baseline over them, and the selected
     * channel last so it sits on top.
     */
    public final void drawCurves(Canvas canvas) {
        drawRedCurve(canvas);
        drawGreenCurve(canvas);
        drawBlueCurve(canvas);
        drawRgbCurve(canvas);

        drawBaseline(canvas);

        drawSelectedCurve(canvas);
    }

    // 根据选择的颜色画出相应的线
    public final void drawSelectedCurve(Canvas canvas) {
        CurveValue value = editValue.getValue(editValue.getColorType());
        // Reuses the Path of the same type as the background methods and resets it. This causes no
        // clash because the background pass returned early for the selected type.
        Path path = getPathForColorType(editValue.getColorType());
        path.reset();

        List<PointF> pts = value.getAllPoints(false);
        PointF first = CurveUtils.normalizedToScreen(pts.get(0).x, pts.get(0).y, contentWidth, contentHeight, padding);
        path.moveTo(first.x, first.y);

        for (int i = 1; i < pts.size(); i++) {
            PointF p = pts.get(i);
            PointF s = CurveUtils.normalizedToScreen(p.x, p.y, contentWidth, contentHeight, padding);
            path.lineTo(s.x, s.y);
        }
        // Full opacity marks the selected channel against the 130-alpha background curves.
        linePaint.setColor(CurveUtils.getColorForLevel(editValue.getColorType()));
        linePaint.setAlpha(255);
        canvas.drawPath(path, linePaint);
    }

    public TouchCallback getCallback() {return callback;}

    public CurveValueForEdit getEditValue() {return editValue;}

    public int getLongTouchIndex() {return longTouchIndex;}

    /**
     * Draws divisions+1 lines each way across the content area. With 4, p takes 0, 0.25, 0.5, 0.75
     * and 1, so a 400 px high area gets horizontal lines at 0, 100, 200, 300 and 400 px plus
     * padding.
     */
    public final void drawGrid(Canvas canvas, int divisions) {
        for (int i = 0; i <= divisions; i++) {
            float p = i * 1.0f / divisions;
            // 水平线
            canvas.drawLine(0 + padding, contentHeight * p + padding, contentWidth + padding, contentHeight * p + padding, gridPaint);
            // 竖直线
            canvas.drawLine(contentWidth * p + padding, 0 + padding, contentWidth * p + padding, contentHeight + padding, gridPaint);
        }
    }

    public final void drawGreenCurve(Canvas canvas) {
        // Type 2 is green; it is skipped here when selected because drawSelectedCurve draws it.
        if (editValue.getColorType() == 2) return;
        if (!editValue.getGreenValue().isChanged()) return;

        greenPath.reset();

        List<PointF> pts = editValue.getGreenValue().getAllPoints(false);
        PointF first = CurveUtils.normalizedToScreen(pts.get(0).x, pts.get(0).y, contentWidth, contentHeight, padding);
        greenPath.moveTo(first.x, first.y);

        for (int i = 1; i < pts.size(); i++) {
            PointF p = pts.get(i);
            PointF s = CurveUtils.normalizedToScreen(p.x, p.y, contentWidth, contentHeight, padding);
            greenPath.lineTo(s.x, s.y);
        }

        linePaint.setColor(Color.parseColor("#55E66F"));
        linePaint.setAlpha(editValue.getColorType() == 2 ? 255 : 130);
        canvas.drawPath(greenPath, linePaint);
    }

    public void setCallback(TouchCallback callback) {
        this.callback = callback;
    }

    /**
     * Clears the selection because selectedIndex indexes the previous channel's point list.
     */
    public void setCurColorType(int type) {
        selectedIndex = -1;
        editValue.setColorType(type);
        invalidate();
    }

    /**
     * Null is accepted; onDraw then draws only the grid and onTouchEvent ignores touches.
     */
    public void setCurveValue(CurveValueForEdit curveValue) {
        this.editValue = curveValue;
        invalidate();
    }

    public CurveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Ensures onDraw is called for this view.
        setWillNotDraw(false);
        // Paths, touch points and the handler are dereferenced by every draw and touch, so they
        // are created here, before either can happen.
        initPaths();
        initPaints();
    }

    // 红线
    public final void drawRedCurve(Canvas canvas) {
        // Type 1 is red.
        if (editValue.getColorType() == 1) return;
        if (!editValue.getRedValue().isChanged()) return;
        redPath.reset();

        List<PointF> pts = editValue.getRedValue().getAllPoints(false);
        PointF first = CurveUtils.normalizedToScreen(pts.get(0).x, pts.get(0).y, contentWidth, contentHeight, padding);
        redPath.moveTo(first.x, first.y);

        for (int i = 1; i < pts.size(); i++) {
            PointF p = pts.get(i);
            PointF s = CurveUtils.normalizedToScreen(p.x, p.y, contentWidth, contentHeight, padding);
            redPath.lineTo(s.x, s.y);
        }

        linePaint.setColor(Color.parseColor("#F23939"));
        linePaint.setAlpha(editValue.getColorType() == 1 ? 255 : 130);
        canvas.drawPath(redPath, linePaint);
    }

    public final void drawRgbCurve(Canvas canvas) {
        int colorType = editValue.getColorType();
        CurveValue curveValue = editValue.getRgbValue();
        // Type 0 is the combined RGB curve. When another channel is selected, it is drawn white at
        // alpha 130.
        if (colorType == 0) return;
        if (!curveValue.isChanged()) return;

        rgbPath.reset();

        List<PointF> pts = curveValue.getAllPoints(false);
        PointF first = CurveUtils.normalizedToScreen(pts.get(0).x, pts.get(0).y, contentWidth, contentHeight, padding);
        rgbPath.moveTo(first.x, first.y);
        for (int i = 1; i < pts.size(); i++) {
            PointF p = pts.get(i);
            PointF s = CurveUtils.normalizedToScreen(p.x, p.y, contentWidth, contentHeight, padding);
            rgbPath.lineTo(s.x, s.y);
        }
        linePaint.setColor(Color.WHITE);
        linePaint.setAlpha(130);
        canvas.drawPath(rgbPath, linePaint);
    }

    // 根据颜色类型返回对应的路径
    public Path getPathForColorType(int currentColorType) {
        // Maps 1, 2 and 3 to red, green and blue; 0 and any other value fall back to the RGB path.
        switch (currentColorType) {
            case 1:
                return redPath;
            case 2:
                return greenPath;
            case 3:
                return bluePath;
            default:
                return rgbPath;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制背后的白色格子
        drawGrid(canvas, 4);
        // Every later step dereferences editValue, so without a curve value only the grid is
        // shown.
        if (!hasCurveValue()) return;

        // 绘制rgb的线
        drawCurves(canvas);
        // 绘制点！！！
        drawTouchPoints(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Uses the size measured by super.onMeasure. Content size subtracts padding on both sides,
        // e.g. a 320 px wide view with 30 px padding leaves 260 px.
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        contentWidth = viewWidth - padding * 2;
        contentHeight = viewHeight - padding * 2;
    }

    /**
     * Converts strValue from dp and deletes the selected anchor only if the finger is closer than
     * that to where it went down. Returns early when nothing is selected or either point holds the
     * -1 sentinel set on ACTION_UP or ACTION_CANCEL, so a released press deletes nothing.
     */
    public final void removeSelectedPoint(float strValue) {
        if (selectedIndex == -1) return;
        if (lastPoint == null || lastPoint.x == -1 || lastPoint.y == -1) return;
        if (downPoint == null || downPoint.x == -1 || downPoint.y == -1) return;
        float distBetweenDown = distanceBetween(lastPoint, downPoint);
        if (distBetweenDown < ScreenUtils.dpToPx(strValue)) {
            CurveValue curveValue = editValue.getValue(editValue.getColorType());
            // Deletes from the selected channel and clears the selection so drawing does not
            // highlight an index that no longer exists.
            curveValue.delPoint(selectedIndex);
            selectedIndex = -1;
            invalidate();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes touches even without a curve value, so the gesture is not passed on.
        if (editValue == null) return true;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (callback != null) {
                    callback.onTouchDown();
                }
                // Each press starts with no selection; a press off the curve leaves it that way,
                // and later moves then do nothing.
                selectedIndex = -1;
                downPoint.set(event.getX(), event.getY());
                // lastPoint starts equal to downPoint, so a press with no movement has distance
                // zero for the long-press check.
                lastPoint.set(downPoint);
                // The hit test allows 30 dp of slack. A 20 dp radius then decides between grabbing
                // an existing anchor and adding a new one.
                if (isTouchOnCurve(downPoint.x, downPoint.y, ScreenUtils.dpToPx(30))) {
                    Log.e("testTouch", "onTouchEvent: 按到线了");
                    CurveValue value = editValue.getValue(editValue.getColorType());
                    int idx = findTouchPointIndex(downPoint.x, downPoint.y, value.getTouchPoints(), ScreenUtils.dpToPx(20));
                    // 点击位置的归一化坐标
                    PointF np = CurveUtils.screenToNormalized(downPoint.x, downPoint.y, contentWidth, contentHeight, padding);
                    if (idx == -1) {
                        // At the limit the method returns before invalidate, so the press changes
                        // nothing except showing the message.
                        if (value.getTouchPoints().size() >= maxPointCount) {
                            Logger.show(AppContextHolder.context.getString(R.string.text_add_point_on_curve_view_limit, maxPointCount));
                            return true; // 到达上限，不能再加点
                        }

                        // addPoint returns the index the new point received, which becomes the
                        // selection so that following moves drag it.
                        selectedIndex = value.addPoint(np, snapRatio);
                        if (callback != null) {
                            callback.onCurveChanged(editValue.getColorType(), editValue.getValue(editValue.getColorType()).getAllPoints(false));
                        }
                        Log.e("testTouch", "onTouchEvent: 没按到点 生成新点 index : " + selectedIndex);
                    } else {
                        selectedIndex = idx;
                        // Grabbing an anchor moves it to the touch position right away.
                        value.changePoint(idx, np, snapRatio);
                        // Long-press deletion is armed only with more than two anchors, so it
                        // never takes a curve below two. It fires after 400 ms, carrying the
                        // incremented counter as what.
                        if (value.getTouchPoints().size() > 2) {
                            handler.sendEmptyMessageDelayed(++longTouchIndex, 400);
                        }
                        if (callback != null) {
                            callback.onCurveChanged(editValue.getColorType(), editValue.getValue(editValue.getColorType()).getAllPoints(false));
                        }

                        Log.e("testTouch", "onTouchEvent: 按到点了 改变已有点 ");
                    }
                } else {
                    Log.e("testTouch", "onTouchEvent: 没按到线 ");
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves only drag an anchor chosen on ACTION_DOWN.
                if (selectedIndex > -1) {
                    CurveValue value = editValue.getValue(editValue.getColorType());
                    float x = event.getX();
                    float y = event.getY();
                    // Updating lastPoint lets removeSelectedPoint skip a pending long-press delete
                    // once the finger has moved away.
                    lastPoint.set(x, y);
                    // 点击位置的归一化坐标
                    PointF np = CurveUtils.screenToNormalized(x, y, contentWidth, contentHeight, padding);
                    value.changePoint(selectedIndex, np, snapRatio);
                    if (callback != null) {
                        callback.onCurveChanged(editValue.getColorType(), editValue.getValue(editValue.getColorType()).getAllPoints(false));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The -1 values mark that no press is active for removeSelectedPoint;
                // selectedIndex is kept, so the highlight remains.
                downPoint.set(-1, -1);
                lastPoint.set(-1, -1);
                if (callback != null) {
                    callback.onTouchUp();
                }
                break;
        }
        // Every event redraws and returns true, so the view keeps receiving the rest of the
        // gesture.
        invalidate();
        return true;
    }

    public int viewWidth;

    public int viewHeight;

    // 看点击的位置是否在某个点
    public final int findTouchPointIndex(float tx, float ty, List<PointF> pts, int radiusPx) {
        // Returns the first anchor within radiusPx screen pixels, so among overlapping anchors the
        // lower index wins; returns -1 when none is close.
        for (int i = 0; i < pts.size(); i++) {
            PointF p = pts.get(i);
            PointF s = CurveUtils.normalizedToScreen(p.x, p.y, contentWidth, contentHeight, padding);
            if (distance(tx, ty, s.x, s.y) <= radiusPx) return i;
        }
        return -1;
    }

    // 做一些初始化
    public final void initPaths() {
        // Called from the constructor before initPaints.
        downPoint = new PointF();
        lastPoint = new PointF();
        rgbPath = new Path();
        redPath = new Path();
        greenPath = new Path();
        bluePath = new Path();
        baselinePath = new Path();

        handler = new LongTouchHandler(this);
        longTouchIndex = 0;
    }

    // 初始化画笔
    public final void initPaints() {
        // The null checks let initPaints be called again to restore styles without allocating new
        // Paint objects.
        if (linePaint == null) {
            linePaint = new Paint();
        }
        // 白色线
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(ScreenUtils.dpToPx(2));
        linePaint.setShadowLayer(5, 1, 1, Color.parseColor("#999999"));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.BUTT);
        linePaint.setAntiAlias(true);

        if (pointPaint == null) {
            pointPaint = new Paint();
        }
        // 描色点
        pointPaint.setColor(Color.WHITE);
        pointPaint.setStrokeWidth(ScreenUtils.dpToPx(4));
        pointPaint.setShadowLayer(5, 2, 2, Color.parseColor("#999999"));
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setAntiAlias(true);

        if (selectedPointPaint == null) {
            selectedPointPaint = new Paint();
        }
        // 选择点
        selectedPointPaint.setColor(Color.WHITE);
        selectedPointPaint.setStyle(Paint.Style.FILL);
        selectedPointPaint.setAntiAlias(true);

        if (gridPaint == null) {
            gridPaint = new Paint();
        }
        // 格子线
        gridPaint.setColor(Color.WHITE);
        gridPaint.setAlpha(180);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeCap(Paint.Cap.BUTT);
        gridPaint.setStrokeWidth(ScreenUtils.dpToPx(1));
        gridPaint.setAntiAlias(true);

    }

    public final boolean hasCurveValue() {
        return editValue != null;
    }

    /**
     * Left of the first anchor or right of the last, the curve counts as flat at that anchor's
     * height, and only vertical distance matters. Between them it uses the spline's y at the touch
     * x. Without a spline, it checks either nearness to any point or the straight first-to-last
     * line. Needs at least one touch point.
     */
    public final boolean isTouchOnCurve(float tx, float ty, float maxDistPx) {
        PointF np = CurveUtils.screenToNormalized(tx, ty, contentWidth, contentHeight, padding);
        CurveValue value = editValue.getValue(editValue.getColorType());
        if (value == null) return false;

        List<PointF> pts = value.getTouchPoints();
        List<PointF> all = value.getAllPoints();

        SAMCubicSpline spline = value.getSpline();

        // Converts the pixel tolerance to normalized units by dividing by the content diagonal. A
        // 300 by 400 area has a diagonal of 500, so 60 px becomes 0.12. Only the useAllPoints
        // branch uses it.
        float maxDistNW = (float) (maxDistPx / Math.hypot(contentWidth, contentHeight));
        PointF first = CurveUtils.normalizedToScreen(pts.get(0).x, pts.get(0).y, contentWidth, contentHeight, padding);
        PointF last = CurveUtils.normalizedToScreen(pts.get(pts.size() - 1).x, pts.get(pts.size() - 1).y, contentWidth, contentHeight, padding);
        if (tx < first.x) {
            return Math.abs(first.y - ty) <= maxDistPx;
        } else if (tx > last.x) {
            return Math.abs(last.y - ty) <= maxDistPx;
        } else {
            if (spline != null) {
                // Evaluates the spline at the touch x, maps the result back to screen and compares
                // only vertical distance to the touch.
                PointF q = new PointF(np.x, spline.interpolate(np.x));
                PointF sn = CurveUtils.normalizedToScreen(q.x, q.y, contentWidth, contentHeight, padding); // 映射到屏幕
                return Math.abs(sn.y - ty) <= maxDistPx; // 屏幕 y 距离
            } else if (useAllPoints) {
                for (PointF p : all) {
                    if (Math.hypot(p.x - np.x, p.y - np.y) < maxDistNW) return true;
                }
                return false;
            } else {
                float targetYScreen = CurveUtils.interpolateYForX(first, last, tx);
                return Math.abs(targetYScreen - ty) <= maxDistPx;
            }
        }
    }

    // 绘制触摸点
    public final void drawTouchPoints(Canvas c) {
        // Draws anchors of the selected channel only.
        CurveValue value = editValue.getValue(editValue.getColorType());
        List<PointF> touchPoints = value.getTouchPoints();
        for (int i = 0; i < touchPoints.size(); i++) {
            PointF p = touchPoints.get(i);
            PointF s = CurveUtils.normalizedToScreen(p.x, p.y, contentWidth, contentHeight, padding);
            // 被触摸的点的大圈圈
            if (i == selectedIndex) {
                // The selected anchor gets a white halo 2.5 dp wider than the dot, with the dot
                // drawn on top in a fixed highlight color.
                c.drawCircle(s.x, s.y, pointRadius + ScreenUtils.dpToPx(2.5f), selectedPointPaint);
                pointPaint.setColor(Color.parseColor("#e7b569"));
            } else {
                pointPaint.setColor(CurveUtils.getColorForLevel(editValue.getColorType()));
            }
            // 锚点的小圆点
            c.drawCircle(s.x, s.y, pointRadius, pointPaint);
        }
    }


    /**
     * Receives press start and end, plus the edited channel type and all its points after each add
     * or move of an anchor.
     */
    public interface TouchCallback {
        void onTouchDown();

        void onTouchUp();

        void onCurveChanged(int level, List<PointF> curve);
    }

    /**
     * Holds the view weakly so pending delayed messages do not keep a detached view alive.
     */
    public static class LongTouchHandler extends Handler {

        public final WeakReference<CurveView> viewRef;

        public LongTouchHandler(CurveView view) {this.viewRef = new WeakReference<>(view);}

        @Override
        public void handleMessage(Message msg) {
            CurveView curveView = viewRef.get();
            // Acts only if the message carries the latest counter value, since a newer qualifying
            // press makes older pending messages stale.
            if (curveView != null && msg.what == curveView.getLongTouchIndex()) {
                CurveView.removeLongTouchPoint(curveView, ScreenUtils.dpToPx(3.0f));
            }
        }
    }
}
