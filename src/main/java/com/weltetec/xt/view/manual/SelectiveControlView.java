/*
 * Draws a list of adjustable edit points over a displayed image and lets the user tap, drag, add,
 * copy and delete them. Each point stores its position as fractions of the display rectangle that
 * transformHelper copies into bounds, so touches and drawing convert between fractions and screen
 * pixels through bounds. A single-finger gesture runs onTouchDown (hit test), onTouchMove (drag
 * once past touchSlop) and handleTouchUp (add, select or finish a drag). A second finger clears
 * canOperate and sets the base pointerDown flag. Adding, copying and deleting go to
 * SelectiveListener, whose returned index becomes selectedIndex, and setSelectivePoints replaces
 * the local list with copies.
 */
package com.weltetec.xt.view.manual;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.model.MenuConst;

import app.face.landmark2.GeometryUtil;
import app.geometry.EditHistory;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectiveControlView extends BaseControlView {

    /**
     * Receives selection, move, drag-end, add, copy, delete and popup events; when null, a tap on
     * empty space adds nothing and copy and delete do nothing.
     */
    public SelectiveListener listener;

    /**
     * Copies of the edit items, where point.x and point.y are fractions of bounds;
     * getCurrentSelectivePoints hands out this same list object.
     */
    public final List<EditHistory.EditItem> points = new ArrayList<>();
    /**
     * Index of the selected point, or -1; after add, copy and delete it holds whatever index the
     * listener returned.
     */
    public int selectedIndex;
    /**
     * Index of the point hit by the last down, or -1 for empty space; move and up handlers treat a
     * value equal to points.size() as nothing to edit.
     */
    public int touchedIndex;
    /**
     * Pixel distance between downPoint and currentPoint above which a press counts as a drag
     * instead of a tap.
     */
    public int touchSlop;

    public final PointF downPoint = new PointF();
    /**
     * Previous finger position, clamped to bounds; a drag moves the point by the gap between the
     * new finger position and this.
     */
    public final PointF lastPoint = new PointF();
    /**
     * Unclamped latest finger position, compared with downPoint for the slop test.
     */
    public final PointF currentPoint = new PointF();
    /**
     * Scratch point used while hit testing so no object is allocated per touch.
     */
    public final PointF screenPoint = new PointF();

    public final Paint pointPaint = new Paint();
    public final Paint ringPaint = new Paint();

    public boolean touching = false;   //是否按下过
    public boolean dragging = false;   // 是否正在拖动
    public boolean canOperate = true;  //处于多指操作时为false
    public boolean adjustMode = false; // 调整模式下不可添加更多效果点

    /**
     * Made visible by onDraw when there are no points and no touch in progress.
     */
    public ImageView addIcon;

    /**
     * Copy/delete popup, placed by translation in showPopup, with its arrow in popCorner; the four
     * sizes below are pixel values set by treatmentSizeInit.
     */
    public CardView popView;
    public ImageView popCorner;
    public float popupWidth;
    public float popupHeight;
    public float arrowWidth;
    public float arrowHeight;

    /**
     * Marker radius in pixels; a touch within pointRadius plus strokeWidth of a centre hits that
     * point.
     */
    public float pointRadius;
    public float strokeWidth;

    /**
     * Fill paint whose shader drawHighlight replaces on each call.
     */
    public final Paint highlightPaint = new Paint();
    public boolean scopeAdjust = false;  // 调整范围
    public final Path arcPath = new Path();
    public RadialGradient gradient;
    public final Path maskPath = new Path();
    public final Path rectPath = new Path();
    /**
     * Set by startPulse; while true and not dragging, onDraw draws the selected point's highlight
     * and schedules stopPulse.
     */
    public boolean pulsing = false;
    /**
     * When false, onDraw skips the circles, labels and arcs, but highlights are still drawn.
     */
    public boolean showCircle = false;

    /**
     * Display rectangle, refreshed from transformHelper before touch handling and drawing; every
     * fraction-to-pixel conversion goes through it.
     */
    public final RectF bounds = new RectF();
    /**
     * Two-slot scratch array passed to clampArray.
     */
    public final float[] tempCoords = new float[2];

    public void setSelectiveListener(SelectiveListener listener) {
        this.listener = listener;
    }

    public SelectiveControlView(Context context) {
        this(context, null);
    }

    public SelectiveControlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);

        // Paint and size setup runs later on the UI thread through post. Until then touchSlop,
        // selectedIndex and touchedIndex keep Java's default of 0.
        post(() -> {
            findTransformView();
        });
    }

    /**
     * Sets up paints, marker sizes and touch state. It resets selectedIndex and touchedIndex to -1
     * and canOperate to true each time it runs.
     */
    public final void findTransformView() {
        pointRadius = ScreenUtils.dpToPx(14.0f);
        strokeWidth = ScreenUtils.dpToPx(2.0f);
        pointPaint.setStrokeWidth(strokeWidth);
        pointPaint.setAntiAlias(true);
        pointPaint.setStyle(Paint.Style.STROKE);
        pointPaint.setColor(0xffffffff);
        pointPaint.setTextSize(ScreenUtils.spToPx(10.0f));
        pointPaint.setTypeface(Typeface.DEFAULT_BOLD);
        pointPaint.setTextAlign(Paint.Align.CENTER);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        // The stroke colour has zero alpha, so the visible ring edge comes from the shadow layer
        // set on the next line.
        ringPaint.setColor(Color.parseColor("#00FFFFFF"));
        ringPaint.setShadowLayer(ScreenUtils.dpToPx(3.0f), 1.0f, 1.0f, Color.parseColor("#454D4D4D"));
        ringPaint.setAntiAlias(true);

        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setStrokeWidth(0.0f);
        highlightPaint.setColor(Color.parseColor("#ffff7c1e"));
        highlightPaint.setAntiAlias(true);
        highlightPaint.setDither(true);

        // Unit-radius gradient at the origin; drawHighlight replaces it with one centred on the
        // point before any highlight is drawn.
        gradient = new RadialGradient(0.0f, 0.0f, 1.0f, 0xb36e50ff, 0x006e50ff, Shader.TileMode.CLAMP);
        // Starts outside the view so currentPoint is not within touchSlop of it before the first
        // touch.
        downPoint.set(-100.0f, -100.0f);
        selectedIndex = -1;
        touchedIndex = -1;
        // Raw pixels, not scaled by screen density.
        touchSlop = 4;
        canOperate = true;

        treatmentSizeInit();
    }

    /**
     * copyClickListener and deleteClickListener are field initializers, which Java runs before the
     * constructor body, so they are already set when they are attached here.
     */
    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_selective_control, this);
        addIcon = findViewById(R.id.iv_add_icon);

        popView = findViewById(R.id.rl_pop);
        popCorner = findViewById(R.id.iv_pop_corner);
        TextView copyTv = findViewById(R.id.tv_copy);
        TextView deleteTv = findViewById(R.id.tv_delete);
        copyTv.setOnClickListener(copyClickListener);
        deleteTv.setOnClickListener(deleteClickListener);
    }

    private void treatmentSizeInit() {
        popupWidth = ScreenUtils.dpToPx(120.0f);
        popupHeight = ScreenUtils.dpToPx(36.0f);
        arrowWidth = ScreenUtils.dpToPx(24.0f);
        arrowHeight = ScreenUtils.dpToPx(13.0f);
    }

    /**
     * In adjust mode the down is refused and neither this view nor the base class records it;
     * otherwise the point hit test runs before the base handling.
     */
    @Override
    public boolean touchDown(MotionEvent event) {
        if (adjustMode) {
            return false;
        }
        onTouchDown(event);
        super.touchDown(event);
        return true;
    }

    /**
     * When onTouchMove returns true, the move belongs to point editing and the base handling is
     * skipped. It returns false for the points.size() index, and for a press on empty space once
     * canOperate is false.
     */
    @Override
    public void touchMove(MotionEvent event) {
        if (onTouchMove(event)) {
            return;
        }
        super.touchMove(event);
    }

    /**
     * A second finger cancels point editing: canOperate false makes onTouchDown ignore downs, and
     * pointerDown makes handleTouchUp stop early. In this class only setCanOperate and
     * findTransformView set canOperate back to true. If the finger had already moved past the
     * slop, onDragEnd lets the listener finish the drag.
     */
    @Override
    public void pointerDown(MotionEvent event) {
        canOperate = false;

        dragging = false;
        touching = false;
        if (GeometryUtil.distanceBetween(currentPoint, downPoint) > touchSlop) {
            if (listener != null) {
                listener.onDragEnd();
            }
        }
        pointerDown = true;
        super.pointerDown(event);
    }

    /**
     * The image moves under a two-finger gesture, so an open popup would no longer sit next to its
     * point.
     */
    @Override
    public void twoPointerMove(MotionEvent event) {
        if (popView.isShown()) {
            hidePopup();
        }
        super.twoPointerMove(event);

        invalidate();
    }

    @Override
    public void pointerUp(MotionEvent event) {
        super.pointerUp(event);
    }

    @Override
    public void touchUp(MotionEvent event) {
        // Tap, add and select logic runs before the base class handles the release.
        handleTouchUp(event);
        super.touchUp(event);
    }

    /**
     * Clamps the point in place to bounds, edges included; with bounds.left 100, x 80 becomes 100.
     */
    public final void clampPoint(PointF point) {
        if (point.x <= bounds.left) {
            point.x = bounds.left;
        } else if (point.x >= bounds.right) {
            point.x = bounds.right;
        }

        if (point.y <= bounds.top) {
            point.y = bounds.top;
        } else if (point.y >= bounds.bottom) {
            point.y = bounds.bottom;
        }
    }

    /**
     * Same clamp for a two-element array; arrays of any other length are left unchanged.
     */
    public final void clampArray(float[] arr) {
        if (arr.length != 2) {
            return;
        }

        if (arr[0] <= bounds.left) {
            arr[0] = bounds.left;
        } else if (arr[0] >= bounds.right) {
            arr[0] = bounds.right;
        }

        if (arr[1] <= bounds.top) {
            arr[1] = bounds.top;
        } else if (arr[1] >= bounds.bottom) {
            arr[1] = bounds.bottom;
        }
    }

    /**
     * When the value stored under key 1704 is present and non-zero, draws an orange radial
     * gradient disc on the point. The diameter is 512*4*value*scale*factor, with factor 1.7 when
     * bounds is narrower than 0.8 width per height, else 1.2. A value of 0.1 at scale 1 and factor
     * 1.2 gives 245.76 px, so the disc radius is 122.88 px. A non-positive diameter becomes 1.
     * Subtracting the inverse-filled rectangle removes everything outside bounds from the circle.
     */
    public final void drawHighlight(Canvas canvas, EditHistory.EditItem point) {
        rectPath.reset();
        maskPath.reset();
        Float cx = point.values.get(1704);
        if (null != cx && !(Math.abs(cx - 0) <= 0.00001f)) {
            float s = bounds.width() / bounds.height();
            float factor = 1.2f;
            factor = s < 0.8f ? 1.7f : factor;
            float radius = (512 * cx * 4) * transformHelper.getScale() * factor;
            radius = !(radius > 0) ? 1 : radius;
            float x = bounds.left + point.point.x * bounds.width();
            float y = bounds.top + point.point.y * bounds.height();
            gradient = new RadialGradient(x, y, radius / 2f,
                    0xffff7c1e,
                    0x00ff7c1e,
                    Shader.TileMode.CLAMP);
            highlightPaint.setShader(gradient);
            maskPath.addCircle(x, y, radius / 2f, Path.Direction.CW);
            rectPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
            rectPath.addRect(bounds, Path.Direction.CW);
            maskPath.op(rectPath, Path.Op.DIFFERENCE);
            canvas.drawPath(maskPath, highlightPaint);
        }
    }


    /**
     * Returns the label for a point type; any type not listed falls back to the brightness label.
     */
    public final String getLabel(int type)  {
        String label = App.appContext.getString(R.string.menu_selective_brightness);
        switch (type) {
            case MenuConst.MENU_TONE_HUE:
                label = App.appContext.getString(R.string.menu_selective_hue);
                break;
            case MenuConst.MENU_TONE_SATURATION:
                label = App.appContext.getString(R.string.menu_selective_saturation);
                break;
            case MenuConst.MENU_TONE_VIBRANCE:
                label = App.appContext.getString(R.string.menu_selective_vibrance);
                break;
            case MenuConst.MENU_TONE_CONTRAST:
                label = App.appContext.getString(R.string.menu_selective_contrast);
                break;
            case MenuConst.MENU_TONE_TEMP:
                label = App.appContext.getString(R.string.menu_selective_temp);
                break;
            case MenuConst.MENU_TONE_LARGE:
                label = App.appContext.getString(R.string.menu_selective_large);
                break;
            case MenuConst.MENU_TONE_EXPOSURE:
                label = App.appContext.getString(R.string.menu_selective_exposure);
                break;
        }
        return label;
    }

    /**
     * 拖动点
     * @return true 拖动过程 false 退出拖动过程
     */
    public final boolean onTouchMove(MotionEvent event) {
        // For a press on empty space, the clamped finger position goes into lastPoint so onDraw
        // can draw the small finger dot. For a pressed point, the first move past touchSlop only
        // starts the drag; later moves shift the point. Example: bounds.left 0, width 1000,
        // point.x 0.5 (500 px), lastPoint.x 480, finger at 500 gives 520 px, stored as 0.52.
        // Because lastPoint is clamped, a finger outside bounds moves the point relative to the
        // edge.
        float x = event.getX();
        float y = event.getY();
        transformHelper.copyDisplayRect(bounds);
        currentPoint.set(x, y);
        if (touchedIndex == -1) {
            if (popView.isShown()) {
                hidePopup();
            }
            lastPoint.set(x, y);
            clampPoint(lastPoint);
            invalidate();
            return canOperate;
        }

        if (touchedIndex == points.size()) {
            invalidate();
            return false;
        }

        // 点被按下且移动过程
        EditHistory.EditItem point = null;
        if (touchedIndex >= 0 && touchedIndex < points.size()) {
            point = points.get(touchedIndex);
        }
        // touching is false when the down arrived while canOperate was false, so no drag can start
        // from it.
        if (null != point && touching) {
            if (!dragging && GeometryUtil.distanceBetween(currentPoint, downPoint) > touchSlop) {
                // 拖动开始
                if (popView.isShown()) {
                    hidePopup();
                }

                dragging = true;
                for (EditHistory.EditItem p : points) {
                    p.selected = false;
                }
                point.selected = true;
                if (listener != null && touchedIndex != selectedIndex) {
                    listener.onPointSelected(touchedIndex);
                }
                selectedIndex = touchedIndex;
            } else if (dragging) {
                float x1 = bounds.left + point.point.x * bounds.width();
                float y1 = bounds.top + point.point.y * bounds.height();
                float targetX = x1 + x - lastPoint.x;
                float targetY = y1 + y - lastPoint.y;

                // The new position is clamped to bounds before it is turned back into fractions,
                // so the stored fractions stay within 0 to 1.
                tempCoords[0] = targetX;
                tempCoords[1] = targetY;
                clampArray(tempCoords);

                point.point.set(
                        (tempCoords[0] - bounds.left) / bounds.width(),
                        (tempCoords[1] - bounds.top) / bounds.height()
                );
                if (listener != null) {
                    listener.onPointMoved();
                }
            }

            lastPoint.set(x, y);
            clampPoint(lastPoint);
        }

        invalidate();

        return true;
    }

    /**
     * When canOperate is false, returns before changing touching or touchedIndex. Points are
     * tested from last to first, so the point drawn last (on top) wins an overlap. With 14 dp
     * radius and 2 dp stroke, the hit circle is 16 dp.
     */
    public final void onTouchDown(MotionEvent event) {
        // 触摸已按下
        float x = event.getX();
        float y = event.getY();
        if (!canOperate) {
            return;
        }
        transformHelper.copyDisplayRect(bounds);
        dragging = false;        //拖动未进行
        touching = true;          //触摸已按下

        downPoint.set(x, y);
        lastPoint.set(x, y);
        clampPoint(lastPoint);
        currentPoint.set(x, y);

        // 触点是否在点边界内
        for (int i = points.size() - 1; i >= 0; --i) {
            EditHistory.EditItem point = points.get(i);
            EditHistory.EditItem p = point;
            float cx = p.point.x;
            float cy = p.point.y;
            screenPoint.set(bounds.left + cx * bounds.width(), bounds.top + cy * bounds.height());
            if (GeometryUtil.distanceBetween(currentPoint, screenPoint) <= (pointRadius + strokeWidth)) {
                touchedIndex = i;
                return;
            }
        }
        touchedIndex = -1;
    }

    /**
     * Returns false without acting after a multi-finger gesture or while disabled, and clears
     * pointerDown so the next single touch works. The up position is clamped to bounds before it
     * is converted to fractions.
     */
    public final boolean handleTouchUp(MotionEvent event) {
        tempCoords[0] = event.getX();
        tempCoords[1] = event.getY();
        transformHelper.copyDisplayRect(bounds);
        clampArray(tempCoords);
        dragging = false;
        touching = false;

        if (pointerDown || !canOperate) {
            if (pointerDown) {
                pointerDown = false;
            }
            invalidate();
            return false;
        }
        EditHistory.EditItem oldSelected = null;
        // 点击空白区域
        if (touchedIndex == -1) {
            // 添加新点
            if (listener != null) {
                selectedIndex = touchedIndex = listener.onPointAdded(
                        (tempCoords[0] - bounds.left) / bounds.width(),
                        (tempCoords[1] - bounds.top) / bounds.height(),
                        selectedIndex,
                        null
                );
            }
        } else {
            if (touchedIndex == points.size()) {
                invalidate();
                return false;
            }
            // 或许存在已遍历过的点
            if (touchedIndex >= 0 && touchedIndex < points.size()) {
                oldSelected = points.get(touchedIndex);
            }
            if (null != oldSelected) {
                // 选中一个点
                if (GeometryUtil.distanceBetween(currentPoint, downPoint) <= touchSlop) {
                    for (EditHistory.EditItem p : points) {
                        p.selected = false;
                    }
                    oldSelected.selected = true;
                    if (listener != null && touchedIndex != selectedIndex) {
                        listener.onPointSelected(touchedIndex);
                    }
                    // 弹窗
                    if (popView.isShown()) {
                        hidePopup();
                    } else {
                        if (selectedIndex == touchedIndex) {
                            showPopup(oldSelected);
                        }
                    }
                    selectedIndex = touchedIndex;
                } else if (listener != null) {
                    // 移动完成
                    listener.onDragEnd();
                }
            }
        }
        invalidate();
        return true;
    }

    /**
     * 设置点状态
     */
    public void setPointAt(int index, EditHistory.EditItem point) {
        if (index >= 0 && index < points.size() && point != null) {
            EditHistory.EditItem old = points.get(index);
            point = point.copy();
            old.selected = point.selected;
            old.type = point.type;
            old.values.clear();
            old.values.putAll(point.values);
        }
        invalidate();
    }

    /**
     * Returns the live list, so changes made by callers show up in the next draw.
     */
    public List<EditHistory.EditItem> getCurrentSelectivePoints() {
        return points;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // With no points and no touch, only the add icon is shown. During a touch, drawing goes on
        // so the finger dot still appears.
        if (points == null || points.isEmpty()) {
            if (!touching) {
                addIcon.setVisibility(VISIBLE);
                return;
            }
        }
        if (addIcon.isShown()) {
            addIcon.setVisibility(GONE);
        }

        if (touchedIndex == -1 && touching) {
            pointPaint.setStyle(Paint.Style.STROKE);
            pointPaint.setColor(0xffffffff);
            canvas.drawCircle(lastPoint.x, lastPoint.y, ScreenUtils.dpToPx(3.0f), pointPaint);
        }

        if (adjustMode && popView.isShown()) {
            hidePopup();
        }

        transformHelper.copyDisplayRect(bounds);

        // Layers per point: the highlight first, then the shadow ring, the filled disc with its
        // label, the outer stroke and the value arc.
        for (EditHistory.EditItem pPoint : points) {
            float cx = bounds.left + pPoint.point.x * bounds.width();
            float cy = bounds.top + pPoint.point.y * bounds.height();

            if (pPoint.selected && scopeAdjust) {
                drawHighlight(canvas, pPoint);
            } else if (pPoint.selected && pulsing && !dragging) {
                drawHighlight(canvas, pPoint);
                // Each frame drawn while pulsing queues another stopPulse 300 ms later; the first
                // one to run ends the pulse.
                ThreadUtils.runDelayed(this::stopPulse, 300L);
            }

            if (!showCircle || adjustMode) {
                continue;
            }

            // 首先绘制主点
            canvas.drawCircle(cx, cy, pointRadius, ringPaint);

            pointPaint.setStyle(Paint.Style.FILL);
            if (pPoint.selected) {
                pointPaint.setColor(0xffffffff);
                canvas.drawCircle(cx, cy, pointRadius - strokeWidth * 1.5f, pointPaint);
                pointPaint.setColor(Color.parseColor("#414141"));
                Paint.FontMetrics fontMetrics = pointPaint.getFontMetrics();
                // Putting the baseline at cy minus half of (top + bottom) centres the text
                // vertically on cy.
                canvas.drawText(getLabel(pPoint.type), cx, cy - (fontMetrics.top + fontMetrics.bottom) / 2, pointPaint);
            } else {
                pointPaint.setColor(Color.parseColor("#CC9B9B9B"));
                canvas.drawCircle(cx, cy, pointRadius - strokeWidth * 0.5f, pointPaint);
                pointPaint.setColor(0xffffffff);
                Paint.FontMetrics fontMetrics = pointPaint.getFontMetrics();
                canvas.drawText(getLabel(pPoint.type), cx, cy - (fontMetrics.top + fontMetrics.bottom) / 2, pointPaint);
            }
            pointPaint.setStyle(Paint.Style.STROKE);
            pointPaint.setColor(Color.parseColor("#90FFFFFF"));
            canvas.drawCircle(cx, cy, pointRadius, pointPaint);

            arcPath.reset();
            pointPaint.setColor(0xffffffff);
            if (null != pPoint.values) {
                Float val = pPoint.values.get(pPoint.type);
                if (null != val) {
                    // The value for the point's own type sets an arc that starts at 12 o'clock.
                    // For the large type the sweep is value*360, so 0.25 gives 90 degrees. For
                    // other types 0.5 is neutral and the sweep is (value - 0.5)*360, so 0.75 gives
                    // +90 degrees and 0.25 gives -90 degrees.
                    if (isLargeType(pPoint.type) && isDifferent(val, 0)) {
                        arcPath.addArc(cx - pointRadius,
                                cy - pointRadius,
                                cx + pointRadius,
                                cy + pointRadius,
                                -90, val * 360);
                        canvas.drawPath(arcPath, pointPaint);
                    } else if (!isLargeType(pPoint.type) && isDifferent(val, 0.5f)) {
                        float diff = val - 0.5f;
                        arcPath.addArc(cx - pointRadius,
                                cy - pointRadius,
                                cx + pointRadius,
                                cy + pointRadius,
                                -90, diff * 360);
                        canvas.drawPath(arcPath, pointPaint);
                    }
                }
            }
        }
    }

    /**
     * Float comparison with a 0.00001 tolerance.
     */
    public final boolean isDifferent(float f1, float f2) {
        return Math.abs(f1 - f2) > 0.00001f;
    }

    public final boolean isLargeType(int pointType) {
        return pointType == MenuConst.MENU_TONE_LARGE;
    }

    /**
     * Centres the popup over the point, above it by popupHeight plus arrowHeight plus pointRadius,
     * and keeps it inside the view width. If its top would be less than 45 dp, it goes below the
     * point with the arrow turned 180 degrees. At density 1 with the point at y 100: 100-36-13-14
     * = 37, which is under 45, so the top becomes 100+13+14 = 127. The arrow stays at least
     * pointRadius from either side edge.
     */
    public final void showPopup(EditHistory.EditItem point) {
        float viewWidth = getWidth();
        float popupX = bounds.left + point.point.x * bounds.width() - popupWidth / 2;
        float popupY = bounds.top + point.point.y * bounds.height() - popupHeight - arrowHeight - pointRadius;
        boolean rotate = false;
        if (popupX < 0) {
            popupX = 0;
        } else if (popupX + popupWidth > viewWidth) {
            popupX = viewWidth - popupWidth;
        }
        if (popupY < ScreenUtils.dpToPx(45.0f)) {
            popupY = bounds.top + point.point.y * bounds.height() + arrowHeight + pointRadius;
            rotate = true;
        }

        popView.setTranslationX(popupX);
        popView.setTranslationY(popupY);
        popView.setVisibility(VISIBLE);

        float arrowX = bounds.left + point.point.x * bounds.width() - arrowWidth / 2;
        float arrowY = popupY + popupHeight;
        if (arrowX < pointRadius) {
            arrowX = pointRadius;
        } else if (arrowX + arrowWidth > viewWidth - pointRadius) {
            arrowX = viewWidth - pointRadius - arrowWidth;
        }
        if (rotate) {
            arrowY = popupY - arrowHeight;
            popCorner.setRotation(180);
        } else {
            popCorner.setRotation(0);
        }

        popCorner.setTranslationX(arrowX);
        popCorner.setTranslationY(arrowY);
        popCorner.setVisibility(VISIBLE);

        listener.onPopupShown();
    }

    /**
     * Both buttons ignore clicks that come within 500 ms of an earlier click, as ClickThrottle
     * decides.
     */
    public final View.OnClickListener copyClickListener = (v) -> copyPoint(v);

    private void copyPoint(View v) {
        if (!ClickThrottle.isIntervalElapsed(500L)) {
            return;
        }
        if (listener != null && selectedIndex >= 0 && selectedIndex < points.size()) {
            EditHistory.EditItem selectedPoint = points.get(selectedIndex);
            if (null != selectedPoint) {
                float x = selectedPoint.point.x;
                float y = selectedPoint.point.y;
                // The copy is offset by 0.06 on each axis. It goes right unless that reaches 1,
                // and up unless y-0.06 is at most 0; for example (0.97, 0.03) becomes (0.91,
                // 0.09). The listener's index is adopted unless it is -1 or unchanged.
                float x1 = x + 0.06f >= 1 ? -0.06f : 0.06f;
                float y1 = !(y - 0.06f <= 0) ? -0.06f : 0.06f;
                int newSelectedIndex = listener.onPointCopied(x + x1, y + y1, selectedIndex, selectedPoint.values);
                if (newSelectedIndex != selectedIndex && newSelectedIndex != -1) {
                    selectedIndex = newSelectedIndex;
                }
            }
        }
        if (popView.isShown()) {
            hidePopup();
        }
    }

    public final View.OnClickListener deleteClickListener = (v) -> deletePoint(v);

    private void deletePoint(View v) {
        if (!ClickThrottle.isIntervalElapsed(500L)) {
            return;
        }
        if (listener != null && selectedIndex >= 0 && selectedIndex < points.size()) {
            // The listener decides what is selected after a delete, including -1.
            selectedIndex = listener.onPointDeleted(selectedIndex);
        }
        if (popView.isShown()) {
            hidePopup();
        }

    }

    public final void hidePopup() {
        popView.setVisibility(GONE);
        popCorner.setVisibility(GONE);
    }

    public void refresh() {
        invalidate();
    }

    /**
     * Does not redraw; in adjust mode downs are refused, and the next draw hides the popup and
     * skips markers.
     */
    public void setAdjust(boolean adjust) {
        adjustMode = adjust;
    }

    /**
     * Re-enables touch editing after a multi-finger gesture has cleared canOperate.
     */
    public void setCanOperate(boolean cOp) {
        canOperate = cOp;
    }

    public void setScopeAdjust(boolean scope) {
        this.scopeAdjust = scope;
        invalidate();
    }

    /**
     * The int results of add, copy and delete are stored by the view as the new selected index.
     */
    public interface SelectiveListener {
        /**
         * 当前或新的那个
         */
        void onPointSelected(int pIndex);

        /**
         * 拖拽点
         */
        void onPointMoved();

        /**
         * 拖动完成
         */
        void onDragEnd();

        /**
         * 添加新点
         */
        int onPointAdded(float ratioX, float ratioY, int pIndex, Map<Integer, Float> values);

        /**
         * 复制当前点
         */
        int onPointCopied(float ratioX, float ratioY, int pIndex, Map<Integer, Float> values);

        /**
         * 删除当前点
         */
        int onPointDeleted(int pIndex);

        void onPopupShown();
    }

    public void startPulse() {
        pulsing = true;
        invalidate();
    }

    private void stopPulse() {
        pulsing = false;
        invalidate();
    }

    /**
     * Turning the circles off also closes the popup, since it would point at a marker that is no
     * longer drawn.
     */
    public void setShowCircle(boolean showCircle) {
        if (!showCircle) {
            hidePopup();
        }
        this.showCircle = showCircle;
        invalidate();
    }

    /**
     * Stores copies, so later changes in this view do not touch the caller's items. selectedIndex
     * becomes the index of the last item marked selected; if none is marked, the old value stays.
     * The popup is closed because point positions may have changed.
     */
    public void setSelectivePoints(List<EditHistory.EditItem> selectivePoints) {
        points.clear();
        for (int i = 0; i < selectivePoints.size(); i++) {
            EditHistory.EditItem selectivePoint = selectivePoints.get(i);
            EditHistory.EditItem point = selectivePoint.copy();
            if (point.selected) {
                selectedIndex = i;
            }
            points.add(point);
        }
        if (popView.isShown()) {
            hidePopup();
        }
        invalidate();
    }
}
