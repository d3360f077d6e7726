/*
 * Draws and edits an adjustable band over an image. The band has two parallel edges: left and
 * right, or top and bottom when vertical is set, kept inside a fixed bound rectangle, together
 * with user-added circles and dashed auto ovals. setBoxLayout sizes the bound rectangle and places
 * the band, and setAutoCircleRectFs maps normalized rects into view coordinates and, on its first
 * call, widens the band around them; onDraw paints nothing until both have run. Touches flow
 * touchDown, touchMove, touchUp, and a hit on a manual circle takes precedence over the band
 * handles. Drags are clamped so band edges never cut through a manual circle or leave the bound
 * rectangle, and getters export the band and circles as fractions of that rectangle.
 */
package com.weltetec.xt.view.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cherisher.face.beauty.editor.R;

import app.face.contour.PointGeometry;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class FreeStretchControlView extends BaseControlView {
    /**
     * Extra space the auto-fit methods add beyond the current band edge, so a fit always pushes
     * the band outward by at least this much before the bound rectangle clips it.
     */
    public static final int AUTO_MARGIN = ScreenUtils.dpToPx(20.0f);
    /**
     * Lower and upper limits for a manual circle's radius, used when circles are added or resized
     * by the handle.
     */
    public static final int MIN_RADIUS = ScreenUtils.dpToPx(20.0f);
    public static final int MAX_RADIUS = ScreenUtils.dpToPx(50.0f);

    /**
     * Handle images; their widths and heights also set the touch tolerance of the band handles and
     * the thickness of the drawn edge strips.
     */
    public Bitmap leftButton;
    public Bitmap rightButton;
    public Bitmap downButton;
    public Bitmap upButton;
    public Paint fillPaint;

    /**
     * The strip image is drawn as is for the top and bottom edges, while the copy turned 90
     * degrees is drawn for the left and right edges.
     */
    public Bitmap legsLineBitmap;
    public Bitmap rotatedLegsLineBitmap;
    public Rect legsLineSrcRect = new Rect();
    public Rect rotatedLegsLineSrcRect = new Rect();
    /**
     * Reused destination rectangle for the edge strips so drawing allocates nothing per frame.
     */
    public RectF drawRect = new RectF();
    public Paint dashPaint;

    public Paint shadowPaint;
    public Paint circlePaint;
    public Bitmap retractBitmap;

    /**
     * Auto rectangles in view coordinates, already clipped to boundRect by setAutoCircleRectFs.
     */
    public List<RectF> autoCircleRects = new ArrayList<>();
    /**
     * Parallel lists: entry i of the centers pairs with entry i of the radii. Every loop runs to
     * the shorter length, so an unmatched tail entry is ignored.
     */
    public List<PointF> manualCenters = new ArrayList<>();
    public List<Float> manualRadii = new ArrayList<>();

    /**
     * Area of the image in view coordinates; band edges, circles and all normalized values are
     * measured against it.
     */
    public Rect boundRect = new Rect();
    /**
     * Snapshot of the bound rectangle and band edges that resetToInitialBox restores; written by
     * setBoxLayout and by the first setAutoCircleRectFs.
     */
    public Rect initialBoundRect = new Rect();

    /**
     * Band edges in view coordinates. Only left and right are edited in horizontal mode and only
     * top and bottom in vertical mode, but both pairs are kept.
     */
    public float boxLeft;
    public float boxRight;
    public float boxTop;
    public float boxBottom;
    public float initialLeft;
    public float initialRight;
    public float initialTop;
    public float initialBottom;

    /**
     * Chooses the editable axis: true edits top and bottom, false edits left and right.
     */
    public boolean vertical = false;
    /**
     * Set once the auto rectangles have been received; onDraw needs both this and ready.
     */
    public boolean autoReady;
    public boolean autoOn = true;
    public boolean canTouch = true;
    /**
     * Becomes true only after the finger has moved past the 5 dp slop; until then no move edits
     * anything.
     */
    public boolean dragging = false;
    public boolean ready;
    /**
     * Index into the manual circle lists of the circle grabbed at touch down, or -1 when no circle
     * was hit.
     */
    public int activeIndex = -1;
    /**
     * Circle centre captured when the resize handle is grabbed; the resize ratio is measured from
     * this point.
     */
    public PointF activeCenter = new PointF();

    public boolean showLine = true;
    public boolean showAutoCircle = false;
    /**
     * When set, every auto oval is drawn, whether or not the auto mode is on and whether or not
     * the oval lies inside the band.
     */
    public boolean forceShowAutoCircle = false;
    public boolean showManualCircle = true;
    public boolean showAutoCircleWhenTouch = true;

    public int imageWidth;
    public int imageHeight;
    /**
     * Which part of a manual circle was grabbed; read only together with activeIndex.
     */
    public boolean touchingCircleHandle;
    public boolean touchingCircleBody;
    /**
     * Which band handle was grabbed. More than one flag can be set at once, and moveBox resolves
     * overlaps in its else-if order.
     */
    public boolean touchLeft;
    public boolean touchRight;
    public boolean touchTop;
    public boolean touchBottom;
    public boolean touchCenterVertical;
    public boolean touchCenterHorizontal;
    /**
     * When false, top and bottom drags keep an inset of one seventh of the down button width from
     * boundRect, and setVertical skips the auto fit.
     */
    public boolean isImage = true;
    /**
     * Position of the previous event; every drag moves by the difference from this point, not from
     * the down point.
     */
    public float lastX3;
    public float lastY3;
    /**
     * Distance from the grabbed circle's centre to the finger at the previous event, used as the
     * denominator of the resize ratio.
     */
    public float lastDistance;
    public float downX;
    public float downY;

    /**
     * Receives onStart once a drag passes the slop on a circle or handle, onChange after each
     * moved frame, and onEnd on release or when clearManualCircles is asked to notify.
     */
    public ControlListener listener;

    public interface ControlListener {
        void onStart();

        void onChange();

        void onEnd();
    }

    public FreeStretchControlView(Context context) {
        this(context, null);
    }

    public FreeStretchControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Paints and bitmaps must exist before any touch or draw, because the hit tests read the
        // button and handle bitmap sizes.
        findTransformView();
    }

    /**
     * Left limit for auto fitting: starts at AUTO_MARGIN left of boxLeft and moves further left to
     * reach each auto rect. With boxLeft 200, a margin of 20 and a rect whose left is 150, it
     * returns 150; with no rect further left than 180, it returns 180. The other three auto limits
     * mirror this rule.
     */
    private float getAutoMaxLeft() {
        float maxLeft = boxLeft - AUTO_MARGIN;
        for (int i = 0; i < autoCircleRects.size(); i++) {
            RectF rectF = autoCircleRects.get(i);
            maxLeft = Math.min(maxLeft, rectF.left);
        }
        return maxLeft;
    }

    private float getAutoMinRight() {
        float minRight = boxRight + AUTO_MARGIN;
        for (int i = 0; i < autoCircleRects.size(); i++) {
            RectF rectF = autoCircleRects.get(i);
            minRight = Math.max(minRight, rectF.right);
        }
        return minRight;
    }

    private float getAutoMaxTop() {
        float maxTop = boxTop - AUTO_MARGIN;
        for (int i = 0; i < autoCircleRects.size(); i++) {
            RectF rectF = autoCircleRects.get(i);
            maxTop = Math.min(maxTop, rectF.top);
        }
        return maxTop;
    }

    private float getAutoMinBottom() {
        float minBottom = boxBottom + AUTO_MARGIN;
        for (int i = 0; i < autoCircleRects.size(); i++) {
            RectF rectF = autoCircleRects.get(i);
            minBottom = Math.max(minBottom, rectF.bottom);
        }
        return minBottom;
    }

    /**
     * Left-edge limit from manual circles: the smaller of boxRight and each
     * circle's leftmost x (centre minus radius).
     */
    private float getMaxLeft() {
        // Starting from boxRight means that, with no circles, the left edge may move up to the
        // right edge but never past it.
        float maxLeft = boxRight;
        for (int i = 0; i < manualRadii.size() && i < manualCenters.size(); i++) {
            PointF pointF = manualCenters.get(i);
            float radii = manualRadii.get(i);
            maxLeft = Math.min(maxLeft, pointF.x - radii);
        }
        return maxLeft;
    }

    /**
     * Right-edge limit: the larger of boxLeft and each circle's rightmost x. A circle centred at
     * 150 with radius 20 forces the right edge to stay at 170 or beyond.
     */
    private float getMinRight() {
        float minRight = boxLeft;
        for (int i = 0; i < manualRadii.size() && i < manualCenters.size(); i++) {
            PointF pointF = manualCenters.get(i);
            float radii = manualRadii.get(i);
            minRight = Math.max(minRight, pointF.x + radii);
        }
        return minRight;
    }

    /**
     * Top and bottom limits follow the same rule on the y axis, starting from the opposite edge so
     * the band never inverts.
     */
    private float getMaxTop() {
        float maxTop = boxBottom;
        for (int i = 0; i < manualRadii.size() && i < manualCenters.size(); i++) {
            PointF pointF = manualCenters.get(i);
            float radii = manualRadii.get(i);
            maxTop = Math.min(maxTop, pointF.y - radii);
        }
        return maxTop;
    }

    private float getMinBottom() {
        float minBottom = boxTop;
        for (int i = 0; i < manualRadii.size() && i < manualCenters.size(); i++) {
            PointF pointF = manualCenters.get(i);
            float radii = manualRadii.get(i);
            minBottom = Math.max(minBottom, pointF.y + radii);
        }
        return minBottom;
    }

    /**
     * Falls back to the unrotated source when the rotated copy cannot be made for lack of memory,
     * so callers always receive a bitmap.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap newBitmap = null;
        try {
            newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        if (newBitmap == null) {
            newBitmap = bitmap;
        }
        return newBitmap;
    }

    /**
     * Decides at touch down what a drag will move. A hit on a manual circle clears every band
     * flag, so moveBox does nothing; otherwise the band flags are set and, with activeIndex at -1,
     * moveCircle does nothing. Returns false without changing state when touch is disabled.
     */
    @Override
    public boolean touchDown(MotionEvent event) {
        if (!canTouch) {
            return false;
        }
        dragging = false;
        findTouchedCircle(event);
        if (isTouchingCircle()) {
            touchLeft = false;
            touchRight = false;
            touchCenterHorizontal = false;
            touchTop = false;
            touchBottom = false;
            touchCenterVertical = false;
        } else {
            updateTouchFlags(event);
        }
        // Both the previous and the down positions start at the finger, so the first drag delta
        // and the slop distance begin at zero.
        this.lastX3 = event.getX();
        this.lastY3 = event.getY();
        this.downX = event.getX();
        this.downY = event.getY();
        return true;
    }

    @Override
    public void twoPointerMove(MotionEvent event) {
    }

    @Override
    public void pointerDown(MotionEvent event) {
    }

    /**
     * The move that crosses the slop only starts the drag and fires onStart; it moves nothing.
     * Because lastX3 keeps following the finger before that, the first real drag applies only the
     * delta since the previous event, not the distance travelled from the down point.
     */
    @Override
    public void touchMove(MotionEvent event) {
        if (dragging) {
            moveCircle(event);
            moveBox(event);
            if (isTouchingCircle() || isMovingBox()) {
                if (listener != null) {
                    listener.onChange();
                }
            }
        } else {
            // The slop is measured from the down point to the previous event position, not to this
            // event.
            float moveDistance = PointGeometry.distanceXY(downX, downY, lastX3, lastY3);
            if (moveDistance > ScreenUtils.dpToPx(5.0f)) {
                // Auto ovals appear during a band drag only, and only if showAutoCircleWhenTouch
                // is set.
                setShowAutoCircle(isMovingBox() && showAutoCircleWhenTouch);
                if (isTouchingCircle() || isMovingBox()) {
                    if (listener != null) {
                        listener.onStart();
                    }
                }
                dragging = true;
            }
        }
        lastX3 = event.getX();
        lastY3 = event.getY();
        invalidate();
    }

    /**
     * Always hides the auto ovals; onEnd fires only when a drag actually started on a circle or
     * band handle. dragging is cleared on the next touchDown.
     */
    @Override
    public void touchUp(MotionEvent event) {
        setShowAutoCircle(false);
        if (dragging) {
            if (isTouchingCircle() || isMovingBox()) {
                if (listener != null) {
                    listener.onEnd();
                }
            }
        }
    }

    @Override
    public void pointerUp(MotionEvent event) {
    }

    /**
     * Runs from the constructor. setWillNotDraw(false) lets onDraw run for this view.
     */
    public final void findTransformView() {
        setWillNotDraw(false);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        leftButton = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.body_btn_left);
        rightButton = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.body_btn_right);
        downButton = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.body_btn_down);
        upButton = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.body_btn_up);

        legsLineBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.manual_adjust_legs_line);
        // The strip image in its original orientation serves the top and bottom edges; this 90
        // degree copy serves the left and right edges. Each source rect is taken from its own
        // bitmap's size.
        rotatedLegsLineBitmap = rotateBitmap(legsLineBitmap, 90);
        legsLineSrcRect.set(0, 0, legsLineBitmap.getWidth(), legsLineBitmap.getHeight());
        rotatedLegsLineSrcRect.set(0, 0, rotatedLegsLineBitmap.getWidth(), rotatedLegsLineBitmap.getHeight());

        dashPaint = new Paint();
        dashPaint.setStrokeWidth(2);
        dashPaint.setColor(Color.WHITE);
        dashPaint.setStyle(Paint.Style.STROKE);
        // Dashes of 14 on and 14 off for the auto ovals.
        DashPathEffect dash = new DashPathEffect(new float[]{14, 14}, 0);
        dashPaint.setPathEffect(dash);

        circlePaint = new Paint();
        circlePaint.setColor(0xffffffff);
        circlePaint.setStrokeWidth(8);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);

        // Copies the white circle stroke, then turns it black with a blur of radius 3; it is drawn
        // first, beneath the white stroke.
        shadowPaint = new Paint(circlePaint);
        shadowPaint.setColor(Color.BLACK);
        BlurMaskFilter mask = new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL);
        shadowPaint.setMaskFilter(mask);

        retractBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.retract_btn_adjust);
    }

    /**
     * Adds a circle centred across the band: in vertical mode it sits halfway between boxTop and
     * boxBottom at the horizontal centre of boundRect. The radius is the smallest of MAX_RADIUS,
     * half the band extent and half each boundRect side; with a band 80 high the radius is at most
     * 40. Returns false and adds nothing if that radius is below MIN_RADIUS.
     */
    public boolean addCircleCenter() {
        float centerX;
        float centerY;
        float radius;
        if (vertical) {
            float boxHeight = (boxBottom - boxTop);
            centerX = boundRect.left + boundRect.width() / 2.0f;
            centerY = (boxTop + boxBottom) / 2.0f;
            radius = Math.min(Math.min(Math.min(MAX_RADIUS, boxHeight / 2.0f), boundRect.width() / 2.0f), boundRect.height() / 2.0f);
        } else {
            float boxWidth = boxRight - boxLeft;
            centerY = boundRect.top + boundRect.height() / 2.0f;
            centerX = (boxLeft + boxRight) / 2.0f;
            radius = Math.min(Math.min(Math.min(MAX_RADIUS, boxWidth / 2.0f), boundRect.width() / 2.0f), boundRect.height() / 2.0f);
        }
        if (radius < MIN_RADIUS) {
            return false;
        }
        manualCenters.add(new PointF(centerX, centerY));
        manualRadii.add(radius);
        invalidate();
        return true;
    }

    /**
     * Needs at least one circle and sizes the new one from the space before circle 0. The space on
     * each axis is the distance from the band or bound edge to the circle's near side; the larger
     * is used, reduced by 15 dp and halved. The circle is appended to the end of the lists, not
     * inserted at the front.
     */
    public boolean addCircleBefore() {
        if (!(manualCenters.size() >= 1 && manualRadii.size() >= 1)) {
            return false;
        }
        PointF firstCenter = manualCenters.get(0);
        Float firstRadius = manualRadii.get(0);
        float cx;
        float cy;
        float radius;
        if (vertical) {
            float padding1 = Math.max(firstCenter.x - firstRadius - boundRect.left, firstCenter.y - firstRadius - boxTop);
            float boxHeight = (boxBottom - boxTop);
            radius = Math.min(Math.min((padding1 - ScreenUtils.dpToPx(15.0f)) / 2.0f, boundRect.width() / 2.0f), boxHeight / 2.0f);

        } else {
            float padding1 = Math.max(firstCenter.x - firstRadius - boxLeft, firstCenter.y - firstRadius - boundRect.top);
            float boxWidth = (boxRight - boxLeft);
            radius = Math.min(Math.min((padding1 - ScreenUtils.dpToPx(15.0f)) / 2.0f, boxWidth / 2.0f), boundRect.height() / 2.0f);
        }
        // The MIN_RADIUS floor is applied first, so the later caps by MAX_RADIUS and by half the
        // bound sides can still bring the radius below MIN_RADIUS.
        radius = Math.max(radius, MIN_RADIUS);
        radius = Math.min(Math.min(radius, MAX_RADIUS), boundRect.width() / 2.0f);
        radius = Math.min(radius, boundRect.height() / 2.0f);

        if (vertical) {
            // The centre is offset diagonally, up and left of circle 0 by the two radii, then
            // clamped on each axis so the whole circle stays inside the band and boundRect.
            cx = PointGeometry.clampValue(firstCenter.x - firstRadius - radius, boundRect.left + radius, boundRect.right - radius);
            cy = PointGeometry.clampValue(firstCenter.y - firstRadius - radius, boxTop + radius, boxBottom - radius);
        } else {
            cx = PointGeometry.clampValue(firstCenter.x - firstRadius - radius, boxLeft + radius, boxRight - radius);
            cy = PointGeometry.clampValue(firstCenter.y - firstRadius - radius, boundRect.top + radius, boundRect.bottom - radius);
        }
        manualCenters.add(new PointF(cx, cy));
        manualRadii.add(radius);
        invalidate();
        return true;
    }

    /**
     * Needs at least two circles but still positions the new one relative to circle 0, down and
     * right of it. Of the two spaces compared, the 15 dp gap is subtracted only from the second
     * one, and the halved maximum then feeds the same radius caps as addCircleBefore.
     */
    public boolean addCircleAfter() {
        if (!(manualCenters.size() >= 2 && manualRadii.size() >= 2)) {
            return false;
        }
        PointF firstCenter = manualCenters.get(0);
        Float firstRadius = manualRadii.get(0);
        float radius;
        float cx;
        float cy;
        if (vertical) {
            float padding2 = Math.max(boundRect.right - (firstCenter.x + firstRadius), boxBottom - (firstCenter.y + firstRadius) - ScreenUtils.dpToPx(15.0f));
            float boxHeight = (boxBottom - boxTop);
            radius = Math.min(Math.min(padding2 / 2.0f, boundRect.width() / 2.0f), boxHeight / 2.0f);
        } else {
            float padding2 = Math.max(boxRight - (firstCenter.x + firstRadius), boundRect.bottom - (firstCenter.y + firstRadius) - ScreenUtils.dpToPx(15.0f));
            float boxWidth = (boxRight - boxLeft);
            radius = Math.min(Math.min(padding2 / 2.0f, boxWidth / 2.0f), boundRect.height() / 2.0f);
        }
        radius = Math.max(radius, MIN_RADIUS);
        radius = Math.min(Math.min(radius, MAX_RADIUS), boundRect.width() / 2.0f);
        radius = Math.min(radius, boundRect.height() / 2.0f);

        if (vertical) {
            cx = PointGeometry.clampValue(firstCenter.x + firstRadius + radius, boundRect.left + radius, boundRect.right - radius);
            cy = PointGeometry.clampValue(firstCenter.y + firstRadius + radius, boxTop + radius, boxBottom - radius);
        } else {
            cx = PointGeometry.clampValue(firstCenter.x + firstRadius + radius, boxLeft + radius, boxRight - radius);
            cy = PointGeometry.clampValue(firstCenter.y + firstRadius + radius, boundRect.top + radius, boundRect.bottom - radius);
        }
        manualCenters.add(new PointF(cx, cy));
        manualRadii.add(radius);
        invalidate();
        return true;
    }

    /**
     * Only the flags of the current axis can be set; the others are cleared so a stale flag from
     * an earlier orientation cannot move the inactive edges.
     */
    public final void updateTouchFlags(MotionEvent event) {
        if (vertical) {
            touchLeft = false;
            touchRight = false;
            touchCenterHorizontal = false;
            touchTop = isInTopHandle(event.getX(), event.getY());
            touchBottom = isInBottomHandle(event.getX(), event.getY());
            touchCenterVertical = isInCenterVertical(event.getX(), event.getY());
        } else {
            touchLeft = isInLeftHandle(event.getX(), event.getY());
            touchRight = isInRightHandle(event.getX(), event.getY());
            touchCenterHorizontal = isInCenterHorizontal(event.getX(), event.getY());
            touchTop = false;
            touchBottom = false;
            touchCenterVertical = false;
        }
    }

    /**
     * Applies the finger delta to whichever band part was grabbed. For a single edge, the manual
     * circle limit is applied first and the bound rectangle last, so the bound wins when the two
     * conflict.
     */
    public final void moveBox(MotionEvent event) {
        float dx = event.getX() - lastX3;
        float dy = event.getY() - lastY3;
        if (touchLeft) {
            boxLeft = dx + boxLeft;
            float maxLeft = getMaxLeft();
            boxLeft = Math.min(boxLeft, maxLeft);
            boxLeft = Math.max(boxLeft, boundRect.left);
        } else if (touchRight) {
            boxRight = dx + boxRight;
            float minRight = getMinRight();
            boxRight = Math.max(boxRight, minRight);
            boxRight = Math.min(boxRight, boundRect.right);
        } else if (touchCenterHorizontal) {
            // A centre drag shifts both edges by one delta. The delta is first cut back so neither
            // edge passes a manual circle, then cut back again to stay inside boundRect. With box
            // 100..200, a circle spanning 130..170 and a delta of +40, the left edge would reach
            // 140, beyond 130, so the delta becomes 30 and the band ends at 130..230.
            float tempLeft = boxLeft + dx;
            float tempRight = boxRight + dx;
            float maxLeft = getMaxLeft();
            float minRight = getMinRight();
            if (tempLeft > maxLeft) {
                dx = maxLeft - boxLeft;
            }
            if (tempRight < minRight) {
                dx = minRight - boxRight;
            }
            tempLeft = boxLeft + dx;
            tempRight = boxRight + dx;
            if (tempLeft < boundRect.left) {
                dx = boundRect.left - boxLeft;
            } else if (tempRight > boundRect.right) {
                dx = boundRect.right - boxRight;
            }
            boxLeft = boxLeft + dx;
            boxRight = boxRight + dx;
        } else if (touchTop) {
            boxTop = dy + boxTop;
            float maxTop = getMaxTop();
            boxTop = Math.min(boxTop, maxTop);
            float minBottom = 0;
            if (!isImage) {
                // Outside image mode the top edge keeps an inset of one seventh of the down button
                // width from boundRect.top.
                minBottom = downButton.getWidth() / 7.0f;
            }
            boxTop = Math.max(boxTop, boundRect.top + minBottom);
        } else if (touchBottom) {
            boxBottom = dy + boxBottom;
            float minBottom = getMinBottom();
            boxBottom = Math.max(boxBottom, minBottom);
            float maxTop = 0;
            if (!isImage) {
                maxTop = downButton.getWidth() / 7.0f;
            }
            boxBottom = Math.min(boxBottom, boundRect.bottom - maxTop);
        } else if (touchCenterVertical) {
            // The vertical centre drag follows the same two-stage clamp as the horizontal one,
            // using the same image-mode inset at both ends.
            float tempTop = boxTop + dy;
            float tempBottom = boxBottom + dy;
            float maxTop = getMaxTop();
            float minBottom = getMinBottom();
            if (tempTop > maxTop) {
                dy = maxTop - boxTop;
            }
            if (tempBottom < minBottom) {
                dy = minBottom - boxBottom;
            }
            tempTop = boxTop + dy;
            tempBottom = boxBottom + dy;
            float cutHalf = 0;
            if (!isImage) {
                cutHalf = downButton.getWidth() / 7.0f;
            }
            if (tempTop < boundRect.top + cutHalf) {
                dy = boundRect.top + cutHalf - boxTop;
            } else if (tempBottom > boundRect.bottom - cutHalf) {
                dy = boundRect.bottom - cutHalf - boxBottom;
            }
            boxTop = boxTop + dy;
            boxBottom = boxBottom + dy;
        }
    }

    /**
     * The body flag starts true but counts only once activeIndex is set, because isTouchingCircle
     * checks the index. Circles are tested in list order and the first hit wins; for each circle
     * the resize handle is checked before the body.
     */
    public final void findTouchedCircle(MotionEvent event) {
        activeIndex = -1;
        touchingCircleHandle = false;
        touchingCircleBody = true;
        for (int i = 0; i < manualRadii.size() && i < manualCenters.size(); i++) {
            PointF pointF = manualCenters.get(i);
            float radii = manualRadii.get(i);
            // 圆周上缩放按钮的位置
            float revertX = (float) (pointF.x + radii * Math.sin(Math.PI / 6));
            // With sin 30 degrees at 0.5 and cos 30 degrees near 0.866, a circle of radius 100
            // puts its handle at 50 right and 86.6 below the centre. drawManualCircles uses the
            // same formula, so both must change together.
            float revertY = (float) (pointF.y + radii * Math.cos(Math.PI / 6));
            PointF revertHandle = new PointF(revertX, revertY);
            float revertDistance = PointGeometry.distanceBetween(revertHandle, new PointF(event.getX(), event.getY()));
            // The handle counts as hit within half the retract bitmap's width of its drawn centre.
            if (revertDistance < retractBitmap.getWidth() / 2.0f) {
                activeIndex = i;
                touchingCircleHandle = true;
                touchingCircleBody = false;
                activeCenter.set(pointF);
                lastDistance = PointGeometry.distanceBetween(pointF, new PointF(event.getX(), event.getY()));
                break;
            }
            float distance = PointGeometry.distanceBetween(pointF, new PointF(event.getX(), event.getY()));
            if (distance < radii) {
                activeIndex = i;
                touchingCircleHandle = false;
                touchingCircleBody = true;
                break;
            }
        }
    }

    /**
     * The middle grab zone spans the full bound width, from half the up button width above boxTop
     * to the same amount above boxBottom.
     */
    public final boolean isInCenterVertical(float x, float y) {
        float wh = upButton.getWidth() / 2.0f;
        float topY = boxTop - wh;
        float bottomY = boxBottom - wh;
        return x > boundRect.left && x < boundRect.left + boundRect.width() && y > topY && y < bottomY;
    }

    /**
     * The middle grab zone is inset by half the left button width from each side edge and spans
     * the full bound height.
     */
    public final boolean isInCenterHorizontal(float x, float y) {
        float wh = leftButton.getWidth() / 2.0f;
        float top = boundRect.top;
        float bottom = boundRect.top + boundRect.height();
        float leftX = boxLeft + wh;
        float rightX = boxRight - wh;
        return x > leftX && x < rightX && y > top && y < bottom;
    }

    /**
     * Each edge handle is a strip centred on its edge, as thick as the button bitmap's width,
     * running across the whole bound rectangle.
     */
    public final boolean isInBottomHandle(float x, float y) {
        float wh = downButton.getWidth() / 2.0f;
        float bottomY = boxBottom;
        return x > boundRect.left && x < boundRect.left + boundRect.width() && y > (bottomY - wh) && y < (bottomY + wh);
    }

    public final boolean isInTopHandle(float x, float y) {
        float wh = upButton.getWidth() / 2.0f;
        float bottomY = boxTop;
        return x > boundRect.left && x < boundRect.left + boundRect.width() && y > (bottomY - wh) && y < (bottomY + wh);
    }

    public final boolean isInRightHandle(float x, float y) {
        float wh = rightButton.getWidth() / 2.0f;
        float top = boundRect.top;
        float bottom = boundRect.top + boundRect.height();
        float leftX = boxRight;
        return x > leftX - wh && x < leftX + wh && y > top && y < bottom;
    }

    public final boolean isInLeftHandle(float x, float y) {
        float wh = leftButton.getWidth() / 2.0f;
        float top = boundRect.top;
        float bottom = boundRect.top + boundRect.height();
        float leftX = boxLeft;
        return x > leftX - wh && x < leftX + wh && y > top && y < bottom;
    }

    /**
     * Does nothing when no circle was grabbed or the index is out of range.
     */
    public final void moveCircle(MotionEvent event) {
        if (activeIndex < 0 || activeIndex >= manualRadii.size() || activeIndex >= manualCenters.size()) {
            return;
        }
        PointF pointF = manualCenters.get(activeIndex);
        float radii = manualRadii.get(activeIndex);
        if (touchingCircleHandle) {
            float maxRadius = 0;
            if (vertical) {
                maxRadius = Math.min(boundRect.width() / 2f, (boxBottom - boxTop) / 2.0f);
            } else {
                maxRadius = Math.min(boundRect.height() / 2f, (boxRight - boxLeft) / 2.0f);
            }
            float distance = PointGeometry.distanceXY(activeCenter.x, activeCenter.y, event.getX(), event.getY());
            // Scales the radius by how far the finger moved from the centre relative to the
            // previous event: radius 60, previous distance 80 and current distance 100 give 75.
            // The result is then held between MIN_RADIUS and maxRadius, and if maxRadius is below
            // MIN_RADIUS the floor wins.
            radii = radii * distance / lastDistance;
            lastDistance = distance;
            radii = Math.max(MIN_RADIUS, Math.min(maxRadius, radii));
            // Removing and re-adding at the same index replaces the entry in place, so the pairing
            // with manualCenters is kept.
            manualRadii.remove(activeIndex);
            manualRadii.add(activeIndex, radii);
            // After a resize the centre is moved back inside so that the larger circle still fits.
            float[] clamped = clampToBox(pointF.x, pointF.y, radii);
            pointF.x = clamped[0];
            pointF.y = clamped[1];
        } else if (touchingCircleBody) {
            // Moving the body mutates the stored PointF directly, so no list update is needed.
            float dx = event.getX() - lastX3;
            float dy = event.getY() - lastY3;
            float[] clamped = clampToBox(pointF.x + dx, pointF.y + dy, radii);
            pointF.x = clamped[0];
            pointF.y = clamped[1];
        }
    }

    /**
     * Keeps a circle of this radius inside the band on the editable axis and inside boundRect on
     * the other. When the radius exceeds half the allowed span, the range is empty and the upper
     * bound wins, because min is applied last.
     */
    public final float[] clampToBox(float x, float y, float radius) {
        float minX;
        float minY;
        float maxX;
        float maxY;
        if (vertical) {
            minX = boundRect.left + radius;
            minY = boxTop + radius;
            maxX = boundRect.right - radius;
            maxY = boxBottom - radius;
        } else {
            minX = boxLeft + radius;
            minY = boundRect.top + radius;
            maxX = boxRight - radius;
            maxY = boundRect.bottom - radius;
        }
        return new float[]{Math.min(Math.max(x, minX), maxX), Math.min(Math.max(y, minY), maxY)};
    }

    public void markAutoReady() {
        autoReady = true;
    }

    // 对外提供自动圆在屏幕坐标系下的区域
    public List<RectF> getAutoCirclesFormatRectF() {
        // Adds the view's position on screen to copies of the rects; the stored rects are left as
        // they are.
        int[] location = new int[2];
        this.getLocationOnScreen(location);
        List<RectF> list = new ArrayList<>(autoCircleRects.size());
        for (RectF rectF : autoCircleRects) {
            RectF transformedRect = new RectF(rectF);
            transformedRect.left += location[0];
            transformedRect.right += location[0];
            transformedRect.top += location[1];
            transformedRect.bottom += location[1];
            list.add(transformedRect);
        }
        return list;
    }

    /**
     * Returns the positions in autoCircleRects of the rects that lie fully inside the band along
     * the editable axis.
     */
    public List<Integer> getAutoFaceIndexs() {
        List<Integer> list = new ArrayList<>();
        int i = 0;
        for (RectF rectF : autoCircleRects) {
            if (isCircleInsideBox(rectF)) {
                list.add(i);
            }
            i++;
        }
        return list;
    }

    /**
     * Compares only the editable axis; the other axis is ignored.
     */
    public final boolean isCircleInsideBox(RectF circleRect) {
        if (vertical) {
            return circleRect.top >= boxTop && circleRect.bottom <= boxBottom;
        }
        return circleRect.left >= boxLeft && circleRect.right <= boxRight;
    }

    public boolean hasCircleInsideBox() {
        for (RectF rectF : autoCircleRects) {
            if (isCircleInsideBox(rectF)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the band as fractions of boundRect, cut off at the bound edges. With boundRect
     * starting at 40 and 400 wide, a boxLeft of 140 gives 0.25.
     */
    public RectF getLineNormalizeRectF() {
        float normalizeLeft = Math.max(boxLeft - boundRect.left, 0) / (boundRect.width() * 1.0f);
        float normalizeRight = Math.min(boxRight - boundRect.left, boundRect.width()) / (boundRect.width() * 1.0f);
        float normalizeTop = Math.max(boxTop - boundRect.top, 0) / (boundRect.height() * 1.0f);
        float normalizeBottom = Math.min(boxBottom - boundRect.top, boundRect.height()) / (boundRect.height() * 1.0f);
        return new RectF(normalizeLeft, normalizeTop, normalizeRight, normalizeBottom);
    }

    public List<PointF> getManualCenters() {
        List<PointF> list = new ArrayList<>();
        for (int i = 0; i < manualRadii.size() && i < manualCenters.size(); i++) {
            PointF pointF = manualCenters.get(i);
            // Centres are exported as fractions of boundRect; setManualCircles maps them back with
            // the inverse formula.
            float normalizeX = (pointF.x - boundRect.left) / (boundRect.width() * 1.0f);
            float normalizeY = (pointF.y - boundRect.top) / (boundRect.height() * 1.0f);
            list.add(new PointF(normalizeX, normalizeY));
        }
        return list;
    }

    public List<Float> getManualRadiis() {
        List<Float> list = new ArrayList<>();
        for (int i = 0; i < manualRadii.size() && i < manualCenters.size(); i++) {
            // Radii are divided by the bound width alone, and setManualCircles multiplies by the
            // width again.
            list.add(manualRadii.get(i) / boundRect.width());
        }
        return list;
    }

    /**
     * Only meaningful after setBoxLayout has stored the image size.
     */
    public float[] getNormalizeSize() {
        return new float[]{(boundRect.width() * 1.0f) / imageWidth, (boundRect.height() * 1.0f) / imageHeight};
    }

    /**
     * Removes every manual circle; onEnd fires only when asked, so a programmatic clear can stay
     * silent.
     */
    public void clearManualCircles(boolean doNotify) {
        manualCenters.clear();
        manualRadii.clear();
        if (doNotify) {
            if (listener != null) {
                listener.onEnd();
            }
        }
        invalidate();
    }

    /**
     * Beyond restoring the snapshot, clearing both flags blanks onDraw until setBoxLayout and
     * setAutoCircleRectFs run again. The auto rects themselves are kept.
     */
    public void reset() {
        resetToInitialBox();
        ready = false;
        autoReady = false;
    }

    public void resetToInitialBox() {
        boundRect.set(initialBoundRect);
        // The snapshot was taken in horizontal mode, so the orientation is forced back as well.
        vertical = false;
        boxLeft = initialLeft;
        boxRight = initialRight;
        boxTop = initialTop;
        boxBottom = initialBottom;
        manualCenters.clear();
        manualRadii.clear();
        invalidate();
    }

    /**
     * Replaces every manual circle with values given as fractions of boundRect. Clears first, so
     * null input leaves no circles. Pairs beyond the shorter list are dropped, and the values are
     * not clamped to the band.
     */
    public void setManualCircles(List<PointF> centers, List<Float> radius) {
        manualCenters.clear();
        manualRadii.clear();
        if (centers == null || radius == null) {
            return;
        }
        for (int i = 0; i < centers.size() && i < radius.size(); i++) {
            PointF pointF = centers.get(i);
            float x = pointF.x * boundRect.width() + boundRect.left;
            float y = pointF.y * boundRect.height() + boundRect.top;
            manualCenters.add(new PointF(x, y));
            float currentRadius = radius.get(i) * boundRect.width();
            manualRadii.add(currentRadius);
        }
        invalidate();
    }

    /**
     * Centres a boxWidth by boxHeight bound rectangle in the view and starts the band on its
     * middle half. With a view of 1080 by 1920 and a box of 1000 by 1500, boundRect is (40, 210,
     * 1040, 1710) and the band runs 290..790 across and 585..1335 down.
     */
    public void setBoxLayout(int width, int height, int boxWidth, int boxHeight) {
        imageWidth = width;
        imageHeight = height;

        int left = (width - boxWidth) / 2;
        int top = (height - boxHeight) / 2;
        boundRect.set(left, top, left + boxWidth, top + boxHeight);

        boxLeft = left + 1.0f * boxWidth / 4.0f;
        boxRight = left + 3.0f * boxWidth / 4.0f;
        boxTop = top + 1.0f * boxHeight / 4.0f;
        boxBottom = top + 3.0f * boxHeight / 4.0f;

        // This snapshot is overwritten by the first setAutoCircleRectFs with the fitted band.
        initialBoundRect.set(boundRect);
        initialLeft = boxLeft;
        initialRight = boxRight;
        initialTop = boxTop;
        initialBottom = boxBottom;

        ready = true;
        invalidate();
    }

    public void setNormalizedBox(float nWidth, float nHeight, RectF normalizedRectF) {
        // The sizes are fractions of the stored image size, truncated to whole pixels.
        setBoxBySize((int) (nWidth * imageWidth), (int) (nHeight * imageHeight), normalizedRectF);
    }

    /**
     * Recentres a new bound rectangle in the image and places the band from fractions of it. Both
     * axes are then clamped, first against the manual circles and then against the bounds. Manual
     * circle coordinates are read as they stand.
     */
    public void setBoxBySize(int width, int height, RectF normalizeSize) {
        int left = (imageWidth - width) / 2;
        int top = (imageHeight - height) / 2;
        boundRect.set(left, top, left + width, top + height);

        boxLeft = left + width * normalizeSize.left;
        boxRight = left + width * normalizeSize.right;
        boxTop = top + height * normalizeSize.top;
        boxBottom = top + height * normalizeSize.bottom;
        float maxLeft = getMaxLeft();
        boxLeft = Math.min(boxLeft, maxLeft);
        boxLeft = Math.max(boxLeft, boundRect.left);
        float minRight = getMinRight();
        boxRight = Math.max(boxRight, minRight);
        boxRight = Math.min(boxRight, boundRect.right);

        float maxTop = getMaxTop();
        boxTop = Math.min(boxTop, maxTop);
        boxTop = Math.max(boxTop, boundRect.top);
        float minBottom = getMinBottom();
        boxBottom = Math.max(boxBottom, minBottom);
        boxBottom = Math.min(boxBottom, boundRect.bottom);

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both the layout and the auto rects must have arrived before anything is painted.
        if (!ready || !autoReady) {
            return;
        }
        // Drawn in the order ovals, circles, handles, so the handles end up on top.
        if (forceShowAutoCircle || (showAutoCircle && autoOn)) {
            drawAutoCircles(canvas);
        }
        if (showManualCircle) {
            drawManualCircles(canvas);
        }
        if (showLine) {
            drawHandles(canvas);
        }
    }

    public final boolean isMovingBox() {
        return touchLeft || touchRight || touchCenterHorizontal || touchTop || touchBottom || touchCenterVertical;
    }

    public final boolean isTouchingCircle() {
        return activeIndex >= 0 && (touchingCircleHandle || touchingCircleBody);
    }

    /**
     * The shadow is drawn before the white stroke at the same geometry, so it shows only through
     * the blur around the stroke.
     */
    public final void drawManualCircles(Canvas canvas) {
        for (int i = 0; i < manualRadii.size() && i < manualCenters.size(); i++) {
            PointF pointF = manualCenters.get(i);
            float radii = manualRadii.get(i);
            canvas.drawCircle(pointF.x, pointF.y, radii, shadowPaint);
            canvas.drawCircle(pointF.x, pointF.y, radii, circlePaint);
            float renderX = (float) (pointF.x + radii * Math.sin(Math.PI / 6));
            float renderY = (float) (pointF.y + radii * Math.cos(Math.PI / 6));
            // The retract bitmap is centred on the same point that findTouchedCircle hit-tests.
            canvas.drawBitmap(retractBitmap, renderX - (retractBitmap.getWidth() / 2.0f), renderY - (retractBitmap.getHeight() / 2.0f), null);
        }
    }

    public final void drawHandles(Canvas canvas) {
        if (vertical) {
            // The strip is half the button width thick and centred on the edge. The button is
            // placed using half its height for both offsets, horizontally at the middle of
            // boundRect.
            float width = boundRect.left + boundRect.width();
            float wh = upButton.getWidth() / 4.0f;
            float topY = boxTop - wh;
            drawRect.set(boundRect.left, topY, width, topY + wh * 2);
            canvas.drawBitmap(legsLineBitmap, legsLineSrcRect, drawRect, fillPaint);
            wh = upButton.getHeight() / 2.0f;
            topY = boxTop - wh;
            float leftX = boundRect.left + boundRect.width() / 2.0f - wh;
            canvas.drawBitmap(upButton, leftX, topY, fillPaint);

            wh = downButton.getWidth() / 4.0f;
            topY = boxBottom - wh;
            drawRect.set(boundRect.left, topY, width, topY + wh * 2);
            canvas.drawBitmap(legsLineBitmap, legsLineSrcRect, drawRect, fillPaint);
            wh = downButton.getHeight() / 2.0f;
            topY = boxBottom - wh;
            leftX = boundRect.left + boundRect.width() / 2.0f - wh;
            canvas.drawBitmap(downButton, leftX, topY, fillPaint);


        } else {
            // In horizontal mode the rotated strip runs down the full bound height at each side
            // edge, and the button is centred vertically on boundRect.
            float height = boundRect.top + boundRect.height();
            float wh = leftButton.getWidth() / 4.0f;
            float leftX = boxLeft - wh;
            drawRect.set(leftX, boundRect.top, leftX + wh * 2, height);
            canvas.drawBitmap(rotatedLegsLineBitmap, rotatedLegsLineSrcRect, drawRect, fillPaint);
            wh = leftButton.getHeight() / 2.0f;
            leftX = boxLeft - wh;
            float topY = boundRect.top + boundRect.height() / 2.0f - wh;
            canvas.drawBitmap(leftButton, leftX, topY, fillPaint);

            wh = rightButton.getWidth() / 4.0f;
            leftX = boxRight - wh;
            drawRect.set(leftX, boundRect.top, leftX + wh * 2, height);
            canvas.drawBitmap(rotatedLegsLineBitmap, rotatedLegsLineSrcRect, drawRect, fillPaint);
            wh = rightButton.getHeight() / 2.0f;
            leftX = boxRight - wh;
            topY = boundRect.top + boundRect.height() / 2.0f - wh;
            canvas.drawBitmap(rightButton, leftX, topY, fillPaint);
        }
    }

    /**
     * Without forcing, only the ovals fully inside the band on the editable axis are drawn.
     */
    public final void drawAutoCircles(Canvas canvas) {
        for (RectF rectF : autoCircleRects) {
            if (forceShowAutoCircle || isCircleInsideBox(rectF)) {
                canvas.drawOval(rectF, dashPaint);
            }
        }
    }

    /**
     * Keeps the current bound size but recentres it in the image before placing the band.
     */
    public void setBoxInBounds(RectF boxRatio) {
        setBoxBySize(boundRect.width(), boundRect.height(), boxRatio);
    }

    /**
     * Converts normalized rects into view coordinates by scaling with boundRect and offsetting by
     * its origin, then clips them to it, so setBoxLayout must run first. The given RectF objects
     * are changed in place and stored. With boundRect starting at 40 and 1000 wide, a left of 0.2
     * becomes 240. Null input clears the rects and marks them received without fitting.
     */
    public void setAutoCircleRectFs(RectF[] rectFS) {
        autoCircleRects.clear();
        if (rectFS == null) {
            autoReady = true;
            invalidate();
            return;
        }
        for (RectF rectF : rectFS) {
            float left = rectF.left * boundRect.width();
            rectF.left = left + boundRect.left;
            float right = rectF.right * boundRect.width();
            rectF.right = right + boundRect.left;
            float top = rectF.top * boundRect.height();
            rectF.top = top + boundRect.top;
            float bottom = rectF.bottom * boundRect.height();
            rectF.bottom = bottom + boundRect.top;

            rectF.left = Math.max(rectF.left, boundRect.left);
            rectF.right = Math.min(rectF.right, boundRect.right);
            rectF.top = Math.max(rectF.top, boundRect.top);
            rectF.bottom = Math.min(rectF.bottom, boundRect.bottom);
            autoCircleRects.add(rectF);
        }
        // Only the first call fits the band: each edge moves out past every auto rect and manual
        // circle, and at least AUTO_MARGIN beyond where it was, then is clipped to the bounds. The
        // result becomes the snapshot that reset restores.
        if (!autoReady) {
            float maxLeft = Math.min(getAutoMaxLeft(), getMaxLeft());
            boxLeft = Math.min(boxLeft, maxLeft);
            boxLeft = Math.max(boxLeft, boundRect.left);
            float minRight = Math.max(getAutoMinRight(), getMinRight());
            boxRight = Math.max(boxRight, minRight);
            boxRight = Math.min(boxRight, boundRect.right);


            float maxTop = Math.min(getAutoMaxTop(), getMaxTop());
            boxTop = Math.min(boxTop, maxTop);
            boxTop = Math.max(boxTop, boundRect.top);
            float minBottom = Math.max(getAutoMinBottom(), getMinBottom());
            boxBottom = Math.max(boxBottom, minBottom);
            boxBottom = Math.min(boxBottom, boundRect.bottom);

            initialBoundRect.set(boundRect);
            initialLeft = boxLeft;
            initialRight = boxRight;
            initialTop = boxTop;
            initialBottom = boxBottom;
            autoReady = true;
        }
        invalidate();
    }

    public void setAutoOn(boolean autoOn) {
        this.autoOn = autoOn;
        invalidate();
    }

    /**
     * When false, touchDown returns false and leaves all touch state unchanged.
     */
    public void setCanTouch(boolean canTouch) {
        this.canTouch = canTouch;
    }

    public void setControlListener(ControlListener controlListener) {
        this.listener = controlListener;
    }

    public void setForceShowAutoCircle(boolean forceShowAutoCircle) {
        this.forceShowAutoCircle = forceShowAutoCircle;
        invalidate();
    }

    public void setImage(boolean image) {
        isImage = image;
    }

    public void setShowAutoCircle(boolean showAutoCircle) {
        this.showAutoCircle = showAutoCircle;
        invalidate();
    }

    public void setShowAutoCircleWhenTouch(boolean showAutoCircleWhenTouch) {
        this.showAutoCircleWhenTouch = showAutoCircleWhenTouch;
    }

    public void setShowLine(boolean showLine) {
        this.showLine = showLine;
        invalidate();
    }

    public void setShowManualCircle(boolean showManualCircle) {
        this.showManualCircle = showManualCircle;
        invalidate();
    }

    /**
     * Re-fits only the axis that becomes editable. In auto image mode the fit uses the auto
     * limits, so each call pushes that axis's edges out by at least AUTO_MARGIN until they reach
     * boundRect. Otherwise only the manual circle limits and the bounds apply.
     */
    public void setVertical(boolean vertical) {
        this.vertical = vertical;
        if (vertical) {
            if (autoOn && isImage) {
                float maxTop = Math.min(getAutoMaxTop(), getMaxTop());
                boxTop = Math.min(boxTop, maxTop);
                boxTop = Math.max(boxTop, boundRect.top);
                float minBottom = Math.max(getAutoMinBottom(), getMinBottom());
                boxBottom = Math.max(boxBottom, minBottom);
                boxBottom = Math.min(boxBottom, boundRect.bottom);
            } else {
                float maxTop = getMaxTop();
                boxTop = Math.min(boxTop, maxTop);
                boxTop = Math.max(boxTop, boundRect.top);
                float minBottom = getMinBottom();
                boxBottom = Math.max(boxBottom, minBottom);
                boxBottom = Math.min(boxBottom, boundRect.bottom);
            }
        } else {
            if (autoOn && isImage) {
                float maxLeft = Math.min(getAutoMaxLeft(), getMaxLeft());
                boxLeft = Math.min(boxLeft, maxLeft);
                boxLeft = Math.max(boxLeft, boundRect.left);
                float minRight = Math.max(getAutoMinRight(), getMinRight());
                boxRight = Math.max(boxRight, minRight);
                boxRight = Math.min(boxRight, boundRect.right);
            } else {
                float maxLeft = getMaxLeft();
                boxLeft = Math.min(boxLeft, maxLeft);
                boxLeft = Math.max(boxLeft, boundRect.left);
                float minRight = getMinRight();
                boxRight = Math.max(boxRight, minRight);
                boxRight = Math.min(boxRight, boundRect.right);
            }
        }
        invalidate();
    }

}
