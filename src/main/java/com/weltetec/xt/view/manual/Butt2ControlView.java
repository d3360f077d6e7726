/*
 * Draws a rotatable rectangular selection over an image view and lets the user edit it. The
 * selection is a dashed outline, made of a centre line and outward-bulging arcs on one or both
 * sides, with handle icons. Its state is center, handleWidth, handleHeight and radian.
 * updateGeometry derives every handle point, the outline path and rotateMatrix from that state,
 * with the points kept in unrotated local coordinates, and onDraw applies rotateMatrix to the
 * canvas. Touches go to the gesture listener, which maps the finger into local coordinates, picks
 * a handle, changes the state and calls updateGeometry again. getButtPos and setButtPos convert
 * the state to and from fractions of the image through transformHelper. resetButt must run before
 * setSide, setButtPos or drawing, because those read center or the derived points.
 */
package com.weltetec.xt.view.manual;

import android.annotation.SuppressLint;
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
import android.view.MotionEvent;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.ButtPos;

import app.face.contour.FloatGeometry;
import app.view.GestureUtils;
import app.view.TouchGestureDetector;
import app.util.ScreenUtils;
import app.util.ViewPointUtils;

public class Butt2ControlView extends BaseControlView {
    /**
     * Values of side: they decide which side arcs and side handles are drawn and which arc end
     * becomes curvePoint.
     */
    private static final int SIDE_BOTH = 0;
    private static final int SIDE_LEFT = 1;
    private static final int SIDE_RIGHT = 2;

    public int side;
    /**
     * Rotation by radian about center. It is rebuilt by updateGeometry, concatenated onto the
     * canvas in onDraw and inverted in mapToLocal.
     */
    public final Matrix rotateMatrix = new Matrix();
    public final Path outlinePath = new Path();

    public Bitmap leftBitmap;
    public Bitmap rightBitmap;
    public Bitmap upBitmap;
    public Bitmap downBitmap;
    public Bitmap centreBitmap;
    public Bitmap zoomBitmap;
    /**
     * Handle positions in unrotated local coordinates. Every updateGeometry call replaces each one
     * with a new object, so a point taken earlier from a getter no longer follows the shape.
     */
    public PointF topPoint;
    public PointF rightPoint;
    public PointF leftPoint;
    public PointF bottomPoint;
    public PointF topLeftPoint;
    public PointF topRightPoint;
    public PointF bottomLeftPoint;
    public PointF bottomRightPoint;
    /**
     * End of the right arc, or of the left arc when side is SIDE_LEFT; dragging it scales and
     * rotates the whole shape.
     */
    public PointF curvePoint;
    public ControlListener controlListener;

    // 状态
    public PointF center;
    public float handleWidth;
    public float handleHeight;
    /**
     * Rotation in radians; it is converted to degrees only when building rotateMatrix.
     */
    public float radian;
    public boolean bitmapsLoaded;

    /**
     * Field initialisers run after super(context), so getContext() is available here. The flags
     * below keep the hit test made in onDown for the rest of the gesture.
     */
    public final TouchGestureDetector gestureDetector = new TouchGestureDetector(getContext(), new TouchGestureDetector.TouchGestureListener() {
        public boolean nearLeft;
        public boolean nearRight;
        public boolean nearTop;
        public boolean nearBottom;
        public boolean nearCurve;
        public boolean inBody;
        public boolean moved;

        @Override
        public void onDown(float x, float y) {
            mapToLocal(x, y);
            // Each flag is tested on its own, so several can be true when handles lie within
            // hitRadius of each other; the branch order in applyDrag then decides which one wins.
            nearLeft = FloatGeometry.distanceBetween(localPoint, leftPoint) <= hitRadius;
            nearRight = FloatGeometry.distanceBetween(localPoint, rightPoint) <= hitRadius;
            nearTop = FloatGeometry.distanceBetween(localPoint, topPoint) <= hitRadius;
            nearBottom = FloatGeometry.distanceBetween(localPoint, bottomPoint) <= hitRadius;
            nearCurve = FloatGeometry.distanceBetween(localPoint, curvePoint) <= hitRadius;
            inBody = ViewPointUtils.isPointInQuad(localPoint.x, localPoint.y, topLeftPoint, topRightPoint, bottomLeftPoint, bottomRightPoint);
            moved = false;
        }

        @Override
        public void onTransform(float fx, float fy, float dx, float dy) {
            // onStartControl fires once, on the first movement of a gesture. moved also decides
            // whether onUp reports onEndControl, so a plain tap reports nothing.
            if (!moved && controlListener != null) {
                controlListener.onStartControl();
            }
            moved = true;

            applyDrag(fx, fy);

            if (controlListener != null) {
                controlListener.onChangeControl();
            }
        }

        @Override
        public void onTap(float fx, float fy) {
            GestureUtils.applyTransform(this, fx, fy);
        }

        @Override
        public void onPointerCountChanged(int pointerCount) {
            GestureUtils.applyStep(this, pointerCount);
        }

        @Override
        public boolean onTouch(MotionEvent event) {
            if (!isShown()) {
                return false;
            }

            // Claims the event only when the last onDown hit a handle or the body, so touches
            // elsewhere fall through.
            return inBody || nearLeft || nearRight || nearTop || nearBottom || nearCurve;
        }

        @Override
        public void onUp(float x, float y) {
            if (moved && controlListener != null) {
                controlListener.onEndControl();
            }
        }

        public final float[] tmpPoint = new float[2];
        public final Matrix tmpMatrix = new Matrix();
        public final PointF localPoint = new PointF();

        // Maps the finger back through the inverse of rotateMatrix so it can be compared with the
        // handle points, which are stored unrotated.
        public final void mapToLocal(float fx, float fy) {
            tmpPoint[0] = fx;
            tmpPoint[1] = fy;
            rotateMatrix.invert(tmpMatrix);
            tmpMatrix.mapPoints(tmpPoint);
            localPoint.set(tmpPoint[0], tmpPoint[1]);
        }

        // fx and fy are used as a movement delta. Rotating it by -radian turns it into movement
        // along the shape's own axes, which is what the handle branches below need.
        public final void applyDrag(float fx, float fy) {
            PointF p = FloatGeometry.rotateXY(fx, fy, -radian);

            if (nearCurve) {
                scaleToCurve(p.x, p.y);
            } else {
                // Precedence is curve, top, bottom, left, right, then body; only one branch runs
                // per move.
                if (nearTop) {
                    // The top handle sits at center minus half the height and center stays fixed,
                    // so both edges move and the height changes by twice p.y. Example: p.y = -10
                    // adds 20. The result is never allowed below minSize.
                    handleHeight -= 2 * p.y;
                    handleHeight = Math.max(handleHeight, minSize);
                    updateGeometry();
                    invalidate();
                } else if (nearBottom) {
                    handleHeight += 2 * p.y;
                    handleHeight = Math.max(handleHeight, minSize);
                    updateGeometry();
                    invalidate();
                } else if (nearLeft) {
                    handleWidth -= 2 * p.x;
                    handleWidth = Math.max(handleWidth, minSize);
                    updateGeometry();
                    invalidate();
                } else if (nearRight) {
                    handleWidth += 2 * p.x;
                    handleWidth = Math.max(handleWidth, minSize);
                    updateGeometry();
                    invalidate();
                } else if (inBody) {
                    // The body moves by the raw screen delta, not the rotated one, because center
                    // is the fixed point of rotateMatrix and so is the same in screen and local
                    // coordinates.
                    center.x += fx;
                    center.y += fy;
                    updateGeometry();
                    invalidate();
                }
            }
        }

        // Touch tolerance around each handle, and the smallest width or height a drag can leave,
        // which is a tenth of the screen width.
        public final float hitRadius = ScreenUtils.dpToPx(20);
        public final float minSize = ScreenUtils.getScreenWidth() * .1f;

        /**
         * 拖动曲线控制点：index1 为原曲线点，index2 为拖动后的点
         * (center, index1) 的长度作为尺寸1， (center, index2) 的长度作为尺寸2
         * 尺寸2与尺寸1之比是缩放比例
         * 旋转角度是两条线段与水平轴夹角之差
         */
        public final void scaleToCurve(float x, float y) {
            float index2x = curvePoint.x + x;
            float index2y = curvePoint.y + y;
            // x and y are already local, like center and curvePoint. Example: curvePoint 100 from
            // center, moved to 120 away, gives scale 1.2, turning 200 by 150 into 240 by 180.
            float s1 = FloatGeometry.distanceXY(center.x, center.y, curvePoint.x, curvePoint.y);
            float s2 = FloatGeometry.distanceXY(center.x, center.y, index2x, index2y);
            float scale = s2 / s1;
            // Raising scale to at least minSize/width and minSize/height keeps both extents at or
            // above minSize. Example: width 150 with minSize 108 forces scale to be at least 0.72.
            scale = Math.max(scale, minSize / getWidthOf(Butt2ControlView.this));
            scale = Math.max(scale, minSize / getHeightOf(Butt2ControlView.this));
            scaleWidth(Butt2ControlView.this,scale);
            scaleHeight(Butt2ControlView.this,scale);

            float r1 = FloatGeometry.angleOfPoints(center.x, center.y, curvePoint.x, curvePoint.y);
            float r2 = FloatGeometry.angleOfPoints(center.x, center.y, index2x, index2y);
            addRotation(Butt2ControlView.this, r2 - r1);


            updateGeometry();
            invalidate();
        }

    });

    public final Paint strokePaint = new Paint();
    public final Paint shadowPaint;

    public Butt2ControlView(Context context) {
        super(context);

        // White outline with 8dp dashes and 4dp gaps. shadowPaint copies it in blurred black and
        // is drawn first, underneath.
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(6);
        strokePaint.setAntiAlias(true);
        strokePaint.setPathEffect(new DashPathEffect(new float[]{ScreenUtils.dpToPx(8), ScreenUtils.dpToPx(4)}, 0));

        shadowPaint = new Paint(strokePaint);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));
    }

    /**
     * Static accessors over the fields; the gesture listener uses getWidthOf, getHeightOf,
     * scaleWidth, scaleHeight and addRotation. The setters and adders change state only and leave
     * updateGeometry and invalidate to the caller.
     */
    public static PointF getLeftPointOf(Butt2ControlView thiz) {
        return thiz.leftPoint;
    }

    public static PointF getRightPointOf(Butt2ControlView thiz) {
        return thiz.rightPoint;
    }

    public static ControlListener getControlListenerOf(Butt2ControlView thiz) {
        return thiz.controlListener;
    }

    public static float getRotationOf(Butt2ControlView thiz) {
        return thiz.radian;
    }

    public static float addRotation(Butt2ControlView thiz, float delta) {
        thiz.radian += delta;
        return thiz.radian;
    }

    public static float getHeightOf(Butt2ControlView thiz) {
        return thiz.handleHeight;
    }

    public static float setHeight(Butt2ControlView thiz, float value) {
        thiz.handleHeight = value;
        return thiz.handleHeight;
    }

    public static float addHeight(Butt2ControlView thiz, float delta) {
        thiz.handleHeight += delta;
        return thiz.handleHeight;
    }

    public static float subtractHeight(Butt2ControlView thiz, float delta) {
        thiz.handleHeight -= delta;
        return thiz.handleHeight;
    }

    public static float scaleHeight(Butt2ControlView thiz, float scale) {
        thiz.handleHeight *= scale;
        return thiz.handleHeight;
    }

    public static void updateGeometryOf(Butt2ControlView thiz) {
        thiz.updateGeometry();
    }

    public static float getWidthOf(Butt2ControlView thiz) {
        return thiz.handleWidth;
    }

    public static float setWidth(Butt2ControlView thiz, float value) {
        thiz.handleWidth = value;
        return thiz.handleWidth;
    }

    public static float addWidth(Butt2ControlView thiz, float delta) {
        thiz.handleWidth += delta;
        return thiz.handleWidth;
    }

    public static float subtractWidth(Butt2ControlView thiz, float delta) {
        thiz.handleWidth -= delta;
        return thiz.handleWidth;
    }

    public static float scaleWidth(Butt2ControlView thiz, float scale) {
        thiz.handleWidth *= scale;
        return thiz.handleWidth;
    }

    public static PointF getCenterOf(Butt2ControlView thiz) {
        return thiz.center;
    }

    public static PointF getTopPointOf(Butt2ControlView thiz) {
        return thiz.topPoint;
    }

    public static PointF getBottomPointOf(Butt2ControlView thiz) {
        return thiz.bottomPoint;
    }

    public static PointF getCurvePointOf(Butt2ControlView thiz) {
        return thiz.curvePoint;
    }

    public static PointF getTopLeftPointOf(Butt2ControlView thiz) {
        return thiz.topLeftPoint;
    }

    public static PointF getTopRightPointOf(Butt2ControlView thiz) {
        return thiz.topRightPoint;
    }

    public static PointF getBottomLeftPointOf(Butt2ControlView thiz) {
        return thiz.bottomLeftPoint;
    }

    public static PointF getBottomRightPointOf(Butt2ControlView thiz) {
        return thiz.bottomRightPoint;
    }

    public static Matrix getRotateMatrixOf(Butt2ControlView thiz) {
        return thiz.rotateMatrix;
    }

    /**
     * Maps center from view to image coordinates through the inverse display matrix, removes the
     * image offset and divides by the image size, giving fractions of the image; sizes are divided
     * by the display scale instead. Example: 800 by 600 image at scale 2, centre mapped to (400,
     * 300), offset 0 and handleWidth 360 give centerX 0.5 and width 0.225.
     */
    public ButtPos getButtPos() {
        float[] ps = new float[]{center.x, center.y};
        transformHelper.getInverseMatrix().mapPoints(ps);
        int w = transformHelper.getImageWidth();
        int h = transformHelper.getImageHeight();

        ButtPos buttPos = new ButtPos();
        buttPos.centerX = (ps[0] - transformHelper.getOffsetX()) / w;
        buttPos.centerY = (ps[1] - transformHelper.getOffsetY()) / h;
        buttPos.width = (handleWidth / transformHelper.getScale()) / w;
        buttPos.height = (handleHeight / transformHelper.getScale()) / h;
        buttPos.radian = radian;
        return buttPos;
    }

    public int getSide() {
        return side;
    }

    /**
     * Centres the bitmap on p at its natural size; the canvas already carries rotateMatrix.
     */
    public final void drawHandle(Canvas canvas, Bitmap bitmap, PointF p) {
        float left = p.x - bitmap.getWidth() / 2f;
        float top = p.y - bitmap.getHeight() / 2f;
        canvas.drawBitmap(bitmap, left, top, null);
    }

    /**
     * The shadow is drawn first so the white stroke lies over it. Side handles follow side, while
     * the centre, top, bottom and arc-end handles are always drawn.
     */
    public final void drawControls(Canvas canvas) {
        canvas.drawPath(outlinePath, shadowPaint);
        canvas.drawPath(outlinePath, strokePaint);
        drawHandle(canvas, centreBitmap, center);
        drawHandle(canvas, upBitmap, topPoint);
        drawHandle(canvas, downBitmap, bottomPoint);
        if (side == SIDE_BOTH || side == SIDE_LEFT) {
            drawHandle(canvas, leftBitmap, leftPoint);
        }
        if (side == SIDE_BOTH || side == SIDE_RIGHT) {
            drawHandle(canvas, rightBitmap, rightPoint);
        }
        drawHandle(canvas, zoomBitmap, curvePoint);
    }

    public void loadBitmaps() {
        // bitmapsLoaded lets onDraw and onTouchEvent run at all.
        bitmapsLoaded = true;
        leftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_left);
        rightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_right);
        upBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_up);
        downBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_down);
        centreBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_centre);
        zoomBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_zoom);
        invalidate();
    }

    /**
     * Creates center, which setButtPos needs because it edits center in place. For an 800x600
     * image at scale 1, d = 600, width = 180 and height = 150.
     */
    public void resetButt() {
        int w = transformHelper.getImageWidth();
        int h = transformHelper.getImageHeight();
        // Centre of the image in image coordinates plus the offset, mapped into the view through
        // the display matrix.
        float[] ps = new float[]{w / 2.0f + transformHelper.getOffsetX(), h / 2.0f + transformHelper.getOffsetY()};
        transformHelper.getDisplayMatrix().mapPoints(ps);
        center = new PointF(ps[0], ps[1]);
        float d = Math.min(w, h) * transformHelper.getScale();
        handleWidth = 0.3f * d;
        handleHeight = 0.25f * d;
        radian = 0;
        // side is reset before updateGeometry, so curvePoint comes from the right arc.
        side = SIDE_BOTH;
        updateGeometry();
        invalidate();
    }

    /**
     * Rebuilds rotateMatrix and every derived point from center, handleWidth, handleHeight, radian
     * and side. Any change to those needs this call, then invalidate, before it shows.
     */
    public final void updateGeometry() {
        rotateMatrix.reset();
        rotateMatrix.postRotate((float) Math.toDegrees(radian), center.x, center.y);

        topPoint = FloatGeometry.offsetPoint(center, 0, -handleHeight / 2);
        bottomPoint = FloatGeometry.offsetPoint(center, 0, handleHeight / 2);
        leftPoint = FloatGeometry.offsetPoint(center, -handleWidth / 2, 0);
        rightPoint = FloatGeometry.offsetPoint(center, handleWidth / 2, 0);

        topLeftPoint = new PointF(leftPoint.x, topPoint.y);
        topRightPoint = new PointF(rightPoint.x, topPoint.y);
        bottomLeftPoint = new PointF(leftPoint.x, bottomPoint.y);
        bottomRightPoint = new PointF(rightPoint.x, bottomPoint.y);

        outlinePath.reset();
        outlinePath.moveTo(topPoint.x, topPoint.y);
        // Vertical centre line from the top handle to the bottom handle.
        outlinePath.lineTo(bottomPoint.x, bottomPoint.y);

        // Each arc spans 80% of the height. Its ends sit derivation inside the side handle and its
        // control point derivation outside, so the curve's midpoint falls exactly on the handle.
        // Example: 180 by 150 gives derivation min(15, 45) = 15 and arcHeight 120; the left arc
        // runs from leftPoint + (15, -60) to leftPoint + (15, 60).
        float derivation = Math.min(handleHeight * .1f, handleWidth * .25f);
        float arcHeight = handleHeight * .8f;
        if (side == SIDE_BOTH || side == SIDE_LEFT) {
            PointF control = FloatGeometry.offsetPoint(leftPoint, -derivation, 0);
            PointF start = FloatGeometry.offsetPoint(leftPoint, derivation, -arcHeight / 2);
            PointF end = FloatGeometry.offsetPoint(leftPoint, derivation, arcHeight / 2);
            outlinePath.moveTo(start.x, start.y);
            outlinePath.quadTo(control.x, control.y, end.x, end.y);
            // With both sides the right arc's end overrides, so only SIDE_LEFT takes curvePoint
            // from the left arc.
            if (side == SIDE_LEFT) {
                curvePoint = end;
            }
        }

        if (side == SIDE_BOTH || side == SIDE_RIGHT) {
            PointF control = FloatGeometry.offsetPoint(rightPoint, derivation, 0);
            PointF start = FloatGeometry.offsetPoint(rightPoint, -derivation, -arcHeight / 2);
            PointF end = FloatGeometry.offsetPoint(rightPoint, -derivation, arcHeight / 2);
            outlinePath.moveTo(start.x, start.y);
            outlinePath.quadTo(control.x, control.y, end.x, end.y);
            curvePoint = end;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until loadBitmaps has run, since drawHandle needs the bitmaps.
        if (!bitmapsLoaded) {
            return;
        }

        canvas.save();
        // Drawing local coordinates under rotateMatrix rotates the whole shape about center.
        canvas.concat(rotateMatrix);
        drawControls(canvas);
        canvas.restore();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!bitmapsLoaded) {
            return false;
        }

        if (!isShown()) {
            return false;
        }

        // The gesture detector gets the event first; the base class sees it only when the detector
        // declines.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Inverse of getButtPos: fractions are turned into image pixels plus the offset and then
     * mapped through the display matrix, and sizes are multiplied by the display scale.
     */
    public void setButtPos(ButtPos buttPos) {
        int w = transformHelper.getImageWidth();
        int h = transformHelper.getImageHeight();

        float[] tmpPoint = new float[2];
        tmpPoint[0] = buttPos.centerX * w + transformHelper.getOffsetX();
        tmpPoint[1] = buttPos.centerY * h + transformHelper.getOffsetY();
        transformHelper.getDisplayMatrix().mapPoints(tmpPoint);
        center.x = tmpPoint[0];
        center.y = tmpPoint[1];

        handleWidth = buttPos.width * w * transformHelper.getScale();
        handleHeight = buttPos.height * h * transformHelper.getScale();
        radian = buttPos.radian;
        updateGeometry();
        invalidate();
    }

    public void setOnControlListener(ControlListener controlListener) {
        this.controlListener = controlListener;
    }

    /**
     * side changes which arcs exist and where curvePoint lies, so the geometry is rebuilt.
     */
    public void setSide(int side) {
        this.side = side;
        updateGeometry();
        invalidate();
    }

    public interface ControlListener {
        void onStartControl();

        void onChangeControl();

        void onEndControl();
    }

}
