/*
 * Runs a draggable slimming guide made of three bitmap lines and six handles: left, right, top,
 * bottom, a corner rotate/zoom handle and a centre dot. Nine matrices place the bitmaps and six
 * PointF anchors give the handle centres in view coordinates; every change moves both together,
 * and `rotation` holds the line angle. A touch down picks a handle in selectHandle, each move goes
 * to one drag method, and the first finger's release calls settleHandles, which animates anchors
 * back inside the transform rect. Bitmaps are decoded and laid out on the first onDraw through
 * initLayout and resetPoints, and recycled by resetControl on detach. getCurrentPos and setPos
 * save and restore the matrix values and anchors.
 */
package com.weltetec.xt.view.manual;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.util.BitmapUtil;

import app.util.ScreenUtils;
import app.geometry.GeometryUtils;

/**
 * Relies on the superclass for firstPoint, secondPoint, pointerIds, controlListener,
 * scaleAnimator, posInfo and the cancelAnimator, recycleBitmap, isPointMoved, onPointerMove and
 * animateRestore helpers.
 */
public class SlimLegsControlView extends SurfaceControlView {

    /**
     * Set when the first or second tracked pointer goes down. When both are set, ACTION_MOVE goes
     * to onPointerMove instead of a single-handle drag.
     */
    public boolean pointer1Down = false;
    public boolean pointer2Down = false;

    // 左右移动的小圆点
    public Bitmap leftButton;
    public Bitmap rightButton;
    // 用于拉伸的两个按钮
    public Bitmap upButton;
    public Bitmap downButton;
    // 用于右下角旋转的按钮
    public Bitmap zoomButton;
    // 处于中心的小圆点
    public Bitmap centreButton;
    // 左侧
    public Bitmap lineLeft;
    // 右侧
    public Bitmap lineRight;
    // 中间
    public Bitmap lineCenter;


    /**
     * 各button的半径
     */
    public float leftButtonRadius,
            zoomButtonRadius,
            centreButtonRadius;

    // 左右按钮到中心的距离
    public float leftLength,
            rightLength;

    /**
     * Distance from centerTop to centerBottom. It is measured again at each first-pointer down and
     * after each vertical drag, and dragTopHandle and dragBottomHandle keep their target length
     * between 240 and 1.5 times viewHeight.
     */
    public float verticalLength;

    /*
        leftButton中心指向rightButton中心的角度
     */
    public float rotation;

    // 可移动范围
    public RectF transformRect;

    /**
     * selectHandle sets one flag per gesture. settleHandles reads them on first-pointer up before
     * they are cleared, and a second pointer down or ACTION_CANCEL clears them all.
     */
    public boolean
            draggingLeft = false,
            draggingRight = false,
            draggingTop = false,
            draggingBottom = false,
            draggingRotate = false,
            draggingCenter = false;

    // 位置对应的matrix
    public Matrix[] matrices;
    /**
     * Scratch matrix that rotateAll resets before each use to rotate the anchor points.
     */
    public Matrix tempMatrix;

    /**
     * Settle animations created by the animate methods. Grabbing the matching handle cancels its
     * animator, so a running pull-back does not fight a new drag.
     */
    public ValueAnimator centerAnimator,
            rotateAnimator,
            leftAnimator,
            rightAnimator,
            topAnimator,
            bottomAnimator;

    /**
     * Handle centres in view coordinates. centerRotate sits at the right end of the bottom edge
     * and follows both the right handle and the bottom stretch.
     */
    public PointF
            center,
            centerLeft,
            centerTop,
            centerRight,
            centerBottom,
            centerRotate;

    /**
     * Makes initLayout run once, on the first onDraw, when the view's real size is known.
     */
    public boolean hasLayout;

    /**
     * Snapshot taken at the end of layoutHandles, i.e. the default layout for the current view
     * size.
     */
    public SlimControlPos originalPos;

    public int viewWidth, viewHeight;

    public String controlTag;
    /**
     * Scratch point that holds the current finger position during dragRotateHandle.
     */
    public PointF touchPos = new PointF();

    /**
     * Reused by isTouchInside to hold the inverse of each handle matrix.
     */
    public Matrix invertMatrix = new Matrix();

    public boolean showGuidelines = true;

    // 是否只允许拖拽图标才能变换
    public boolean dragIconTransform = false;
    /**
     * Set only when a single-finger move actually reached a drag method. On release it is one
     * condition for calling onPointerUp.
     */
    public boolean moved;

    /**
     * Shared by every settle animator. When any pull-back finishes, the listener's onControlStart
     * is called; this takes the place of the onPointerUp call that onTouchEvent skips when a
     * settle animation started.
     */
    public final AnimatorListenerAdapter animEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (controlListener != null) {
                controlListener.onControlStart();
            }
        }
    };

    public SlimLegsControlView(Context context, PosInfo posInfo) {
        super(context, posInfo);
    }

    /**
     * Copies all nine matrices into separate 9-float arrays, so a saved position does not change
     * when the live matrices move.
     */
    private float[][] getMatricesValues() {
        float[][] vs = new float[matrices.length][9];
        for (int i = 0; i < matrices.length; i++) {
            matrices[i].getValues(vs[i]);
        }
        return vs;
    }

    /**
     * Expects at least matrices.length rows of nine values each, in the layout Matrix.getValues
     * produces.
     */
    private void setMatricesValues(float[][] vs) {
        for (int i = 0; i < matrices.length; i++) {
            matrices[i].setValues(vs[i]);
        }
    }

    /**
     * 沿旋转方向移动左侧按钮
     */
    public final void moveLeftHandle(float dis) {
        // Moves the anchor dis pixels along the left-to-right direction given by `rotation`, and
        // moves the left button (matrix 0) and left line (matrix 5) with it. For example, with
        // rotation 0 and dis -10, the handle moves 10 px to the left, away from the right handle.
        float vx = (float) Math.cos(rotation) * dis;
        float vy = dis * (float) Math.sin(rotation);
        centerLeft.offset(vx, vy);
        matrices[0].postTranslate(vx, vy);
        matrices[5].postTranslate(vx, vy);
        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    /**
     * 沿旋转方向移动右侧按钮
     */
    public final void moveRightHandle(float dis) {
        // Same projection as moveLeftHandle. It moves the right button (1), the rotate button (4)
        // and the right line (6), so the corner handle stays at the right end.
        float vx = (float) Math.cos(rotation) * dis;
        float vy = dis * (float) Math.sin(rotation);
        centerRight.offset(vx, vy);
        // 旋转按钮跟随右侧按钮移动
        centerRotate.offset(vx, vy);

        matrices[1].postTranslate(vx, vy);
        matrices[4].postTranslate(vx, vy);
        matrices[6].postTranslate(vx, vy);
        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    /**
     * 拉伸上侧：顶部按钮移动dis，中心和左右按钮移动一半
     */
    public final void stretchTop(float dis, float scale) {
        // The push direction is perpendicular to the lines (rotation + π/2); at rotation 0 that is
        // straight down, so positive dis moves the top downward. The top moves the full amount
        // while the centre and side handles move half, which keeps the centre midway between top
        // and bottom. The bottom and rotate handles do not move.
        float rot = rotation + (float) (Math.PI / 2);
        if (rot >= Math.PI * 2) {
            rot = (float) (rot - Math.PI * 2);
        }
        float vx = (float) Math.cos(rot) * dis;
        float vy = dis * (float) Math.sin(rot);
        center.offset(vx / 2, vy / 2);
        centerLeft.offset(vx / 2, vy / 2);
        centerRight.offset(vx / 2, vy / 2);
        centerTop.offset(vx, vy);

        matrices[0].postTranslate(vx / 2, vy / 2);
        matrices[1].postTranslate(vx / 2, vy / 2);
        matrices[8].postTranslate(vx / 2, vy / 2);
        matrices[2].postTranslate(vx, vy);

        // Line bitmaps also change length, so their matrices are rebuilt from the new anchors
        // rather than translated.
        updateLineMatrices(scale);

        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }


    /**
     * 判断按下的位置应该处理哪一个按钮的操作
     */
    public final void selectHandle() {
        // Tests the touch against the handles in a fixed order and stops at the first hit: centre
        // (with 10 px extra tolerance), rotate, left, right, top, bottom. The four edge handles
        // all use leftButtonRadius. A touch that hits nothing falls through to a centre drag, so
        // touching anywhere moves the whole control. Each branch cancels that handle's running
        // settle animation.
        if (Math.sqrt(Math.pow(firstPoint.x - center.x, 2) + Math.pow(firstPoint.y - center.y, 2))
                < centreButtonRadius + 10) {
            cancelAnimator(centerAnimator);
            draggingCenter = true;
        } else if (Math.sqrt(Math.pow(firstPoint.x - centerRotate.x, 2) + Math.pow(firstPoint.y - centerRotate.y, 2))
                < zoomButtonRadius) {
            cancelAnimator(rotateAnimator);
            draggingRotate = true;
        } else if (Math.sqrt(Math.pow(firstPoint.x - centerLeft.x, 2) + Math.pow(firstPoint.y - centerLeft.y, 2))
                < leftButtonRadius) {
            cancelAnimator(leftAnimator);
            draggingLeft = true;
            invalidate();
        } else if (Math.sqrt(Math.pow(firstPoint.x - centerRight.x, 2) + Math.pow(firstPoint.y - centerRight.y, 2))
                < leftButtonRadius) {
            cancelAnimator(rightAnimator);
            draggingRight = true;
            invalidate();
        } else if (Math.sqrt(Math.pow(firstPoint.x - centerTop.x, 2) + Math.pow(firstPoint.y - centerTop.y, 2))
                < leftButtonRadius) {
            cancelAnimator(topAnimator);
            draggingTop = true;
            invalidate();
        } else if (Math.sqrt(Math.pow(firstPoint.x - centerBottom.x, 2) + Math.pow(firstPoint.y - centerBottom.y, 2))
                < leftButtonRadius) {
            // 拖动底部button
            cancelAnimator(bottomAnimator);
            draggingBottom = true;
            invalidate();
        } else {
            // 拉拽四边形范围
            cancelAnimator(centerAnimator);
            draggingCenter = true;
        }
    }

    /**
     * 松手后把超出可移动范围的部分用动画拉回
     */
    public final boolean settleHandles() {
        // The bounds are inset by one button radius, so a settled button stays fully inside the
        // rect. Returns true if any pull-back animation started.
        RectF rect = getTransformRect();
        PointF lt = new PointF(rect.left + leftButtonRadius, rect.top + leftButtonRadius);
        PointF rt = new PointF(rect.right - leftButtonRadius, rect.top + leftButtonRadius);
        PointF rb = new PointF(rect.right - leftButtonRadius, rect.bottom - leftButtonRadius);
        PointF lb = new PointF(rect.left + leftButtonRadius, rect.bottom - leftButtonRadius);

        boolean animationStarted = false;
        if (draggingCenter) {
            animationStarted = animateCenterBack();
        } else if (draggingTop) {
            // A vertical drag moves both top and bottom, so both are checked; |= keeps the result
            // true if either one animates.
            animationStarted |= animateTop(lt, rt, rb, lb);
            animationStarted |= animateBottom(lt, rt, rb, lb);
        } else if (draggingBottom) {
            animationStarted |= animateBottom(lt, rt, rb, lb);
            animationStarted |= animateTop(lt, rt, rb, lb);
        } else if (draggingLeft) {
            animationStarted = animateLeft(lt, rt, rb, lb);
        } else if (draggingRight) {
            animationStarted = animateRight(lt, rt, rb, lb);
        }

        return animationStarted;
    }

    /**
     * 求两点连成的线段与四边形边线的交点，没有交点时返回p2
     */
    public final PointF findBoundaryIntersection(PointF lt, PointF rt, PointF rb, PointF lb, PointF p1, PointF p2) {
        // Edges are tested in the order top, right, bottom, left, and the first one the segment
        // crosses gives the result. Callers pass the centre as p1 and an anchor as p2, so the
        // result is where the line from the centre toward the handle leaves the quad. When no edge
        // is crossed, a new copy of p2 is returned, never p2 itself.
        PointF intersection = null;
        if (GeometryUtils.segmentsIntersect(lt, rt, p1, p2)) {
            intersection = GeometryUtils.intersection(lt, rt, p1, p2);
        } else if (GeometryUtils.segmentsIntersect(rt, rb, p1, p2)) {
            intersection = GeometryUtils.intersection(rt, rb, p1, p2);
        } else if (GeometryUtils.segmentsIntersect(rb, lb, p1, p2)) {
            intersection = GeometryUtils.intersection(rb, lb, p1, p2);
        } else if (GeometryUtils.segmentsIntersect(lb, lt, p1, p2)) {
            intersection = GeometryUtils.intersection(lb, lt, p1, p2);
        }
        if (intersection == null) {
            intersection = new PointF();
            intersection.set(p2);
        }
        return intersection;
    }

    /**
     * For matrix 0 rotated by θ, getRadian gives −θ, so this rotation turns the anchors back into
     * an unrotated frame. There it takes x from the left handle and y from the top handle to form
     * the top-left corner, rotates that corner back, and normalizes it. At rotation 0 the corner
     * is simply (centerLeft.x, centerTop.y).
     */
    public PointF getLeftCornerInView(Matrix matrix, float padH, float padV) {
        Matrix values = new Matrix();
        float degree = (float) Math.toDegrees(getRadian());
        values.postRotate(degree);

        float[] leftPoint = new float[]{centerLeft.x, centerLeft.y};
        float[] topPoint = new float[]{centerTop.x, centerTop.y};

        values.mapPoints(leftPoint);
        values.mapPoints(topPoint);

        float[] point = new float[]{leftPoint[0], topPoint[1]};
        values.reset();
        values.postRotate(-degree);
        values.mapPoints(point);

        PointF leftTopPoint = new PointF(point[0], point[1]);
        return normalizeToView(matrix, leftTopPoint, padH, padV);
    }

    /**
     * Mirrors getLeftCornerInView. It combines the right handle's x with the bottom handle's y in
     * the unrotated frame, which gives the bottom-right corner of the guide.
     */
    public PointF getRightCornerInView(Matrix matrix, float padH, float padV) {
        Matrix values = new Matrix();
        float degree = (float) Math.toDegrees(getRadian());
        values.postRotate(degree);

        float[] leftPoint = new float[]{centerRight.x, centerRight.y};
        float[] topPoint = new float[]{centerBottom.x, centerBottom.y};

        values.mapPoints(leftPoint);
        values.mapPoints(topPoint);

        float[] point = new float[]{leftPoint[0], topPoint[1]};
        values.reset();
        values.postRotate(-degree);
        values.mapPoints(point);

        PointF leftTopPoint = new PointF(point[0], point[1]);
        return normalizeToView(matrix, leftTopPoint, padH, padV);
    }

    /**
     * 针对Bitmap的大小，对button之间的间距重新布局
     */
    public final void layoutHandles() {
        float factor = viewWidth > viewHeight ? 5f : 4f;
        leftLength = (float) viewWidth / factor - lineLeft.getWidth();
        rightLength = (float) viewWidth / factor - lineRight.getWidth();

        center.set(viewWidth / 2f, viewHeight / 2f);

        centerBottom.set(center.x, center.y + lineCenter.getHeight() / 2f);
        centerTop.set(center.x, center.y - lineCenter.getHeight() / 2f);

        centerLeft.set(center.x - (float) viewWidth / factor + lineLeft.getWidth(), center.y);
        centerRight.set(center.x + (float) viewWidth / factor - lineRight.getWidth(), center.y);
        centerRotate.set(center.x + (float) viewWidth / factor, centerBottom.y);

        // preTranslate adds to whatever the matrix already holds. This is only correct right after
        // resetPoints creates fresh identity matrices. Each offset puts a bitmap's top-left corner
        // so that its centre lands on the anchor.
        matrices[0].preTranslate(centerLeft.x - leftButtonRadius, centerLeft.y - leftButtonRadius);
        matrices[1].preTranslate(centerRight.x - leftButtonRadius, centerRight.y - leftButtonRadius);
        matrices[2].preTranslate(centerTop.x - leftButtonRadius, centerTop.y - leftButtonRadius);
        matrices[3].preTranslate(centerBottom.x - leftButtonRadius, centerBottom.y - leftButtonRadius);
        matrices[4].preTranslate(centerRotate.x - zoomButtonRadius, centerRotate.y - zoomButtonRadius);

        // The left line ends at centerLeft (its right edge) and the right line starts at
        // centerRight. Both are centred vertically on their anchor.
        matrices[5].preTranslate(centerLeft.x - lineLeft.getWidth(), centerLeft.y - lineLeft.getHeight() / 2f);
        matrices[6].preTranslate(centerRight.x, centerRight.y - lineRight.getHeight() / 2f);
        matrices[7].preTranslate(center.x - lineCenter.getWidth() / 2f, center.y - lineCenter.getHeight() / 2f);

        matrices[8].preTranslate(center.x - centreButtonRadius, center.y - centreButtonRadius);

        originalPos = getCurrentPos();
    }

    /**
     * Only the first call counts. It stores the size before resetPoints, because resetPoints reads
     * viewHeight when it scales the lines and layoutHandles reads both sizes.
     */
    public void initLayout(int viewWidth, int viewHeight) {
        if (hasLayout) {
            return;
        }
        hasLayout = true;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // 重新布局
        resetPoints();
    }

    /**
     * Maps the touch into each handle bitmap's local space through the inverse of its matrix, and
     * tests it against the left button's size with strict bounds.
     */
    public final boolean isTouchInside(float x, float y) {
        invertMatrix.reset();

        float[] pts = new float[]{x, y};
        float[] dst = new float[2];

        // 依次检查按钮0到4，之后跳到中心按钮8
        for (int i = 0; i <= 5; i++) {
            // The index goes 0–4, then jumps to 8 (the centre button), and the following i++ makes
            // 9, which ends the loop. The line matrices 5–7 are never tested.
            if (i == 5) {
                i = 8;
            }
            matrices[i].invert(invertMatrix);
            invertMatrix.mapPoints(dst, pts);
            if (dst[0] > 0 && dst[0] < leftButton.getWidth() && dst[1] > 0 && dst[1] < leftButton.getHeight()) {
                return true;
            }
        }

        return false;
    }

    public final void dragBottomHandle(float x, float y) {
        // o is the direction of the top-to-bottom axis. v and last are the directions from
        // centerTop to the current and previous finger positions, and l1 and l2 are the matching
        // distances.
        float o = GeometryUtils.angle(centerBottom.x - centerTop.x, centerBottom.y - centerTop.y);
        float v = GeometryUtils.angle(x - centerTop.x, y - centerTop.y);
        float last = GeometryUtils.angle(firstPoint.x - centerTop.x, firstPoint.y - centerTop.y);
        float l1 = (float) Math.sqrt(Math.pow(x - centerTop.x, 2) + Math.pow(y - centerTop.y, 2));
        float l2 = (float) Math.sqrt(Math.pow(firstPoint.x - centerTop.x, 2) + Math.pow(firstPoint.y - centerTop.y, 2));
        // 新长度计算
        float dis = (float) (l1 * Math.cos((o - v))) - (float) (l2 * Math.cos((o - last)));

        float newLength = verticalLength + dis;
        // With verticalLength 300 and dis −80, newLength is 220, so dis becomes −60 and the length
        // target stops at 240. The upper bound caps the target at 1.5 × viewHeight in the same
        // way.
        if (newLength < 240f) {
            dis = 240f - verticalLength;
            newLength = 240f;
        }
        if (newLength > viewHeight * 1.5f) {
            newLength = Math.min(viewHeight * 1.5f, newLength);
            dis = newLength - verticalLength;
        }

        // stretchBottom(dis) and stretchTop(−dis) each move the centre half a step in opposite
        // directions, so the centre stays put while the bottom moves out by dis and the top by dis
        // the other way.
        float scale = newLength / lineCenter.getHeight();
        stretchBottom(dis, scale);
        stretchTop(-dis, scale);

        // Measured from the anchors rather than taken from newLength, so the stored value matches
        // the drawn geometry. Moving firstPoint makes the next event's change incremental.
        verticalLength = (float) Math.sqrt(Math.pow(centerBottom.x - centerTop.x, 2) + Math.pow(centerBottom.y - centerTop.y, 2));
        firstPoint.set(x, y);
        invalidate();
    }

    public final void dragCenter(float x, float y) {
        // Moves by the change since the last event and then advances firstPoint, so movements add
        // up without drifting.
        translateAll(x - firstPoint.x, y - firstPoint.y);
        firstPoint.set(x, y);
        invalidate();
        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    /**
     * 拖动左侧
     */
    public final void dragLeftHandle(float x, float y) {
        // Projects the finger's movement onto the centre-to-left axis, as dragBottomHandle does;
        // positive dis means the finger moved outward.
        float o = GeometryUtils.angle(centerLeft.x - center.x, centerLeft.y - center.y);
        float v = GeometryUtils.angle(x - center.x, y - center.y);
        float last = GeometryUtils.angle(firstPoint.x - center.x, firstPoint.y - center.y);
        float l1 = (float) Math.sqrt(Math.pow(x - center.x, 2) + Math.pow(y - center.y, 2));
        float l2 = (float) Math.sqrt(Math.pow(firstPoint.x - center.x, 2) + Math.pow(firstPoint.y - center.y, 2));
        // 新长度计算
        float dis = (float) (l1 * Math.cos((o - v))) - (float) (l2 * Math.cos((o - last)));

        // Measured from the anchors before the clamp. Example: leftLength 100 and dis −50 gives ll
        // = 50 < 60, so dis becomes −40 and the handle ends 60 px from the centre.
        leftLength = (float) Math.sqrt(Math.pow(centerLeft.x - center.x, 2) + Math.pow(centerLeft.y - center.y, 2));
        float ll = leftLength + dis;
        if (ll < 60) {
            dis = 60 - leftLength;
        }

        // moveLeftHandle(−dis) pushes the left handle outward against the rotation direction, and
        // moveRightHandle(dis) pushes the right one outward by the same amount, so the width
        // changes symmetrically around the centre.
        moveLeftHandle(-dis);
        moveRightHandle(dis);

        leftLength = (float) Math.sqrt(Math.pow(centerLeft.x - center.x, 2) + Math.pow(centerLeft.y - center.y, 2));
        firstPoint.set(x, y);
        invalidate();
    }

    /**
     * 拖动右侧
     */
    public final void dragRightHandle(float x, float y) {
        // Mirror of dragLeftHandle along the centre-to-right axis, with the same 60 px minimum
        // half-width.
        float o = GeometryUtils.angle(centerRight.x - center.x, centerRight.y - center.y);
        float v = GeometryUtils.angle(x - center.x, y - center.y);
        float last = GeometryUtils.angle(firstPoint.x - center.x, firstPoint.y - center.y);
        float l1 = (float) Math.sqrt(Math.pow(x - center.x, 2) + Math.pow(y - center.y, 2));
        float l2 = (float) Math.sqrt(Math.pow(firstPoint.x - center.x, 2) + Math.pow(firstPoint.y - center.y, 2));
        // 新长度计算
        float dis = (float) (l1 * Math.cos((o - v))) - (float) (l2 * Math.cos((o - last)));

        rightLength = (float) Math.sqrt(Math.pow(centerRight.x - center.x, 2) + Math.pow(centerRight.y - center.y, 2));
        float rl = rightLength + dis;
        if (rl < 60) {
            dis = 60 - rightLength;
        }

        moveRightHandle(dis);
        moveLeftHandle(-dis);

        rightLength = (float) Math.sqrt(Math.pow(centerRight.x - center.x, 2) + Math.pow(centerRight.y - center.y, 2));
        firstPoint.set(x, y);
        invalidate();
    }

    /**
     * 拉拽右下角
     */
    public final void dragRotateHandle(float x, float y) {
        // The rotation is the change in the finger's angle around the centre since the last event.
        // After rotateAll, `rotation` is recomputed from the left-to-right vector, because
        // rotateAll does not change that field itself.
        float angle = GeometryUtils.angle(x - center.x, y - center.y)
                - GeometryUtils.angle(firstPoint.x - center.x, firstPoint.y - center.y);
        touchPos.set(x, y);
        rotateAll(angle);
        rotation = GeometryUtils.angle(centerRight.x - centerLeft.x, centerRight.y - centerLeft.y);

        // The lower bound is 80% of the centre dot's width, or 10 dp in pixels if that bitmap is
        // missing or recycled.
        float minScale = centreButton == null || centreButton.isRecycled() ? ScreenUtils.dpToPx(10)
                : centreButton.getWidth() * 0.8f;
        float maxScale = 1.08f;

        float s1 = GeometryUtils.distance(touchPos, center) / GeometryUtils.distance(firstPoint, center);
        float s2 = GeometryUtils.distance(centerLeft, center);
        float s3 = GeometryUtils.distance(centerLeft, center);
        // s2 and s3 are the same distance, so the lower bound simplifies to minScale/s2, and s
        // also cannot exceed 1.08 per event. Example: s2 = 200, minScale = 40 gives a floor of
        // 0.2. A finger ratio of 0.9 gives s = 0.9, dis = 20, and both handles move 20 px inward
        // to a half-width of 180.
        float s = Math.min(Math.max(s1, (s2 - (s3 - minScale)) / s2), maxScale);

        float dis = s2 - s2 * s;
        moveRightHandle(-dis);
        moveLeftHandle(dis);

        // The vertical half-length uses the same factor. Positive dis pulls the top toward the
        // centre and stretchBottom(−dis) pulls the bottom in, so the centre stays fixed. The line
        // scale is taken from s4 before the stretch.
        float s4 = GeometryUtils.distance(centerBottom, center);
        dis = s4 - s4 * s;
        float scale = s4 / (lineCenter.getHeight() / 2f);
        stretchTop(dis, scale);
        stretchBottom(-dis, scale);

        firstPoint.set(x, y);
        invalidate();
        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    /**
     * 拖动顶部
     */
    public final void dragTopHandle(float x, float y) {
        // Mirror of dragBottomHandle using the bottom-to-top axis. stretchTop(−dis) moves the top
        // outward and stretchBottom(dis) moves the bottom outward, with the same 240 px and 1.5 ×
        // viewHeight bounds.
        float o = GeometryUtils.angle(centerTop.x - centerBottom.x, centerTop.y - centerBottom.y);
        float v = GeometryUtils.angle(x - centerBottom.x, y - centerBottom.y);
        float last = GeometryUtils.angle(firstPoint.x - centerBottom.x, firstPoint.y - centerBottom.y);
        float l1 = (float) Math.sqrt(Math.pow(x - centerBottom.x, 2) + Math.pow(y - centerBottom.y, 2));
        float l2 = (float) Math.sqrt(Math.pow(firstPoint.x - centerBottom.x, 2) + Math.pow(firstPoint.y - centerBottom.y, 2));
        // 新长度计算
        float dis = (float) (l1 * Math.cos((o - v))) - (float) (l2 * Math.cos((o - last)));

        float newLength = verticalLength + dis;
        if (newLength < 240f) {
            dis = 240f - verticalLength;
            newLength = 240f;
        }
        if (newLength > viewHeight * 1.5f) {
            newLength = Math.min(viewHeight * 1.5f, newLength);
            dis = newLength - verticalLength;
        }

        float scale = newLength / lineCenter.getHeight();
        stretchTop(-dis, scale);
        stretchBottom(dis, scale);

        verticalLength = (float) Math.sqrt(Math.pow(centerBottom.x - centerTop.x, 2) + Math.pow(centerBottom.y - centerTop.y, 2));
        firstPoint.set(x, y);
        invalidate();
    }

    /**
     * 平移整体，使中心点回到可移动范围内
     */
    public final boolean animateCenterBack() {
        // Finds, on each axis, the shift that brings the centre back onto the rect (not inset).
        // Example: rect right 1000 and center.x 1080 give x = −80 and y = 0.
        RectF rect = getTransformRect();
        float a, b, c, d;
        float x = 0.f, y = 0.f;
        a = rect.left;
        b = rect.right;
        c = rect.top;
        d = rect.bottom;

        if (center.x > b) {
            x = b - center.x;
        } else if (center.x < a) {
            x = a - center.x;
        }
        if (center.y > d) {
            y = d - center.y;
        } else if (center.y < c) {
            y = c - center.y;
        }

        if (x != 0 || y != 0) {
            final float _x = x;
            final float _y = y;
            // The animator runs from 0 to the mean absolute offset, and its duration scales with
            // it. Example: offsets −80 and 0 give 40, and with a 400 px centre line the duration
            // is 40 × 1000 / 400 × 0.5 = 50 ms.
            final float scaleFactor = (Math.abs(_x) + Math.abs(_y)) / 2;
            centerAnimator = ValueAnimator.ofFloat(scaleFactor).setDuration((long) (Math.abs(scaleFactor) *
                    1000f
                    / (float) lineCenter.getHeight()
                    * .5f));
            centerAnimator.start();
            centerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                // The starting centre is captured once. Each frame translates by target minus
                // current position, which sets an absolute position and so cannot add up error.
                PointF sCenter = new PointF(center.x, center.y);

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float v = (float) animation.getAnimatedValue();
                    translateAll(sCenter.x + _x * v / scaleFactor - center.x,
                            sCenter.y + _y * v / scaleFactor - center.y);
                    invalidate();
                }
            });
            centerAnimator.addListener(animEndListener);
            return true;
        }
        return false;
    }

    /**
     * 平移左侧，使其不超出可移动范围
     */
    public final boolean animateLeft(PointF lt, PointF rt, PointF rb, PointF lb) {
        // Does nothing when the left anchor is already inside the inset quad. Otherwise the
        // distance to where the centre-to-handle line leaves the quad is animated, with a duration
        // relative to the handle's distance from the centre.
        if (GeometryUtils.isPointInQuad(lt, rt, rb, lb, centerLeft)) {
            return false;
        }
        PointF intersection = findBoundaryIntersection(lt, rt, rb, lb, center, centerLeft);
        float dis = GeometryUtils.distance(centerLeft, intersection);
        if (dis != 0) {
            leftAnimator = ValueAnimator.ofFloat(dis).setDuration((long) (dis * 1000f
                    / GeometryUtils.distance(centerLeft, center) * .5f));
            leftAnimator.start();
            leftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                private float last = 0.f;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float v = (float) animation.getAnimatedValue();
                    // Each frame applies only the new part, v − last. moveLeftHandle(vv) moves the
                    // left handle toward the right and moveRightHandle(−vv) mirrors it, so the
                    // width shrinks symmetrically. A step that would bring the half-width under 60
                    // px is cut to l − 60.
                    float vv = v - last;
                    float l =
                            (float) Math.sqrt(Math.pow(centerLeft.x - center.x, 2) + Math.pow(centerLeft.y - center.y, 2));
                    if (l - vv < 60) {
                        vv = l - 60;
                    }
                    // When the step is zero, `last` is not advanced, so the held-back amount is
                    // added to a later frame's step.
                    if (vv == 0) {
                        return;
                    }
                    moveLeftHandle(vv);
                    moveRightHandle(-vv);

                    last = v;
                    invalidate();
                }
            });
            leftAnimator.addListener(animEndListener);
            return true;
        }
        return false;
    }

    /**
     * 平移右侧，使其不超出可移动范围
     */
    public final boolean animateRight(PointF lt, PointF rt, PointF rb, PointF lb) {
        // Same pull-back as animateLeft for the right anchor, with its duration relative to the
        // right handle's distance from the centre.
        if (GeometryUtils.isPointInQuad(lt, rt, rb, lb, centerRight)) {
            return false;
        }
        PointF intersection = findBoundaryIntersection(lt, rt, rb, lb, center, centerRight);
        float dis = GeometryUtils.distance(centerRight, intersection);
        if (dis != 0) {
            rightAnimator = ValueAnimator.ofFloat(dis)
                    .setDuration((long) (dis * 1000f / GeometryUtils.distance(centerRight, center) * .5f));
            rightAnimator.start();
            rightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                private float last = 0.f;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float v = (float) animation.getAnimatedValue();
                    // vv = last − v is negative, so moveRightHandle(vv) moves the right handle
                    // back against the rotation direction and moveLeftHandle(−vv) moves the left
                    // handle the mirrored way.
                    float vv = last - v;
                    float l =
                            (float) Math.sqrt(Math.pow(centerRight.x - center.x, 2) + Math.pow(centerRight.y - center.y, 2));
                    if (l - vv < 60) {
                        vv = 60 - l;
                    }
                    if (vv == 0) {
                        return;
                    }
                    moveRightHandle(vv);
                    moveLeftHandle(-vv);
                    last = v;
                    invalidate();
                }
            });
            rightAnimator.addListener(animEndListener);
            return true;
        }

        return false;
    }

    /**
     * 平移顶部，使其不超出可移动范围
     */
    public final boolean animateTop(PointF lt, PointF rt, PointF rb, PointF lb) {
        // Pulls the top anchor back to the inset boundary. Only the top moves at full speed, the
        // centre and side handles move by half, and the bottom stays put.
        if (GeometryUtils.isPointInQuad(lt, rt, rb, lb, centerTop)) {
            return false;
        }
        PointF intersection = findBoundaryIntersection(lt, rt, rb, lb, center, centerTop);
        float dis = GeometryUtils.distance(centerTop, intersection);
        if (dis != 0) {
            topAnimator = ValueAnimator.ofFloat(dis)
                    .setDuration((long) (dis * 1000f / GeometryUtils.distance(centerTop, center) * .5f));
            topAnimator.start();
            topAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                private float last = 0.f;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float v = (float) animation.getAnimatedValue();

                    // Each positive step moves the top toward the bottom, so verticalLength is
                    // reduced by the same amount before it sets the line scale.
                    verticalLength = verticalLength - (v - last);
                    float scale = verticalLength / (float) lineCenter.getHeight();
                    stretchTop(v - last, scale);
                    last = v;
                    invalidate();
                }
            });
            topAnimator.addListener(animEndListener);
            return true;
        }
        return false;
    }

    /**
     * 平移底部，使其不超出可移动范围
     */
    public final boolean animateBottom(PointF lt, PointF rt, PointF rb, PointF lb) {
        // Pulls the bottom anchor, with the rotate handle that follows it, back to the inset
        // boundary while the top stays fixed.
        if (GeometryUtils.isPointInQuad(lt, rt, rb, lb, centerBottom)) {
            return false;
        }
        PointF intersection = findBoundaryIntersection(lt, rt, rb, lb, center, centerBottom);
        float dis = GeometryUtils.distance(centerBottom, intersection);
        if (dis != 0) {
            bottomAnimator = ValueAnimator.ofFloat(dis)
                    .setDuration((long) (dis * 1000f / GeometryUtils.distance(centerBottom, center) * .5f));
            bottomAnimator.start();
            bottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                private float last = 0.f;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float v = (float) animation.getAnimatedValue();

                    verticalLength = verticalLength - (v - last);
                    float scale = verticalLength / (float) lineCenter.getHeight();
                    // last − v is negative, which moves the bottom back toward the top along the
                    // perpendicular direction.
                    stretchBottom(last - v, scale);
                    last = v;
                    invalidate();
                }
            });
            bottomAnimator.addListener(animEndListener);
            return true;
        }
        return false;
    }

    /**
     * 用矩阵映射p，再按去掉边距后的视图大小归一化
     */
    public final PointF normalizeToView(Matrix mi, PointF p, float padH, float padV) {
        // When mi is given, the point is first mapped through it; a new PointF is made, so the
        // caller's point is not changed.
        if (mi != null) {
            float[] dst = new float[]{p.x, p.y};
            mi.mapPoints(dst);
            p = new PointF(dst[0], dst[1]);
        }

        float padX = padH;
        float padY = padV;
        // The result is 0..1 across the view minus its padding. Example: width 1000, padH 100 and
        // x 550 give (550 − 100) / 800 = 0.5625. Padding equal to half the size gives a zero
        // divisor, and float division then yields an infinite or NaN value.
        float w = getWidth() - 2 * padX;
        float h = getHeight() - 2 * padY;
        float x = p.x - padX;
        float y = p.y - padY;
        PointF pp = new PointF();
        pp.x = x / w;
        pp.y = y / h;
        return pp;
    }

    @Override
    public void resetControl() {
        // Releases all nine bitmaps and stops every settle animation. After this, onDraw skips
        // recycled bitmaps; the anchors and matrices are kept.
        super.resetControl();
        recycleBitmap(leftButton);
        recycleBitmap(rightButton);
        recycleBitmap(upButton);
        recycleBitmap(downButton);
        recycleBitmap(zoomButton);
        recycleBitmap(centreButton);

        recycleBitmap(lineLeft);
        recycleBitmap(lineRight);
        recycleBitmap(lineCenter);

        cancelAnimator(centerAnimator);
        cancelAnimator(rotateAnimator);
        cancelAnimator(leftAnimator);
        cancelAnimator(rightAnimator);
        cancelAnimator(topAnimator);
        cancelAnimator(bottomAnimator);
    }

    @Override
    public void resetPoints() {
        super.resetPoints();
        // Index map for the matrices: 0 left, 1 right, 2 up, 3 down, 4 zoom/rotate buttons, 5 left
        // line, 6 right line, 7 centre line, 8 centre dot.
        matrices = new Matrix[9];
        for (int i = 0; i < 9; i++) {
            matrices[i] = new Matrix();
        }
        tempMatrix = new Matrix();
        leftButton = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_left);
        rightButton = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_right);
        upButton = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_up);
        downButton = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_down);
        zoomButton = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_zoom);
        centreButton = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_centre);

        Size lineSize = BitmapUtil.getResourceImageSize(getResources(), R.drawable.manual_adjust_line_center);
        // Lines use half the resource size unless the line plus two up-button heights would be
        // taller than the view. Example: a 1600 px line with 100 px buttons gives mid = 1800; at
        // viewHeight 800 the scale is min(0.5, 0.444) = 0.444.
        float scale = 0.5f;
        int mid = lineSize.getHeight() + upButton.getHeight() * 2;
        if (mid > viewHeight) {
            scale = Math.min(scale, viewHeight / (float) mid);
        }
        int lineW = (int) (scale * lineSize.getWidth());
        int lineH = (int) (scale * lineSize.getHeight());
        // All three lines come from the same resource at the same requested size, lineW by lineH.
        lineLeft = BitmapUtil.decodeResourceScaled(getResources(), R.drawable.manual_adjust_line_center, lineW, lineH);
        lineRight = BitmapUtil.decodeResourceScaled(getResources(), R.drawable.manual_adjust_line_center, lineW, lineH);
        lineCenter = BitmapUtil.decodeResourceScaled(getResources(), R.drawable.manual_adjust_line_center, lineW, lineH);

        leftButtonRadius = leftButton.getWidth() / 2f;
        zoomButtonRadius = zoomButton.getWidth() / 2f;
        centreButtonRadius = centreButton.getWidth() / 2f;
        rotation = 0f;
        leftLength = 0f;
        rightLength = 0f;

        // Placeholders only; layoutHandles, called next, sets every anchor.
        center = new PointF(-1, -1);
        centerLeft = new PointF(-1, -1);
        centerRight = new PointF(-1, -1);
        centerTop = new PointF(-1, -1);
        centerBottom = new PointF(-1, -1);
        centerRotate = new PointF(-1, -1);

        layoutHandles();
    }

    public String getControlTag() {
        return controlTag;
    }

    /**
     * Every anchor is copied into a new PointF and the matrix values into new arrays, so the
     * snapshot does not change when the control moves later.
     */
    public SlimControlPos getCurrentPos() {
        return new SlimControlPos(getMatricesValues(), new PointF(center.x, center.y),
                new PointF(centerLeft.x, centerLeft.y),
                new PointF(centerTop.x, centerTop.y),
                new PointF(centerRight.x, centerRight.y),
                new PointF(centerBottom.x, centerBottom.y),
                new PointF(centerRotate.x, centerRotate.y),
                rotation);
    }

    /**
     * 线条宽度与半个视图宽度的比例
     */
    public float getLineWidth() {
        // Example: a 20 px line in a 1000 px wide view gives 20 / 500 = 0.04.
        return lineLeft.getWidth() / (getWidth() / 2f);
    }

    public SlimControlPos getOriginalPos() {
        return originalPos;
    }

    /**
     * Reads the angle of matrix 0 from its skew and scale entries; translation does not affect it.
     * For a rotation of θ this gives −θ, and it returns 0 before the matrices exist.
     */
    public float getRadian() {
        if (matrices == null || matrices.length == 0) {
            return 0f;
        }
        float[] values = new float[9];
        matrices[0].getValues(values);
        return (float) Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]);
    }

    @Override
    public void onDetachedFromWindow() {
        // Detaching releases the bitmaps and stops the animations.
        super.onDetachedFromWindow();
        resetControl();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn while guidelines are hidden or the lines have not been decoded. Layout
        // uses the measured size on the first draw that gets past this check.
        if (lineLeft == null || lineRight == null || !showGuidelines) {
            return;
        }
        if (!hasLayout) {
            initLayout(getWidth(), getHeight());
        }

        // Lines are drawn first, then the buttons, with the centre dot last so it sits on top.
        // super.onDraw runs after, so its drawing covers all of these.
        if (lineLeft != null && !lineLeft.isRecycled()) {
            canvas.drawBitmap(lineLeft, matrices[5], null);
        }
        if (lineRight != null && !lineRight.isRecycled()) {
            canvas.drawBitmap(lineRight, matrices[6], null);
        }
        if (lineCenter != null && !lineCenter.isRecycled()) {
            canvas.drawBitmap(lineCenter, matrices[7], null);
        }
        if (leftButton != null && !leftButton.isRecycled()) {
            canvas.drawBitmap(leftButton, matrices[0], null);
        }
        if (rightButton != null && !rightButton.isRecycled()) {
            canvas.drawBitmap(rightButton, matrices[1], null);
        }
        if (upButton != null && !upButton.isRecycled()) {
            canvas.drawBitmap(upButton, matrices[2], null);
        }
        if (downButton != null && !downButton.isRecycled()) {
            canvas.drawBitmap(downButton, matrices[3], null);
        }
        if (zoomButton != null && !zoomButton.isRecycled()) {
            canvas.drawBitmap(zoomButton, matrices[4], null);
        }
        if (centreButton != null && !centreButton.isRecycled()) {
            canvas.drawBitmap(centreButton, matrices[8], null);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // There is no break here: ACTION_DOWN falls through to the shared pointer-down code.
            // With dragIconTransform set, a down outside every icon returns false and the view
            // does not take the gesture.
            case MotionEvent.ACTION_DOWN:
                if (dragIconTransform) {
                    if (!isTouchInside(event.getX(), event.getY())) {
                        return false;
                    }
                }
            case MotionEvent.ACTION_POINTER_DOWN:
                moved = false;
                boolean valid = true;
                int i = event.getActionIndex();
                // The first pointer records its start point, measures verticalLength and picks a
                // handle. A second pointer clears all handle flags so the two-finger path takes
                // over, and cancels the superclass scale animation. A third or later pointer is
                // rejected.
                if (pointerIds[0] == -1) {
                    pointerIds[0] = event.getPointerId(i);
                    pointer1Down = true;

                    firstPoint.x = event.getX(i);
                    firstPoint.y = event.getY(i);
                    verticalLength = (float) Math.sqrt(Math.pow(centerBottom.x - centerTop.x, 2) + Math.pow(centerBottom.y - centerTop.y, 2));
                    selectHandle();
                } else if (pointerIds[1] == -1) {
                    pointerIds[1] = event.getPointerId(i);
                    pointer2Down = true;

                    secondPoint.x = event.getX(i);
                    secondPoint.y = event.getY(i);

                    draggingLeft = false;
                    draggingRight = false;
                    draggingTop = false;
                    draggingBottom = false;
                    draggingRotate = false;
                    draggingCenter = false;

                    cancelAnimator(scaleAnimator);
                } else {
                    valid = false;
                }
                if (valid) {
                    if (controlListener != null) {
                        controlListener.onPointerDown();
                    }
                }
                return valid;
            // Single-finger moves read getX()/getY() at pointer index 0. They go to the handle
            // chosen on down only after isPointMoved passes.
            case MotionEvent.ACTION_MOVE:
                if (pointer1Down && pointer2Down) {
                    onPointerMove(event);
                } else if (pointer1Down) {
                    // 单指拖动
                    float x = event.getX();
                    float y = event.getY();

                    if (!isPointMoved(x, y)) {
                        break;
                    }
                    if (draggingLeft || draggingRight || draggingTop || draggingBottom || draggingRotate
                            || draggingCenter) {
                        if (draggingLeft) {
                            dragLeftHandle(x, y);
                        } else if (draggingRight) {
                            dragRightHandle(x, y);
                        } else if (draggingTop) {
                            dragTopHandle(x, y);
                        } else if (draggingBottom) {
                            dragBottomHandle(x, y);
                        } else if (draggingCenter) {
                            dragCenter(x, y);
                        } else if (draggingRotate) {
                            dragRotateHandle(x, y);
                        }
                        moved = true;
                    }
                }
                break;
            // Cancel drops tracking and flags without starting settle animations or calling the
            // listener.
            case MotionEvent.ACTION_CANCEL:
                pointerIds[0] = -1;
                pointerIds[1] = -1;
                pointer1Down = false;
                pointer2Down = false;
                draggingLeft = false;
                draggingRight = false;
                draggingTop = false;
                draggingBottom = false;
                draggingRotate = false;
                draggingCenter = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                boolean settled = false;
                // Releasing the first pointer settles handles and clears the drag state. Releasing
                // the second just frees its slot. Any other pointer returns at once with no
                // callbacks.
                int pop = event.getActionIndex();
                if (event.getPointerId(pop) == pointerIds[0]) {
                    settled = settleHandles();

                    pointer1Down = false;
                    pointerIds[0] = -1;

                    draggingLeft = false;
                    draggingRight = false;
                    draggingTop = false;
                    draggingBottom = false;
                    draggingRotate = false;
                    draggingCenter = false;

                    invalidate();
                } else if (event.getPointerId(pop) == pointerIds[1]) {
                    pointer2Down = false;
                    pointerIds[1] = -1;
                } else {
                    return true;
                }
                if (controlListener != null) {
                    controlListener.onScaleFinished();
                }
                animateRestore(posInfo);

                // onPointerUp is called only if a drag ran and no settle animation started;
                // otherwise animEndListener reports when the pull-back ends.
                if (moved) {
                    if (!settled) {
                        if (controlListener != null) {
                            controlListener.onPointerUp();
                        }
                    }
                }
                break;
        }
        return true;
    }

    public void setControlTag(String controlTag) {
        this.controlTag = controlTag;
    }

    public void setDragIconTransform(boolean dragIconTransform) {
        this.dragIconTransform = dragIconTransform;
    }

    /**
     * A null position is ignored. The matrices must already exist, because setMatricesValues
     * writes into them.
     */
    public void setPos(SlimControlPos pos) {
        if (pos == null) {
            return;
        }

        center = pos.getCenter();
        centerLeft = pos.getCenterLeft();
        centerTop = pos.getCenterTop();
        centerRight = pos.getCenterRight();
        centerBottom = pos.getCenterBottom();
        centerRotate = pos.getCenterRotate();

        rotation = pos.getRotation();

        setMatricesValues(pos.getValues());

        invalidate();
    }

    /**
     * invalidate runs only when the value actually changes.
     */
    public void setShowGuidelines(boolean showGuidelines) {
        if (this.showGuidelines != showGuidelines) {
            this.showGuidelines = showGuidelines;
            invalidate();
        }
    }

    /**
     * Copies the caller's rect, so later changes to it do not move the bounds.
     */
    public void setTransformRect(RectF transformRect) {
        this.transformRect = new RectF(transformRect.left, transformRect.top, transformRect.right,
                transformRect.bottom);
    }

    /**
     * When no rect was set, it falls back to the view's bounds at the first call and keeps that
     * value from then on.
     */
    private RectF getTransformRect() {
        if (transformRect == null) {
            transformRect = new RectF(0, 0, getWidth(), getHeight());
        }
        return transformRect;
    }

    /**
     * 拉伸下侧
     */
    public final void stretchBottom(float dis, float scale) {
        // Same perpendicular push as stretchTop, applied to the bottom side. It also moves the
        // rotate anchor and button (matrix 4), which sit on the bottom line.
        float rot = rotation + (float) (Math.PI / 2);
        if (rot >= Math.PI * 2) {
            rot = (float) (rot - Math.PI * 2);
        }
        float vx = (float) Math.cos(rot) * dis;
        float vy = dis * (float) Math.sin(rot);
        center.offset(vx / 2f, vy / 2f);
        centerLeft.offset(vx / 2f, vy / 2f);
        centerRight.offset(vx / 2f, vy / 2f);
        centerBottom.offset(vx, vy);
        centerRotate.offset(vx, vy);

        matrices[0].postTranslate(vx / 2f, vy / 2f);
        matrices[1].postTranslate(vx / 2f, vy / 2f);
        matrices[8].postTranslate(vx / 2f, vy / 2f);
        matrices[3].postTranslate(vx, vy);
        matrices[4].postTranslate(vx, vy);

        updateLineMatrices(scale);

        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    /**
     * Moves all nine matrices and six anchors together, so drawing and hit-testing stay in step;
     * no listener is called here.
     */
    public final void translateAll(float dx, float dy) {
        for (int i = 0; i < 9; i++) {
            matrices[i].postTranslate(dx, dy);
        }

        center.offset(dx, dy);
        centerLeft.offset(dx, dy);
        centerRight.offset(dx, dy);
        centerTop.offset(dx, dy);
        centerBottom.offset(dx, dy);
        centerRotate.offset(dx, dy);
    }

    /**
     * a is in radians and is turned into degrees for Matrix. The matrices and anchors rotate about
     * the same centre, which itself does not move. The `rotation` field is left for the caller to
     * update.
     */
    public final void rotateAll(float a) {
        // 先旋转
        for (int i = 0; i < 9; i++) {
            matrices[i].postRotate(a * 180f / (float) Math.PI, center.x, center.y);
        }

        // 再修正位置
        float[] points = new float[]{centerLeft.x, centerLeft.y,
                centerRight.x, centerRight.y,
                centerTop.x, centerTop.y,
                centerBottom.x, centerBottom.y,
                centerRotate.x, centerRotate.y};
        tempMatrix.reset();
        tempMatrix.postRotate(a * 180f / (float) Math.PI, center.x, center.y);
        tempMatrix.mapPoints(points);

        centerLeft.set(points[0], points[1]);
        centerRight.set(points[2], points[3]);
        centerTop.set(points[4], points[5]);
        centerBottom.set(points[6], points[7]);
        centerRotate.set(points[8], points[9]);
    }

    /**
     * 按当前位置、纵向缩放和角度重新计算三条线的矩阵
     */
    public final void updateLineMatrices(float scale) {
        // Each line matrix is rebuilt in order: translate to its unrotated place, scale only
        // vertically about the anchor, then rotate about the anchor. Scaling after the rotation
        // would stretch along the screen's y axis instead of along the line. Example: scale 1.5
        // turns a 400 px line into 600 px, still centred on its anchor.
        matrices[5].reset();
        matrices[5].postTranslate(centerLeft.x - lineLeft.getWidth(), centerLeft.y - lineLeft.getHeight() / 2f);
        matrices[5].postScale(1f, scale, centerLeft.x, centerLeft.y);
        matrices[5].postRotate(rotation * 180f / (float) Math.PI, centerLeft.x, centerLeft.y);

        matrices[6].reset();
        matrices[6].postTranslate(centerRight.x, centerRight.y - lineRight.getHeight() / 2f);
        matrices[6].postScale(1f, scale, centerRight.x, centerRight.y);
        matrices[6].postRotate(rotation * 180f / (float) Math.PI, centerRight.x, centerRight.y);

        matrices[7].reset();
        matrices[7].postTranslate(center.x - lineCenter.getWidth() / 2f, center.y - lineCenter.getHeight() / 2f);
        matrices[7].postScale(1f, scale, center.x, center.y);
        matrices[7].postRotate(rotation * 180f / (float) Math.PI, center.x, center.y);
    }
}
