/*
 * Interactive sticker overlay that keeps a sticker's four corners in image coordinates (vertices),
 * maps them through the helper's fit matrix into view coordinates (transformedVerts) for drawing
 * and hit testing, and edits them from touch input. One finger drags a corner, the centre handle
 * or the whole quad, or presses a corner icon that rotates and scales while moving or fires delete
 * or edit on release; two fingers scale, rotate and pan. Whole-quad changes are built as a
 * view-space Matrix in transformMatrix and folded back into vertices by syncVertsMatrix, while
 * corner drags are undone if the quad stops being convex. The rotateX/rotateY tilt is held apart:
 * applyWarp stores an untilted copy in warpedVerts and reapplyWarp tilts it again. When drawMask
 * is set, touches go to the base class and paint or erase mask strokes instead. The touch handlers
 * depend on running in the order down, move or scale, up, because each reads state the previous
 * one set.
 */
package com.weltetec.xt.view.manual.sticker;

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
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;
import android.view.MotionEvent;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.StickerBean;
import com.weltetec.xt.manager.config.StickerConfigManager;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.model.image.RoundStickerInfo;
import com.weltetec.xt.model.mask.MaskDrawInfo;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;

import app.util.ScreenUtils;
import app.geometry.GeometryUtils;
import app.face.landmark2.GeometryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sticker overlay view built on the mask control base; the base supplies transformHelper, the mask
 * canvas and paint, and the shared touch fields such as isTouching, pointerDown, lastX and lastY.
 */
public class StickerView extends BaseMaskControlView {

    public final int unitScaleX = 1;
    public final int unitScaleY = 1;
    public final int controlPointCount = 4;

    /**
     * Copy of vertices taken at each touch down and touch up; revertToOriginal restores it, and
     * updatePivot averages it to get the image-space tilt pivot.
     */
    public float[] originalVerts;
    /**
     * The quad with the rotateX/rotateY tilt removed, written by applyWarp; reapplyWarp tilts it
     * again to rebuild vertices.
     */
    public float[] warpedVerts;

    public boolean selected = false;
    public boolean horizontalFlip;
    public boolean verticalFlip;
    public boolean drawMask;
    public String maskFilePath;

    public List<MaskDrawInfo> maskInfoList = new ArrayList<>();

    public StickerBean stickerBean;
    public float angle;
    public float rotateX;
    public float rotateY;
    public float blend = 1.0f;
    public float brighten;
    public float contrast;

    public int stickerWidth = ScreenUtils.dpToPx(92f);
    public int stickerHeight = ScreenUtils.dpToPx(92f);

    /**
     * Corner positions in image coordinates as x,y pairs. loadStickerSize fills them row by row:
     * index 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
     */
    public float[] vertices = new float[8];
    /**
     * vertices mapped through the fit matrix into view coordinates; refreshed by updateMappedVerts
     * before any drawing or hit test reads it.
     */
    public float[] transformedVerts = new float[8];
    public StickerView.StickerListener stickerListener;

    public float controlOffsetX = ScreenUtils.dpToPx(15f);
    public float controlOffsetY = ScreenUtils.dpToPx(15f);
    public Bitmap cancelBitmap;
    public Bitmap flipBitmap;
    public Bitmap revokeBitmap;
    public Bitmap editBitmap;
    public List<Bitmap> controlBitmaps = new ArrayList<>();
    public Paint controlPaint;
    public Paint controlShadowPaint;
    public Paint borderPaint;
    public Paint borderShadowPaint;
    public Path guidePath;
    public Matrix controlMatrix;
    /**
     * Unit directions that push each corner's icon diagonally outward, indexed by corner; set in
     * initialize.
     */
    public float[] cornerSigns;

    /**
     * Outline order 0, 1, 3, 2 turns the row-by-row corner layout into a closed loop around the
     * quad rather than a crossed bow-tie.
     */
    public int[] cornerOrder = {0, 1, 3, 2};

    public long lastTouchTime;

    /**
     * -1 when nothing is grabbed, 0 to 3 for a dragged corner, 4 for the centre handle.
     */
    public int activeControl = -1;
    public boolean isTransforming = false;
    public float touchDownX, touchDownY;
    public float lastDistance;
    public float lastAngle;
    /**
     * Holds whichever centre was set last: view coordinates after onTouchDown, onSecondPointerDown
     * or onScaleGesture, image coordinates after updatePivot.
     */
    public PointF pivot = new PointF();
    /**
     * View-space delta matrix, reset and rebuilt for each gesture step, then applied to the
     * corners by syncVertsMatrix.
     */
    public Matrix transformMatrix;
    public Path regionPath;
    public Region touchRegion;

    public ControlType controlType;

    public float paintBlur = 0.4f;
    public float eraserBlur = 0.4f;
    public float paintRadius = EditConst.STICKER_DEFAULT;
    public float eraserRadius = EditConst.STICKER_DEFAULT;

    public boolean editMode;

    /**
     * Fractional position of the centre handle inside the quad, passed to bilinearPoint; {0.5,
     * 0.5} is the quad's middle.
     */
    public float[] controlOffsets = new float[]{0.5f, 0.5f};
    /**
     * View-space finger position of the centre handle while it is dragged (activeControl 4).
     */
    public float[] centerControlPosition = new float[2];

    public Paint dashPaint;
    public boolean showVerticalGuide;
    public boolean showHorizontalGuide;

    public boolean initialized = false;

    /**
     * All three corner arrays are sized for four x,y pairs. post defers initialize to the UI
     * message queue so the view may already have a size; initialize returns early if the width is
     * still 0.
     */
    public StickerView(Context context, StickerBean bean, boolean needDowngrade) {
        super(context);
        stickerBean = bean;
        vertices = new float[controlPointCount * 2];
        warpedVerts = new float[controlPointCount * 2];
        transformedVerts = new float[controlPointCount * 2];
        this.post(() -> onAttachedReady(needDowngrade));
    }

    /**
     * Called without a null check; initialize posts it only when a listener is set.
     */
    private void notifyStateChanged() {
        stickerListener.onStateChanged(true, true);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    private void onAttachedReady(boolean needDowngrade) {
        initialize(needDowngrade);
    }

    /**
     * Averages the four image-space corners and maps the mean into view coordinates. The loop
     * covers vertices.length / 2 points but divides by controlPointCount, which matches only while
     * the array holds exactly four pairs.
     */
    private PointF getCenter() {
        float centerX = 0, centerY = 0;
        for (int i = 0; i < vertices.length / 2; i++) {
            centerX += vertices[i * 2];
            centerY += vertices[i * 2 + 1];
        }
        float translatedCenterX = centerX / controlPointCount;
        float translatedCenterY = centerY / controlPointCount;
        float[] result = {translatedCenterX, translatedCenterY};
        Matrix matrix = transformHelper.getFitMatrix();
        matrix.mapPoints(result);
        return new PointF(result[0], result[1]);
    }

    /**
     * Starts from 0, so when every x is negative the result is 0; getMaxY behaves the same way.
     */
    private float getMaxX() {
        float maxX = 0;
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            maxX = Math.max(transformedVerts[i * 2], maxX);
        }
        return maxX;
    }

    private float getMaxY() {
        float maxY = 0;
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            maxY = Math.max(transformedVerts[i * 2 + 1], maxY);
        }
        return maxY;
    }

    /**
     * Starts from 10000, so coordinates above that value still return 10000; getMinY behaves the
     * same way.
     */
    private float getMinX() {
        float minX = 10000;
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            minX = Math.min(transformedVerts[i * 2], minX);
        }
        return minX;
    }

    private float getMinY() {
        float minY = 10000;
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            minY = Math.min(transformedVerts[i * 2 + 1], minY);
        }
        return minY;
    }

    /**
     * Interpolates the centre handle's view position from controlOffsets over the four mapped
     * corners, with the corners labelled as the code labels them.
     */
    private float[] getTransformCenterControls() {
        PointF leftTop = new PointF(transformedVerts[0], transformedVerts[1]);
        PointF rightTop = new PointF(transformedVerts[2], transformedVerts[3]);
        PointF rightBottom = new PointF(transformedVerts[4], transformedVerts[5]);
        PointF leftBottom = new PointF(transformedVerts[6], transformedVerts[7]);
        PointF center = GeometryUtil.bilinearPoint(new PointF(controlOffsets[0], controlOffsets[1]), leftTop, rightTop, rightBottom, leftBottom);
        return new float[]{center.x, center.y};
    }

    /**
     * Divides the screen delta by the fit scale to get image pixels; Y scale is used for both
     * axes. Example: scale 2 and a 10 px drag moves the corner 5 image pixels. If the new outline
     * is not convex, the pre-move corners are restored. With activeControl -1 no corner moves, yet
     * the mapped corners and the warp are still recomputed.
     */
    public final void moveControl(float dx, float dy) {
        if (activeControl == 4) {
            centerControlPosition[0] += dx;
            centerControlPosition[1] += dy;
            // Handle drags rebuild controlOffsets from the finger position and leave the corners
            // unchanged.
            controlOffsets = computeCenterControl(centerControlPosition);
        } else {
            float[] preVerts = vertices.clone();
            if (activeControl >= 0) {
                vertices[activeControl * 2] += dx / transformHelper.getFitScaleY();
                vertices[activeControl * 2 + 1] += dy / transformHelper.getFitScaleY();
            }
            updateMappedVerts();
            if (!isConvexQuad()) {
                vertices = preVerts.clone();
                updateMappedVerts();
            }
            applyWarp();
        }
    }

    /**
     * Centre of the touch-down snapshot in image space, used as the fixed point for applyRotateX
     * and applyRotateY; it does nothing until originalVerts exists.
     */
    public void updatePivot() {
        if (originalVerts == null) {
            return;
        }
        // 计算中心点
        float centerX = 0, centerY = 0;
        for (int i = 0; i < originalVerts.length / 2; i++) {
            centerX += originalVerts[i * 2];
            centerY += originalVerts[i * 2 + 1];
        }
        float[] result = {centerX / controlPointCount, centerY / controlPointCount};
        pivot = new PointF(result[0], result[1]);
    }

    public final void resetControl() {
        controlType = ControlType.NONE;
        activeControl = -1;
        isTransforming = false;
    }

    /**
     * True only when every mapped corner lies past the display rect on both axes in its own
     * direction, as labelled here: the first above-left, the second above-right, the pair at 6,7
     * below-right and the pair at 4,5 below-left. keepZoomCenterInside skips its correction in
     * that case.
     */
    public final boolean isCornersInverted() {
        RectF bounds = transformHelper.getDisplayRect();
        float[] ltv = vertices.clone();
        transformHelper.getFitMatrix().mapPoints(ltv);
        PointF ltVertex = new PointF(ltv[0], ltv[1]);
        PointF rtVertex = new PointF(ltv[2], ltv[3]);
        PointF lbVertex = new PointF(ltv[6], ltv[7]);
        PointF rbVertex = new PointF(ltv[4], ltv[5]);

        if (ltVertex.x < bounds.left && ltVertex.y < bounds.top &&
                rtVertex.x > bounds.right && rtVertex.y < bounds.top &&
                lbVertex.x > bounds.right && lbVertex.y > bounds.bottom &&
                rbVertex.x < bounds.left && rbVertex.y > bounds.bottom) {
            return true;
        }

        return false;
    }

    public final void updateMappedVerts() {
        transformedVerts = vertices.clone();
        Matrix matrix = transformHelper.getFitMatrix();
        matrix.mapPoints(transformedVerts);
    }

    @Override
    public void recycle() {
        super.recycle();
        if (controlBitmaps != null && !controlBitmaps.isEmpty()) {
            for (Bitmap bitmap : controlBitmaps) {
                BitmapUtil.recycleBitmap(bitmap);
            }
        }
        if (maskInfoList != null) {
            maskInfoList.clear();
        }
    }

    /**
     * 构建触摸区域
     */
    public final void updateTouchRegion() {
        // Hit testing relies on fresh view-space corners, so they are remapped first.
        updateMappedVerts();
        touchRegion.setEmpty();
        regionPath.reset();

        regionPath.moveTo(transformedVerts[0], transformedVerts[1]);
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            regionPath.lineTo(transformedVerts[cornerOrder[i] * 2], transformedVerts[cornerOrder[i] * 2 + 1]);
        }
        regionPath.close();
        // The outline is turned into a Region clipped to the view bounds, so touches outside the
        // view never count as hits.
        touchRegion.set(0, 0, getWidth(), getHeight());
        touchRegion.setPath(regionPath, touchRegion);
    }

    /**
     * Rebuilds the tilted quad: pivot becomes the image-space centre of originalVerts, then the
     * untilted warpedVerts gets Y tilt and after it X tilt, the reverse of the order applyWarp
     * undoes them.
     */
    public void reapplyWarp() {
        updatePivot();
        if (vertices != null && pivot != null) {
            float[] newVerts = warpedVerts.clone();
            applyRotateY(newVerts);
            applyRotateX(newVerts);
            vertices = newVerts.clone();
            updateMappedVerts();
        }
    }

    @Override
    public void drawCursorCircle(Canvas canvas, float x, float y) {
        if (drawMask && isTouching && !pointerDown) {
            float blur = visible ? eraserBlur : paintBlur;
            circlePaint.setMaskFilter(blur == 0 ? null : (new BlurMaskFilter(1 + blur * 10, BlurMaskFilter.Blur.NORMAL)));
            float radius = visible ? eraserRadius : paintRadius;
            canvas.drawCircle(x, y, radius / 2 + blur * 10, circlePaint);
        }
    }

    /**
     * Restores a saved state. The tilt values must be set before applyWarp, which uses them to
     * derive warpedVerts from the restored corners; originalVerts and the pivot then follow from
     * the same corners.
     */
    public void applyStickerItemInfo(RoundStickerInfo.StickerItemInfo item) {
        blend = item.blend;
        brighten = item.brighten;
        contrast = item.contrast;
        rotateY = item.rotateY;
        rotateX = item.rotateX;
        angle = item.angle;
        vertices = item.verts.clone();
        applyWarp();
        originalVerts = vertices.clone();
        controlOffsets = item.controls.clone();
        updatePivot();
        verticalFlip = item.verticalFlip;
        horizontalFlip = item.horizontalFlip;
        invalidate();
    }

    // 矩阵更新 Vert 坐标
    public final void syncVertsMatrix() {
        float[] newVerts = vertices.clone();
        Matrix fitM = transformHelper.getFitMatrix();
        fitM.mapPoints(newVerts);
        Matrix tm = transformMatrix;
        tm.mapPoints(newVerts);
        transformHelper.getFitInverseMatrix().mapPoints(newVerts);
        vertices = newVerts.clone();
        applyWarp();
    }

    /**
     * dx and dy are the change since the previous move event. A body drag becomes a pure
     * translation; a ROTATE drag replaces it with scale and rotation about pivot. Example:
     * lastDistance 100 and the finger now 120 from pivot gives scale 1.2, and lastDistance becomes
     * 120 for the next step.
     */
    public final void applyTransform(MotionEvent event, float dx, float dy) {
        if (isTransforming) {
            transformMatrix.reset();
            transformMatrix.postTranslate(dx, dy);
        }
        // 对控制点进行坐标变换
        if (controlType == ControlType.ROTATE) {
            transformMatrix.reset();
            float[] pivotArray = {pivot.x, pivot.y};
            transformHelper.getFitInverseMatrix().mapPoints(pivotArray);
            // 计算缩放比例
            float currentDistance = GeometryUtil.distanceBetween(new PointF(event.getX(), event.getY()), pivot);
            float scale = currentDistance / lastDistance;
            lastDistance = currentDistance;
            transformMatrix.postScale(scale, scale, pivot.x, pivot.y);

            // 计算旋转角度（基于中心点）
            float currentAngle = getAngleTo(new PointF(event.getX(), event.getY()));
            // angle adds up the whole rotation; getControlPosition uses it to keep the icons
            // turned with the sticker.
            angle += currentAngle;
            transformMatrix.postRotate(currentAngle, pivot.x, pivot.y);

            controlMatrix.postRotate(currentAngle, pivot.x, pivot.y);
        }

        // Only these two cases build a delta; otherwise transformMatrix is left as it is and not
        // applied.
        if (isTransforming || controlType == ControlType.ROTATE) {
            syncVertsMatrix();
        }
    }

    public void onMaskInfoUpdated() {

    }

    public void setMaskInfoBeanList(List<MaskDrawInfo> maskInfoList) {
        this.maskInfoList = maskInfoList;
        onMaskInfoUpdated();
        invalidate();
    }

    /**
     * Loads the four icon bitmaps after the base mask setup; the list order cancel, edit, flip,
     * revoke is indexed by corner number in drawControls. The icon offset is half the cancel
     * icon's width, so each icon's centre sits that far out on both axes from its corner.
     */
    @Override
    public void createMaskBitmap() {
        super.createMaskBitmap();

        cancelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_cancel);
        flipBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_hori);
        revokeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_revocation);
        editBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_edit);
        controlBitmaps = Arrays.asList(cancelBitmap, editBitmap, flipBitmap, revokeBitmap);
        controlOffsetX = controlOffsetY = cancelBitmap.getWidth() * 0.5f;
    }

    /**
     * True while any single-finger gesture state from onTouchDown is still held.
     */
    public boolean hasActiveState() {
        return isTransforming || controlType != ControlType.NONE || activeControl >= 0;
    }

    @Override
    public void drawMask() {
        if (drawMask) {
            drawMaskStroke(maskCanvas, downX, downY, lastX, lastY);
        }
    }

    /**
     * Runs only after a corner or the centre handle was grabbed. If the quad's centre left the
     * display rect or the shape is no longer convex, the corners go back to the touch-down
     * snapshot.
     */
    public final void revertToOriginal() {
        if (transformHelper == null || activeControl < 0) {
            return;
        }
        RectF dRect = transformHelper.getDisplayRect();
        PointF center = getCenter();
        if (center.x < dRect.left || center.x > dRect.right
                || center.y < dRect.top || center.y > dRect.bottom
                || !isConvexQuad()) {
            vertices = originalVerts.clone();
            applyWarp();
            invalidate();
        }
    }

    /**
     * controlType comes from the touch-down hit test, so delete and edit fire on release; ROTATE
     * and NONE need no action here.
     */
    public final void handleControlAction() {
        if (controlType == null) {
            return;
        }
        switch (controlType) {
            case DELETE:
                notifyDelete();
                break;
            case EDIT:
                notifyEdit();
                break;
        }
    }

    /**
     * touchRegion is null until initialize runs, so this answers false before then.
     */
    public boolean containsTouch(MotionEvent event) {
        if (touchRegion == null) {
            return false;
        }
        updateTouchRegion();
        return touchRegion.contains((int) event.getX(), (int) event.getY());
    }

    /**
     * Counts as a body touch only when no icon or handle was hit, so body dragging and handle
     * dragging never start together. Unlike containsTouch it needs touchRegion to exist already.
     */
    public boolean isTouchOnSticker(MotionEvent event) {
        updateTouchRegion();

        // 检查触摸点是否在贴纸区域内
        return touchRegion.contains((int) event.getX(), (int) event.getY())
                && activeControl < 0
                && controlType == ControlType.NONE;
    }

    /**
     * After a body drag or pinch, checks whether any of the four key points along the sticker's
     * sides still lies in the display rect. If none does and the sticker does not cover the rect
     * corner to corner, the nearest key point is shifted back onto the rect edge.
     */
    public final void keepZoomCenterInside() {
        if (transformHelper == null || !isTransforming) {
            return;
        }
        Log.e("checkZoomCenterInside", "aaaaa");
        RectF rect = transformHelper.getDisplayRect();
        List<PointF> keyPoints = getKeyPoints();
        boolean isContain = false;
        PointF lt = new PointF(rect.left, rect.top), rt = new PointF(rect.right, rect.top), rb = new PointF(rect.right, rect.bottom), lb = new PointF(rect.left, rect.bottom);

        for (PointF keyPoint : keyPoints) {
            if (GeometryUtil.pointInQuad(keyPoint, lt, rt, rb, lb)) {
                isContain = true;
                break;
            }
        }

        if (!isContain && !isCornersInverted()) {
            PointF minDisPoint = new PointF();
            float minDistance = Integer.MAX_VALUE;
            for (PointF point : keyPoints) {
                float distance = GeometryUtil.distanceToRect(point, rect);
                if (distance < minDistance) {
                    minDistance = distance;
                    minDisPoint = point;
                }
            }
            // Clamps the point into the rect on each axis. Example: rect x 0..1000 and point x -50
            // gives min(max(0, 50), 1050) = 50, a shift right; point x 1100 gives min(0, -100) =
            // -100, a shift left.
            float dx = Math.min(Math.max(0, rect.left - minDisPoint.x), rect.right - minDisPoint.x),
                    dy = Math.min(Math.max(0, rect.top - minDisPoint.y), rect.bottom - minDisPoint.y);
            transformMatrix.reset();
            transformMatrix.postTranslate(dx, dy);
            syncVertsMatrix();
        }
    }


    public final void notifyDelete() {
        if (stickerListener != null) {
            stickerListener.onDeleteClick(this);
        }
    }

    /**
     * Draws one brush segment into dstCanvas in image coordinates, and continues only while a
     * single finger is touching and isTouchOutOfRange(x, y) returns true. Brush width and blur are
     * divided by the fit scale so they look the same on screen at any zoom. Example: blur 0.4 at
     * scale 2 gives 1 + 8 / 2 = 5.
     */
    public void drawMaskStroke(Canvas dstCanvas, float lastX, float lastY, float x, float y) {
        if (transformHelper == null || !isTouchOutOfRange(x, y) || !isTouching || pointerDown) {
            return;
        }
        // listener.onStart fires once per stroke, on its first drawn segment.
        if (!hasStarted) {
            listener.onStart();
        }
        hasStarted = true;

        paint.setXfermode(visible ? drawOverXfermode : eraseXfermode);
        paint.setStrokeWidth(radius / transformHelper.getFitScaleY());
        float blur = visible ? eraserBlur : paintBlur;
        paint.setMaskFilter(blur == 0 ? null : (new BlurMaskFilter(Math.max(1 + blur * 20 / transformHelper.getFitScaleY(), 1), BlurMaskFilter.Blur.NORMAL)));

        paint.setStrokeWidth(radius / transformHelper.getFitScaleY());
        float[] points = {lastX, lastY, x, y};
        float[] mappedPoints = toImageCoords(points);
        dstCanvas.drawLine(mappedPoints[0], mappedPoints[1], mappedPoints[2], mappedPoints[3], paint);
        currentPoints.add(new PointF(mappedPoints[0], mappedPoints[1]));
        currentPoints.add(new PointF(mappedPoints[2], mappedPoints[3]));

        // The end point becomes the start of the next segment.
        setDownPosition(x, y);

        listener.onDrawEnd();

        if (stickerListener != null) {
            if (drawMask && hasStarted) {
                listener.onDrawPreview(true, new float[]{lastX, lastY});
            }
        }
    }

    public final void notifyEdit() {
        if (stickerListener != null) {
            stickerListener.onEditClick(this);
        }
    }

    /**
     * Flip toggles report onStateChanged(true, false); during moves the listener gets (false,
     * false), on release and after setup (true, true).
     */
    public void toggleHorizontalFlip() {
        horizontalFlip = !horizontalFlip;
        if (stickerListener != null) {
            stickerListener.onStateChanged(true, false);
        }
    }

    public void toggleVerticalFlip() {
        verticalFlip = !verticalFlip;
        if (stickerListener != null) {
            stickerListener.onStateChanged(true, false);
        }
    }

    /**
     * Tilts about the X axis around pivot. tx = ((rotateX + 1) / 2 + 0.5) * pi/2, so rotateX -1, 0
     * and 1 give pi/4, pi/2 and 3pi/4. At 0, sin is 1 and cos is 0, leaving the points unchanged;
     * otherwise y is scaled toward pivot.y by sin(tx) and x gains a dx*dy shear weighted by
     * cos(tx)/2000.
     */
    public final void applyRotateX(float[] newVerts) {
        float tx = (float) (((rotateX + 1f) / 2 + 0.5) * 90 / 180 * Math.PI);
        for (int i = 0; i < newVerts.length / 2; i++) {
            float x = newVerts[i * 2];
            float y = newVerts[i * 2 + 1];

            float dx = x - pivot.x;
            float dy = y - pivot.y;

            newVerts[i * 2] = (float) (x + dx * dy * Math.cos(tx) / 2000);
            newVerts[i * 2 + 1] = (float) (pivot.y + dy * Math.sin(tx));
        }
    }

    /**
     * Key points sit 20% and 80% along the side from corner 0 to the pair at 6,7 and the side from
     * corner 1 to the pair at 4,5, in view coordinates.
     */
    public List<PointF> getKeyPoints() {
        float[] ltv = vertices.clone();
        transformHelper.getFitMatrix().mapPoints(ltv);
        PointF ltVertex = new PointF(ltv[0], ltv[1]);
        PointF rtVertex = new PointF(ltv[2], ltv[3]);
        PointF lbVertex = new PointF(ltv[6], ltv[7]);
        PointF rbVertex = new PointF(ltv[4], ltv[5]);
        PointF leftTop = new PointF(ltVertex.x + (lbVertex.x - ltVertex.x) * 0.2f, ltVertex.y + (lbVertex.y - ltVertex.y) * 0.2f);
        PointF rightTop = new PointF(rtVertex.x + (rbVertex.x - rtVertex.x) * 0.2f, rtVertex.y + (rbVertex.y - rtVertex.y) * 0.2f);
        PointF leftBottom = new PointF(ltVertex.x + (lbVertex.x - ltVertex.x) * 0.8f, ltVertex.y + (lbVertex.y - ltVertex.y) * 0.8f);
        PointF rightBottom = new PointF(rtVertex.x + (rbVertex.x - rtVertex.x) * 0.8f, rtVertex.y + (rbVertex.y - rtVertex.y) * 0.8f);
        return Arrays.asList(leftTop, rightTop, leftBottom, rightBottom);
    }

    /**
     * Snapshots the current state for saving; arrays are cloned so later edits to this view leave
     * the snapshot unchanged. The id is the view's identity hash and eraser records the base
     * class's visible flag.
     */
    public RoundStickerInfo.StickerItemInfo getStickerItemInfo() {
        RoundStickerInfo.StickerItemInfo item = new RoundStickerInfo.StickerItemInfo(0);
        item.id = hashCode();
        item.blend = blend;
        item.brighten = brighten;
        item.contrast = contrast;
        item.rotateY = rotateY;
        item.rotateX = rotateX;
        item.verts = vertices.clone();
        item.matrixValues = GeometryUtil.computeHomography(vertices.clone(), getWidth(), getHeight(), transformHelper.getScaledWidth(), transformHelper.getScaledHeight());
        item.stickerBean = stickerBean.instanceCopy();
        item.angle = angle;
        item.drawMask = drawMask;
        item.maskFilePath = maskFilePath;
        item.verticalFlip = verticalFlip;
        item.horizontalFlip = horizontalFlip;
        item.eraser = visible;
        item.controls = controlOffsets.clone();
        return item;
    }

    /**
     * Y-axis counterpart of applyRotateX: x is scaled toward pivot.x by sin(ty) and y gains the
     * dx*dy shear weighted by cos(ty)/2000.
     */
    public final void applyRotateY(float[] newVerts) {
        float ty = (float) (((rotateY + 1f) / 2 + 0.5) * 90 / 180 * Math.PI);
        for (int i = 0; i < newVerts.length / 2; i++) {
            float x = newVerts[i * 2];
            float y = newVerts[i * 2 + 1];
            float dx = x - pivot.x;
            float dy = y - pivot.y;
            newVerts[i * 2] = (float) (pivot.x + dx * Math.sin(ty));
            newVerts[i * 2 + 1] = (float) (y + dx * dy * Math.cos(ty) / 2000);
        }
    }

    /**
     * Needs a measured width; at width 0 nothing is built, initialized stays false and every touch
     * handler returns early.
     */
    public final void initialize(boolean needDowngrade) {
        if (getWidth() == 0) return;
        radius = EditConst.STICKER_DEFAULT;


        controlPaint = new Paint();
        controlPaint.setStrokeWidth(ScreenUtils.dpToPx(8f));
        controlPaint.setColor(Color.WHITE);
        controlPaint.setStyle(Paint.Style.FILL);
        controlPaint.setAntiAlias(true);

        borderPaint = new Paint(controlPaint);
        borderPaint.setStrokeWidth(ScreenUtils.dpToPx(3f));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);

        dashPaint = new Paint(borderPaint);
        dashPaint.setStrokeWidth(ScreenUtils.dpToPx(2f));
        dashPaint.setPathEffect(new DashPathEffect(new float[]{24, 15}, 0));

        guidePath = new Path();

        borderShadowPaint = new Paint(borderPaint);
        borderShadowPaint.setAntiAlias(true);
        controlShadowPaint = new Paint(controlPaint);

        borderShadowPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));
        borderShadowPaint.setColor(Color.parseColor("#80000000"));

        controlShadowPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
        controlShadowPaint.setColor(Color.parseColor("#80000000"));
        touchRegion = new Region();
        regionPath = new Path();
        
        // Icons must be loaded before any drawing, since drawControls and findControlAt read their
        // sizes.
        createMaskBitmap();

        cornerSigns = new float[]{
                -1, -1, // 左上角
                1, -1, // 右上角
                -1, 1, // 左下角
                1, 1   // 右下角
        };

        createMatrices();
        loadStickerSize();
        lastTouchTime = System.currentTimeMillis();
        if (stickerListener != null) {
            stickerListener.onStickerReady(this, needDowngrade);
            // The listener sees onStickerReady first and, after 50 ms, a recorded state change.
            this.postDelayed(() -> notifyStateChanged(), 50);
        }
        initialized = true;
    }

    // 创建变换矩阵
    public final void createMatrices() {
        controlMatrix = new Matrix();
        transformMatrix = new Matrix();
    }

    /**
     * Reads only the image header to get its size, then fits the sticker into the default 92 dp
     * square while keeping the aspect ratio. Example: a 200x100 image has ratio 2, so a 276 px box
     * becomes 276x138. If either decoded size is 0, the corners stay as allocated.
     */
    public final void loadStickerSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        String imgPath = StickerConfigManager.getImageFile(stickerBean).getPath();
        BitmapFactory.decodeFile(imgPath, options);
        int bitmapWidth = options.outWidth;
        int bitmapHeight = options.outHeight;
        if (bitmapWidth != 0 && bitmapHeight != 0) {
            float ratio = (float) bitmapWidth / bitmapHeight;
            if (ratio > 1) {
                stickerHeight = (int) (stickerWidth / ratio);
            } else {
                stickerWidth = (int) (stickerHeight * ratio);
            }

            // 初始化顶点坐标
            float left = getWidth() / 2f - stickerWidth / 2f;
            float top = getHeight() / 2f - stickerHeight / 2f;
            int index = 0;
            for (int i = 0; i < 2; i++) {
                float y = top + i * stickerHeight / (float) unitScaleY;
                for (int j = 0; j < 2; j++) {
                    float x = left + j * stickerWidth / (float) unitScaleX;
                    vertices[index * 2] = x;
                    vertices[index * 2 + 1] = y;
                    index++;
                }
            }
            transformHelper.getFitInverseMatrix().mapPoints(vertices);
            warpedVerts = vertices.clone();
            originalVerts = vertices.clone();
            updateMappedVerts();
            invalidate();
        }
    }

    /**
     * Undoes applyRotateX and then applyRotateY, using the centre of the current corners as pivot,
     * so warpedVerts holds the quad before tilt. Each y first reverses the sin scaling; x then
     * solves x' = x + a(x - px)(y - py) for x, multiplied through by 1/a.
     */
    public void applyWarp() {
        if (vertices == null) {
            return;
        }
        // 计算中心点
        float centerX = 0, centerY = 0;
        for (int i = 0; i < vertices.length / 2; i++) {
            centerX += vertices[i * 2];
            centerY += vertices[i * 2 + 1];
        }
        PointF pivot = new PointF(centerX / controlPointCount, centerY / controlPointCount);
        float[] newVerts = vertices.clone();

        float tx = (float) (((rotateX + 1f) / 2 + 0.5) * 90 / 180 * Math.PI);
        for (int i = 0; i < newVerts.length / 2; i++) {
            float x = newVerts[i * 2];
            float y = newVerts[i * 2 + 1];
            newVerts[i * 2 + 1] = (float) (pivot.y + ((y - pivot.y) / Math.sin(tx)));
            float a = (float) Math.cos(tx) / 2000;
            newVerts[i * 2] = (x / a + newVerts[i * 2 + 1] * pivot.x - pivot.x * pivot.y) / (1 / a + newVerts[i * 2 + 1] - pivot.y);
        }

        float ty = (float) (((rotateY + 1f) / 2 + 0.5) * 90 / 180 * Math.PI);
        for (int i = 0; i < newVerts.length / 2; i++) {
            float x = newVerts[i * 2];
            float y = newVerts[i * 2 + 1];
            newVerts[i * 2] = (float) (pivot.x + ((x - pivot.x) / Math.sin(ty)));
            float a = (float) Math.cos(ty) / 2000;
            newVerts[i * 2 + 1] = (y / a + newVerts[i * 2] * pivot.y - pivot.y * pivot.x) / (1 / a + newVerts[i * 2] - pivot.x);
        }

        warpedVerts = newVerts.clone();
    }

    // 判断是否为凸边形
    public final boolean isConvexQuad() {
        double z1 = (transformedVerts[2] - transformedVerts[0]) * (transformedVerts[7] - transformedVerts[1])
                - (transformedVerts[6] - transformedVerts[0]) * (transformedVerts[3] - transformedVerts[1]);
        double z2 = (transformedVerts[6] - transformedVerts[0]) * (transformedVerts[5] - transformedVerts[1])
                - (transformedVerts[4] - transformedVerts[0]) * (transformedVerts[7] - transformedVerts[1]);
        double z3 = (transformedVerts[6] - transformedVerts[2]) * (transformedVerts[5] - transformedVerts[3])
                - (transformedVerts[4] - transformedVerts[2]) * (transformedVerts[7] - transformedVerts[3]);
        double z4 = (transformedVerts[4] - transformedVerts[2]) * (transformedVerts[1] - transformedVerts[3])
                - (transformedVerts[0] - transformedVerts[2]) * (transformedVerts[5] - transformedVerts[3]);
        return z1 * z2 > 0 && z3 * z4 > 0;
    }

    public final void drawFrame(Canvas canvas) {
        // Guide lines are dashed, run through the quad's centre and span its mapped extent.
        if (showVerticalGuide) {
            PointF cp = getCenter();
            guidePath.reset();
            guidePath.moveTo(cp.x, getMinY());
            guidePath.lineTo(cp.x, getMaxY());
            canvas.drawPath(guidePath, dashPaint);
        }
        if (showHorizontalGuide) {
            PointF cp = getCenter();
            guidePath.reset();
            guidePath.moveTo(getMinX(), cp.y);
            guidePath.lineTo(getMaxX(), cp.y);
            canvas.drawPath(guidePath, dashPaint);
        }
        // 绘制四边形边框
        guidePath.reset();
        guidePath.moveTo(transformedVerts[0], transformedVerts[1]);
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            guidePath.lineTo(transformedVerts[cornerOrder[i] * 2], transformedVerts[cornerOrder[i] * 2 + 1]);
        }
        guidePath.close();
        // The blurred shadow is drawn first so the white border sits on top of it.
        canvas.drawPath(guidePath, borderShadowPaint);
        canvas.drawPath(guidePath, borderPaint);
    }

    /**
     * Each corner gets a dot. Corners 0, 1 and 3 also get their icon, except corner 1 while
     * editMode is on; corner 2 never does.
     */
    public final void drawControls(Canvas canvas) {
        // 绘制控制点
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            canvas.drawCircle(transformedVerts[i * 2], transformedVerts[i * 2 + 1], ScreenUtils.dpToPx(6f), controlShadowPaint);
            canvas.drawCircle(transformedVerts[i * 2], transformedVerts[i * 2 + 1], ScreenUtils.dpToPx(6f), controlPaint);

            if (!editMode || i != 1) {
                if (i == 2) {
                    continue;
                }
                Bitmap bitmap = controlBitmaps.get(i);
                canvas.save();
                float[] pos = getControlPosition(i);
                if (!drawMask) {
                    canvas.drawBitmap(bitmap, pos[0] - bitmap.getWidth() / 2f,
                            pos[1] - bitmap.getHeight() / 2f, controlPaint);
                }
                canvas.restore();
            }
        }

        float[] controls;
        // While the centre handle is dragged it follows the finger; otherwise it is placed from
        // controlOffsets.
        if (activeControl == 4) {
            controls = centerControlPosition;
        } else {
            controls = getTransformCenterControls();
        }
        canvas.drawCircle(controls[0], controls[1], ScreenUtils.dpToPx(6f), controlShadowPaint);
        canvas.drawCircle(controls[0], controls[1], ScreenUtils.dpToPx(6f), controlPaint);
    }

    public final void drawContent(Canvas canvas) {
        // The frame appears only for a selected sticker with a single finger, and is hidden during
        // a mask stroke. It is clipped to the image's display rect.
        if ((!drawMask || !isTouching)
                && selected && !pointerDown) {
            RectF dRect = transformHelper.getDisplayRect();
            canvas.save();
            canvas.clipRect(dRect);
            drawFrame(canvas);
            if (!drawMask) {
                drawControls(canvas);
            }
            canvas.restore();
        }
    }

    /**
     * Hit tests the icon positions within half an icon width. Corner i maps to
     * values()[cornerOrder[i] + 1], so corner 0 gives DELETE, 1 EDIT, 3 ROTATE and 2 TBD; all four
     * positions are tested, including ones drawControls leaves without an icon.
     */
    public final ControlType findControlAt(MotionEvent event) {
        for (int i = 0; i < vertices.length / 2; i++) {
            float[] pos = getControlPosition(i);
            if (GeometryUtil.distanceBetween(new PointF(event.getX(), event.getY()), new PointF(pos[0], pos[1])) < cancelBitmap.getWidth() / 2f) {
                return ControlType.values()[cornerOrder[i] + 1];
            }
        }
        return ControlType.NONE;
    }

    /**
     * The centre handle is tested before the corners, so where both lie within 12 dp the handle
     * wins and 4 is returned.
     */
    public final int findControlIndex(MotionEvent event) {
        float[] controls = getTransformCenterControls();
        if (GeometryUtil.distanceBetween(new PointF(event.getX(), event.getY()), new PointF(controls[0], controls[1])) < ScreenUtils.dpToPx(12f)) {
            return 4;
        }
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            if (GeometryUtil.distanceBetween(new PointF(event.getX(), event.getY()), new PointF(transformedVerts[i * 2], transformedVerts[i * 2 + 1])) < ScreenUtils.dpToPx(12f)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Pushes the corner outward by the icon offset and turns that point by angle around the
     * corner. Example: corner (100, 100), offset 30, signs (-1, -1), angle 0 gives (70, 70).
     */
    public final float[] getControlPosition(int i) {
        controlMatrix.reset();
        float x = transformedVerts[i * 2] + controlOffsetX * cornerSigns[i * 2];
        float y = transformedVerts[i * 2 + 1] + controlOffsetY * cornerSigns[i * 2 + 1];
        controlMatrix.postRotate(angle, transformedVerts[i * 2], transformedVerts[i * 2 + 1]);
        float[] result = {x, y};
        controlMatrix.mapPoints(result);
        return result;
    }

    public final float[] computeCenterControl(float[] event) {
        PointF leftTop = new PointF(transformedVerts[0], transformedVerts[1]);
        PointF rightTop = new PointF(transformedVerts[2], transformedVerts[3]);
        PointF rightBottom = new PointF(transformedVerts[4], transformedVerts[5]);
        PointF leftBottom = new PointF(transformedVerts[6], transformedVerts[7] + 1);
        PointF intersect = GeometryUtil.intersectLines(new PointF(event[0], event[1]), leftTop, rightBottom, rightTop, leftBottom);
        return new float[]{intersect.x, intersect.y};
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing draws until both the corners and a valid mask bitmap exist; the base class draws
        // the mask layer only in mask mode.
        if (vertices != null && BitmapUtil.isBitmapValid(maskBitmap)) {
            if (drawMask) {
                super.onDraw(canvas);
            }
            // The fit matrix can change between frames, so the view-space corners are refreshed on
            // each draw.
            updateMappedVerts();
            drawContent(canvas);
            drawCursorCircle(canvas, lastX, lastY);
        }
    }

    // 旋转角度计算公式（基于中心点）
    public final float getAngleTo(PointF point) {
        float currentAngle = GeometryUtils.angle(point.x - pivot.x, point.y - pivot.y);
        float prevAngle = GeometryUtils.angle(touchDownX - pivot.x, touchDownY - pivot.y);
        return (currentAngle - prevAngle) * 180.0f / (float) Math.PI;
    }

    public boolean onTouchDown(MotionEvent event) {
        if (!initialized) {
            return selected;
        }
        // In mask mode the gesture goes entirely to the base class's stroke handling.
        if (drawMask) {
            super.touchDown(event);
            return selected;
        }

        // Hit tests below read transformedVerts, so it is refreshed before any of them.
        updateMappedVerts();
        // 记录原始形状
        originalVerts = vertices.clone();
        // 检测控制点
        touchDownX = event.getX();
        touchDownY = event.getY();
        // View-space centre and finger distance, which a ROTATE drag later uses as its pivot and
        // starting scale.
        pivot = getCenter();
        lastDistance = GeometryUtil.distanceBetween(new PointF(event.getX(), event.getY()), pivot);
        controlType = findControlAt(event);
        // Corners and the centre handle are searched only when no icon was hit.
        activeControl = controlType == ControlType.NONE ? findControlIndex(event) : -1;
        if (activeControl == 4) {
            centerControlPosition = getTransformCenterControls();
        }
        // Must run after controlType and activeControl are set, since it is false whenever either
        // shows a hit.
        isTransforming = isTouchOnSticker(event);
        if (editMode && selected) {
        }
        return true;
    }

    /**
     * Ignored while two fingers are down; the pinch goes through onScaleGesture instead.
     */
    public void onTouchMove(MotionEvent event) {
        if (pointerDown || !initialized) {
            return;
        }
        if (drawMask) {
            super.touchMove(event);
            return;
        }
        // 计算触摸移动偏移量
        float dx = event.getX() - touchDownX;
        float dy = event.getY() - touchDownY;
        // 移动控制点
        moveControl(dx, dy);
        applyTransform(event, dx, dy);
        touchDownX = event.getX();
        touchDownY = event.getY();
        keepZoomCenterInside();
        invalidate();
        if (stickerListener != null) {
            stickerListener.onStateChanged(false, false);
        }
    }

    /**
     * A pinch starts only if the first finger was dragging the body of a selected sticker.
     * resetControl clears isTransforming, so it is set again; pointerDown stops single-finger
     * moves and hides the frame.
     */
    public void onSecondPointerDown(MotionEvent event) {
        if (!initialized) {
            return;
        }
        if (drawMask) {
            super.pointerDown(event);
            return;
        }
        // 初始化双指手势状态
        if (selected && isTransforming) {
            resetControl();
            isTransforming = true;
            pointerDown = true;
            PointF p1 = new PointF(event.getX(0), event.getY(0));
            PointF p2 = new PointF(event.getX(1), event.getY(1));
            lastDistance = GeometryUtil.distanceBetween(p1, p2);
            pivot = new PointF((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
            lastAngle = GeometryUtil.angleDegrees(p1, p2);
        }
    }

    /**
     * Each step is incremental: scale by the change in finger distance about the new midpoint,
     * translate by how far the midpoint moved, rotate by the change in finger angle. Example:
     * distance 200 then 220 gives scale 1.1. The new values become the baseline for the next
     * event.
     */
    public void onScaleGesture(MotionEvent event) {
        if (!initialized) {
            return;
        }
        if (isTransforming) {
            transformMatrix.reset();

            PointF p1 = new PointF(event.getX(0), event.getY(0));
            PointF p2 = new PointF(event.getX(1), event.getY(1));
            float currentDistance = GeometryUtil.distanceBetween(p1, p2);
            PointF newPivot = new PointF((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
            float[] pivotP = {newPivot.x, newPivot.y};
            transformHelper.getFitInverseMatrix().mapPoints(pivotP);

            float scale = currentDistance / lastDistance;
            transformMatrix.postScale(scale, scale, newPivot.x, newPivot.y);
            transformMatrix.postTranslate(newPivot.x - pivot.x, newPivot.y - pivot.y);

            float currentAngle = GeometryUtil.angleDegrees(p1, p2);
            float deltaAngle = currentAngle - lastAngle;
            angle += deltaAngle;
            transformMatrix.postRotate(deltaAngle, newPivot.x, newPivot.y);

            lastDistance = currentDistance;
            pivot = newPivot;
            lastAngle = currentAngle;

            syncVertsMatrix();
            keepZoomCenterInside();
            invalidate();
            if (stickerListener != null) {
                stickerListener.onStateChanged(false, false);
            }
        }
    }

    /**
     * Actions and the revert check read controlType and activeControl from this gesture, so they
     * run before those are cleared. The snapshot is then retaken from the final corners.
     */
    public boolean onTouchUp(MotionEvent event) {
        if (!initialized) {
            return selected;
        }
        if (drawMask) {
            super.touchUp(event);
        }

        handleControlAction();
        revertToOriginal();

        activeControl = -1;
        controlType = ControlType.NONE;
        pointerDown = false;
        // 保存当前变形
        originalVerts = vertices.clone();
        isTransforming = false;
        if (stickerListener != null) {
            if (!drawMask) {
                stickerListener.onStateChanged(true, true);
            }
        }
        invalidate();
        return selected;
    }

    public interface StickerListener {
        void onStickerReady(StickerView stickerView, boolean needDowngrade);

        /**
         * needRecord and update are both true on release and after setup, both false on each move
         * step, and true then false on a flip.
         */
        void onStateChanged(boolean needRecord, boolean update);

        void onDeleteClick(StickerView stickerView);

        void onEditClick(StickerView stickerView);

        void onStickerTap(StickerView stickerView);

        void onStickerRelease(StickerView stickerView);
    }

    public void setOnStickerListener(StickerView.StickerListener stickerListener) {
        this.stickerListener = stickerListener;
    }

    /**
     * Also sets the base class's active brush radius, so whichever of this and setEraserRadius
     * runs last decides the stroke width.
     */
    public void setPaintRadius(float paintRadius) {
        this.paintRadius = paintRadius;
        setRadius(paintRadius);
    }

    public void setEraserRadius(float eraserRadius) {
        this.eraserRadius = eraserRadius;
        setRadius(eraserRadius);
    }

    public void setPaintBlur(float paintBlur) {
        this.paintBlur = paintBlur;
    }

    public void setEraserBlur(float eraserBlur) {
        this.eraserBlur = eraserBlur;
    }

    public void setDrawMask(boolean drawMask) {
        this.drawMask = drawMask;
        invalidate();
    }

    /**
     * Applied at once by tilting the stored untilted quad again.
     */
    public void setRotateX(float rotateX) {
        this.rotateX = rotateX;
        reapplyWarp();
    }

    public void setRotateY(float rotateY) {
        this.rotateY = rotateY;
        reapplyWarp();
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        invalidate();
    }

    /**
     * Ordinal order matters: findControlAt picks a type by cornerOrder[i] + 1.
     */
    public enum ControlType {
        NONE,    // 无控制
        DELETE,   // 删除按钮
        EDIT,     // 编辑
        ROTATE,   // 旋转+缩放
        TBD       // 待定
    }
}
