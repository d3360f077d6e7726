/*
 * Lets the user place two columns of three joint handles over an image, hip, knee and ankle for
 * each side, and drag them while each column keeps its top-to-bottom order. Each joint is stored
 * twice: a PointF centre in view coordinates and a Matrix that draws its handle bitmap with its
 * top-left at that centre minus half the bitmap width. Every drag and bounds animation offsets
 * both by the same delta, so they stay in step. onTouchEvent picks a joint on down, moves it on
 * move, and on up animates it back inside transformRect and reports edge tips through
 * LimitListener. setSize must run once, lazily from onDraw or refresh, before the points and
 * matrices exist; fillRenderPos exports the positions normalized.
 */
package com.weltetec.xt.view.manual;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.model.image.RoundStraightInfo;

import app.util.ScreenUtils;
import app.geometry.GeometryUtils;

import java.util.ArrayList;
import java.util.List;

public class StraightControlView extends SurfaceControlView {

    /**
     * Smallest vertical gap kept between neighbouring joints of one column. It is static, so when
     * initDefaultPositions shrinks it for a small view, every instance reads the new value.
     */
    public static int handleRadius = ScreenUtils.dpToPx(25.0F);
    /**
     * Width of the warning band above the hard limit: a joint that comes within handleRadius plus
     * this distance of its neighbour raises limitReached, but is only clamped once it reaches
     * handleRadius.
     */
    public static int handleStrokeWidth = ScreenUtils.dpToPx(3.0F);
    public LimitListener limitListener;
    /**
     * Snapshot taken by initDefaultPositions right after the default layout is built;
     * getOriginalPos hands it out unchanged.
     */
    public StraightControlPos originalPos;
    /**
     * Area the joints must end up inside after a drag; bounds animations pull outlying joints back
     * to its edges.
     */
    public RectF transformRect;

    public boolean primaryPointerDown = false;
    public boolean secondaryPointerDown = false;
    /**
     * Which joint the primary pointer grabbed; selectJointAt sets at most one, and every pointer
     * up, second pointer down or cancel clears them all.
     */
    public boolean leftHipTouched = false;
    public boolean leftKneeTouched = false;
    public boolean leftAnkleTouched = false;
    public boolean rightHipTouched = false;
    public boolean rightKneeTouched = false;
    public boolean rightAnkleTouched = false;
    /**
     * Holds the combined animation from playBoundsAnimations so resetControl can cancel it.
     */
    public AnimatorSet moveAnimatorSet;
    /**
     * Per-joint bounds animators, kept so a new touch on that joint can cancel its running
     * animation before dragging it.
     */
    public ValueAnimator leftHipAnimator;
    public ValueAnimator leftKneeAnimator;
    public ValueAnimator leftAnkleAnimator;
    public ValueAnimator rightHipAnimator;
    public ValueAnimator rightKneeAnimator;
    public ValueAnimator rightAnkleAnimator;
    /**
     * The left and right columns decode their own bitmaps from the same drawables, so the two sets
     * are separate objects.
     */
    public Bitmap upButtonBitmap;
    public Bitmap pointButtonBitmap;
    public Bitmap downButtonBitmap;
    public Bitmap rightUpButtonBitmap;
    public Bitmap rightPointButtonBitmap;
    public Bitmap rightDownButtonBitmap;
    /**
     * Half the bitmap widths: used both as the offset from a joint centre to its bitmap's top-left
     * and as the touch radius in selectJointAt.
     */
    public float pointButtonHalfWidth;
    public float upButtonHalfWidth;

    /**
     * Indices 0 to 2 are left hip, knee and ankle, and 3 to 5 the same for the right side; the
     * knees (1 and 4) use the point bitmap and its sizes.
     */
    public Matrix[] jointMatrices;

    /**
     * Joint centres in view coordinates; the constraint checks, the guide segments and exported
     * positions all read these rather than the matrices.
     */
    public PointF leftHipPoint;
    public PointF leftKneePoint;
    public PointF leftAnklePoint;
    public PointF rightHipPoint;
    public PointF rightKneePoint;
    public PointF rightAnklePoint;

    /**
     * Scratch matrix reused by hitTestJoints so no Matrix is allocated per touch.
     */
    public Matrix invertMatrix = new Matrix();
    public boolean guidelinesVisible = true;
    public Paint guidePaint = new Paint();
    public PointF guideCenter = new PointF();
    /**
     * When set, a first touch is only accepted if it lands on a handle bitmap, so touches
     * elsewhere pass to views underneath.
     */
    public boolean dragIconEnabled = false;
    /**
     * Guards setSize so viewWidth, viewHeight and the bitmaps are set up once.
     */
    public boolean sizeInitialized;
    /**
     * Set by any single-pointer joint move; reset on each pointer down and read on up to decide
     * whether onPointerUp fires.
     */
    public boolean hasDragged;
    /**
     * Size captured by the first setSize call; default positions are centred on it, not on
     * transformRect.
     */
    public int viewWidth;
    public int viewHeight;

    // 触到边缘提示
    public boolean limitReached = false;
    /**
     * Tip text for the most recent limit hit; it is shown once on pointer up and then limitReached
     * is cleared.
     */
    public String tipText;

    public StraightControlView(Context context, PosInfo posInfo) {
        super(context, posInfo);
    }

    /**
     * Creates the bounds lazily as the whole view. The view is 0 by 0 until layout, so an early
     * call caches an empty rect until setTransformRect or clampTransformRect replaces it.
     */
    private RectF getTransformRect() {
        if (transformRect == null) {
            transformRect = new RectF(0, 0, getWidth(), getHeight());
        }
        return transformRect;
    }

    /**
     * Moves the left hip by the pointer delta since the last event. Only its downward travel is
     * limited, against the knee below. With knee.y 500, radius 75 and stroke 9, a new hip y from
     * 416 up to 425 only sets the tip, and anything from 425 on is clamped to 425. Horizontal
     * movement is never limited here.
     */
    public final void moveLeftHip(float x, float y) {
        float diffX = x - firstPoint.x;
        float diffY = y - firstPoint.y;

        if (leftKneePoint.y - handleRadius - handleStrokeWidth <= leftHipPoint.y + diffY) {
            if (leftKneePoint.y - handleRadius <= leftHipPoint.y + diffY) {
                diffY =  leftKneePoint.y - handleRadius - leftHipPoint.y;
            }
            limitReached = true;
            tipText = App.appContext.getString(R.string.straight_hip_down_tip);
        } else {
            limitReached = false;
        }

        // The matrix and the point get the same (possibly clamped) delta so the bitmap stays
        // centred on the point.
        jointMatrices[0].postTranslate(diffX, diffY);
        leftHipPoint.offset(diffX, diffY);

        // The next delta is measured from the raw pointer, not from the clamped joint, so dragging
        // back up responds at once.
        firstPoint.set(x, y);

        invalidate();
        if (controlListener != null) controlListener.onDragChanged();
    }

    /**
     * Moves the left knee with two limits: it must stay at least handleRadius above the ankle and
     * at least handleRadius below the hip. The down check runs first, so one move can raise only
     * one tip.
     */
    public final void moveLeftKnee(float x, float y) {
        float diffX = x - firstPoint.x;
        float diffY = y - firstPoint.y;

        if (leftAnklePoint.y - handleRadius - handleStrokeWidth <= leftKneePoint.y + diffY) {
            if (leftAnklePoint.y - handleRadius <= leftKneePoint.y + diffY) {
                diffY =  leftAnklePoint.y - handleRadius - leftKneePoint.y;
            }
            limitReached = true;
            tipText = App.appContext.getString(R.string.straight_knee_down_tip);
        } else if (leftKneePoint.y - handleRadius - handleStrokeWidth + diffY <= leftHipPoint.y) {
            if (leftKneePoint.y - handleRadius + diffY <= leftHipPoint.y) {
                diffY = leftHipPoint.y - leftKneePoint.y + handleRadius;
            }
            limitReached = true;
            tipText = App.appContext.getString(R.string.straight_knee_up_tip);
        } else {
            limitReached = false;
        }

        jointMatrices[1].postTranslate(diffX, diffY);
        leftKneePoint.offset(diffX, diffY);

        firstPoint.set(x, y);

        invalidate();
        if (controlListener != null) controlListener.onDragChanged();
    }

    /**
     * Moves the left ankle; only upward travel is limited, keeping it at least handleRadius below
     * the knee, with the same warning band as the other joints.
     */
    public final void moveLeftAnkle(float x, float y) {
        float diffX = x - firstPoint.x;
        float diffY = y - firstPoint.y;

        if (leftAnklePoint.y - handleRadius - handleStrokeWidth + diffY <= leftKneePoint.y ) {
            if (leftAnklePoint.y - handleRadius + diffY <= leftKneePoint.y) {
                diffY = leftKneePoint.y - leftAnklePoint.y + handleRadius;
            }
            limitReached = true;
            tipText = App.appContext.getString(R.string.straight_ankle_up_tip);
        } else {
            limitReached = false;
        }

        jointMatrices[2].postTranslate(diffX, diffY);
        leftAnklePoint.offset(diffX, diffY);

        firstPoint.set(x, y);

        invalidate();
        if (controlListener != null) controlListener.onDragChanged();
    }

    /**
     * Same rules as moveLeftHip, for the right column (matrix index 3).
     */
    public final void moveRightHip(float x, float y) {
        float diffX = x - firstPoint.x;
        float diffY = y - firstPoint.y;

        if (rightKneePoint.y - handleRadius - handleStrokeWidth <= rightHipPoint.y + diffY) {
            if (rightKneePoint.y - handleRadius <= rightHipPoint.y + diffY) {
                diffY =  rightKneePoint.y - handleRadius - rightHipPoint.y;
            }
            limitReached = true;
            tipText = App.appContext.getString(R.string.straight_hip_down_tip);
        } else {
            limitReached = false;
        }

        jointMatrices[3].postTranslate(diffX, diffY);
        rightHipPoint.offset(diffX, diffY);

        firstPoint.set(x, y);

        invalidate();
        if (controlListener != null) controlListener.onDragChanged();
    }

    /**
     * Same rules as moveLeftKnee, for the right column (matrix index 4).
     */
    public final void moveRightKnee(float x, float y) {
        float diffX = x - firstPoint.x;
        float diffY = y - firstPoint.y;

        if (rightAnklePoint.y - handleRadius - handleStrokeWidth <= rightKneePoint.y + diffY) {
            if (rightAnklePoint.y - handleRadius <= rightKneePoint.y + diffY) {
                diffY =  rightAnklePoint.y - handleRadius - rightKneePoint.y;
            }
            limitReached = true;
            tipText = App.appContext.getString(R.string.straight_knee_down_tip);
        } else if (rightKneePoint.y + diffY - handleRadius - handleStrokeWidth <= rightHipPoint.y) {
            if (rightKneePoint.y + diffY - handleRadius <= rightHipPoint.y) {
                diffY = rightHipPoint.y - rightKneePoint.y + handleRadius;
            }
            limitReached = true;
            tipText = App.appContext.getString(R.string.straight_knee_up_tip);
        } else {
            limitReached = false;
        }

        jointMatrices[4].postTranslate(diffX, diffY);
        rightKneePoint.offset(diffX, diffY);

        firstPoint.set(x, y);

        invalidate();
        if (controlListener != null) controlListener.onDragChanged();
    }

    /**
     * Same rules as moveLeftAnkle, for the right column (matrix index 5).
     */
    public final void moveRightAnkle(float x, float y) {
        float diffX = x - firstPoint.x;
        float diffY = y - firstPoint.y;

        if (rightAnklePoint.y + diffY - handleRadius - handleStrokeWidth <= rightKneePoint.y) {
            if (rightAnklePoint.y + diffY - handleRadius <= rightKneePoint.y) {
                diffY = rightKneePoint.y - rightAnklePoint.y + handleRadius;
            }
            limitReached = true;
            tipText = App.appContext.getString(R.string.straight_ankle_up_tip);
        } else {
            limitReached = false;
        }

        jointMatrices[5].postTranslate(diffX, diffY);
        rightAnklePoint.offset(diffX, diffY);

        firstPoint.set(x, y);

        invalidate();
        if (controlListener != null) controlListener.onDragChanged();
    }

    /**
     * Rebuilds the default layout. Before the first setSize, that call performs the whole setup
     * instead, since setSize ends in resetPoints and initDefaultPositions.
     */
    public void refresh() {
        if (sizeInitialized) {
            initDefaultPositions();
        } else {
            setSize(getWidth(), getHeight());
        }
        invalidate();
    }

    /**
     * Applies externally supplied joint centres. If either column is out of order or any point
     * lies outside the bounds, the defaults are restored instead and none of the given points is
     * used.
     */
    public void setJointPositions(PointF leftHip, PointF leftKnee, PointF leftAnkle, PointF rightHip, PointF rightKnee, PointF rightAnkle) {
        if (!isVerticallyOrdered(leftHip, leftKnee, leftAnkle) || !isVerticallyOrdered(rightHip, rightKnee, rightAnkle)
                || !isInsideBounds(leftHip) || !isInsideBounds(leftKnee) || !isInsideBounds(leftAnkle)
                || !isInsideBounds(rightHip) || !isInsideBounds(rightKnee) || !isInsideBounds(rightAnkle)) {
            refresh();
            return;
        }

        // Coordinates are copied into the existing PointF objects, so the caller's points are not
        // kept or changed later.
        leftHipPoint.set(leftHip.x, leftHip.y);
        leftKneePoint.set(leftKnee.x, leftKnee.y);
        leftAnklePoint.set(leftAnkle.x, leftAnkle.y);
        rightHipPoint.set(rightHip.x, rightHip.y);
        rightKneePoint.set(rightKnee.x, rightKnee.y);
        rightAnklePoint.set(rightAnkle.x, rightAnkle.y);

        // Matrices are reset in place when they exist and the matrix for each joint is rebuilt as
        // a pure translation to its centre minus half its bitmap width.
        if (jointMatrices == null) {
            jointMatrices = new Matrix[6];
        }

        for (int i = 0; i < 6; i++) {
            if (jointMatrices[i] != null) {
                jointMatrices[i].reset();
            } else {
                jointMatrices[i] = new Matrix();
            }
        }

        jointMatrices[0].preTranslate(leftHip.x - upButtonHalfWidth, leftHip.y - upButtonHalfWidth);
        jointMatrices[1].preTranslate(leftKnee.x - pointButtonHalfWidth, leftKnee.y - pointButtonHalfWidth);
        jointMatrices[2].preTranslate(leftAnkle.x - upButtonHalfWidth, leftAnkle.y - upButtonHalfWidth);
        jointMatrices[3].preTranslate(rightHip.x - upButtonHalfWidth, rightHip.y - upButtonHalfWidth);
        jointMatrices[4].preTranslate(rightKnee.x - pointButtonHalfWidth, rightKnee.y - pointButtonHalfWidth);
        jointMatrices[5].preTranslate(rightAnkle.x - upButtonHalfWidth, rightAnkle.y - upButtonHalfWidth);

        invalidate();
    }

    /**
     * Returns the point as fractions of the view size inside the margins, after an optional
     * mapping through matrix. The horizontal range is the width less offset on both sides and the
     * vertical range the height less bottomMargin on both sides. With width 1080 and offset 40, x
     * 540 maps to (540 - 40) / 1000 = 0.5. The input point is not changed.
     */
    public final PointF normalizePoint(Matrix matrix, PointF point, float offset, float bottomMargin) {
        PointF pointF = new PointF(point.x, point.y);

        if (matrix != null) {
            float[] pos = new float[]{point.x, point.y};
            matrix.mapPoints(pos);
            pointF = new PointF(pos[0], pos[1]);
        }

        float width = getWidth() - offset * 2;
        float height = getHeight() - bottomMargin * 2;
        pointF.set((pointF.x - offset) / width, (pointF.y - bottomMargin) / height);

        return pointF;
    }

    /**
     * Frees the handle bitmaps and stops every running bounds animation, so no update listener
     * keeps moving joints after teardown; the combined set also loses its listeners.
     */
    @Override
    public void resetControl() {
        super.resetControl();

        recycleBitmap(upButtonBitmap);
        recycleBitmap(pointButtonBitmap);
        recycleBitmap(downButtonBitmap);

        recycleBitmap(rightUpButtonBitmap);
        recycleBitmap(rightPointButtonBitmap);
        recycleBitmap(rightDownButtonBitmap);

        cancelAnimator(leftHipAnimator);
        cancelAnimator(leftKneeAnimator);
        cancelAnimator(leftAnkleAnimator);

        cancelAnimator(rightHipAnimator);
        cancelAnimator(rightKneeAnimator);
        cancelAnimator(rightAnkleAnimator);

        if (moveAnimatorSet != null) {
            moveAnimatorSet.cancel();
            moveAnimatorSet.removeAllListeners();
        }
    }

    /**
     * Sets up the guide paint, decodes the handle bitmaps, and sizes the joints from them. It then
     * creates fresh joint points and lays them out by default, which is why setSize, which calls
     * this, must come before any drawing or touch handling.
     */
    @Override
    public void resetPoints() {
        super.resetPoints();

        guidePaint.setColor(Color.WHITE);
        guidePaint.setStyle(Paint.Style.FILL);
        guidePaint.setAntiAlias(true);
        guidePaint.setShadowLayer(ScreenUtils.dpToPx(2.0F), 0, 0, Color.parseColor("#9939334A"));

        upButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_up);
        pointButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_point);
        downButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_down);

        rightUpButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_up);
        rightPointButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_point);
        rightDownButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_down);

        // The half widths must be set before initDefaultPositions, which offsets every matrix by
        // them.
        upButtonHalfWidth = upButtonBitmap.getWidth() / 2f;
        pointButtonHalfWidth = pointButtonBitmap.getWidth() / 2f;

        // Placeholder centres; initDefaultPositions overwrites all six straight away.
        leftHipPoint = new PointF(-1, -1F);
        leftKneePoint = new PointF(-1, -1);
        leftAnklePoint = new PointF(-1, -1);
        rightHipPoint = new PointF(-1, -1);
        rightKneePoint = new PointF(-1, -1);
        rightAnklePoint = new PointF(-1, -1);

        initDefaultPositions();
    }

    /**
     * Returns a snapshot: the matrices and points are new objects, so later drags do not change
     * it. It needs jointMatrices to exist, so it must not run before setSize.
     */
    public StraightControlPos getCurrentPos() {
        Matrix[] matrices = new Matrix[6];
        for (int i = 0; i < 6; i++) {
            matrices[i] = new Matrix(jointMatrices[i]);
        }
        PointF leftHipPoint = new PointF(this.leftHipPoint.x, this.leftHipPoint.y);
        PointF leftKneePoint = new PointF(this.leftKneePoint.x, this.leftKneePoint.y);
        PointF leftAnklePoint = new PointF(this.leftAnklePoint.x, this.leftAnklePoint.y);
        PointF rightHipPoint = new PointF(this.rightHipPoint.x, this.rightHipPoint.y);
        PointF rightKneePoint = new PointF(this.rightKneePoint.x, this.rightKneePoint.y);
        PointF rightAnklePoint = new PointF(this.rightAnklePoint.x, this.rightAnklePoint.y);
        return new StraightControlPos(matrices, leftHipPoint, leftKneePoint, leftAnklePoint, rightHipPoint, rightKneePoint, rightAnklePoint);
    }

    public StraightControlPos getOriginalPos() {
        return this.originalPos;
    }

    /**
     * Builds a bounds animator for every joint now outside transformRect and runs them together.
     * Joints already inside get none, and if all are inside nothing starts. The first animator is
     * the anchor of the set and each other one plays with it.
     */
    public final void playBoundsAnimations() {
        final ValueAnimator start = createBoundsAnimator(leftHipPoint, jointMatrices[0]);
        final List<Animator> animators = new ArrayList<>();
        if (start != null) {
            leftHipAnimator = start;
            animators.add(start);
        }
        ValueAnimator animator = createBoundsAnimator(leftKneePoint, jointMatrices[1]);
        if (animator != null) {
            leftKneeAnimator = animator;
            animators.add(animator);
        }
        ValueAnimator animator1 = createBoundsAnimator(leftAnklePoint, jointMatrices[2]);
        if (animator1 != null) {
            leftAnkleAnimator = animator1;
            animators.add(animator1);
        }

        ValueAnimator animator2 = createBoundsAnimator(rightHipPoint, jointMatrices[3]);
        if (animator2 != null) {
            rightHipAnimator = animator2;
            animators.add(animator2);
        }
        ValueAnimator animator3 = createBoundsAnimator(rightKneePoint, jointMatrices[4]);
        if (animator3 != null) {
            rightKneeAnimator = animator3;
            animators.add(animator3);
        }
        ValueAnimator animator4 = createBoundsAnimator(rightAnklePoint, jointMatrices[5]);
        if (animator4 != null) {
            rightAnkleAnimator = animator4;
            animators.add(animator4);
        }

        if (animators.size() > 0) {
            moveAnimatorSet = new AnimatorSet();
            if (animators.get(0) != null) {
                moveAnimatorSet.play(animators.get(0));
                for (int i = 1; i < animators.size(); i++) {
                    if (animators.get(i) != null) {
                        moveAnimatorSet.play(animators.get(0)).with(animators.get(i));
                    }
                }
                // The start tells the limit listener a reset is running; the end tells the control
                // listener the control is ready again, and the listener removes itself.
                moveAnimatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animation.removeListener(this);
                        animators.clear();
                        if (controlListener != null) controlListener.onControlStart();
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (limitListener != null) limitListener.onResetStart();
                    }
                });
                moveAnimatorSet.start();
            }
        }
    }

    /**
     * Returns an animator that slides the joint into the nearest edge of the bounds, or null when
     * it is already inside. The duration in ms is the mean of the two distances: a point at x -30
     * with left 0 and y in range gives diffX 30, diffY 0, v 15 and 15 ms.
     */
    public final ValueAnimator createBoundsAnimator(PointF point, final Matrix matrix) {
        RectF bounds = this.getTransformRect();
        float left = bounds.left;
        float right = bounds.right;
        float top = bounds.top;
        float bottom = bounds.bottom;
        float diffX = 0;
        if (point.x > right) {
            diffX = right - point.x;
        } else if (point.x < left) {
            diffX = left - point.x;
        }
        float diffY = 0;
        if (point.y > bottom) {
            diffY = bottom - point.y;
        } else if (point.y < top) {
            diffY = top - point.y;
        }
        if (diffX == 0 && diffY == 0) return null;

        float v = (Math.abs(diffX) + Math.abs(diffY)) / 2f;
        ValueAnimator animator = ValueAnimator.ofFloat(v);
        animator.setDuration((long) Math.abs(v));
        final float finalDiffX = diffX;
        final float finalDiffY = diffY;
        final float finalV = v;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // The start is copied once, when the animator is built, while point is the live joint.
            // Each frame computes the target start + value/v * diff and offsets by the gap to the
            // current position. Halfway through the example, value 7.5 puts the target at x -15.
            PointF start = new PointF(point.x, point.y);
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                float postTranslateX = start.x + value * finalDiffX / finalV - point.x;
                float postTranslateY = start.y + value * finalDiffY / finalV - point.y;
                // The matrix and the point move by the same increment, so the bitmap and the
                // centre stay together.
                matrix.postTranslate(postTranslateX, postTranslateY);
                point.offset(postTranslateX, postTranslateY);
                invalidate();
            }
        });

        return animator;
    }

    /**
     * Picks the joint under firstPoint, testing a circle of half the bitmap width around each
     * centre. The right ankle is tested first and the left hip last, so where handles overlap the
     * earlier one wins. Its running bounds animator is cancelled so the drag does not fight it.
     */
    public final void selectJointAt() {
        if (Math.sqrt(Math.pow(firstPoint.x - rightAnklePoint.x, 2) + Math.pow(firstPoint.y - rightAnklePoint.y, 2)) < upButtonHalfWidth) {
            cancelAnimator(rightAnkleAnimator);
            this.rightAnkleTouched = true;
        } else if (Math.sqrt(Math.pow(firstPoint.x - rightKneePoint.x, 2) + Math.pow(firstPoint.y - rightKneePoint.y, 2)) < pointButtonHalfWidth) {
            cancelAnimator(rightKneeAnimator);
            this.rightKneeTouched = true;
        } else if (Math.sqrt(Math.pow(firstPoint.x - rightHipPoint.x, 2) + Math.pow(firstPoint.y - rightHipPoint.y, 2)) < upButtonHalfWidth) {
            cancelAnimator(rightHipAnimator);
            this.rightHipTouched = true;
        } else if (Math.sqrt(Math.pow(firstPoint.x - leftAnklePoint.x, 2) + Math.pow(firstPoint.y - leftAnklePoint.y, 2)) < upButtonHalfWidth) {
            cancelAnimator(leftAnkleAnimator);
            this.leftAnkleTouched = true;
        } else if (Math.sqrt(Math.pow(firstPoint.x - leftKneePoint.x, 2) + Math.pow(firstPoint.y - leftKneePoint.y, 2)) < pointButtonHalfWidth) {
            cancelAnimator(leftKneeAnimator);
            this.leftKneeTouched = true;
        } else if (Math.sqrt(Math.pow(firstPoint.x - leftHipPoint.x, 2) + Math.pow(firstPoint.y - leftHipPoint.y, 2)) < upButtonHalfWidth) {
            cancelAnimator(leftHipAnimator);
            this.leftHipTouched = true;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.resetControl();
    }

    /**
     * Draws nothing until the bitmaps are loaded and while guidelines are hidden. The segments are
     * drawn before the bitmaps so the handles cover the ends of the lines.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (upButtonBitmap == null || !guidelinesVisible) return;

        // Size setup is done lazily here, since the view's size is only known once it is laid out.
        if (!sizeInitialized) {
            setSize(getWidth(), getHeight());
        }

        drawSegment(canvas, this.leftHipPoint, this.leftKneePoint);
        drawSegment(canvas, this.leftKneePoint, this.leftAnklePoint);
        drawSegment(canvas, this.rightHipPoint, this.rightKneePoint);
        drawSegment(canvas, this.rightKneePoint, this.rightAnklePoint);

        if (upButtonBitmap != null && !upButtonBitmap.isRecycled()) {
            canvas.drawBitmap(upButtonBitmap, jointMatrices[0], null);
        }
        if (pointButtonBitmap != null && !pointButtonBitmap.isRecycled()) {
            canvas.drawBitmap(pointButtonBitmap, jointMatrices[1], null);
        }
        if (downButtonBitmap != null && !downButtonBitmap.isRecycled()) {
            canvas.drawBitmap(downButtonBitmap, jointMatrices[2], null);
        }
        if (rightUpButtonBitmap != null && !rightUpButtonBitmap.isRecycled()) {
            canvas.drawBitmap(rightUpButtonBitmap, jointMatrices[3], null);
        }
        if (rightPointButtonBitmap != null && !rightPointButtonBitmap.isRecycled()) {
            canvas.drawBitmap(rightPointButtonBitmap, jointMatrices[4], null);
        }
        if (rightDownButtonBitmap != null && !rightDownButtonBitmap.isRecycled()) {
            canvas.drawBitmap(rightDownButtonBitmap, jointMatrices[5], null);
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // With drag-icon mode on, a first touch off every handle is not taken, and Android
                // then sends the view no further events for that gesture.
                if (dragIconEnabled && !hitTestJoints(event.getX(), event.getY())) {
                    return false;
                }
                // fall through
            case MotionEvent.ACTION_POINTER_DOWN: {
                hasDragged = false;

                boolean actionHandled = false;
                boolean triggerListener = false;
                int index = event.getActionIndex();

                // The first free slot takes the pointer: slot 0 starts a joint drag, and slot 1
                // turns the gesture into a two-pointer one.
                if (pointerIds[0] == -1) {
                    pointerIds[0] = event.getPointerId(index);
                    primaryPointerDown = true;
                    firstPoint.x = event.getX(index);
                    firstPoint.y = event.getY(index);
                    selectJointAt();
                    actionHandled = true;
                } else if (pointerIds[1] == -1) {
                    // A second finger ends any joint drag: the grabbed joint is animated back into
                    // bounds and all touch flags are cleared, so moves now go to onPointerMove.
                    triggerListener = animateSelectedJoint();
                    pointerIds[1] = event.getPointerId(index);
                    secondaryPointerDown = true;
                    secondPoint.x = event.getX(index);
                    secondPoint.y = event.getY(index);

                    leftHipTouched = false;
                    leftKneeTouched = false;
                    leftAnkleTouched = false;
                    rightHipTouched = false;
                    rightKneeTouched = false;
                    rightAnkleTouched = false;

                    cancelAnimator(scaleAnimator);
                    actionHandled = true;
                }

                // When a bounds animation started, its end listener reports onControlStart
                // instead, so onPointerDown is skipped.
                if (actionHandled && !triggerListener) {
                    if (controlListener != null) controlListener.onPointerDown();
                }
                return actionHandled;
            }
            case MotionEvent.ACTION_CANCEL:
                pointerIds[0] = -1;
                pointerIds[1] = -1;
                primaryPointerDown = false;
                secondaryPointerDown = false;
                leftHipTouched = false;
                leftKneeTouched = false;
                leftAnkleTouched = false;
                rightHipTouched = false;
                rightKneeTouched = false;
                rightAnkleTouched = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                boolean triggerListener = false;
                int index = event.getActionIndex();

                // Only the two tracked pointers count; lifting any other finger is taken and
                // ignored.
                if (event.getPointerId(index) == pointerIds[0]) {
                    // Lifting the dragging finger animates its joint back into bounds; the
                    // returned flag says whether an animation started.
                    triggerListener = animateSelectedJoint();
                    primaryPointerDown = false;
                    pointerIds[0] = -1;
                    leftHipTouched = false;
                    leftKneeTouched = false;
                    leftAnkleTouched = false;
                    rightHipTouched = false;
                    rightKneeTouched = false;
                    rightAnkleTouched = false;
                    invalidate();
                } else if (event.getPointerId(index) == pointerIds[1]) {
                    secondaryPointerDown = false;
                    pointerIds[1] = -1;
                } else {
                    // ignore non-control point-up event
                    return true;
                }

                // The tip is shown once per release and the flag is cleared so a later release
                // without a limit hit stays silent.
                if (limitListener != null && limitReached) {
                    limitReached = false;
                    if (!TextUtils.isEmpty(tipText)) limitListener.showTip(tipText);
                }
                if (controlListener != null) controlListener.onScaleFinished();
                animateRestore(posInfo);

                // onPointerUp only follows a real drag, and is left out when an animation will
                // report onControlStart on its end.
                if (hasDragged && !triggerListener) {
                    if (controlListener != null) controlListener.onPointerUp();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // Both pointers down means a two-finger gesture handled by onPointerMove; one
                // pointer moves the grabbed joint once isPointMoved accepts the position.
                if (primaryPointerDown && secondaryPointerDown) {
                    onPointerMove(event);
                } else if (primaryPointerDown) {
                    float x = event.getX();
                    float y = event.getY();

                    if (isPointMoved(x, y)) {
                        if (leftHipTouched || leftKneeTouched || leftAnkleTouched
                                || rightHipTouched || rightKneeTouched || rightAnkleTouched) {
                            // The outer check guarantees one flag is set, so the last branch can
                            // only be the right ankle.
                            if (leftHipTouched) {
                                moveLeftHip(x, y);
                            } else if (leftKneeTouched) {
                                moveLeftKnee(x, y);
                            } else if (leftAnkleTouched) {
                                moveLeftAnkle(x, y);
                            } else if (rightHipTouched) {
                                moveRightHip(x, y);
                            } else if (rightKneeTouched) {
                                moveRightKnee(x, y);
                            } else {
                                moveRightAnkle(x, y);
                            }
                            hasDragged = true;
                        }
                    }
                }
            default:
                break;
        }
        return true;
    }

    /**
     * Starts a bounds animation for the grabbed joint, if it lies outside transformRect. It
     * returns true only when an animator started, which the callers use to skip their own listener
     * calls.
     */
    public final boolean animateSelectedJoint() {
        ValueAnimator animator = null;
        if (this.leftHipTouched) {
            animator = createBoundsAnimator(leftHipPoint, jointMatrices[0]);
            if (animator != null) {
                leftHipAnimator = animator;
                animator.addListener(endListener);
                leftHipAnimator.start();
            }
        } else if (this.leftKneeTouched) {
            animator = createBoundsAnimator(leftKneePoint, jointMatrices[1]);
            if (animator != null) {
                leftKneeAnimator = animator;
                animator.addListener(endListener);
                leftKneeAnimator.start();
            }
        } else if (this.leftAnkleTouched) {
            animator = createBoundsAnimator(leftAnklePoint, jointMatrices[2]);
            if (animator != null) {
                leftAnkleAnimator = animator;
                animator.addListener(endListener);
                leftAnkleAnimator.start();
            }
        } else if (this.rightHipTouched) {
            animator = createBoundsAnimator(rightHipPoint, jointMatrices[3]);
            if (animator != null) {
                rightHipAnimator = animator;
                animator.addListener(endListener);
                rightHipAnimator.start();
            }
        } else if (this.rightKneeTouched) {
            animator = createBoundsAnimator(rightKneePoint, jointMatrices[4]);
            if (animator != null) {
                rightKneeAnimator = animator;
                animator.addListener(endListener);
                rightKneeAnimator.start();
            }
        } else if (this.rightAnkleTouched) {
            animator = createBoundsAnimator(rightAnklePoint, jointMatrices[5]);
            if (animator != null) {
                rightAnkleAnimator = animator;
                animator.addListener(endListener);
                rightAnkleAnimator.start();
            }
        }

        return animator != null;
    }

    /**
     * Shared by every single-joint animation. When a control listener is set it receives
     * onControlStart and the adapter removes itself from the finished animator.
     */
    public final AnimatorListenerAdapter endListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (controlListener != null) {
                controlListener.onControlStart();
                animation.removeListener(this);
            }
        }
    };

    /**
     * The edges count as inside.
     */
    public final boolean isInsideBounds(PointF point) {
        RectF bounds = this.getTransformRect();
        float left = bounds.left;
        float right = bounds.right;
        float top = bounds.top;
        float bottom = bounds.bottom;
        return point.x <= right && point.x >= left && point.y <= bottom && point.y >= top;
    }

    /**
     * True when each point lies at least handleRadius below the one above it; with radius 75, hip
     * 100, knee 175 and ankle 250 pass, but knee 174 fails.
     */
    public final boolean isVerticallyOrdered(PointF upperPoint, PointF middlePoint, PointF lowerPoint) {
        return upperPoint.y + handleRadius <= middlePoint.y && middlePoint.y + handleRadius <= lowerPoint.y;
    }

    public void setDragIconTransform(boolean dragIconTransformEnable) {
        dragIconEnabled = dragIconTransformEnable;
    }

    public void setLimitListener(LimitListener listener) {
        this.limitListener = listener;
    }

    /**
     * A null position is ignored. Otherwise the matrices and points it returns become the live
     * joint state, and later drags change those objects in place.
     */
    public void setPos(StraightControlPos pos) {
        if (pos == null) return;

        this.jointMatrices = pos.getMatrices();

        this.leftHipPoint = pos.getLeftHip();
        this.leftKneePoint = pos.getLeftKnee();
        this.leftAnklePoint = pos.getLeftAnkle();
        this.rightHipPoint = pos.getRightHip();
        this.rightKneePoint = pos.getRightKnee();
        this.rightAnklePoint = pos.getRightAnkle();

        invalidate();
    }

    public void setShowGuidelines(boolean showGuidelines) {
        if (guidelinesVisible != showGuidelines) {
            guidelinesVisible = showGuidelines;
            invalidate();
        }
    }

    /**
     * The rect is copied, so later changes to the caller's object do not move the bounds.
     */
    public void setTransformRect(RectF transformRect) {
        this.transformRect = new RectF(transformRect.left, transformRect.top, transformRect.right, transformRect.bottom);
    }

    /**
     * Keeps the bounds within the view horizontally, left at least 0 and right at most viewWidth,
     * leaving top and bottom as given, then pulls any joint outside the new bounds back in.
     */
    public void clampTransformRect(RectF rect) {
        RectF transformRect = new RectF(Math.max(0, rect.left), rect.top, Math.min(rect.right, viewWidth), rect.bottom);
        this.transformRect = transformRect;
        playBoundsAnimations();
    }

    /**
     * Draws a guide bar between two joints: an upright rectangle one third of upButtonHalfWidth
     * wide and as long as the joint distance, centred on the midpoint. It is then rotated about
     * the midpoint by the GeometryUtils angle, taken as radians and converted to degrees, plus 90.
     * save and restore confine the rotation to this bar.
     */
    public final void drawSegment(Canvas canvas, PointF point1, PointF point2) {
        float distance = GeometryUtils.distance(point1, point2);
        float angle = GeometryUtils.angle(point1.x - point2.x, point1.y - point2.y);

        guideCenter.set((point1.x + point2.x) / 2f, (point1.y + point2.y) / 2f);

        canvas.save();

        canvas.rotate((float) (angle * 180 / Math.PI) + 90f, guideCenter.x, guideCenter.y);

        RectF rectF = new RectF(guideCenter.x - upButtonHalfWidth / 6f,
                guideCenter.y - distance / 2f,
                guideCenter.x + upButtonHalfWidth / 6f,
                guideCenter.y + distance / 2f);
        canvas.drawRect(rectF, guidePaint);
        canvas.restore();
    }

    /**
     * Stores the six joint centres, mapped through matrix and normalized by normalizePoint, as the
     * render position of manualStraight.
     */
    public void fillRenderPos(RoundStraightInfo.ManualStraight manualStraight, Matrix matrix, float offset, float bottomMargin) {
        manualStraight.renderPos = new StraightControlPos(
                normalizePoint(matrix, leftHipPoint, offset, bottomMargin),
                normalizePoint(matrix, leftKneePoint, offset, bottomMargin),
                normalizePoint(matrix, leftAnklePoint, offset, bottomMargin),
                normalizePoint(matrix, rightHipPoint, offset, bottomMargin),
                normalizePoint(matrix, rightKneePoint, offset, bottomMargin),
                normalizePoint(matrix, rightAnklePoint, offset, bottomMargin)
        );
    }

    /**
     * Lays the joints out as two columns centred on the view. The spacing is the shorter bounds
     * side divided by 5, or 6 in landscape, but never less than handleRadius. With bounds 1080 by
     * 1440 the spacing is 216, so in a 1080 by 1440 view the left column sits at x 324 with y 504,
     * 720 and 936.
     */
    public final void initDefaultPositions() {
        // The defaults are restored first so that a previous shrink for a small view does not
        // carry over.
        handleRadius = ScreenUtils.dpToPx(25.0F);
        handleStrokeWidth = ScreenUtils.dpToPx(3.0F);

        RectF bounds = getTransformRect();
        float width = bounds.right - bounds.left;
        float height = bounds.bottom - bounds.top;

        float margin = 5f;
        if (width > height) {
            margin = 6f;
        }

        float finalHeight = Math.min(width, height);

        // If the shorter side cannot fit two default radii, the radius becomes a third of that
        // side and the stroke an eighth of the radius. A 120 px side gives radius 40 and stroke 5.
        if (finalHeight < handleRadius * 2) {
            handleRadius = (int) (finalHeight / 3f);
            handleStrokeWidth = handleRadius / 8;
        }

        finalHeight = Math.max(finalHeight / margin, handleRadius);

        leftHipPoint.set(this.viewWidth / 2f - finalHeight, this.viewHeight / 2f - finalHeight);
        leftKneePoint.set(this.viewWidth / 2f - finalHeight, this.viewHeight / 2f );
        leftAnklePoint.set(this.viewWidth / 2f - finalHeight, this.viewHeight / 2f + finalHeight);

        rightHipPoint.set(this.viewWidth / 2f + finalHeight, this.viewHeight / 2f - finalHeight);
        rightKneePoint.set(this.viewWidth / 2f + finalHeight, this.viewHeight / 2f );
        rightAnklePoint.set(this.viewWidth / 2f + finalHeight, this.viewHeight / 2f + finalHeight);

        // A new array is allocated here, so every matrix is created fresh and none from before is
        // reused.
        jointMatrices = new Matrix[6];

        for (int i = 0; i < 6; i++) {
            if (jointMatrices[i] != null) {
                jointMatrices[i].reset();
            } else {
                jointMatrices[i] = new Matrix();
            }
        }
        jointMatrices[0].preTranslate(leftHipPoint.x - upButtonHalfWidth, leftHipPoint.y - upButtonHalfWidth);
        jointMatrices[1].preTranslate(leftKneePoint.x - pointButtonHalfWidth, leftKneePoint.y - pointButtonHalfWidth);
        jointMatrices[2].preTranslate(leftAnklePoint.x - upButtonHalfWidth, leftAnklePoint.y - upButtonHalfWidth);
        jointMatrices[3].preTranslate(rightHipPoint.x - upButtonHalfWidth, rightHipPoint.y - upButtonHalfWidth);
        jointMatrices[4].preTranslate(rightKneePoint.x - pointButtonHalfWidth, rightKneePoint.y - pointButtonHalfWidth);
        jointMatrices[5].preTranslate(rightAnklePoint.x - upButtonHalfWidth, rightAnklePoint.y - upButtonHalfWidth);


        // Records this layout as the original position for later comparison or restore.
        originalPos = getCurrentPos();
    }

    /**
     * Only the first call has any effect; it records the size and performs the full setup through
     * resetPoints.
     */
    public void setSize(int width, int height) {
        if (sizeInitialized) return;

        sizeInitialized = true;
        viewWidth = width;
        viewHeight = height;

        resetPoints();
    }

    /**
     * Maps the touch into each handle bitmap's own coordinates through the inverse of its matrix
     * and reports a hit when it falls strictly inside the bitmap's rectangle. The knees use the
     * point bitmap's size and the other joints the up bitmap's. This is a rectangle test, unlike
     * the circle test in selectJointAt.
     */
    public final boolean hitTestJoints(float x, float y) {
        invertMatrix.reset();
        float width, height;
        float[] point = new float[]{x, y};
        float[] out = new float[2];

        for (int i = 0; i <= 5; i++) {
            jointMatrices[i].invert(invertMatrix);
            invertMatrix.mapPoints(out, point);

            if (i == 1 || i == 4) {
                width = pointButtonBitmap.getWidth();
                height = pointButtonBitmap.getHeight();
            } else {
                width = upButtonBitmap.getWidth();
                height = upButtonBitmap.getHeight();
            }

            if (out[0] > 0 && out[0] < width && out[1] > 0 && out[1] < height) {
                return true;
            }
        }

        return false;
    }

    /**
     * Receives the edge tip raised when a drag hits a neighbour limit, and the start of the
     * combined bounds animation.
     */
    public interface LimitListener {
        void showTip(String tip);

        void onResetStart();
    }
}
