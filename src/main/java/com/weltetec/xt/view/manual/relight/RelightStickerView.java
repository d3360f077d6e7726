/*
 * Draws an on-photo sticker frame and moves it with touch gestures. The frame is a dashed quad
 * with a delete icon at its top-left corner and a rotate/scale icon at its bottom-right. One
 * finger can drag the body, a drag from the bottom-right icon rotates and scales it, and two
 * fingers on the body pinch, twist and move it. The four corners are kept in image coordinates in
 * corners and mapped through displayController's display matrix into view coordinates (iconPoints)
 * for drawing and hit tests, so the frame follows pans and zooms of the photo. Each gesture step
 * builds a small view-space transformMatrix, which applyMatrices applies to the corners.
 * beginTransform on down decides what was hit, the move handlers apply incremental deltas, and
 * endGesture fires delete, may revert, notifies the listener and clears the state.
 */
package com.weltetec.xt.view.manual.relight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;

import com.cherisher.face.beauty.editor.R;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import com.weltetec.xt.view.manual.AngleUtil;
import com.weltetec.xt.view.manual.BaseControlView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 贴纸二指控制悬浮窗视图
 */
public class RelightStickerView extends BaseControlView {
    /**
     * After loadBitmaps, index equals corner index (0 top-left, 1 top-right, 2 bottom-left, 3
     * bottom-right); drawIcons reads only entries 0 and 3.
     */
    private List<Bitmap> iconBitmaps = new ArrayList<>();       // 图标Bitmap
    private Path borderPath;            // 边框绘制路径
    /**
     * Corners are stored row by row, so this order walks the perimeter instead of crossing a
     * diagonal; getActionAt also uses it to pick an action.
     */
    private int[] pointOrder = {0, 1, 3, 2};    // 顶点连线顺序：左上、右上、右下、左下
    /**
     * Flat x,y pairs in image space, rewritten by applyMatrices on every transform step and copied
     * back from savedPoints on revert.
     */
    public float[] corners = new float[8];      // 四个角在原始坐标系中的坐标，由矩阵变换更新
    /**
     * Recomputed from corners by updateIconPoints before drawing and hit tests; a stale copy would
     * misplace the icons after the photo is panned or zoomed.
     */
    private float[] iconPoints = new float[8];         // 可见坐标位置，即四个角的实际坐标，随matrix变化
    private Region touchRegion = new Region();      // 手指触摸区域
    private Path touchPath = new Path();        // touchRegion的路径

    private Paint fillPaint;        // 用于绘制图标Bitmap
    private Paint iconShadowPaint;  // 模糊阴影画笔
    private Paint borderPaint;      // 用于绘制边框
    private Paint borderShadowPaint;// 用于绘制边框阴影

    private Bitmap closeBitmap;     // 删除按钮图标
    private Bitmap rotateBitmap;    // 缩放&旋转按钮图标
    /**
     * 10dp dashes with 5dp gaps, shared by the border and its shadow.
     */
    private PathEffect dashEffect = new DashPathEffect(new float[]{ScreenUtils.dpToPx(10.0F), ScreenUtils.dpToPx(5.0F)}, 0);
    /**
     * Per-step delta in view coordinates; each user resets it first, so it never accumulates
     * across events.
     */
    private Matrix transformMatrix = new Matrix();
    private Matrix rotateMatrix = new Matrix();

    /**
     * dragSticker overwrites downX/downY on each move, so they hold the last processed position;
     * startDistance and startAngle are also refreshed every step, which makes scale and rotation
     * incremental.
     */
    private float downX, downY, startDistance, startAngle;
    /**
     * Running sum of the degrees applied by rotate drags and two-finger twists.
     */
    private float totalRotation;
    private PointF centerPoint = new PointF();
    private int activePointIndex = -1;         // 触摸到的顶点下标，-1：未触摸到顶点
    private StickerAction action = StickerAction.NONE;
    private boolean touchInside = false;    // 手指按下是否在贴纸框内
    private boolean isInitialized = false;
    /**
     * Image-space snapshot of corners taken in initPoints, at each accepted down and at gesture
     * end; resetIfCenterOutside copies it back.
     */
    private float[] savedPoints;

    /**
     * 当前被选中
     */
    private boolean isSelected = true;
    /**
     * Pointer index of the first finger, set in beginTransform only when the body was hit, else
     * -1; handlePointerRelease compares the lifted index against these two.
     */
    private int firstPointerIndex = -1;
    private int secondPointerIndex = -1;

    /**
     * Declaration order matters: getActionAt indexes values() with pointOrder[i] + 1, so NONE must
     * stay first, and reordering would change which corner triggers which action.
     */
    private enum StickerAction {
        NONE,           // 无
        DELETE,         // 删除
        COPY,           // 复制
        ROTATE,         // 旋转
        HORIZONTAL,     // 镜像
    }

    private OnStickerListener stickerListener;

    /**
     * onStart fires on every accepted down, onChanged after transform steps, onStop at the end of
     * a body or rotate gesture, and onDelete when a press on the delete icon is released.
     */
    public interface OnStickerListener {
        void onStart();

        void onChanged();

        void onStop();

        void onDelete();
    }

    public RelightStickerView(Context context) {
        super(context);
        // initPoints reads getWidth() and getHeight(), which are zero in the constructor, so setup
        // is deferred with post; displayController must be set before the posted task runs, since
        // initPoints uses it without a null check.
        post(this::initView);
    }

    /**
     * isInitialized is set last, so the gesture methods and onDraw stay inert until the paints,
     * corners and icons all exist.
     */
    private void initView() {
        fillPaint = new Paint();
        fillPaint.setStrokeWidth(ScreenUtils.dpToPx(8.0F));
        fillPaint.setColor(0xFFFFFFFF);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        // Copies fillPaint's white color and becomes a dashed 2dp stroke.
        borderPaint = new Paint(fillPaint);
        borderPaint.setStrokeWidth(ScreenUtils.dpToPx(2.0F));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setPathEffect(dashEffect);
        borderPath = new Path();

        // Copy of the dashed border paint, turned into a blurred half-transparent black;
        // drawBorder paints it along the same path under the border.
        borderShadowPaint = new Paint(borderPaint);
        borderShadowPaint.setAntiAlias(true);
        borderShadowPaint.setPathEffect(dashEffect);
        iconShadowPaint = new Paint(fillPaint);
        borderShadowPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));
        borderShadowPaint.setColor(Color.parseColor("#80000000"));
        iconShadowPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
        iconShadowPaint.setColor(Color.parseColor("#80000000"));

        touchRegion = new Region();
        touchPath = new Path();
        initPoints();
        loadBitmaps();
        isInitialized = true;
        invalidate();
    }

    /**
     * 中心点位于原始照片外则重置
     */
    private void resetIfCenterOutside() {
        // Acts only when the gesture started on a corner handle (activePointIndex set by
        // getPointIndexAt); body drags, button presses and touches elsewhere keep their result.
        if (displayController == null || activePointIndex < 0) {
            return;
        }
        RectF frame = displayController.getImageRect();
        // getCenter is in view space, so it is comparable with getImageRect.
        PointF center = getCenter();
        if (center.x < frame.left || center.x > frame.right || center.y < frame.top || center.y > frame.bottom) {
            corners = savedPoints.clone();
            invalidate();
        }
    }

    // 处理删除动作
    private void handleDeleteAction() {
        // Runs from endGesture, so deletion happens on release of a press that began on the
        // top-left icon.
        if (action == StickerAction.DELETE) {
            notifyDelete();
        }
    }

    // 保持在照片内
    private void keepInBounds() {
        // Only body drags and two-finger gestures (touchInside) are kept in bounds; rotate drags
        // are not nudged.
        if (displayController == null || !touchInside) return;
        RectF frame = displayController.getImageRect();
        // Key points lie at 20% and 80% along both diagonals, so the check passes while part of
        // the sticker's inner area overlaps the photo.
        List<PointF> checkKeyPoints = getKeyPoints();
        PointF a = new PointF(frame.left, frame.top);
        PointF b = new PointF(frame.right, frame.top);
        PointF c = new PointF(frame.right, frame.bottom);
        PointF d = new PointF(frame.left, frame.bottom);

        boolean success = false;
        for (PointF checkKeyPoint : checkKeyPoints) {
            if (GeometryUtil.isPointInQuad(checkKeyPoint, a, b, c, d)) {
                success = true;
                break;
            }
        }

        // When no key point is inside and the sticker does not surround the photo on all sides,
        // the key point nearest the photo is pulled back onto its edge.
        if (!success && !isCornersOutside()) {
            PointF nearPoint = new PointF();
            float minDist = Integer.MAX_VALUE;
            for (PointF e : checkKeyPoints) {
                float dist = GeometryUtil.distanceToRect(e, frame);
                if (dist < minDist) {
                    minDist = dist;
                    nearPoint = e;
                }
            }

            // Clamps the nearest point into the frame: with left 0 and right 500, x = -30 gives
            // min(max(0, 30), 530) = 30, x = 520 gives min(0, -20) = -20, and any x inside gives
            // 0; y works the same way.
            float offsetX = Math.min(Math.max(0, frame.left - nearPoint.x), frame.right - nearPoint.x);
            float offsetY = Math.min(Math.max(0, frame.top - nearPoint.y), frame.bottom - nearPoint.y);
            // Discards the drag delta still in transformMatrix, which applyMatrices has already
            // applied.
            transformMatrix.reset();
            transformMatrix.postTranslate(offsetX, offsetY);
            applyMatrices();
        }
    }

    // 执行删除动作
    private void notifyDelete() {
        // isSelected is set true in beginTransform whenever a button was hit, so a press on the
        // delete icon passes this check unless setSelect(false) ran in between.
        if (stickerListener != null && isSelected) {
            stickerListener.onDelete();
        }
    }

    // 绘制边框
    private void drawBorder(Canvas canvas) {
        borderPath.reset();
        // The loop's first lineTo returns to this same point (pointOrder[0] is 0), so the path
        // runs top-left, top-right, bottom-right, bottom-left and closes.
        float[] p0 = getIconPoint(0);  // 从第一个点开始
        borderPath.moveTo(p0[0], p0[1]);
        for (int i = 0; i < iconPoints.length / 2; i++) {
            float[] p1 = getIconPoint(pointOrder[i]);   // 依次获取其他点
            borderPath.lineTo(p1[0], p1[1]);
        }
        borderPath.close();
        // Shadow first so the dashed stroke sits on top of it.
        canvas.drawPath(borderPath, borderShadowPaint);
        canvas.drawPath(borderPath, borderPaint);
    }

    // 绘制按钮图标
    private void drawIcons(Canvas canvas) {
        for (int i = 0; i < iconPoints.length / 2; i++) {
            float[] p = getIconPoint(i);
            // Only corner 0 (close icon) and corner 3 (rotate icon) are drawn.
            if (i == 1 || i == 2) {
                continue;
            }
            Bitmap iconBitmap = iconBitmaps.get(i);
            // Centers the bitmap on the corner point.
            canvas.drawBitmap(iconBitmap, p[0] - iconBitmap.getWidth() / 2f, p[1] - iconBitmap.getHeight() / 2f, fillPaint);
        }
    }

    // 绘制视图内容，边框和图标
    private void drawContent(Canvas canvas) {
        // Clipping to the photo rect cuts off frame and icons outside the photo; save/restore
        // keeps the clip from reaching later drawing.
        RectF frame = displayController.getImageRect();
        canvas.save();
        canvas.clipRect(frame);
        drawBorder(canvas);
        drawIcons(canvas);
        canvas.restore();
    }

    // 计算视图中心点
    private PointF computeCenter(float[] corners) {
        // Averages the four image-space corners, then maps that average through the display matrix
        // into view space.
        float sumX = 0, sumY = 0;
        for (int i = 0; i < corners.length / 2; i++) {
            sumX += corners[i * 2];
            sumY += corners[i * 2 + 1];
        }
        float[] points = new float[]{
                sumX / 4,
                sumY / 4
        };
        displayController.getDisplayMatrix().mapPoints(points);
        return new PointF(points[0], points[1]);
    }

    // 获取当前触摸到的按钮类型，如图标、缩放按钮
    private StickerAction getActionAt(MotionEvent event) {
        // Uses half the close icon's width as the hit radius for every corner, checked in corner
        // order; the first match wins.
        for (int i = 0; i < corners.length / 2; i++) {
            float[] validPoint = getIconPoint(i);
            if (GeometryUtil.distance(new PointF(event.getX(), event.getY()), new PointF(validPoint[0], validPoint[1])) < closeBitmap.getWidth() / 2f) {
                // Corner 0 maps to values()[1] DELETE, 1 to COPY, 2 through pointOrder 3 to
                // HORIZONTAL, and 3 through pointOrder 2 to ROTATE.
                return StickerAction.values()[pointOrder[i] + 1];
            }
        }
        return StickerAction.NONE;
    }

    // 获取选中的点下标
    private int getPointIndexAt(MotionEvent event) {
        // Reads iconPoints without refreshing them; beginTransform calls updateIconPoints before
        // this.
        for (int i = 0; i < iconPoints.length / 2; i++) {
            if (GeometryUtil.distance(new PointF(event.getX(), event.getY()), new PointF(iconPoints[i * 2], iconPoints[i * 2 + 1])) < ScreenUtils.dpToPx(12.0F)) {
                return i;
            }
        }
        return -1;
    }

    // 获取当前控件的中心点坐标
    private PointF getCenter() {
        return computeCenter(corners);
    }

    // 获取图标点映射后的位置
    private float[] getIconPosition() {
        // Maps a clone of the view-space icon points through the invert matrix, then subtracts the
        // controller's X and Y offsets from each pair; iconPoints itself is left unchanged.
        float[] pts = iconPoints.clone();
        displayController.getInvertMatrix().mapPoints(pts);
        for (int i = 0; i < pts.length / 2; i++) {
            pts[i * 2] -= displayController.getOffsetX();
            pts[i * 2 + 1] -= displayController.getOffsetY();
        }
        return pts;
    }

    // 通过下标获取可见点坐标
    private float[] getIconPoint(int i) {
        return new float[]{iconPoints[i * 2], iconPoints[i * 2 + 1]};
    }

    // 旋转角度计算（角度制）
    private float getRotationAngle(PointF currentPoint) {
        // Both angles are measured around centerPoint, from the last processed position to the
        // current one, so the result is this step's rotation; a difference of π/2 radians yields
        // 90 degrees.
        float endAngle = AngleUtil.radians(currentPoint.x - centerPoint.x, currentPoint.y - centerPoint.y);
        float startAngle = AngleUtil.radians(downX - centerPoint.x, downY - centerPoint.y);
        float dRotation = (endAngle - startAngle) * 180 / (float) Math.PI;
        return dRotation;
    }

    // 初始化点信息，在这里计算出四角的原始位置，后面统一用这四个点来做变换，保证边框、图标的旋转角度相同
    private void initPoints() {
        isSelected = true;
        float ratio = 0.9f;
        float width, height;
        // The side is 90% of the smaller image dimension but never below 10dp; a 1000×800 image
        // gives 720.
        int viewWhMin = Math.max((int) (Math.min(displayController.getImageWidth(), displayController.getImageHeight()) * ratio), ScreenUtils.dpToPx(10.0F));
        // The ratio is the literal 1.0, so the else branch runs and width equals height.
        if (1.0f > 1) {
            height = viewWhMin;
            width = (int) (height * 1.0f);
        } else {
            width = viewWhMin;
            height = (int) (width / 1.0f);
        }

        // Centers the square in the view, in view coordinates.
        float left = (this.getWidth() / 2f - width / 2f);
        float top = this.getHeight() / 2f - height / 2f;

        int k = 0;
        // Fills corners row by row: top-left, top-right, bottom-left, bottom-right.
        for (int y = 0; y < 2; y++) {
            float ay = top + y * height / 1f;
            for (int x = 0; x < 2; x++) {
                corners[k * 2] = left + x * width / 1f;
                corners[k * 2 + 1] = ay;
                k++;
            }
        }
        // Converts to image space so later pans and zooms of the photo carry the frame along.
        displayController.getInvertMatrix().mapPoints(corners);

        // Baseline for resetIfCenterOutside before any gesture has run.
        savedPoints = corners.clone();
        float[] save = corners.clone();
        updateIconPoints();
    }

    // 判断四个点是否全部在图片之外
    private boolean isCornersOutside() {
        RectF frame = displayController.getImageRect();
        float[] testPoints = corners.clone();
        displayController.getDisplayMatrix().mapPoints(testPoints);
        PointF a = new PointF(testPoints[0], testPoints[1]);
        PointF b = new PointF(testPoints[2], testPoints[3]);
        // c reads pair 3 (bottom-right) and d reads pair 2 (bottom-left), matching the row-by-row
        // layout.
        PointF c = new PointF(testPoints[6], testPoints[7]);
        PointF d = new PointF(testPoints[4], testPoints[5]);
        // True only when each corner lies past its matching frame corner on both axes, meaning the
        // sticker extends beyond the photo on every side.
        return a.x < frame.left && a.y < frame.top &&
                b.x > frame.right && b.y < frame.top &&
                c.x > frame.right && c.y > frame.bottom &&
                d.x < frame.left && d.y > frame.bottom;
    }

    // 更新图标坐标
    private void updateIconPoints() {
        // Clones so corners keeps image-space values while iconPoints gets view-space ones.
        iconPoints = corners.clone();
        displayController.getDisplayMatrix().mapPoints(iconPoints);
    }

    // 更新触摸区域
    private void updateTouchRegion() {
        // Refreshes iconPoints first, so the region matches the current display matrix.
        updateIconPoints();
        touchRegion.setEmpty();
        touchPath.reset();
        touchPath.moveTo(iconPoints[0], iconPoints[1]);  // 从第一个点开始
        for (int i = 0; i < iconPoints.length / 2; i++) {
            float[] p1 = getIconPoint(pointOrder[i]);   // 依次获取其他点
            touchPath.lineTo(p1[0], p1[1]);
        }
        touchPath.close();
        // Region.setPath needs a clip region; using the view bounds makes the result the quad
        // clipped to the view.
        touchRegion.set(0, 0, this.getWidth(), this.getHeight());
        touchRegion.setPath(touchPath, touchRegion);
    }

    // 统一矩阵变换操作
    private void applyMatrices() {
        // transformMatrix works in view coordinates, so the corners go to view space, take the
        // delta, and return to image space through the invert matrix.
        float[] points = corners.clone();
        displayController.getDisplayMatrix().mapPoints(points);
        transformMatrix.mapPoints(points);
        displayController.getInvertMatrix().mapPoints(points);
        corners = points.clone();
    }

    // 变换视图，平移、旋转、缩放统一在此处处理
    private void transformSticker(MotionEvent event, float dx, float dy) {
        // beginTransform cannot set both touchInside and ROTATE, because isTouchOnBody requires
        // action NONE; at most one branch builds transformMatrix.
        if (touchInside) {
            transformMatrix.reset();
            transformMatrix.postTranslate(dx, dy);   // 检测手指触摸，处理滑动
        }
        if (action == StickerAction.ROTATE) {           // 检测按钮旋转缩放，处理旋转和缩放
            transformMatrix.reset();
            float[] center = new float[]{centerPoint.x, centerPoint.y};
            displayController.getInvertMatrix().mapPoints(center);

            float currentDistance = GeometryUtil.distance(new PointF(event.getX(), event.getY()), centerPoint);
            // Relative to the previous step: distances 100 then 120 give 1.2, and startDistance
            // becomes 120 for the next move.
            float scale = currentDistance / startDistance;
            startDistance = currentDistance;
            // Scale and rotation both pivot on the view-space center captured at down.
            transformMatrix.postScale(scale, scale, centerPoint.x, centerPoint.y);
            float rotation = getRotationAngle(new PointF(event.getX(), event.getY()));
            totalRotation += rotation;
            transformMatrix.postRotate(rotation, centerPoint.x, centerPoint.y);
            rotateMatrix.postRotate(rotation, centerPoint.x, centerPoint.y);
        }
        // Only body drags and rotate drags change corners; corner-handle touches and the other
        // buttons leave the sticker where it is.
        if (touchInside || action == StickerAction.ROTATE) {
            applyMatrices();
        }
    }

    /*=============================== 事件处理 ===============================*/

    @Override
    public boolean onDown(MotionEvent e) {
        super.onDown(e);
        beginTransform(e);
        // Always returns true so the rest of the gesture keeps arriving.
        return true;
    }

    @Override
    public void onMove(MotionEvent event) {
        // When no part of the sticker owns the gesture, moves go to the base class and the view
        // redraws.
        if (!isTransforming()) {
            super.onMove(event);
            invalidate();
            return;
        }
        dragSticker(event);
    }

    @Override
    public void onPointerDown(MotionEvent e) {
        // beginTwoFingerGesture still runs afterwards; unless the body was hit it only clears
        // secondPointerIndex.
        if (!isTransforming()) {
            super.onPointerDown(e);
            invalidate();
        }
        beginTwoFingerGesture(e);
    }

    @Override
    public void onPointerMove(MotionEvent event) {
        if (!isTransforming()) {
            super.onPointerMove(event);
            invalidate();
            return;
        }
        updateTwoFingerGesture(event);
    }

    @Override
    public void onPointerUp(MotionEvent event) {
        super.onPointerUp(event);
        handlePointerRelease(event);
    }

    @Override
    public void onUp(MotionEvent event) {
        super.onUp(event);
        endGesture(event);
    }

    // 判断是否触摸到 StickerView 的范围
    public boolean isTouchOnBody(MotionEvent event) {
        // Side effect: refreshes iconPoints and touchRegion.
        updateTouchRegion();
        // True only for the body; a hit on a corner handle or button, already decided in
        // beginTransform, excludes it.
        return touchRegion.contains((int) event.getX(), (int) event.getY()) && activePointIndex < 0 && action == StickerAction.NONE;
    }

    // 获取边界检测关键点
    public List<PointF> getKeyPoints() {
        float[] points = corners.clone();
        displayController.getDisplayMatrix().mapPoints(points);
        PointF a = new PointF(points[0], points[1]);
        PointF b = new PointF(points[2], points[3]);
        PointF c = new PointF(points[6], points[7]);
        PointF d = new PointF(points[4], points[5]);
        // For a = (0,0) and c = (100,100) the first diagonal yields (20,20) and (80,80); b to d
        // yields the other two, all in view coordinates.
        return Arrays.asList(
                new PointF(a.x + (c.x - a.x) * 0.2f, a.y + (c.y - a.y) * 0.2f),
                new PointF(b.x + (d.x - b.x) * 0.2f, b.y + (d.y - b.y) * 0.2f),
                new PointF(a.x + (c.x - a.x) * 0.8f, a.y + (c.y - a.y) * 0.8f),
                new PointF(b.x + (d.x - b.x) * 0.8f, b.y + (d.y - b.y) * 0.8f)
        );
    }

    // 获取当前矩阵值
    public float[] getMatrixValues() {
        if (corners == null) {
            return null;
        }
        float[] pts = corners.clone();
        // Passes the image-space corners plus the view and image sizes to
        // GeometryUtil.toMatrixValues.
        float[] matrix = GeometryUtil.toMatrixValues(
                pts, this.getWidth(), this.getHeight(),
                displayController.getImageWidth(), displayController.getImageHeight()
        );
        return matrix;
    }

    public void beginTransform(MotionEvent e) {
        // When locked, the state stays as endGesture cleared it, so isTransforming stays false and
        // moves fall through to the base class.
        if (!isInitialized || displayController.touchLocked) return;
        updateIconPoints();
        // Snapshot that resetIfCenterOutside restores if this gesture pushes a corner-handle
        // drag's center off the photo.
        savedPoints = corners.clone();
        downX = e.getX();
        downY = e.getY();
        centerPoint = getCenter();
        // Distance from the finger to the center; a rotate drag divides later distances by it to
        // get its scale.
        startDistance = GeometryUtil.distance(new PointF(e.getX(), e.getY()), centerPoint);
        // Buttons are tested first, corner handles only when no button was hit, and the body only
        // when neither was hit.
        action = getActionAt(e);
        activePointIndex = action == StickerAction.NONE ? getPointIndexAt(e) : -1;
        touchInside = isTouchOnBody(e);
        // A down that misses the sticker deselects it, which hides the frame in onDraw.
        isSelected = touchInside || action != StickerAction.NONE;
        firstPointerIndex = touchInside ? e.getActionIndex() : -1;
        // onStart fires for every accepted down, even one that missed the sticker.
        if (stickerListener != null) {
            stickerListener.onStart();
        }
    }

    // 拖动贴纸
    public void dragSticker(MotionEvent e) {
        // While multiTouch is set, the two-finger handler owns the transform.
        if (multiTouch || !isInitialized) {
            return;
        }
        // Delta since the previous move, not since the down.
        transformSticker(e, e.getX() - downX, e.getY() - downY);

        // Must follow transformSticker: getRotationAngle reads downX/downY as the previous
        // position.
        downX = e.getX();
        downY = e.getY();

        keepInBounds();
        invalidate();

        // Delete, copy and mirror presses send no onChanged while dragging; action NONE sends it
        // even when nothing moved.
        if (stickerListener != null && (action == StickerAction.NONE || action == StickerAction.ROTATE)) {
            stickerListener.onChanged();
        }
    }

    public void beginTwoFingerGesture(MotionEvent e) {
        if (!isInitialized) {
            return;
        }
        // Two-finger transforms start only if the first finger landed on the body.
        if (touchInside) {
            // resetState clears touchInside, so it is set back right after.
            resetState();
            touchInside = true;
            multiTouch = true;
            // Only pointers 0 and 1 enter the math; a third finger is ignored.
            PointF start = new PointF(e.getX(0), e.getY(0));
            PointF end = new PointF(e.getX(1), e.getY(1));
            startDistance = GeometryUtil.distance(start, end);
            centerPoint = new PointF((start.x + end.x) / 2, (start.y + end.y) / 2);
            startAngle = GeometryUtil.angleDegrees(start, end);
            secondPointerIndex = e.getActionIndex();
        } else {
            secondPointerIndex = -1;
        }
    }

    public void updateTwoFingerGesture(MotionEvent e) {
        if (!isInitialized) {
            return;
        }
        if (touchInside) {
            transformMatrix.reset();
            PointF start = new PointF(e.getX(0), e.getY(0));
            PointF end = new PointF(e.getX(1), e.getY(1));

            float currentDistance = GeometryUtil.distance(start, end);
            PointF touchCenter = new PointF((start.x + end.x) / 2, (start.y + end.y) / 2);
            float[] center = new float[]{touchCenter.x, touchCenter.y};
            displayController.getInvertMatrix().mapPoints(center);

            // Incremental: distances 200 then 220 give 1.1, and angles 30° then 35° give a 5°
            // turn; the stored values are replaced below.
            float scale = currentDistance / startDistance;
            transformMatrix.postScale(scale, scale, touchCenter.x, touchCenter.y);
            // The translate moves the sticker with the fingers' midpoint; scale and rotation pivot
            // on the new midpoint.
            transformMatrix.postTranslate(touchCenter.x - centerPoint.x, touchCenter.y - centerPoint.y);
            float rotation = GeometryUtil.angleDegrees(start, end);
            float dRotation = rotation - startAngle;
            totalRotation += dRotation;
            transformMatrix.postRotate(dRotation, touchCenter.x, touchCenter.y);

            startDistance = currentDistance;
            centerPoint = touchCenter;
            startAngle = rotation;
            // Applies the step before keepInBounds, so the bounds check sees the moved corners.
            applyMatrices();
            keepInBounds();
            invalidate();

            if (stickerListener != null) {
                stickerListener.onChanged();
            }
        }
    }

    public void handlePointerRelease(MotionEvent e) {
        if (!isInitialized) {
            return;
        }
        // The pointer count still includes the finger being lifted, so 2 means one finger stays
        // down.
        if (!touchInside || e.getPointerCount() != 2) {
            return;
        }

        // Lifting the first finger ends the whole gesture; the remaining finger then goes to the
        // base class because endGesture clears touchInside.
        if (firstPointerIndex == e.getActionIndex() && secondPointerIndex >= 0) {
            endGesture(e);
        } else if (secondPointerIndex == e.getActionIndex() && firstPointerIndex >= 0) {
            // Lifting the second finger returns to a one-finger drag; moving downX/downY to the
            // remaining finger avoids a jump, and clearing multiTouch re-enables dragSticker.
            downX = e.getX(firstPointerIndex);
            downY = e.getY(firstPointerIndex);
            multiTouch = false;
        }
    }

    public void endGesture(MotionEvent e) {
        if (!isInitialized) {
            return;
        }
        // Deletion notice first, then a possible revert, then an iconPoints refresh so listeners
        // and the next draw see the final corners.
        handleDeleteAction();
        resetIfCenterOutside();
        updateIconPoints();

        if (stickerListener != null && touchInside) {
            stickerListener.onChanged();
        }

        // onStop only for body and rotate gestures; corner touches and the other buttons end
        // without it.
        if (stickerListener != null && (touchInside || action == StickerAction.ROTATE)) {
            stickerListener.onStop();
        }

        activePointIndex = -1;
        action = StickerAction.NONE;
        multiTouch = false;
        // New baseline for the next revert.
        savedPoints = corners.clone();
        touchInside = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isInitialized) {
            return;
        }
        // Refreshed every frame so pans and zooms of the photo move the frame without a gesture.
        updateIconPoints();
        if (isSelected) {
            drawContent(canvas);
        }
    }

    // 加载按钮图标Bitmap
    public void loadBitmaps() {
        closeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.adjust_btn_close);
        rotateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.adjust_btn_roatate);
        rotateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.adjust_btn_roatate);
        // Array position equals corner index; getActionAt uses closeBitmap's width as the hit
        // radius for every corner.
        Bitmap[] temp = {closeBitmap, rotateBitmap, closeBitmap, rotateBitmap};
        iconBitmaps = Arrays.asList(temp);
    }

    public void resetState() {
        // Leaves multiTouch and the pointer indices as they are.
        action = StickerAction.NONE;
        activePointIndex = -1;
        touchInside = false;
    }

    public void setOnStickerListener(OnStickerListener listener) {
        stickerListener = listener;
    }

    public void setSelect(boolean select) {
        // Hides or shows the frame; notifyDelete also requires it to be true.
        isSelected = select;
        invalidate();
    }

    public boolean isTransforming() {
        // True while the body, a button or a corner handle owns the gesture; the move handlers use
        // it to choose between the sticker and the base class.
        return touchInside || action != StickerAction.NONE || activePointIndex >= 0;
    }
}
