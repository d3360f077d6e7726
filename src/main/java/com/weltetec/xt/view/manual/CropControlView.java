/*
 * Runs the crop, rotate and correction panel for an image editor. It keeps four corner points of
 * an axis-aligned crop frame in view pixels. It draws the image as a blurred copy outside the
 * frame and a clear copy inside, then adds a dark mask, corner handles and grid lines. Touches
 * either drag a grabbed corner, limited by constrainDelta, or go to transformHelper2 to pan and
 * zoom the image. When a gesture ends, the frame's target geometry is reported to the
 * OnCropListener and the corners animate to fill the content area at the same ratio. setBitmap and
 * setCropTransformHelper must run before drawing or touching, because most drawing code indexes
 * corners 0 to 3 and calls transformHelper2 without null checks.
 */
package com.weltetec.xt.view.manual;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.model.image.RoundCropInfo;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.view.CircleScaleView;
import com.weltetec.xt.view.manual.crop.CropScrollView;
import com.weltetec.xt.view.manual.crop.CropWheelView;

import app.beauty.menu.CropTransformer;
import app.billing.WarpCache;
import app.face.landmark2.GeometryUtil;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

// 图片裁剪调节控制层面板
public class CropControlView extends BaseControlView {

    /**
     * Only written in this class, by applyInfo from RoundCropInfo.rotation.
     */
    public float rotationAngle;

    // 自由 : 默认
    // 原始 : 跟随图片原比例
    // 1:1 : 宽高比 1:1
    // 4:5 : 宽高比 4:5
    // 5:4 : 宽高比 5:4
    // 3:4 : 宽高比 3:4
    // 4:3 : 宽高比 4:3
    // 2:3 : 宽高比 2:3
    // 3:2 : 宽高比 3:2
    // 9:16 : 宽高比 9:16
    // 16:9 : 宽高比 16:9
    // 1:2 : 宽高比 1:2
    public enum CropRatio {
        /**
         * The ordinal of each constant indexes ratioValues, so the two orders must match;
         * applyInfo also turns a stored ratioIndex back into a constant by ordinal.
         */
        FREE, ORIGINAL,
        _1_1, _4_5, _5_4, _3_4, _4_3, _2_3, _3_2, _9_16, _16_9,
        _1_2
    }

    /**
     * Insets between the view edges and the content area the frame may fill; the bottom inset is
     * 135 dp and leaves room below the frame, left and right are 15 dp.
     */
    public static final float CROP_PADDING_LEFT = ScreenUtils.dpToPx(15);
    public static final float CROP_PADDING_RIGHT = ScreenUtils.dpToPx(15);
    public static final float CROP_PADDING_TOP = ScreenUtils.dpToPx(15);
    public static final float CROP_PADDING_BOTTOM = ScreenUtils.dpToPx(80 + 15 + 40);

    /**
     * Width divided by height for each CropRatio ordinal, so _9_16 (ordinal 9) maps to 0.5625.
     * Entries 0 and 1 start as placeholders: setBitmap overwrites both with the image ratio, and
     * applyInfo writes info.freeRatio into entry 1.
     */
    public float[] ratioValues = {
            1f,
            1f,
            1f, 0.8f,
            1.25f, 0.75f,
            4 / 3f, 2 / 3f,
            3 / 2f, 0.5625f,
            16 / 9f, 0.5f
    };

    /**
     * Gets the initial frame size from setBitmap and, before each corner animation, the target
     * geometry; every call is skipped while it is null.
     */
    public OnCropListener cropListener;

    public interface OnCropListener {
        /**
         * Only setBitmap calls this, passing the initial frame width and height in view pixels,
         * truncated to int.
         */
        void onCropSizeChanged(int cropWidth, int cropHeight);

        /**
         * @param center        裁剪框中心
         * @param scale         裁剪框缩放
         * @param rotate        裁剪框旋转
         * @param offsetX       裁剪位移X
         * @param offsetY       裁剪位移Y
         * @param scaledCropWidth 裁剪框宽
         * @param scaledCropHeight 裁剪框高
         */
        void onCropChanged(float[] center, float scale, float rotate, float offsetX, float offsetY, float scaledCropWidth, float scaledCropHeight);
    }

    public CropControlView(Context context) {
        this(context, null);
    }

    public CropControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // transformHelper2 has no initializer and cannot be set yet, so initView skips its layout
        // block here; updateLayoutParams does that work later.
        initView();
    }

    /**
     * Children of the inflated layout, bound in initView; setCurrentMode toggles the visibility of
     * the correction and rotation containers.
     */
    public FrameLayout contentLayout;
    public LinearLayout correctContainer;
    public LinearLayout rotateContainer;
    public CropScrollView scrollView;
    public CropWheelView wheelView;
    public CircleScaleView circleScaleView;

    /**
     * Supplies the image display matrix, display rect and crop bottom, and receives pan and zoom
     * touches. The draw methods call getMatrix on it without a null check.
     */
    public CropTransformer transformHelper2;

    /**
     * The index order LT, RT, LB, RB is relied on everywhere: 0 and 3 are the opposite corners of
     * every clip rect, and getValues indexes 0, 2 and 5 as left, right and top/bottom.
     */
    public List<PointF> cropPoints = new ArrayList<>(); //4个角点：左上、右上、左下、右下

    /**
     * Four handle bitmaps in the same order as cropPoints; the width of the first one sets the
     * touch radius in findTouchedPoint.
     */
    public final List<Bitmap> frameBitmaps = new ArrayList<>();
    public final Paint linePaint = new Paint();
    public final Paint maskPaint = new Paint();
    /**
     * -1 means no corner is grabbed and touches pan the image; beginTouch sets it at the start of
     * each gesture.
     */
    public int selectedPoint = -1;
    /**
     * The shorter side of the frame may not shrink below this; constrainDelta scales it up for the
     * longer side by the active ratio.
     */
    public final float minCropSize = ScreenUtils.dpToPx(100);
    public CropRatio ratio = CropRatio.FREE;
    /**
     * Set only when a down lands off every corner and a transformer exists; pointerUp clears it,
     * so touchMove stops panning after a second finger lifts.
     */
    public boolean dragStarted;

    /**
     * Drawn in mode 2 when all correction values are zero; recycle() also recycles it, so it is
     * owned here once passed to setBitmap.
     */
    public Bitmap sourceBitmap; //原图
    public Bitmap blurredBitmap; //原图模糊
    public Bitmap clearBitmap; //原图 翻转 透视

    /**
     * Reused by notifyCropChanged and applyRatio. Listeners receive this same array, and the next
     * notification overwrites it.
     */
    public final float[] tempCenter = new float[2];//缓存数组
    public final RectF clipRect = new RectF();
    public final Path clipPath = new Path();
    /**
     * Cleared while a corner is dragged. drawBackground then skips the blurred image and
     * drawClearContent stops clipping, so the whole clear image shows under the frame.
     */
    public boolean imageVisible = true;

    //裁剪参数
    public float contentWidth, contentHeight;
    /**
     * Passed to WarpCache.warpImage; if any of them is non-zero, mode 2 draws the warped image
     * instead of sourceBitmap.
     */
    public float correctY, correctX, correctZ;
    /**
     * Degrees; whether it is a multiple of 180 decides which bitmap axis a horizontal or vertical
     * flip mirrors.
     */
    public int angle;
    /**
     * Flip state already baked into blurredBitmap and clearBitmap; applyInfo compares against it
     * so only the axes that differ are flipped again.
     */
    public boolean flipped;
    public boolean vFlipped;
    public boolean autoFill = true;
    /**
     * Scratch matrix for flipping only; the draw methods build local matrices with the same name.
     */
    public final Matrix imageMatrix = new Matrix();
    /**
     * Copy of the initial corners from setBitmap, used by isCropChanged and as the fallback when
     * restoring saved points.
     */
    public List<PointF> originalPoints = new ArrayList<>();
    /**
     * Where the image sits in the view. Within this class it is set only in setBitmap. Each draw
     * method scales its bitmap to this width, so bitmaps with different pixel sizes land in the
     * same place.
     */
    public final RectF cropRect = new RectF();
    /**
     * -1 until setCurrentMode runs; onDraw draws nothing for -1. The onDraw comments name 0 crop,
     * 1 rotate and 2 correction, and corners can only be grabbed in mode 0.
     */
    public int mode = -1;
    /**
     * The most recently started corner animation, kept so applyInfo can jump it to its end.
     */
    private ValueAnimator cornerAnimator;

    public final void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_crop_control_content_view, this);
        contentLayout = findViewById(R.id.fl_crop_content);
        correctContainer = findViewById(R.id.ll_crop_correct_container);
        rotateContainer = findViewById(R.id.ll_crop_rotate_container);
        scrollView = findViewById(R.id.sv_crop_scroll_view);
        wheelView = findViewById(R.id.cropWheelView);
        circleScaleView = findViewById(R.id.crop_circle_scale_view);

        // Skipped on the constructor path because transformHelper2 is still null there.
        if (transformHelper2 != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
            layoutParams.height = ScreenUtils.dpToPx(80);
            layoutParams.topToTop = 0;
            layoutParams.topMargin = (int) (transformHelper2.getCropBottom());
        }
    }

    // 点击事件 按下
    @Override
    public boolean touchDown(MotionEvent event) {
        // A corner is picked before the mode check, so selectedPoint is refreshed at the start of
        // every gesture.
        beginTouch(event);
        imageVisible = selectedPoint == -1;
        // In correction mode this returns before touching is set and before the transformer sees
        // the down event, so no pan starts.
        if (mode == 2) {
            return false;
        }
        touching = true;
        // The transformer only receives the down event when no corner was hit, so a corner drag
        // never pans the image too.
        if (selectedPoint == -1) {
            if (transformHelper2 != null) {
                dragStarted = true;
                transformHelper2.onTouchDown(event);
            }
        }
        return true;
    }

    // 触摸拖动
    @Override
    public void touchMove(MotionEvent event) {
        // moveCorner still runs on a pan; with no corner selected it only updates lastX/lastY and
        // redraws.
        if (selectedPoint == -1 && transformHelper2 != null && dragStarted) {
            transformHelper2.onTouchMove(event);
        }
        moveCorner(event);
    }

    // 多指按下
    @Override
    public void pointerDown(MotionEvent event) {
        if (transformHelper2 != null) {
            transformHelper2.onSecondPointerDown(event);
        }
    }

    // 多指拖动
    @Override
    public void twoPointerMove(MotionEvent event) {
        // Two-finger moves skip the dragStarted check and go straight to the transformer unless a
        // corner is held.
        if (transformHelper2 != null && selectedPoint == -1) {
            transformHelper2.onTouchMove(event);
        }
        invalidate();
    }

    // 多指松开
    @Override
    public void pointerUp(MotionEvent event) {
        dragStarted = false;
    }

    // 松开事件 抬起
    public boolean touching = false;

    @Override
    public void touchUp(MotionEvent event) {
        // Clearing this hides the inner third lines on the next draw unless forceNotDrawLine is
        // set.
        touching = false;
        if (selectedPoint == -1) {
            if (transformHelper2 != null) {
                // A pan or zoom ends with the transformer's 300 ms reset; a corner drag instead
                // ends in endTouch through fitCropToRatio.
                transformHelper2.resetAnimated(300);
            }
        }
        endTouch(event);
    }

    // 触摸有效范围：角标图宽度的倍数
    private final static int TOUCH_OFFSET = 2;

    public final int findTouchedPoint(MotionEvent event) {
        // Corners can only be grabbed in mode 0, and only after setBitmap has loaded the handle
        // bitmaps.
        if (frameBitmaps.isEmpty() || mode != 0) {
            return -1;
        }
        // The first corner within range wins in order LT, RT, LB, RB, so on a small frame where
        // the radii overlap, the lower index is chosen.
        for (int i = 0; i < cropPoints.size(); i++) {
            float distance = GeometryUtil.distanceBetween(new PointF(event.getX(), event.getY()), cropPoints.get(i));
            if (distance < frameBitmaps.get(0).getWidth() * TOUCH_OFFSET) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a mirror matrix from scratch and rebuilds both displayed bitmaps with it. When angle
     * is an odd multiple of 90, the axes swap: a horizontal flip at 90 degrees becomes
     * postScale(1, -1). Flipping both axes gives (-1, -1) at any angle.
     */
    public void flipBitmap(boolean horizFlip, boolean vertFlip) {
        if (BitmapUtil.isBitmapValid(blurredBitmap)) {
            imageMatrix.reset();
            if (horizFlip) {
                if (angle % 180 == 0) {
                    imageMatrix.postScale(-1, 1);
                } else {
                    imageMatrix.postScale(1, -1);
                }
            }
            if (vertFlip) {
                if (angle % 180 == 0) {
                    imageMatrix.postScale(1, -1);
                } else {
                    imageMatrix.postScale(-1, 1);
                }
            }

            Bitmap flippedBitmap = Bitmap.createBitmap(blurredBitmap, 0, 0, blurredBitmap.getWidth(), blurredBitmap.getHeight(), imageMatrix, true);
            // The previous bitmaps are recycled as soon as the flipped copies exist, so any other
            // holder of them must not draw them afterwards.
            BitmapUtil.recycleBitmap(blurredBitmap);
            blurredBitmap = flippedBitmap;
            Bitmap flippedClear = Bitmap.createBitmap(clearBitmap, 0, 0, clearBitmap.getWidth(), clearBitmap.getHeight(), imageMatrix, true);
            BitmapUtil.recycleBitmap(clearBitmap);
            clearBitmap = flippedClear;
        }
    }


    /**
     * The argument shadows the field, and the listener receives this relative angle. The angle
     * field is not updated here; applyInfo sets it after calling this.
     */
    public void rotateBy(int angle) {
        if (cropPoints.isEmpty()) {
            return;
        }
        PointF leftTop = cropPoints.get(0);
        PointF rightTop = cropPoints.get(1);
        PointF leftBottom = cropPoints.get(2);
        PointF rightBottom = cropPoints.get(3);

        float displayRatio = contentWidth / contentHeight;
        float cropRatio = (rightTop.x - leftTop.x) / (leftBottom.y - leftTop.y);
        // Rotating by a quarter turn swaps the frame's width and height, so the ratio is inverted
        // before fitting. With content 1000x1500 and a frame 800 wide and 400 tall, the inverted
        // ratio 0.5 is below 0.667, so the new frame is 750x1500 and horizOffset is 125.
        cropRatio = 1f / cropRatio;
        float horizOffset = 0;
        float vertOffset = 0;
        if (cropRatio > displayRatio) {
            float displayHeight = contentWidth / cropRatio;
            vertOffset = (contentHeight - displayHeight) / 2;
        } else {
            float displayWidth = contentHeight * cropRatio;
            horizOffset = (contentWidth - displayWidth) / 2;
        }

        // {dx1,dy1,dx2,dy2,dx3,dy3,dx4,dy4}
        float[] delta = computeCornerBounds(horizOffset, vertOffset);
        float oldArea = (rightTop.x - leftTop.x) * (leftBottom.y - leftTop.y);
        float newArea = (contentWidth - 2 * horizOffset) * (contentHeight - 2 * vertOffset);
        // The linear zoom that matches the area change. In the example above, the old area is
        // 320000 and the new one 1125000, so scale is about 1.875.
        float scale = (float) Math.sqrt(newArea / oldArea);

        // leftTop.x - delta[0] equals the target left edge, because delta holds current minus
        // target.
        notifyCropChanged(scale, angle, leftTop.x - delta[0], leftTop.y - delta[1], contentWidth - 2 * horizOffset, contentHeight - 2 * vertOffset);
        // 以动画形式开始裁剪
        animateToPoints(delta);
    }

    /**
     * The center comes from the corners at call time, before any animation moves them: LT.x and
     * RT.x give x, LT.y and LB.y give y.
     */
    public final void notifyCropChanged(float scale, float angle, float offsetX, float offsetY, float width, float height) {
        if (cropListener != null && !cropPoints.isEmpty()) {
            float[] values = getValues();
            tempCenter[0] = (values[0] + values[2]) / 2;
            tempCenter[1] = (values[5] + values[1]) / 2;
            cropListener.onCropChanged(tempCenter, scale, angle, offsetX, offsetY, width, height);
        }
    }

    public final void drawBackground(Canvas canvas) {
        canvas.drawColor(Color.argb(255, 242, 242, 242));//背景色 #f2f2f2
        canvas.save();
        clipPath.reset();
        // Corners 0 and 3 span the frame; clipping with DIFFERENCE leaves only the area outside it
        // drawable.
        clipRect.set(cropPoints.get(0).x, cropPoints.get(0).y, cropPoints.get(3).x, cropPoints.get(3).y);
        clipPath.addRect(clipRect, Path.Direction.CCW);
        canvas.clipPath(clipPath, Region.Op.DIFFERENCE);

        if (BitmapUtil.isBitmapValid(blurredBitmap) && imageVisible) {
            float width = cropRect.width();
            float height = cropRect.height();
            float translateX = cropRect.left;
            float translateY = cropRect.top;
            // Only the width sets the scale, so the height follows the bitmap's own aspect; this
            // is the same mapping drawClearContent and drawCropContent use.
            float scale = width / blurredBitmap.getWidth();
            Matrix imageMatrix = new Matrix();
            imageMatrix.postScale(scale, scale, 0, 0);
            imageMatrix.postTranslate(translateX, translateY);
            imageMatrix.postConcat(transformHelper2.getMatrix());
            canvas.drawBitmap(blurredBitmap, imageMatrix, null);
        }
        canvas.restore();
    }

    public final void drawCornerHandles(Canvas canvas) {
        // Each handle's outer corner sticks 3.5 dp out past its crop point, and the bitmap extends
        // inward. Handles 1 to 3 subtract the bitmap width or height so they grow toward the
        // frame.
        float offset = ScreenUtils.dpToPx(3.5f);
        for (int i = 0; i < cropPoints.size(); i++) {
            PointF pt = cropPoints.get(i);

            // Needs a handle bitmap for every corner; onDraw returns early when the list is empty.
            Bitmap bitmap = frameBitmaps.get(i);
            if (i == 0) {
                canvas.drawBitmap(bitmap, pt.x - offset, pt.y - offset, linePaint);
            }
            if (i == 1) {
                canvas.drawBitmap(bitmap, pt.x - bitmap.getWidth() + offset, pt.y - offset, linePaint);
            }
            if (i == 2) {
                canvas.drawBitmap(bitmap, pt.x - offset, pt.y - bitmap.getHeight() + offset, linePaint);
            }
            if (i == 3) {
                canvas.drawBitmap(bitmap, pt.x - bitmap.getWidth() + offset, pt.y - bitmap.getHeight() + offset, linePaint);
            }
        }
    }

    public final void drawCropContent(Canvas canvas) {
        canvas.drawColor(Color.argb(255, 242, 242, 242));//背景色 #f2f2f2
        float width = cropRect.width();
        float height = cropRect.height();
        float translateX = cropRect.left;
        float translateY = cropRect.top;
        clipRect.set(translateX, translateY, translateX + width, translateY + height);
        // Any non-zero correction makes WarpCache produce a warped bitmap on every draw. If that
        // bitmap is invalid, only the background color is painted, and onDraw still adds the mask
        // and lines.
        if (correctZ != 0 || correctY != 0 || correctX != 0) {
            Bitmap originalBitmap = WarpCache.warpImage(correctX, correctY, correctZ, autoFill, false);
            if (!BitmapUtil.isBitmapValid(originalBitmap)) {
                return;
            }
            float scale = width / originalBitmap.getWidth();
            Matrix imageMatrix = new Matrix();
            imageMatrix.postScale(scale, scale, 0, 0);
            imageMatrix.postTranslate(translateX, translateY);
            imageMatrix.postConcat(transformHelper2.getMatrix());
            canvas.drawBitmap(originalBitmap, imageMatrix, null);
        } else {
            // With no correction, the unmodified source is drawn with the same cropRect-width
            // scaling and transformer matrix.
            float scale = width / sourceBitmap.getWidth();
            Matrix imageMatrix = new Matrix();
            imageMatrix.postScale(scale, scale, 0, 0);
            imageMatrix.postTranslate(translateX, translateY);
            imageMatrix.postConcat(transformHelper2.getMatrix());
            canvas.drawBitmap(sourceBitmap, imageMatrix, null);
        }
    }

    public final void drawClearContent(Canvas canvas) {
        canvas.save();
        clipPath.reset();
        clipRect.set(cropPoints.get(0).x, cropPoints.get(0).y, cropPoints.get(3).x, cropPoints.get(3).y);
        clipPath.addRect(clipRect, Path.Direction.CCW);
        // The clip is applied only while imageVisible is true; during a corner drag the clear
        // image is drawn over its full extent.
        if (imageVisible) {
            canvas.clipPath(clipPath, Region.Op.INTERSECT);
        }

        if (BitmapUtil.isBitmapValid(clearBitmap)) {
            float width = cropRect.width();
            float height = cropRect.height();
            float translateX = cropRect.left;
            float translateY = cropRect.top;
            float scale = width / clearBitmap.getWidth();
            Matrix imageMatrix = new Matrix();
            imageMatrix.postScale(scale, scale, 0, 0);
            imageMatrix.postTranslate(translateX, translateY);
            imageMatrix.postConcat(transformHelper2.getMatrix());
            canvas.drawBitmap(clearBitmap, imageMatrix, null);
        }
        canvas.restore();
    }

    public final void drawGridLines(Canvas canvas) {
        float left = cropPoints.get(0).x;
        float right = cropPoints.get(1).x;
        float top = cropPoints.get(0).y;
        float bottom = cropPoints.get(2).y;
        float cropW = right - left;
        // Spacing for the third lines: a 300 px wide frame starting at x=15 puts inner verticals
        // at 115 and 215.
        float DX = cropW / 3;
        float cropH = bottom - top;
        float DY = cropH / 3;

        float leftKuo = 3.0f;
        // In mode 0, touching or forceNotDrawLine draws four lines per axis: the outer two thick
        // and overhanging by 3 px, the inner two thin. Otherwise only the thick border is drawn.
        if (mode == 0) {    //三等分线
            if (touching || forceNotDrawLine) {
                for (int i = 0; i < 4; i++) {
                    if (i == 0 || i == 3) {
                        float offset = 3;
                        // linePaint's stroke width is changed for each line group and carries over
                        // to the next draw, so every branch sets it before drawing.
                        linePaint.setStrokeWidth(6);
                        float x = left + DX * i;
                        float y = top + DY * i;
                        canvas.drawLine(left - offset, y, right + offset, y, linePaint);
                        canvas.drawLine(x, top - offset, x, bottom + offset, linePaint);
                    } else {
                        linePaint.setStrokeWidth(2);
                        float x = left + DX * i;
                        float y = top + DY * i;
                        canvas.drawLine(left, y, right, y, linePaint);
                        canvas.drawLine(x, top, x, bottom, linePaint);
                    }
                }

            } else {
                float offset = 3;
                linePaint.setStrokeWidth(6);
                canvas.drawLine(left - offset, top, right + offset, top, linePaint);
                canvas.drawLine(left, top - offset, left, bottom + offset, linePaint);
                canvas.drawLine(left - offset, top + cropH, right + offset, top + cropH, linePaint);
                canvas.drawLine(left + cropW, top - offset, left + cropW, bottom + offset, linePaint);
            }
        } else {
            // Other modes always draw the thick border, overhanging by leftKuo, and add the two
            // inner lines per axis only while touching or forceNotDrawLine is true.
            linePaint.setStrokeWidth(6);
            canvas.drawLine(left - leftKuo, top, right + leftKuo, top, linePaint);
            canvas.drawLine(left, top - leftKuo, left, bottom + leftKuo, linePaint);
            canvas.drawLine(left - leftKuo, top + cropH, right + leftKuo, top + cropH, linePaint);
            canvas.drawLine(left + cropW, top - leftKuo, left + cropW, bottom + leftKuo, linePaint);

            if (touching || forceNotDrawLine) {
                for (int i = 1; i < 3; i++) {
                    float offset = 0;
                    linePaint.setStrokeWidth(2);
                    float x = left + DX * i;
                    float y = top + DY * i;
                    canvas.drawLine(left - offset, y, right + offset, y, linePaint);
                    canvas.drawLine(x, top - offset, x, bottom + offset, linePaint);
                }
            }
        }
    }

    /**
     * Darkens everything outside the frame with the translucent maskPaint set up in setBitmap,
     * then restores the clip for later layers.
     */
    public final void drawMask(Canvas canvas) {
        canvas.save();
        clipPath.reset();
        clipRect.set(cropPoints.get(0).x, cropPoints.get(0).y, cropPoints.get(3).x, cropPoints.get(3).y);
        clipPath.addRect(clipRect, Path.Direction.CCW);
        canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
        canvas.drawRect(0, 0, getWidth(), getHeight(), maskPaint);
        canvas.restore();
    }

    /**
     * The target is the content area inset by the margins and shifted by the left and top padding.
     * Right and bottom targets also add the left and top padding, because the content area starts
     * there. With contentWidth 1000, horizMargin 125 and padding 15, the left target is 140 and
     * the right is 890. The result is current minus target for each corner.
     */
    public final float[] computeCornerBounds(float horizMargin, float vertMargin) {
        float[] delta = new float[8];
        delta[0] = cropPoints.get(0).x - (horizMargin + CROP_PADDING_LEFT);
        delta[1] = cropPoints.get(0).y - (vertMargin + CROP_PADDING_TOP);
        delta[2] = cropPoints.get(1).x - (contentWidth - horizMargin + CROP_PADDING_LEFT);
        delta[3] = cropPoints.get(1).y - (vertMargin + CROP_PADDING_TOP);
        delta[4] = cropPoints.get(2).x - (horizMargin + CROP_PADDING_LEFT);
        delta[5] = cropPoints.get(2).y - (contentHeight - vertMargin + CROP_PADDING_TOP);
        delta[6] = cropPoints.get(3).x - (contentWidth - horizMargin + CROP_PADDING_LEFT);
        delta[7] = cropPoints.get(3).y - (contentHeight - vertMargin + CROP_PADDING_TOP);
        return delta;
    }

    public final void beginTouch(MotionEvent event) {
        // lastX and lastY hold the previous touch position; moveCorner turns each move into a step
        // from it.
        lastX = event.getX();
        lastY = event.getY();
        selectedPoint = findTouchedPoint(event);
    }

    public final void moveCorner(MotionEvent event) {
        if (selectedPoint != -1) {
            float dx = event.getX() - lastX;
            float dy = event.getY() - lastY;

            // The raw finger step is replaced by a bounded, ratio-shaped one before it is applied.
            float[] delta = constrainDelta(dx, dy);
            cropPoints.get(selectedPoint).x += delta[0];
            cropPoints.get(selectedPoint).y += delta[1];

            // Moves the two corners that share an edge with the dragged one, so the frame stays a
            // rectangle.
            adjustNeighborPoints();
        }
        // Updated even when no corner is selected, so a later move measures its step from the
        // latest event.
        lastX = event.getX();
        lastY = event.getY();
        invalidate();
    }

    public final void endTouch(MotionEvent event) {
        imageVisible = true;
        // Does nothing unless a corner was dragged in this gesture.
        fitCropToRatio();
        invalidate();
    }

    public void setBitmap(Bitmap src) {
        // Clears points and handles first, so calling this again rebuilds all frame state.
        frameBitmaps.clear();
        cropPoints.clear();
        originalPoints.clear();

        sourceBitmap = src;
        if (BitmapUtil.isBitmapValid(src)) {
            // 模糊图
            blurredBitmap = BitmapUtil.blurBitmap(App.appContext, src, 20);
            clearBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        }

        // Image and view sizes come from the inherited transformHelper, not from transformHelper2.
        float imgW = transformHelper.getImageWidth();
        float imgH = transformHelper.getImageHeight();
        float ratio = imgW / imgH;
        // FREE and ORIGINAL both start at the image's ratio.
        ratioValues[0] = ratio;
        ratioValues[1] = ratio;
        angle = 0;

        frameBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.crop_frame_left1));
        frameBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.crop_frame_right1));
        frameBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.crop_frame_left2));
        frameBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.crop_frame_right2));

        contentWidth = transformHelper.viewWidth - CROP_PADDING_LEFT - CROP_PADDING_RIGHT;
        contentHeight = transformHelper.viewHeight - CROP_PADDING_TOP - CROP_PADDING_BOTTOM;
        float left, top, right, bottom;

        // 按图片比例在内容区域内居中
        if (ratio > contentWidth / contentHeight) {
            float displayHeight = contentWidth / (imgW / imgH);
            left = 0;
            right = contentWidth;
            top = (contentHeight - displayHeight) / 2;
            bottom = contentHeight - top;
        } else {
            float displayWidth = contentHeight * (imgW / imgH);
            left = (contentWidth - displayWidth) / 2;
            right = contentWidth - left;
            top = 0;
            bottom = contentHeight;
        }

        // Added in the order LT, RT, LB, RB, matching frameBitmaps and every indexed access.
        cropPoints.add(new PointF(left + CROP_PADDING_LEFT, top + CROP_PADDING_TOP));
        cropPoints.add(new PointF(right + CROP_PADDING_LEFT, top + CROP_PADDING_TOP));
        cropPoints.add(new PointF(left + CROP_PADDING_LEFT, bottom + CROP_PADDING_TOP));
        cropPoints.add(new PointF(right + CROP_PADDING_LEFT, bottom + CROP_PADDING_TOP));
        cropRect.set(left + CROP_PADDING_LEFT, top + CROP_PADDING_TOP, right + CROP_PADDING_LEFT, bottom + CROP_PADDING_TOP);

        for (PointF point : cropPoints) {
            // New PointF objects, so later drags do not change the snapshot.
            originalPoints.add(new PointF(point.x, point.y));
        }

        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2);

        maskPaint.setColor(Color.parseColor("#80000000"));
        maskPaint.setAntiAlias(true);
        maskPaint.setStyle(Paint.Style.FILL);

        if (cropListener != null) {
            float[] values = getValues();
            // values[2]-values[0] is RT.x minus LT.x, and values[5]-values[1] is LB.y minus LT.y.
            cropListener.onCropSizeChanged((int) (values[2] - values[0]), (int) (values[5] - values[1]));
        }

        invalidate();
    }

    public final float[] constrainDelta(float dx, float dy) {
        PointF lt = cropPoints.get(0);
        PointF rt = cropPoints.get(1);
        PointF lb = cropPoints.get(2);
        PointF rb = cropPoints.get(3);

        // Works in three stages: shape the step to the ratio, clamp it per corner, then, for a
        // fixed ratio, reshape it so clamping keeps the ratio. A zero dy counts as positive for
        // direction.
        float unitDx = (dx < 0) ? -1 : 1;
        float unitDy = (dy < 0) ? -1 : 1;
        float dLenght = (float) Math.sqrt(dx * dx + dy * dy);
        // Scaled by 0.707 so that a diagonal step of this length moves the frame about as far as
        // the finger moved.
        dLenght *= 0.707f;

        //非自由比例时，按比例换算位移
        float ratioData = ratioValues[ratio.ordinal()];
        // For fixed ratios the step becomes diagonal, with width to height equal to the ratio. For
        // LT and RB, dx and dy share a sign; for RT and LB, they have opposite signs. A purely
        // horizontal drag gives Infinity and takes the second branch. For 1:1 and a drag of (10,
        // 4), dLenght is 7.61, so the step is (7.61, 7.61).
        if (ratio != CropRatio.FREE) {
            if (Math.abs(dx) / Math.abs(dy) < ratioData) {
                dy = unitDy * Math.abs(dLenght / ratioData);
                if (selectedPoint == 0 || selectedPoint == 3) {     //左上右下
                    dx = Math.abs(dLenght);
                    if (dy <= 0) {
                        dx = -dx;
                    }
                } else {     //右上左下
                    dx = Math.abs(dLenght);
                    if (dy > 0) {
                        dx = -dx;
                    }
                }
            } else {
                dx = Math.abs(dLenght * ratioData) * unitDx;
                if (selectedPoint == 0 || selectedPoint == 3) {     //左上右下
                    dy = Math.abs(dLenght);
                    if (dx <= 0) {
                        dy = -dy;
                    }
                } else {     //右上左下
                    dy = Math.abs(dLenght);
                    if (dx > 0) {
                        dy = -dy;
                    }
                }
            }
        }
        RectF displayRect = transformHelper2.getDisplayRect();

        // The ratio-scaled limit keeps the shorter side at or above minCropSize. With 16:9 and a
        // 300 px minimum, the width limit is 533 and the height limit is 300. FREE uses the image
        // ratio from entry 0.
        float minRadioValue = 1;//宽高比>=1
        float minRadioLimitWidth = minCropSize;
        if (ratioData >= minRadioValue) {
            minRadioLimitWidth *= ratioData;
        }

        float minRadioValue2 = 1;//宽高比<1
        float minRadioLimitHeight = minCropSize;
        if (ratioData < minRadioValue2) {
            minRadioLimitHeight /= ratioData;
        }

        // Each corner is clamped in turn for minimum size, the image's display rect, and the
        // padding insets. A later clamp overrides an earlier one on the same axis.
        switch (selectedPoint) {
            case 0:     //左上，右上，左下
                if (rt.x - (lt.x + dx) < minRadioLimitWidth) {  //最小宽
                    dx = rt.x - minRadioLimitWidth - lt.x;  //newW不能小于最小选区
                }
                if (lb.y - (lt.y + dy) < minRadioLimitHeight) { //最小高
                    dy = lb.y - minRadioLimitHeight - lt.y;
                }
                if (lt.x + dx < displayRect.left) {
                    dx = displayRect.left - lt.x;
                }
                if (lt.y + dy < displayRect.top) {
                    dy = displayRect.top - lt.y;
                }
                if (lt.x + dx < CROP_PADDING_LEFT) {
                    dx = CROP_PADDING_LEFT - lt.x;
                }
                if (lt.y + dy < CROP_PADDING_TOP) {
                    dy = CROP_PADDING_TOP - lt.y;
                }
                break;
            case 1:         //右上，左上，右下
                if (rt.x + dx - lt.x < minRadioLimitWidth) {
                    dx = lt.x + minRadioLimitWidth - rt.x;
                }
                if (lb.y - (rt.y + dy) < minRadioLimitHeight) {
                    dy = lb.y - minRadioLimitHeight - rt.y;
                }
                if (rt.x + dx > displayRect.right) {
                    dx = displayRect.right - rt.x;
                }
                if (rt.y + dy < displayRect.top) {
                    dy = displayRect.top - rt.y;
                }
                if (rt.x + dx > getWidth() - CROP_PADDING_RIGHT) {
                    dx = getWidth() - CROP_PADDING_RIGHT - rt.x;
                }
                if (rt.y + dy < CROP_PADDING_TOP) {
                    dy = CROP_PADDING_TOP - rt.y;
                }
                break;
            case 2:         //左下，右下，左上
                if (rb.x - (lb.x + dx) < minRadioLimitWidth) {
                    dx = rb.x - minRadioLimitWidth - lb.x;
                }
                if (lb.y + dy - lt.y < minRadioLimitHeight) {
                    dy = lt.y + minRadioLimitHeight - lb.y;
                }
                if (lb.x + dx < displayRect.left) {
                    dx = displayRect.left - lb.x;
                }
                if (lb.y + dy > displayRect.bottom) {
                    dy = displayRect.bottom - lb.y;
                }
                if (lb.x + dx < CROP_PADDING_LEFT) {
                    dx = CROP_PADDING_LEFT - lb.x;
                }
                if (lb.y + dy > getHeight() - CROP_PADDING_BOTTOM) {
                    dy = getHeight() - CROP_PADDING_BOTTOM - lb.y;
                }
                break;
            case 3:         //右下,左下，右上
                if (rb.x + dx - lb.x < minRadioLimitWidth) {
                    dx = lb.x + minRadioLimitWidth - rb.x;
                }
                if (rb.y + dy - rt.y < minRadioLimitHeight) {
                    dy = rt.y + minRadioLimitHeight - rb.y;
                }
                if (rb.x + dx > displayRect.right) {
                    dx = displayRect.right - rb.x;
                }
                if (rb.y + dy > displayRect.bottom) {
                    dy = displayRect.bottom - rb.y;
                }
                if (rb.x + dx > getWidth() - CROP_PADDING_RIGHT) {
                    dx = getWidth() - CROP_PADDING_RIGHT - rb.x;
                }
                if (rb.y + dy > getHeight() - CROP_PADDING_BOTTOM) {
                    dy = getHeight() - CROP_PADDING_BOTTOM - rb.y;
                }
                break;
        }

        // With a fixed ratio, a step that clamping zeroed on either axis is dropped completely. A
        // FREE step is returned as clamped.
        if (dx != 0 && dy != 0 || ratio == CropRatio.FREE) {
        } else {
            return new float[]{0.0f, 0.0f};
        }

        if (ratio != CropRatio.FREE) {
            // The axis that clamping left relatively too large is recomputed from the other, with
            // the same sign rules as stage one. The recomputed magnitude is never larger than its
            // clamped value, so the bounds still hold.
            if (Math.abs(dx) / Math.abs(dy) > ratioData) {
                dLenght = dy * ratioData;
                if (selectedPoint == 0 || selectedPoint == 3) {     //左上右下
                    if (dy > 0) {     //向下拉伸
                        dx = Math.abs(dLenght);
                    } else {
                        dx = -Math.abs(dLenght);
                    }
                } else {     //右上左下
                    if (dy > 0) {     //向下拉伸
                        dx = -Math.abs(dLenght);
                    } else {
                        dx = Math.abs(dLenght);
                    }
                }
            } else {
                dLenght = dx / ratioData;
                if (selectedPoint == 0 || selectedPoint == 3) {     //左上右下
                    if (dx > 0) {     //向右拉伸
                        dy = Math.abs(dLenght);
                    } else {
                        dy = -Math.abs(dLenght);
                    }
                } else {     //右上左下
                    if (dx > 0) {     //向右拉伸
                        dy = -Math.abs(dLenght);
                    } else {
                        dy = Math.abs(dLenght);
                    }
                }
            }
        }

        return new float[]{dx, dy};
    }

    public boolean isCropChanged() {
        // Returns false when either list is empty. originalPoints must hold at least as many
        // points as cropPoints.
        if (!cropPoints.isEmpty() && !originalPoints.isEmpty()) {
            for (int i = 0; i < cropPoints.size(); i++) {
                PointF pt = cropPoints.get(i);
                PointF ptt = originalPoints.get(i);
                //相差1个像素点以内的，就认为没有改变
                if (Math.abs(pt.x - ptt.x) >= 1 || Math.abs(pt.y - ptt.y) >= 1) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }


    /**
     * Also recycles the bitmap passed to setBitmap. Clearing frameBitmaps makes onDraw return
     * early until setBitmap runs again; cropPoints are kept.
     */
    @Override
    public void recycle() {
        BitmapUtil.recycleBitmap(blurredBitmap);
        BitmapUtil.recycleBitmap(sourceBitmap);
        BitmapUtil.recycleBitmap(clearBitmap);
        for (Bitmap bitmap : frameBitmaps) {
            BitmapUtil.recycleBitmap(bitmap);
        }
        resetState();
        frameBitmaps.clear();
    }

    /**
     * Resets only the edit parameters; points, bitmaps, mode, autoFill and rotationAngle stay as
     * they are.
     */
    public void resetState() {
        angle = 0;
        flipped = false;
        vFlipped = false;
        correctX = 0.0f;
        correctY = 0.0f;
        correctZ = 0.0f;
        ratio = CropRatio.FREE;
    }

    public final void animateToPoints(float[] delta) {
        // Start positions are copied here, because the update listener rewrites cropPoints on
        // every frame.
        float[] oldValues = new float[8];
        for (int i = 0; i < cropPoints.size(); i++) {
            oldValues[2 * i] = cropPoints.get(i).x;
            oldValues[2 * i + 1] = cropPoints.get(i).y;
        }

        // Runs from 0 to 100 over 300 ms and slows toward the end; a value of 100 puts each corner
        // exactly at start minus delta.
        ValueAnimator animatorMove = ValueAnimator.ofFloat(0, 100);
        animatorMove.setInterpolator(new DecelerateInterpolator());
        animatorMove.setDuration(300);
        animatorMove.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorMove.addUpdateListener(animation -> {
            animatePoints(delta, oldValues, animation);
        });
        cornerAnimator = animatorMove;
        animatorMove.start();
    }

    /**
     * Each frame sets a corner to start minus delta scaled by the percentage. With a delta x of
     * 40, the x offset is 20 at value 50 and 40 at the end.
     */
    private void animatePoints(float[] delta, float[] oldValues, ValueAnimator a) {
        float dPercent = (float) a.getAnimatedValue();
        for (int i = 0; i < delta.length / 2; i++) {
            float dx = delta[2 * i] * dPercent / 100;
            float dy = delta[2 * i + 1] * dPercent / 100;
            cropPoints.get(i).x = oldValues[2 * i] - dx;
            cropPoints.get(i).y = oldValues[2 * i + 1] - dy;
            invalidate();
        }
    }

    public void applyCorrection(RoundCropInfo info) {
        try {
            Bitmap srcWarped = WarpCache.warpImage(info.correctX, info.correctY, info.correctZ, info.autoFill, true);
            if (!BitmapUtil.isBitmapValid(srcWarped)) {
                return;
            }

            Bitmap outBitmapfinal = srcWarped.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvoutBitmap = new Canvas(outBitmapfinal);
            // The blurred backdrop is zoomed about the image center by 1 plus 0.4 times the
            // absolute Z correction, so a correctZ of 0.5 gives 1.2. The clear copy stays
            // unzoomed.
            float zoom = 1.0f + 0.4f * Math.abs(info.correctZ);
            Matrix ZoomMatrix = new Matrix();
            ZoomMatrix.postScale(zoom, zoom, srcWarped.getWidth() / 2.0f, srcWarped.getHeight() / 2.0f);
            Paint itemPaint = new Paint();
            itemPaint.setAntiAlias(true);
            canvoutBitmap.drawBitmap(srcWarped, ZoomMatrix, itemPaint);

            blurredBitmap = BitmapUtil.blurBitmap(App.appContext, outBitmapfinal, 20);
            clearBitmap = srcWarped.copy(Bitmap.Config.ARGB_8888, true);
            imageMatrix.reset();
            // Reapplies the current flip state, which applyInfo sets before calling this, using
            // the same angle-dependent axis choice as flipBitmap. clearBitmap is run through the
            // matrix even when it is the identity.
            if (flipped || vFlipped) {
                if (flipped) {
                    if (angle % 180 == 0) {
                        imageMatrix.postScale(-1, 1);
                    } else {
                        imageMatrix.postScale(1, -1);
                    }
                }
                if (vFlipped) {
                    if (angle % 180 == 0) {
                        imageMatrix.postScale(1, -1);
                    } else {
                        imageMatrix.postScale(-1, 1);
                    }
                }
                blurredBitmap = Bitmap.createBitmap(blurredBitmap, 0, 0, blurredBitmap.getWidth(), blurredBitmap.getHeight(), imageMatrix, true);
            }
            clearBitmap = Bitmap.createBitmap(clearBitmap, 0, 0, clearBitmap.getWidth(), clearBitmap.getHeight(), imageMatrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }
    }

    public Bitmap getResultBitmap() {
       if (!BitmapUtil.isBitmapValid(clearBitmap)) {
           return null;
       }
        PointF leftTop = cropPoints.get(0);
        PointF rightTop = cropPoints.get(1);
        PointF rightBottom = cropPoints.get(3);
        // Bitmap pixels per view pixel. A 3000 px wide clearBitmap on a 1000 px wide cropRect
        // gives a scale of 3.
        float scale = clearBitmap.getWidth() / cropRect.width();
        // Redraws the on-screen mapping at bitmap resolution: the canvas is the view size times
        // scale, and the matrix is the display mapping followed by a final scale-up.
        Bitmap output = Bitmap.createBitmap((int) (scale * transformHelper.viewWidth), (int) (scale * transformHelper.viewHeight), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float translateX = cropRect.left;
        float translateY = cropRect.top;
        Matrix imageMatrix = new Matrix();
        imageMatrix.postScale(1 / scale, 1 / scale, 0, 0);
        imageMatrix.postTranslate(translateX, translateY);
        imageMatrix.postConcat(transformHelper2.getMatrix());
        imageMatrix.postScale(scale, scale);
        canvas.drawBitmap(clearBitmap, imageMatrix, null);
        // Cuts the frame rect at the same scale. With scale 3, a corner at (115, 400) starts the
        // cut at (345, 1200). The full-size intermediate is recycled once the crop exists.
        Bitmap result = Bitmap.createBitmap(output, Math.round(leftTop.x * scale), Math.round(leftTop.y * scale), Math.round((rightTop.x - leftTop.x) * scale), Math.round((rightBottom.y - leftTop.y) * scale));
        output.recycle();
        return result;
    }

    public void applyInfo(RoundCropInfo info, boolean restore) {
        if (info == null) {
            return;
        }
        // info.freeRatio goes into entry 1, the ORIGINAL slot.
        ratioValues[1] = info.freeRatio;
        if (ratio.ordinal() != info.ratioIndex && !restore) {
            // The ratio change runs before the rotation because rotateBy reads the current frame
            // size. Ending the ratio animation first makes its corners final, so rotateBy starts
            // from the fitted frame.
            applyRatio(CropRatio.values()[info.ratioIndex]);
            if (angle != info.angle && cornerAnimator != null) {
                cornerAnimator.end();
            }
        }

        // 旋转角度
        if (angle != info.angle && !restore) {
            rotateBy(info.angle - angle);
        }
        // ratioIndex must be between 0 and 11, or indexing values() throws.
        ratio = CropRatio.values()[info.ratioIndex];
        correctZ = info.correctZ;
        correctX = info.correctX;
        correctY = info.correctY;
        angle = info.angle;
        rotationAngle = info.rotation;
        autoFill = info.autoFill;
        boolean checkH = flipped != info.flip;
        boolean checkV = vFlipped != info.vFlip;
        // info.restore is a separate flag from the restore argument. When it is set, both bitmaps
        // are rebuilt from the warp with the saved flips and the flag is consumed. Otherwise only
        // the axes whose flip state differs are mirrored.
        if (info.restore) {
            flipped = info.flip;
            vFlipped = info.vFlip;
            applyCorrection(info);
            info.restore = false;
        } else if (checkH || checkV) {
            flipBitmap(checkH, checkV);
        }
        flipped = info.flip;
        vFlipped = info.vFlip;

        if (restore) {
            // Restoring replaces cropPoints with the list copyPointList returns for the saved
            // points, and falls back to originalPoints when that list is empty.
            cropPoints = info.copyPointList(info.pointFList);
            if (cropPoints.isEmpty()) {
                cropPoints = info.copyPointList(originalPoints);
            }
        }

        updateLayoutParams();
        invalidate();
    }

    public void updateLayoutParams() {
        // Pins the control container's top to the parent top, offset by
        // transformHelper2.getCropBottom(); transformHelper2 must already be set.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
        layoutParams.topToTop = 0;
        layoutParams.topMargin = (int) (transformHelper2.getCropBottom());
        contentLayout.setLayoutParams(layoutParams);
    }

    public void setForceNotDrawLine(boolean forceNotDrawLine) {
        // When true, drawGridLines draws the inner third lines even when no touch is active.
        this.forceNotDrawLine = forceNotDrawLine;
        invalidate();
    }

    public boolean forceNotDrawLine = false;

    // 裁剪框每次移动随指完成，自动回弹适应当前比例
    public final void fitCropToRatio() {
        // Runs only after a corner drag. cropRatio here is width over height, not inverted as in
        // rotateBy.
        if (selectedPoint == -1 || cropPoints.isEmpty()) {
            return;
        }
        float displayRatio = contentWidth / contentHeight;
        float cropWidth = cropPoints.get(1).x - cropPoints.get(0).x;
        float cropHeight = cropPoints.get(2).y - cropPoints.get(0).y;
        float cropRatio = cropWidth / cropHeight;
        float horizMargin = 0, vertMargin = 0;
        if (cropRatio > displayRatio) {
            float height = contentWidth / cropRatio;
            vertMargin = (contentHeight - height) / 2;
        } else {
            float width = contentHeight * cropRatio;
            horizMargin = (contentWidth - width) / 2;
        }

        float[] delta = computeCornerBounds(horizMargin, vertMargin);
        float dW = contentWidth - horizMargin * 2;
        float dH = contentHeight - vertMargin * 2;
        // The target keeps the frame's ratio, so both quotients agree up to rounding. With content
        // 1000x1400 and a 500x500 frame, vertMargin is 200 and scale is 2.
        float scale = Math.max(dW / cropWidth, dH / cropHeight);
        float rotate = 0;

        // The listener hears the target before the corners begin to animate toward it.
        notifyCropChanged(scale, rotate, cropPoints.get(0).x - delta[0], cropPoints.get(0).y - delta[1], dW, dH);
        animateToPoints(delta);
    }

    public final void applyRatio(CropRatio ratio) {
        if (cropPoints.isEmpty()){
            return;
        }
        // 设置裁剪宽高比
        float displayRatio = contentWidth / contentHeight;
        float cropRatio = ratioValues[ratio.ordinal()];
        float horizMargin = 0;
        float vertMargin = 0;

        if (cropRatio > displayRatio) {
            float displayHeight = contentWidth / cropRatio;
            vertMargin = (contentHeight - displayHeight) / 2;
        } else {
            float displayWidth = contentHeight * cropRatio;
            horizMargin = (contentWidth - displayWidth) / 2;
        }
        float[] delta = computeCornerBounds(horizMargin, vertMargin);
        // The corners have only just begun animating, so getValues below reads the frame's center
        // as it was before the ratio change.
        animateToPoints(delta);

        float scale = 1;
        RectF displayRect = transformHelper2.getDisplayRect();
        // 裁剪框原本中心点
        float[] values = getValues();
        tempCenter[0] = (values[0] + values[2]) / 2;
        tempCenter[1] = (values[5] + values[1]) / 2;

        float left = CROP_PADDING_LEFT + horizMargin;
        float right = CROP_PADDING_LEFT + contentWidth - horizMargin;
        // If the target edge lies outside the image's display rect, scale is the zoom about the
        // center that pushes the image edge out to it. With a center x of 500, a target left of 15
        // and a display left of 115, that is 485/385, about 1.26. The right check overrides the
        // left.
        if (left < displayRect.left) {
            float s = (tempCenter[0] - left) / (tempCenter[0] - displayRect.left);
            scale = s;
        }
        if (right > displayRect.right) {
            float s = (right - tempCenter[0]) / (displayRect.right - tempCenter[0]);
            scale = s;
        }

        float vScale = 1;
        // left and right are reused here for the target top and bottom; the larger of the
        // horizontal and vertical zooms is reported.
        left = CROP_PADDING_TOP + vertMargin;
        right = CROP_PADDING_TOP + contentHeight - vertMargin;
        if (left < displayRect.top) {
            float s = (tempCenter[1] - left) / (tempCenter[1] - displayRect.top);
            vScale = s;
        }
        if (right > displayRect.bottom) {
            float s = (right - tempCenter[1]) / (displayRect.bottom - tempCenter[1]);
            vScale = s;
        }
        scale = Math.max(scale, vScale);
        float rotate = 0;
        float width = contentWidth - 2 * horizMargin;
        float height = contentHeight - 2 * vertMargin;

        notifyCropChanged(scale, rotate, cropPoints.get(0).x - delta[0], cropPoints.get(0).y - delta[1], width, height);
    }



    /**
     * Flattens the corners into x0, y0 to x3, y3; slots for missing corners stay zero.
     */
    private float[] getValues() {
        float[] values = new float[8];
        for (int i = 0; i < cropPoints.size(); i++) {
            values[2 * i] = cropPoints.get(i).x;
            values[2 * i + 1] = cropPoints.get(i).y;
        }
        return values;
    }

    public final void adjustNeighborPoints() {
        PointF leftTop = cropPoints.get(0);
        PointF rightTop = cropPoints.get(1);
        PointF leftBottom = cropPoints.get(2);
        PointF rightBottom = cropPoints.get(3);

        // The corner opposite the dragged one stays fixed, and the two neighbors take the moved
        // coordinate on their shared edges.
        switch (selectedPoint) {
            case 0:
                rightTop.y = leftTop.y;
                leftBottom.x = leftTop.x;
                break;
            case 1:
                leftTop.y = rightTop.y;
                rightBottom.x = rightTop.x;
                break;
            case 2:
                leftTop.x = leftBottom.x;
                rightBottom.y = leftBottom.y;
                break;
            case 3:
                rightTop.x = rightBottom.x;
                leftBottom.y = rightBottom.y;
                break;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before setBitmap or after recycle, because the handle and point lists
        // are empty then.
        if (cropPoints.isEmpty() || frameBitmaps.isEmpty()) {
            return;
        }

        // Image layers come first, then the mask, with handles and lines on top; reordering would
        // hide them.
        if (mode == 2) {            // 校正
            drawCropContent(canvas);
            drawMask(canvas);
            drawGridLines(canvas);
        } else if (mode == 0) {     // 裁剪
            drawBackground(canvas);
            drawClearContent(canvas);
            drawMask(canvas);
            drawCornerHandles(canvas);
            drawGridLines(canvas);
        } else if (mode == 1) {     // 旋转
            drawBackground(canvas);
            drawClearContent(canvas);
            drawMask(canvas);
            drawGridLines(canvas);
        }

    }

    public void setOnCropListener(OnCropListener listener) {
        this.cropListener = listener;
    }

    public void setCropTransformHelper(CropTransformer transformHelper) {
        // Does not move the control container; updateLayoutParams or setCurrentMode does that.
        transformHelper2 = transformHelper;
    }

    public void setCurrentMode(int mode) {
        // Repeating the current mode does nothing, so visibility and layout change only when the
        // mode changes. A value other than 0, 1 or 2 keeps the previous visibility.
        if (this.mode == mode) {
            return;
        }
        this.mode = mode;
        if (this.mode == 0) {
            correctContainer.setVisibility(View.INVISIBLE);
            rotateContainer.setVisibility(View.INVISIBLE);
        } else if (this.mode == 1) {
            correctContainer.setVisibility(View.INVISIBLE);
            rotateContainer.setVisibility(View.VISIBLE);
        } else if (this.mode == 2) {
            correctContainer.setVisibility(View.VISIBLE);
            rotateContainer.setVisibility(View.INVISIBLE);
        }

        updateLayoutParams();
        invalidate();

    }

}
