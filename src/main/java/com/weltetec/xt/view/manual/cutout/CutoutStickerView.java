/*
 * Shows one cutout sticker as a four-corner quad over an edited image and lets the user drag it,
 * pinch to scale and rotate it, drag a corner handle to scale and rotate it, or tap corner icons
 * to delete, copy or flip it. The corners live in `verts` in image space. They are mapped to
 * screen space through the display controller for drawing and hit tests. Each gesture builds a
 * screen-space `deltaMatrix` and maps the corners back to image space. When `drawMask` is on,
 * touches go to the base mask-brush handling, and strokes paint or erase the sticker's mask bitmap
 * instead. `init` runs after construction via `post`, and every touch handler ignores input until
 * it has set `initialized`. A gesture runs through down, move or multi-touch move, and up; the up
 * step applies tap actions, may revert invalid moves, and notifies the listener.
 */
package com.weltetec.xt.view.manual.cutout;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Size;
import android.view.MotionEvent;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.CutoutStickerBean;
import app.util.GeometryUtil;
import com.weltetec.xt.layout.util.ImageRectUtil;
import com.weltetec.xt.manager.EditStateUtil;
import app.billing.EventReporter;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.model.image.RoundCutoutInfo;
import com.weltetec.xt.model.mask.MaskDrawInfo;
import com.weltetec.xt.util.BitmapUtil;
import app.util.ScreenUtils;
import com.weltetec.xt.view.manual.AngleUtil;
import com.weltetec.xt.view.manual.mask.BaseMaskControlView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Corners are stored row-major: index 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, as
 * built by `resetLayout`.
 */
public class CutoutStickerView extends BaseMaskControlView {
    /**
     * Stays false until `init` finishes with a non-zero width; all touch entry points return early
     * while it is false.
     */
    private boolean initialized = false;
    private boolean selected = false;
    private Paint pointPaint;
    private float frameOffsetX;
    private float frameOffsetY;
    private int frameWidth;
    private int frameHeight;
    private boolean stickerEnabled;
    /**
     * Corner snapshot taken at touch down and at touch up; `revertIfOutside` restores it when a
     * vertex drag leaves an invalid quad.
     */
    private float[] savedVerts;

    /**
     * Corner layout computed by `resetLayout`; `buildItemInfo` compares against it to report
     * whether the sticker was moved.
     */
    public float[] originalVerts = new float[8];
    public float[] verts = new float[8];
    /**
     * Screen-space copy of `verts`; `isValidQuad`, `drawOutline` and `drawHandles` read this
     * field, so it must be refreshed after `verts` changes.
     */
    private float[] transformedVerts = new float[8];
    private Path hitPath = new Path();
    private List<Bitmap> iconBitmaps = new ArrayList<>();
    private Bitmap deleteIcon;
    private Bitmap flipIcon;
    private Bitmap rotateIcon;
    private Bitmap addIcon;
    private List<MaskDrawInfo> maskDrawInfos = new ArrayList<>();
    /**
     * Also used as the mask fill colour, so the mask bitmap is painted with it wherever the
     * sticker is visible.
     */
    public int borderColor = Color.parseColor("#8b0000");
    private Paint shadowPaint;
    private Paint outlinePaint;
    private Paint outlineShadowPaint;
    private Path outlinePath;

    private Paint maskPaint = new Paint();
    /**
     * Accumulated rotation in degrees; it turns the outward handle offsets so the icons follow the
     * sticker's rotation.
     */
    private float angle;

    /**
     * Walks the corners around the perimeter (TL, TR, BR, BL) for paths, and maps handle slots to
     * actions in `hitTestAction`.
     */
    private int[] vertexOrder = new int[]{0, 1, 3, 2};

    // ❕如果没有拖拽控制点, 则为负值， 取值范围[0,3]
    private int hitVertexIndex = -1;

    private StickerAction activeAction = StickerAction.NONE;
    private boolean dragging = false;
    private Region hitRegion = new Region();
    // 单位正方形的四个角的坐标: [(-1、-1)、(1、-1)、(-1、1)、(1、1)]
    private float[] unitCorners = new float[]{-1, -1, 1, -1, -1, 1, 1, 1};
    private PointF pivot = new PointF();
    private Matrix deltaMatrix = new Matrix();
    private Matrix rotateMatrix = new Matrix();
    /**
     * Last finger-to-pivot distance (handle rotate) or finger-to-finger distance (pinch); the
     * scale of each move step is the new distance divided by this value.
     */
    private float pinchDistance;
    private float pinchAngle;
    /**
     * Despite the name, it is updated on every move, so move deltas and rotation angles are
     * incremental, not measured from the first touch.
     */
    private float touchDownX;
    private float touchDownY;
    private int primaryPointerIndex = -1;
    private int secondaryPointerIndex = -1;
    public float exposure;
    public float hueOpacity;
    public boolean horizontalFlip;
    private StickerListener listener;
    public boolean autoBlend;
    public float blend = 0.0f;

    private float paintRadius = EditConst.STICKER_DEFAULT;

    private float eraserRadius = EditConst.STICKER_DEFAULT;

    public float paintBlur = 0.3f;
    public float eraserBlur = 0.3f;
    /**
     * When false, `onDraw` skips the base drawing and `onActionMove` sends no update callbacks.
     */
    public volatile boolean autoRefresh = true;
    public boolean drawMask;
    public CutoutStickerBean stickerBean;
    private Bitmap segmentBitmap;
    /**
     * True only while the fade animation runs; it gates `drawSegmentMask`.
     */
    private boolean animating;
    private PorterDuffXfermode dstInXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    public boolean unusedFlag;
    public boolean unusedFlag2;
    public long startTime;

    public CutoutStickerView(Context context, CutoutStickerBean bean) {
        super(context);
        stickerBean = bean;

        // Deferred so that `getWidth` and `getHeight` are known when the layout is computed.
        post(this::init);
    }

    /**
     * Returns the first corner whose screen position lies within 12dp of the touch, or -1 if none
     * does.
     */
    private int findVertexIndex(MotionEvent event) {
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            PointF touch = new PointF(event.getX(), event.getY());
            PointF point = new PointF(transformedVerts[i * 2], transformedVerts[i * 2 + 1]);
            if (GeometryUtil.distance(touch, point) < ScreenUtils.dpToPx(12.0f)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the corner outward by 10dp along its unit-corner direction, then rotates that point
     * about the corner by `angle`. For example, a top-left corner at (100,100) with 10dp = 30px
     * gives (70,70) before rotation.
     */
    private float[] getVertexPosition(int index) {
        float touchRegionWidth = ScreenUtils.dpToPx(10.0f);
        rotateMatrix.reset();
        float a = transformedVerts[index * 2] + unitCorners[index * 2] * touchRegionWidth;
        float b = transformedVerts[index * 2 + 1] + unitCorners[index * 2 + 1] * touchRegionWidth;
        rotateMatrix.postRotate(angle, transformedVerts[index * 2], transformedVerts[index * 2 + 1]);
        float[] result = new float[]{a, b};
        rotateMatrix.mapPoints(result);
        return result;
    }

    /**
     * Converts the difference between the two `AngleUtil.radians` values (current touch and
     * previous touch, both relative to the pivot) into degrees.
     */
    private float rotationAngle(PointF point) {
        float rad = AngleUtil.radians(point.x - pivot.x, point.y - pivot.y) -
                AngleUtil.radians(touchDownX - pivot.x, touchDownY - pivot.y);
        return rad * 180f / (float) Math.PI;
    }

    /**
     * When the bean is not the original image, the frame is fit-centred to the sticker's aspect
     * ratio, and the sticker fills half the frame with its aspect kept. For example, with a
     * half-frame of 500x400 (scale 1.25) and an image of 300x600 (scale 0.5), offsetX = 300 / (600
     * / 400) = 200 and offsetY = 400. When the bean is the original image, the quad spans the
     * whole frame. The corners are centred in the view and mapped into image space.
     */
    private void resetLayout() {
        int imgWidth = stickerBean.getWidth();
        int imgHeight = stickerBean.getHeight();
        frameWidth = displayController.getShowWidth();
        frameHeight = displayController.getShowHeight();
        if (!stickerBean.isOrigin()) {
            Rect imageRect = ImageRectUtil.fitCenter(getWidth(), getHeight(), (float) imgWidth / imgHeight);
            frameWidth = imageRect.width();
            frameHeight = imageRect.height();
        }
        frameOffsetX = (getWidth() - frameWidth) / 2.0f;
        frameOffsetY = (getHeight() - frameHeight) / 2.0f;
        int w = (int) (frameWidth / 2.0f);
        int h = (int) (frameHeight / 2.0f);
        float frameScale = (float) w / h;
        float imgScale = (float) imgWidth / imgHeight;
        int offsetX = frameWidth;
        int offsetY = frameHeight;
        if (!stickerBean.isOrigin()) {
            if (frameScale > imgScale) {
                offsetX = (int) (imgWidth / (imgHeight / (float) h));
                offsetY = h;
            } else {
                offsetY = (int) (imgHeight / (imgWidth / (float) w));
                offsetX = w;
            }
        }
        float ox = getWidth() / 2.0f - offsetX / 2.0f;
        float oy = getHeight() / 2.0f - offsetY / 2.0f;
        int index = 0;
        for (int col = 0; col < 2; col++) {
            float y = oy + col * (offsetY / 1.0f);
            for (int row = 0; row < 2; row++) {
                float x = ox + row * (offsetX / 1.0f);
                verts[index * 2] = x;
                verts[index * 2 + 1] = y;
                index++;
            }
        }
        displayController.getInvertMatrix().mapPoints(verts);
        // Both snapshots start at the fresh layout, so a revert goes back here and `moved` starts
        // false.
        savedVerts = verts.clone();
        originalVerts = verts.clone();
        updateTransformedVerts();
    }

    private boolean isValidQuad() {
        double crossBC = (transformedVerts[2] - transformedVerts[0]) * (transformedVerts[7]
                - transformedVerts[1]) - (transformedVerts[6] - transformedVerts[0]) * (transformedVerts[3] - transformedVerts[1]);
        double crossCD = (transformedVerts[6] - transformedVerts[0]) * (transformedVerts[5]
                - transformedVerts[1]) - (transformedVerts[4] - transformedVerts[0]) * (transformedVerts[7] - transformedVerts[1]);
        double crossAD = (transformedVerts[6] - transformedVerts[2]) * (transformedVerts[5]
                - transformedVerts[3]) - (transformedVerts[4] - transformedVerts[2]) * (transformedVerts[7] - transformedVerts[3]);
        double crossAB = (transformedVerts[4] - transformedVerts[2]) * (transformedVerts[1]
                - transformedVerts[3]) - (transformedVerts[0] - transformedVerts[2]) * (transformedVerts[5] - transformedVerts[3]);
        return crossBC * crossCD > 0 && crossAD * crossAB > 0;
    }

    private void init() {
        // With no size yet, the listener still gets a ready callback, but `initialized` stays
        // false and the view ignores touches.
        if (getWidth() == 0) {
            if (listener != null) {
                listener.onStickerReady(CutoutStickerView.this);
            }
            return;
        }
        // 每次init的时候都要重置一次画笔大小
        radius = EditConst.STICKER_DEFAULT;
        drawPaint.setColor(borderColor);

        pointPaint = new Paint();
        pointPaint.setStrokeWidth(ScreenUtils.dpToPx(8.0f));
        pointPaint.setColor(Color.WHITE);
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setAntiAlias(true);

        outlinePaint = new Paint(pointPaint);
        outlinePaint.setStrokeWidth(ScreenUtils.dpToPx(3.0f));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);

        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(Color.parseColor("#9865f4"));

        outlinePath = new Path();
        outlineShadowPaint = new Paint(outlinePaint);
        outlineShadowPaint.setAntiAlias(true);
        shadowPaint = new Paint(pointPaint);
        outlineShadowPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));
        outlineShadowPaint.setColor(Color.parseColor("#80000000"));
        shadowPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
        shadowPaint.setColor(Color.parseColor("#80000000"));
        hitRegion = new Region();
        hitPath = new Path();
        // `resetLayout` must run before `initResources`, because `fillSegmentMask` uses the frame
        // offsets computed there.
        resetLayout();
        initResources();
        startTime = System.currentTimeMillis();

        initialized = true;

        if (listener != null) {
            // When a listener is set, copies of normal stickers end `init` here, so this call
            // skips the ready callback, the fade, the `stickerEnabled` update and the invalidate.
            if (stickerBean.isCopy() && stickerBean.isNormal()) {
                return;
            }
            if (stickerBean.isNormal()) {
                postDelayed(() -> listener.onStickerReady(CutoutStickerView.this), 50);
            }
        }

        if (stickerBean.isOrigin() && stickerBean.isNormal()) {
            startFadeAnimation();
        }
        stickerEnabled = !stickerBean.isOrigin() || !EditStateUtil.isActive();
        invalidate();
    }

    /**
     * Pulses the mask tint alpha through 0, 180, 200 and back to 0 over one second.
     * `drawSegmentMask` shows the tint only while `animating` is true.
     */
    private void startFadeAnimation() {
        animating = true;
        final ValueAnimator fadeAnimator = ValueAnimator.ofInt(0, 180, 200, 0);
        fadeAnimator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            maskPaint.setAlpha(value);
            invalidate();
        });
        Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                fadeAnimator.cancel();
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
        fadeAnimator.addListener(listener);
        fadeAnimator.setDuration(1000);
        fadeAnimator.start();
    }

    /**
     * True only when every screen corner lies beyond the image rect on its own side, that is, the
     * sticker fully spans the image. Corner d is vertex 2 (bottom-left), and corner c is vertex 3
     * (bottom-right).
     */
    private boolean isOutsideFrame() {
        RectF frame = displayController.getImageRect();
        float[] verts = this.verts.clone();
        displayController.getTransformMatrix().mapPoints(verts);
        PointF a = new PointF(verts[0], verts[1]);
        PointF b = new PointF(verts[2], verts[3]);
        PointF c = new PointF(verts[6], verts[7]);
        PointF d = new PointF(verts[4], verts[5]);
        return a.x < frame.left && a.y < frame.top
                && b.x > frame.right && b.y < frame.top
                && c.x > frame.right && c.y > frame.bottom
                && d.x < frame.left && d.y > frame.bottom;
    }

    private void updateTransformedVerts() {
        transformedVerts = verts.clone();
        displayController.getTransformMatrix().mapPoints(transformedVerts);
    }

    /**
     * The path starts at the raw corner 0 and then follows the outward handle points, so the
     * touchable area includes the handle margin. `Region.setPath` is clipped to the view bounds.
     */
    private void updateHitRegion() {
        updateTransformedVerts();
        hitRegion.setEmpty();
        hitPath.reset();
        hitPath.moveTo(transformedVerts[0], transformedVerts[1]);
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            float[] position = getVertexPosition(vertexOrder[i]);
            hitPath.lineTo(position[0], position[1]);
        }
        hitPath.close();
        hitRegion.set(0, 0, getWidth(), getHeight());
        hitRegion.setPath(hitPath, hitRegion);
    }

    /**
     * `deltaMatrix` is built in screen coordinates. The corners are therefore mapped to screen
     * space, transformed, and mapped back to image space.
     */
    private void applyDelta() {
        float[] result = verts.clone();
        displayController.getTransformMatrix().mapPoints(result);
        deltaMatrix.mapPoints(result);
        displayController.getInvertMatrix().mapPoints(result);
        verts = result.clone();
    }

    private void applyTouchMove(MotionEvent event, float dx, float dy) {
        if (dragging) {
            deltaMatrix.reset();
            deltaMatrix.postTranslate(dx, dy);
        }
        // Only a touch on the rotate handle reaches this branch; dragging cannot be true then,
        // because `isInsideRegion` requires no action. For example, if the pivot-to-finger
        // distance grows from 100 to 150, the quad scales by 1.5 about the centre.
        if (activeAction == StickerAction.ROTATE) {
            deltaMatrix.reset();
            PointF p = new PointF(pivot.x, pivot.y);
            displayController.getInvertMatrix().mapPoints(new float[]{p.x, p.y});
            float newDistance = GeometryUtil.distance(new PointF(event.getX(), event.getY()), pivot);
            float scale = newDistance / pinchDistance;
            pinchDistance = newDistance;
            deltaMatrix.postScale(scale, scale, pivot.x, pivot.y);

            float angleDiff = rotationAngle(new PointF(event.getX(), event.getY()));
            angle += angleDiff;
            deltaMatrix.postRotate(angleDiff, pivot.x, pivot.y);
            rotateMatrix.postRotate(angleDiff, pivot.x, pivot.y);
        }
        if (dragging || activeAction == StickerAction.ROTATE) {
            applyDelta();
        }
    }

    private PointF getCenter() {
        return computeCenter(verts);
    }

    /**
     * Applies only when the gesture started on a corner. The corners go back to the touch-down
     * snapshot when the centre has left the image rect or the quad is no longer convex.
     */
    private void revertIfOutside() {
        if (displayController == null || hitVertexIndex < 0) {
            return;
        }
        RectF frameRect = displayController.getImageRect();
        PointF center = getCenter();
        boolean isOutside = center.x < frameRect.left || center.x > frameRect.right
                || center.y < frameRect.top || center.y > frameRect.bottom;
        boolean valid = !isOutside && isValidQuad();
        if (valid) {
            return;
        }
        verts = savedVerts.clone();
        invalidate();
    }

    /**
     * 引发操作效果
     */
    private void performAction() {
        // Only the tap actions run here. ROTATE and NONE take effect during moves.
        if (activeAction == null) {
            return;
        }
        switch (activeAction) {
            case COPY:
                copySticker();
                break;
            case DELETE:
                deleteSticker();
                break;
            case HORIZONTAL:
                flipHorizontal();
            default:
                break;
        }
    }

    /**
     * Runs only while dragging. If no key point passes the `jiugong` test and the sticker does not
     * fully span the image, the quad is translated so the key point nearest the image rect is
     * pulled back to its edge.
     */
    private void constrainInsideFrame() {
        if (displayController == null) {
            return;
        }
        if (!dragging) {
            return;
        }
        RectF frame = displayController.getImageRect();
        List<PointF> keyPoints = getKeyPoints();

        boolean containsCorner = false;
        PointF tl = new PointF(frame.left, frame.top);
        PointF tr = new PointF(frame.right, frame.top);
        PointF br = new PointF(frame.right, frame.bottom);
        PointF bl = new PointF(frame.left, frame.bottom);
        for (PointF keyPoint : keyPoints) {
            if (GeometryUtil.jiugong(keyPoint, tl, tr, br, bl)) {
                containsCorner = true;
                break;
            }
        }
        if (!containsCorner && !isOutsideFrame()) {
            PointF minPoint = new PointF();
            float minDistance = Integer.MAX_VALUE;
            for (PointF pointF : keyPoints) {
                float dis = GeometryUtil.distanceToRect(pointF, frame);
                if (dis < minDistance) {
                    minDistance = dis;
                    minPoint = pointF;
                }
            }
            // Each axis clamps the point into the rect. For example, with left 100 and right 900,
            // x = 950 gives -50 and x = 40 gives +60. A point already inside gives 0.
            float rx = Math.min(Math.max(0, frame.left - minPoint.x), frame.right - minPoint.x);
            float ry = Math.min(Math.max(0, frame.top - minPoint.y), frame.bottom - minPoint.y);
            deltaMatrix.reset();
            deltaMatrix.postTranslate(rx, ry);
            applyDelta();
        }
    }

    private void copySticker() {
        if (listener != null) {
            EventReporter.report("cutout_sticker_copy", "3.3.0");
            listener.onStickerCopy(null);
        }
    }

    private void deleteSticker() {
        if (listener != null) {
            listener.onStickerDelete(this);
        }
    }

    /**
     * Rebuilds the mask from its history. The bitmap starts fully filled; clear entries refill it,
     * auto entries redraw the segment mask, and other entries draw their points as line pairs with
     * their own paint.
     */
    private void drawMaskInfos(Canvas canvas) {
        if (maskDrawInfos == null) {
            return;
        }
        getCanvasBitmap().eraseColor(borderColor);
        for (MaskDrawInfo m : maskDrawInfos) {
            if (m.isClear()) {
                getCanvasBitmap().eraseColor(borderColor);
                continue;
            }
            if (m.isAuto()) {
                fillSegmentMask();
                continue;
            }
            List<PointF> pointFList = m.getPointFList();
            float[] pts = new float[pointFList.size() * 2];
            for (int i = 0; i < pointFList.size(); ++i) {
                pts[2 * i] = pointFList.get(i).x;
                pts[2 * i + 1] = pointFList.get(i).y;
            }
            canvas.drawLines(pts, m.getPaint());
        }
    }

    private void drawOutline(Canvas canvas) {
        outlinePath.reset();
        float[] pos = getVertexPosition(0);
        outlinePath.moveTo(pos[0], pos[1]);
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            float[] pos1 = getVertexPosition(vertexOrder[i]);
            outlinePath.lineTo(pos1[0], pos1[1]);
        }
        outlinePath.close();
        canvas.drawPath(outlinePath, outlineShadowPaint);
        canvas.drawPath(outlinePath, outlinePaint);
    }

    /**
     * During the fade, the canvas is cleared first, so only the tinted region shows. The tint is
     * drawn as a rect over the frame, and DST_IN keeps it only where the segment bitmap has alpha.
     */
    private void drawSegmentMask(Canvas canvas) {
        if (!animating) {
            return;
        }
        if (!BitmapUtil.isBitmapValid(segmentBitmap)) {
            return;
        }
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        Rect src = new Rect(0, 0, segmentBitmap.getWidth(), segmentBitmap.getHeight());
        RectF dst = new RectF(frameOffsetX, frameOffsetY, getWidth() - frameOffsetX, getHeight() - frameOffsetY);
        maskPaint.setXfermode(null);
        canvas.drawRect(dst, maskPaint);
        maskPaint.setXfermode(dstInXfermode);
        canvas.drawBitmap(segmentBitmap, src, dst, maskPaint);
    }

    /**
     * Handle icons are indexed by corner: 0 delete, 1 add, 2 flip, 3 rotate, matching
     * `hitTestAction`.
     */
    private void drawHandles(Canvas canvas) {
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            float[] point = getVertexPosition(i);
            canvas.drawCircle(point[0], point[1], ScreenUtils.dpToPx(10.0f), shadowPaint);
            canvas.drawCircle(point[0], point[1], ScreenUtils.dpToPx(10.0f), pointPaint);
            Bitmap icon = iconBitmaps.get(i);
            canvas.save();
            if (!drawMask) {
                canvas.drawBitmap(icon, point[0] - icon.getWidth() / 2.0f,
                        point[1] - icon.getHeight() / 2.0f, pointPaint);
            }
            canvas.restore();
        }
    }

    private void drawSelection(Canvas canvas) {
        // 绘制边框和控制点
        if (drawMask || !selected) {
            return;
        }
        RectF frame = displayController.getImageRect();
        canvas.save();
        // Clipping keeps the outline and handles from drawing outside the image area.
        canvas.clipRect(frame);
        // 绘制边框,需要剪切到图片矩形
        drawOutline(canvas);
        // 绘制控制点
        drawHandles(canvas);
        canvas.restore();
    }

    /**
     * Expects exactly four points (eight floats), since the sums are divided by 4. The result is
     * in screen space.
     */
    private PointF computeCenter(float[] data) {
        float sx = 0;
        float sy = 0;
        for (int i = 0; i < data.length / 2; i++) {
            sx += data[i * 2];
            sy += data[i * 2 + 1];
        }
        float[] center = new float[]{sx / 4, sy / 4};
        displayController.getTransformMatrix().mapPoints(center);
        return new PointF(center[0], center[1]);
    }

    /**
     * A hit counts within half the delete icon's width of a handle. Slot i maps to
     * `values()[vertexOrder[i] + 1]`: corner 0 gives DELETE, corner 1 COPY, corner 2 HORIZONTAL,
     * and corner 3 ROTATE.
     */
    private StickerAction hitTestAction(MotionEvent ev) {
        if (!BitmapUtil.isBitmapValid(deleteIcon)) {
            return StickerAction.NONE;
        }
        for (int i = 0; i < verts.length / 2; i++) {
            float[] pos = getVertexPosition(i);
            PointF touch = new PointF(ev.getX(), ev.getY());
            PointF point = new PointF(pos[0], pos[1]);
            boolean withinRadius = GeometryUtil.distance(touch, point) < deleteIcon.getWidth() / 2.0f;
            if (withinRadius) {
                return StickerAction.values()[vertexOrder[i] + 1];
            }
        }
        return StickerAction.NONE;
    }

    /**
     * Builds a snapshot of the sticker's state. Mask entries pass through `instanceCopy` into a
     * new list, so the snapshot's list is separate from `maskDrawInfos`.
     */
    public RoundCutoutInfo.StickerItemInfo buildItemInfo(Size size) {
        RoundCutoutInfo.StickerItemInfo itemInfo = new RoundCutoutInfo.StickerItemInfo(0);
        itemInfo.blend = blend;
        itemInfo.exposure = exposure;
        itemInfo.hueOpacity = hueOpacity;
        itemInfo.verts = verts.clone();
        itemInfo.matrixValues = GeometryUtil.toMatrixValues(verts.clone(), getWidth(), getHeight(), size.getWidth(),
                size.getHeight());
        itemInfo.drawMask = drawMask;
        itemInfo.horizontalFlip = horizontalFlip;
        itemInfo.angle = angle;
        itemInfo.blendAuto = autoBlend;
        itemInfo.isSticker = isStickerEnabled();
        itemInfo.moved = !Arrays.equals(originalVerts, verts);
        itemInfo.cutoutStickerBean = stickerBean.instanceCopy();
        List<MaskDrawInfo> copyMaskDrawInfos = new ArrayList<>();
        for (MaskDrawInfo info : maskDrawInfos) {
            copyMaskDrawInfos.add(info.instanceCopy());
        }
        itemInfo.maskDrawInfoList = copyMaskDrawInfos;
        return itemInfo;
    }

    public void onActionDown(MotionEvent event) {
        if (!initialized) {
            return;
        }
        if (drawMask) {
            super.onMaskTouchDown(event);
            return;
        }

        // The order here matters. `hitVertexIndex` and `activeAction` must be set before
        // `isInsideRegion`, which reports a drag only when neither is active.
        updateTransformedVerts();

        savedVerts = verts.clone();
        touchDownX = event.getX();
        touchDownY = event.getY();
        // The screen-space centre is the pivot for handle rotation and scaling during this
        // gesture.
        pivot = getCenter();

        pinchDistance = GeometryUtil.distance(new PointF(event.getX(), event.getY()), pivot);
        activeAction = hitTestAction(event);
        if (activeAction == StickerAction.NONE) {
            hitVertexIndex = findVertexIndex(event);
        } else {
            hitVertexIndex = -1;
        }

        dragging = isInsideRegion(event);
        if (dragging) {
            primaryPointerIndex = event.getActionIndex();
        } else {
            primaryPointerIndex = -1;
        }

    }

    public void onActionMove(MotionEvent event) {
        if (multiTouch || !initialized) {
            return;
        }
        if (drawMask) {
            super.onMaskTouchMove(event);
            return;
        }
        // Deltas are measured from the previous move event, because `touchDownX` and `touchDownY`
        // are overwritten just below.
        float deltaX = event.getX() - touchDownX;
        float deltaY = event.getY() - touchDownY;
        applyTouchMove(event, deltaX, deltaY);
        touchDownX = event.getX();
        touchDownY = event.getY();
        constrainInsideFrame();
        invalidate();
        if (listener != null && autoRefresh
                && (activeAction == StickerAction.NONE || activeAction == StickerAction.ROTATE)) {//action为delete、copy和horizontal时不refresh
            this.listener.onStickerUpdate(false, false);
        }
    }

    public void onSecondPointerDown(MotionEvent event) {
        if (!initialized) {
            return;
        }
        if (drawMask) {
            super.onMaskPointerDown(event);
            return;
        }
        // Two-finger transform starts only on a selected sticker that the first finger is already
        // dragging. `resetAction` clears `dragging`, so it is set back straight after.
        boolean shouldEnterMultiTouch = selected && dragging;
        if (shouldEnterMultiTouch) {
            resetAction();
            dragging = true;
            multiTouch = true;
            PointF a = new PointF(event.getX(0), event.getY(0));
            PointF b = new PointF(event.getX(1), event.getY(1));
            pinchDistance = GeometryUtil.distance(a, b);
            pivot = new PointF((a.x + b.x) / 2, (a.y + b.y) / 2);
            pinchAngle = GeometryUtil.getAngle(a, b);
            secondaryPointerIndex = event.getActionIndex();
        } else {
            secondaryPointerIndex = -1;
        }
    }

    /**
     * Each step scales by the finger-distance ratio about the new midpoint, follows the midpoint's
     * movement, and rotates by the change in finger angle. For example, if the distance goes from
     * 200 to 300, the scale is 1.5.
     */
    public void onMultiTouchMove(MotionEvent event) {
        if (!initialized) {
            return;
        }
        if (dragging) {
            deltaMatrix.reset();
            PointF p1 = new PointF(event.getX(0), event.getY(0));
            PointF p2 = new PointF(event.getX(1), event.getY(1));
            float newDistance = GeometryUtil.distance(p1, p2);
            PointF newPivot = new PointF((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
            PointF p = new PointF(newPivot.x, newPivot.y);
            displayController.getInvertMatrix().mapPoints(new float[]{p.x, p.y});
            float scale = newDistance / pinchDistance;
            deltaMatrix.postScale(scale, scale, newPivot.x, newPivot.y);
            deltaMatrix.postTranslate(newPivot.x - pivot.x, newPivot.y - pivot.y);
            float newAngle = GeometryUtil.getAngle(p1, p2);
            float angleDiff = newAngle - pinchAngle;
            angle += angleDiff;
            deltaMatrix.postRotate(angleDiff, newPivot.x, newPivot.y);
            pinchDistance = newDistance;
            pivot = newPivot;
            pinchAngle = newAngle;
            applyDelta();
            constrainInsideFrame();
            invalidate();
            if (listener != null) {
                listener.onStickerUpdate(false, false);
            }
        }
    }

    public void onPointerUp(MotionEvent event) {
        if (!initialized) {
            return;
        }
        // If the primary finger lifts first, the gesture is committed as a normal up. If the
        // second finger lifts, the last position is reset to the remaining finger, so the next
        // single-finger move does not jump.
        if (dragging && event.getPointerCount() == 2) {
            boolean upFirst = this.primaryPointerIndex == event.getActionIndex()
                    && secondaryPointerIndex >= 0;
            if (upFirst) {
                onActionUp(event);
            } else if (secondaryPointerIndex == event.getActionIndex()) {
                if (this.primaryPointerIndex >= 0) {
                    touchDownX = event.getX(this.primaryPointerIndex);
                    touchDownY = event.getY(this.primaryPointerIndex);
                    multiTouch = false;
                }
            }
        }
    }

    public boolean onActionUp(MotionEvent event) {
        if (!initialized) {
            return selected;
        }
        if (drawMask) {
            super.onMaskTouchUp(event);
            invalidate();
        }
        // The tap action runs before the revert check, and state is cleared last. Leaving
        // `savedVerts` equal to the final corners keeps later reverts anchored to the committed
        // position.
        performAction();
        revertIfOutside();

        if (listener != null && !drawMask && dragging) {
            this.listener.onStickerUpdate(true, true);
        }
        if (listener != null && (dragging || activeAction == StickerAction.ROTATE) && isStickerEnabled()) {
            this.listener.onStickerEdited(CutoutStickerView.this);
        }
        hitVertexIndex = -1;
        activeAction = StickerAction.NONE;
        multiTouch = false;
        savedVerts = verts.clone();
        dragging = false;
        return selected;
    }

    /**
     * Always enabled when the edit state is not active; otherwise it follows `stickerEnabled`.
     */
    public boolean isStickerEnabled() {
        return !EditStateUtil.isActive() || stickerEnabled;
    }

    protected void redrawMask() {
        drawMaskInfos(maskCanvas);
    }

    public void resetAction() {
        activeAction = StickerAction.NONE;
        hitVertexIndex = -1;
        dragging = false;
    }

    @Override
    public void release() {
        super.release();
        if (iconBitmaps != null && !iconBitmaps.isEmpty()) {
            for (Bitmap bitmap : iconBitmaps) {
                BitmapUtil.recycle(bitmap);
            }
        }
        BitmapUtil.recycle(segmentBitmap);
        if (maskDrawInfos != null) {
            maskDrawInfos.clear();
        }
    }

    // 画笔内部笔触
    @Override
    public void drawBrushPreview(Canvas canvas, float x, float y) {
        if (!drawMask) {
            return;
        }
        if (!touching || multiTouch) {
            return;
        }
        float blur = paintBlur;
        if (!paintMode) {
            blur = eraserBlur;
        }
        previewPaint.setMaskFilter(blur == 0 ? null : new BlurMaskFilter(blur * 10 + 0.1f, BlurMaskFilter.Blur.NORMAL));
        canvas.drawCircle(x, y, (paintMode ? paintRadius : eraserRadius) / 2 + blur * 10, previewPaint);

    }

    /**
     * `originalVerts` is left unchanged, so `moved` is still measured against the layout.
     * `savedVerts` is reset so later reverts go to the restored corners.
     */
    public void applyItemInfo(RoundCutoutInfo.StickerItemInfo info, boolean setMaskDrawInfo) {
        blend = info.blend;
        hueOpacity = info.hueOpacity;
        exposure = info.exposure;
        verts = info.verts.clone();
        savedVerts = verts.clone();
        angle = info.angle;
        stickerEnabled = info.isSticker;
        autoBlend = info.blendAuto;
        horizontalFlip = info.horizontalFlip;
        if (setMaskDrawInfo) {
            setMaskInfoBeanList(info.maskDrawInfoList);
        }
    }

    /**
     * The segment mask is seeded here. `iconBitmaps` order must match the corner-to-action mapping
     * in `hitTestAction`.
     */
    @Override
    public void initResources() {
        super.initResources();
        segmentBitmap = BitmapUtil.readBitmap(stickerBean.getSegmentPath());
        fillSegmentMask();
        deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.adjust_btn_close);
        flipIcon = BitmapFactory.decodeResource(getResources(), R.drawable.adjust_btn_horizontal);
        rotateIcon = BitmapFactory.decodeResource(getResources(), R.drawable.adjust_btn_roatate);
        addIcon = BitmapFactory.decodeResource(getResources(), R.drawable.adjust_btn_add_stickers);
        iconBitmaps = Arrays.asList(deleteIcon, addIcon, flipIcon, rotateIcon);
    }

    public boolean isInteracting() {
        return dragging || activeAction != StickerAction.NONE || hitVertexIndex >= 0;
    }

    @Override
    protected void drawStroke() {
        if (drawMask) {
            drawBrushStroke(maskCanvas, lastX, lastY, touchX, touchY);
        }
    }

    public Size getFrameSize() {
        return new Size(frameWidth, frameHeight);
    }

    /**
     * Returns points at 20% and 80% along each screen-space diagonal (0→3 and 1→2). For example, a
     * = (0,0) and c = (100,100) give (20,20) and (80,80).
     */
    public List<PointF> getKeyPoints() {
        float[] verts = this.verts.clone();
        displayController.getTransformMatrix().mapPoints(verts);
        PointF a = new PointF(verts[0], verts[1]);
        PointF b = new PointF(verts[2], verts[3]);
        PointF c = new PointF(verts[6], verts[7]);
        PointF d = new PointF(verts[4], verts[5]);
        return Arrays.asList(
                new PointF(a.x + 0.2f * (c.x - a.x), a.y + 0.2f * (c.y - a.y)),
                new PointF(b.x + 0.2f * (d.x - b.x), b.y + 0.2f * (d.y - b.y)),
                new PointF(a.x + 0.8f * (c.x - a.x), a.y + 0.8f * (c.y - a.y)),
                new PointF(b.x + 0.8f * (d.x - b.x), b.y + 0.8f * (d.y - b.y)));
    }

    public List<MaskDrawInfo> getMaskInfoBeanList() {
        return maskDrawInfos;
    }

    public int getStickerId() {
        return stickerBean.getId();
    }


    // 是否在布局内
    public boolean isInsideFrame(float[] data) {
        if (displayController == null) {
            return true;
        }
        RectF frame = displayController.getImageRect();
        PointF center = computeCenter(data);
        boolean isOutside = center.x < frame.left || center.x > frame.right
                || center.y < frame.top || center.y > frame.bottom;
        float[] current = transformedVerts;
        transformedVerts = data.clone();
        displayController.getTransformMatrix().mapPoints(transformedVerts);
        boolean valid = !isOutside && isValidQuad();
        transformedVerts = current;
        return valid;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    // 是否点击到按钮上
    public boolean hitsSticker(MotionEvent ev) {
        return hitTestAction(ev) != StickerAction.NONE;
    }

    /**
     * Reads every pixel, so a 1080x1920 mask needs about 2 million ints. When the mask is fully
     * transparent it is also refilled with `borderColor` as a side effect.
     */
    public boolean isBitmapEmpty() {
        int width = maskBitmap.getWidth();
        int height = maskBitmap.getHeight();
        int size = width * height;
        int[] pixels = new int[size];
        maskBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        boolean empty = true;
        for (int pixel : pixels) {
            if (pixel != 0) {
                empty = false;
                break;
            }
        }
        if (empty) {
            maskBitmap.eraseColor(borderColor);
        }
        return empty;
    }


    /**
     * Rebuilds the hit region from the current corners before testing, so it stays correct after
     * moves.
     */
    public boolean isInsideRegion(MotionEvent ev) {
        updateHitRegion();
        return hitRegion.contains((int) ev.getX(), (int) ev.getY())
                && hitVertexIndex < 0
                && activeAction == StickerAction.NONE;
    }

    /**
     * The segment fade is drawn last, because it clears what was drawn earlier in this pass.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (verts == null) {
            return;
        }
        if (!BitmapUtil.isBitmapValid(maskBitmap)) {
            return;
        }
        updateTransformedVerts();
        if (autoRefresh) {
            super.onDraw(canvas);
        }

        drawSelection(canvas);

        drawBrushPreview(canvas, touchX, touchY);
        boolean b = autoRefresh;
        drawSegmentMask(canvas);
    }

    /**
     * Ignores strokes when the end point is outside the image or more than one finger is down. The
     * blur and width are divided by the display scale so the stroke looks the same when zoomed;
     * for example, radius 40 at scale 2 draws 20 canvas px. The start and end points are stored as
     * a pair.
     */
    public void drawBrushStroke(Canvas canvas, float srcX, float srcY, float dstX, float dstY) {
        if (displayController == null) {
            return;
        }
        if (!isInsideImage(dstX, dstY)) {
            return;
        }
        if (!touching || multiTouch) {
            return;
        }

        if (!drawing) {
            drawCallback.onStart();
        }
        drawing = true;
        drawPaint.setXfermode(paintXfermode);
        float blur = paintBlur;
        if (!paintMode) {
            blur = eraserBlur;
        }
        drawPaint.setXfermode(paintMode ? paintXfermode : eraseXfermode);
        drawPaint.setMaskFilter(blur == 0 ? null : new BlurMaskFilter(Math.max(blur * 20 / displayController.getScale(), 0.1f), BlurMaskFilter.Blur.NORMAL));
        drawPaint.setStrokeWidth(radius / displayController.getScale());
        float[] start2end = new float[]{srcX, srcY, dstX, dstY};
        mapToCanvas(start2end);
        canvas.drawLine(start2end[0], start2end[1], start2end[2], start2end[3], drawPaint);
        strokePoints.add(new PointF(start2end[0], start2end[1]));
        strokePoints.add(new PointF(start2end[2], start2end[3]));
        updateLastPoint(dstX, dstY);
        drawCallback.onUpdate();

        if (listener != null && drawMask && drawing) {
            drawCallback.onMove(true, new float[]{touchX, touchY});
        }
    }

    /**
     * Only toggles the flag; the listener's update callback is what makes the flip take effect.
     */
    public void flipHorizontal() {
        EventReporter.report("cutout_sticker_leftright", "3.0.0");
        horizontalFlip = !horizontalFlip;
        if (listener != null) {
            listener.onStickerUpdate(true, false);
            listener.onStickerEdited(CutoutStickerView.this);
        }
    }

    public void setDrawMask(boolean drawMask) {
        this.drawMask = drawMask;
        invalidate();
    }

    public void setEraserBlur(float eraserBlur) {
        this.eraserBlur = eraserBlur;
    }

    /**
     * Also sets the base brush radius, so whichever of this and `setPaintRadius` was called last
     * sets the stroke width.
     */
    public void setEraserRadius(float eraserRadius) {
        this.eraserRadius = eraserRadius;
        setRadius(eraserRadius);
    }

    /**
     * The list is stored by reference, so changes made by the caller, and `clear()` in `release`,
     * affect the same list.
     */
    public void setMaskInfoBeanList(List<MaskDrawInfo> maskDrawInfos) {
        this.maskDrawInfos = maskDrawInfos;
        redrawMask();
        invalidate();
    }

    public void setOnStickerListener(StickerListener listener) {
        this.listener = listener;
    }

    public void setPaintBlur(float paintBlur) {
        this.paintBlur = paintBlur;
    }

    public void setPaintRadius(float paintRadius) {
        this.paintRadius = paintRadius;
        setRadius(paintRadius);
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    /**
     * Fills the frame area with `borderColor`, then DST_IN keeps that colour only where the
     * segment bitmap has alpha.
     */
    public void fillSegmentMask() {
        if (!BitmapUtil.isBitmapValid(segmentBitmap)) {
            return;
        }
        maskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        Rect src = new Rect(0, 0, segmentBitmap.getWidth(), segmentBitmap.getHeight());
        RectF dst = new RectF(frameOffsetX, frameOffsetY, getWidth() - frameOffsetX, getHeight() - frameOffsetY);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(borderColor);
        maskCanvas.drawRect(dst, paint);
        paint.setXfermode(dstInXfermode);
        maskCanvas.drawBitmap(segmentBitmap, src, dst, paint);
    }

    /**
     * Ordinal order is significant: `hitTestAction` picks actions by index, so reordering these
     * constants changes which handle does what.
     */
    private enum StickerAction {
        NONE,
        DELETE,
        COPY,
        ROTATE,
        HORIZONTAL
    }

    public interface StickerListener {
        void onStickerSelected(CutoutStickerView v);

        void onStickerCopy(CutoutStickerView v);

        void onStickerDelete(CutoutStickerView v);

        /**
         * Move steps send (false, false), a finished drag sends (true, true), and a flip sends
         * (true, false).
         */
        void onStickerUpdate(boolean autoRefresh, boolean saveState);

        void onStickerEdited(CutoutStickerView v);

        void onStickerReady(CutoutStickerView v);
    }
}
