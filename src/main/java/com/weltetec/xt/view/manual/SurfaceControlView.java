/*
 * Turns one- and two-finger touches on the view into pan and zoom changes on a shared PosInfo, in
 * a space where the view spans 2 units across each axis. onTouchEvent tracks up to two pointer
 * ids; one finger goes to singleDrag when enabled, and two fingers go through onPointerMove, which
 * sets pivot and then calls doubleDrag before doubleScale. The transform changes only while a
 * SurfaceControlListener is set, and the listener is told after each change. When a finger lifts,
 * a scale below 1 is animated back to 1. resetPoints must run before the first touch, because the
 * handlers update firstPoint, secondPoint and pivot in place.
 */
package com.weltetec.xt.view.manual;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import app.geometry.GeometryUtils;

public class SurfaceControlView extends View {

    public PosInfo posInfo;

    /**
     * Ids of the first and second tracked fingers, with -1 marking a free slot; a finger that
     * lands while both slots are taken is not tracked.
     */
    public int[] pointerIds = {-1, -1};
    public PointF firstPoint;   // 第一个手指的地点
    public PointF secondPoint;  // 第二个手指的地点
    /**
     * Zoom center in the same -1..1 space, with x to the right and y downward, unlike the
     * translation whose y points up.
     */
    public PointF pivot;

    public SurfaceControlListener controlListener;
    public ValueAnimator scaleAnimator;

    public boolean hasFirstPointer = false;
    public boolean hasSecondPointer = false;
    public boolean singleDragEnabled = false;  // 单指拖动是否允许

    /**
     * Besides stopping the animation, removing the listeners detaches the update callback, so this
     * animator can no longer change a PosInfo.
     */
    public void cancelAnimator(ValueAnimator animator) {
        if (animator != null) {
            animator.cancel();
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
        }
    }

    /**
     * Once the listener is gone, the drag and scale methods stop changing PosInfo and only log.
     */
    public void resetControl() {
        if (controlListener != null) {
            controlListener = null;
        }
        cancelAnimator(scaleAnimator);
    }

    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public SurfaceControlView(Context context, PosInfo posInfo) {
        super(context);
        this.posInfo = posInfo;
    }

    /**
     * Movement of 2 pixels or less from firstPoint counts as no movement; for example, from
     * (100,100) to (101,101) is about 1.4 and is ignored.
     */
    public boolean isPointMoved(float x, float y) {
        PointF curPoint = new PointF(x, y);
        return !(GeometryUtils.distance(firstPoint, curPoint) <= 2);
    }

    public void resetPoints() {
        firstPoint = new PointF(-100, -100);
        secondPoint = new PointF(-100, -100);
        pivot = new PointF(-100, -100);
    }

    /**
     * Reads firstPoint and secondPoint without updating them, so it must run before doubleScale,
     * which stores the new finger positions.
     */
    public void doubleDrag(float x1, float y1, float x2, float y2, PosInfo posInfo) {
        // 只有两个手指朝同一方向移动时才产生位移。
        float moveX = x1 - firstPoint.x;
        float moveY = y1 - firstPoint.y;
        float modifyX = x2 - secondPoint.x;
        float modifyY = y2 - secondPoint.y;
        // If one finger moves +10 in x and the other +6, moveX stays 10; if the other moves -3 or
        // does not move, the product is not positive and moveX becomes 0.
        if (modifyX * moveX <= 0) {
            moveX = 0;
        }
        if (modifyY * moveY <= 0) {
            moveY = 0;
        }

        if (null != controlListener && posInfo != null) {
            // Pixels become the 2-unit space: a 100-pixel move on a 1000-pixel-wide view shifts x
            // by 0.2, and the y sign flips because screen y grows downward.
            posInfo.changeTranslate(2.0f * moveX / getWidth(), -2.0f * moveY / getHeight());
            // 双指拖拽需要更新缩放中心点。
            pivot.x += 2.0f * moveX / getWidth();
            pivot.y -= 2.0f * moveY / getHeight();
        } else {
            Log.d("SurfaceControlViewLog", "makeDoubleDrag : there's no listener available.");
        }
    }

    /**
     * 双指缩放图片
     *
     * @param x1      当前第一个手指点的x
     * @param y1      当前第一个手指点的y
     * @param x2      当前第二个手指点的x
     * @param y2      当前第二个手指点的y
     * @param posInfo 需要改变的对象
     */
    public void doubleScale(float x1, float y1, float x2, float y2, PosInfo posInfo) {
        // 触屏上的两个点距离
        float tempDistance = (float) Math.sqrt(Math.pow(firstPoint.x - secondPoint.x, 2) + Math.pow(firstPoint.y - secondPoint.y, 2));
        float curDistance = (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
        // The change in finger spread is measured against the view height; for example, a spread
        // going from 200 to 260 pixels on a 1200-pixel-high view gives a factor of 1.05.
        float factor = 1.0f + (curDistance - tempDistance) / getHeight();

        if (null != controlListener && posInfo != null) {
            float originTransX = 0.0f;
            float originTransY = 0.0f;

            originTransX += posInfo.getTranslateX();
            originTransY -= posInfo.getTranslateY();

            posInfo.changeScale(factor);

            // The offset of the current translation from the pivot (x as tx - pivot.x, y as ty +
            // pivot.y because pivot.y points down) is multiplied by factor - 1 and added, so the
            // content moves away from or toward the pivot as it grows or shrinks.
            originTransX -= pivot.x;
            originTransY = pivot.y - originTransY;

            originTransX *= factor - 1;
            originTransY *= factor - 1;

            posInfo.changeTranslate(originTransX, originTransY);
        } else {
            Log.d("SurfaceControlViewLog", "makeDoubleScale : there's no listener available.");
        }

        // Saving the new positions makes the next move measure only its own change in spread.
        firstPoint.set(x1, y1);
        secondPoint.set(x2, y2);
    }

    /**
     * 单指拖动位移图片
     *
     * @param x       点的x
     * @param y       点的y
     * @param posInfo PosInfo对象
     */
    public void singleDrag(float x, float y, PosInfo posInfo) {
        float moveX = x - firstPoint.x;
        float moveY = y - firstPoint.y;

        if (null != controlListener && posInfo != null) {
            posInfo.changeTranslate(2.0f * moveX / getWidth(), -2.0f * moveY / getHeight());
        } else {
            Log.d("SurfaceControlViewLog", "makeSingleDrag : there's no listener available.");
        }

        // Updating firstPoint makes each move apply only the distance since the previous event.
        firstPoint.set(x, y);

        if (controlListener != null) {
            controlListener.onDragChanged();
            controlListener.onTransformChanged();
        }
    }

    public void animateRestore(final PosInfo posInfo) {
        if (this.posInfo == null) {
            return;
        }

        // Reads the scale from the argument, while the null check above tests the field.
        final float originScale = posInfo.getScale();
        if (originScale >= 1.0f) {
            return;
        }

        float scaleDiff = 1.0f - originScale;
        cancelAnimator(scaleAnimator);
        // A single value makes the animator run from 0 to scaleDiff; for example, a scale of 0.7
        // gives a 0.3 gap over 300 ms.
        scaleAnimator = ValueAnimator.ofFloat(scaleDiff);
        scaleAnimator.setDuration((int) (scaleDiff * 1000));
        scaleAnimator.start();
        scaleAnimator.addUpdateListener(
                animator -> applyScaleAnimation(posInfo, originScale, animator)
        );
    }

    private void applyScaleAnimation(PosInfo posInfo, float originScale, ValueAnimator animator) {
        float factor = (float) animator.getAnimatedValue();

        if (this.posInfo != null) {
            float originTransX = 0.0f;
            float originTransY = 0.0f;

            originTransX += posInfo.getTranslateX();
            originTransY -= posInfo.getTranslateY();

            float curScale = posInfo.getScale();
            // The animated value is added to the starting scale, so the scale climbs from
            // originScale to exactly 1.0; it is set outright rather than multiplied.
            factor = originScale + factor;
            posInfo.setScale(factor);

            originTransX -= pivot.x;
            originTransY = pivot.y - originTransY;

            // The ratio of the new scale to the current scale is the step for this frame; for
            // example, going from 0.8 to 0.85 scales the pivot offset by 0.0625.
            originTransX *= (factor / curScale - 1);
            originTransY *= (factor / curScale - 1);

            posInfo.changeTranslate(originTransX, originTransY);
        }

        if (controlListener != null) {
            controlListener.onTransformChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {

                int i = event.getActionIndex();   // 当前动作对应的手指下标
                // ACTION_DOWN fills the first slot; a later finger fills the second and re-reads
                // the first finger's position, so both points start from the same event.
                if (pointerIds[0] == -1) {
                    pointerIds[0] = event.getPointerId(i);
                    hasFirstPointer = true;
                    firstPoint.set(event.getX(), event.getY());
                    handled = true;
                } else if (pointerIds[1] == -1) {
                    pointerIds[1] = event.getPointerId(i);
                    hasSecondPointer = true;
                    int first = event.findPointerIndex(pointerIds[0]);
                    firstPoint.set(event.getX(first), event.getY(first));
                    secondPoint.x = event.getX(i);
                    secondPoint.y = event.getY(i);
                    handled = true;
                }

                if (handled && controlListener != null) {
                    controlListener.onPointerDown();
                }
                // Returns false when both slots are already taken, so that finger is not handled.
                return handled;
            }
            case MotionEvent.ACTION_MOVE: {
                // A single drag runs only when the first slot alone is held; the second finger on
                // its own moves nothing.
                if ((!hasFirstPointer || !hasSecondPointer)) {
                    if (hasFirstPointer && singleDragEnabled) {
                        if (isPointMoved(event.getX(), event.getY())) {
                            singleDrag(event.getX(), event.getY(), posInfo);
                        }
                    }
                }

                if (this.hasFirstPointer && this.hasSecondPointer) {
                    if (pointerIds[0] != -1 && pointerIds[1] != -1) {
                        onPointerMove(event);
                    }
                    break;
                }

                break;
            }
            // Cancel only clears the slots and skips the listener and the scale restore.
            case MotionEvent.ACTION_CANCEL: {
                pointerIds[0] = -1;
                pointerIds[1] = -1;
                hasFirstPointer = false;
                hasSecondPointer = false;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int i = event.getActionIndex();   // 当前动作对应的手指下标
                // 根据抬起手指的ID释放对应的触点
                if (event.getPointerId(i) == pointerIds[0]) {
                    hasFirstPointer = false;
                    pointerIds[0] = -1;
                } else if (event.getPointerId(i) == pointerIds[1]) {
                    hasSecondPointer = false;
                    pointerIds[1] = -1;
                }

                if (controlListener != null) {
                    controlListener.onPointerUp();
                }

                animateRestore(posInfo);
                break;
            }
        }
        return true;
    }

    /**
     * Called only while both slots hold ids, from onTouchEvent.
     */
    public void onPointerMove(MotionEvent event) {
        final float width = getWidth();
        final float height = getHeight();

        try {
            // findPointerIndex gives -1 for an id missing from this event, and reading coordinates
            // with -1 throws the IllegalArgumentException caught below, so the listener is still
            // notified.
            int index1 = event.findPointerIndex(pointerIds[0]);   // 第一个手指ID的事件下标
            int index2 = event.findPointerIndex(pointerIds[1]);  // 第二个手指ID的事件下标

            float x1 = event.getX(index1);
            float y1 = event.getY(index1);
            float x2 = event.getX(index2);
            float y2 = event.getY(index2);

            // Maps the finger midpoint into -1..1; for example, fingers at x 300 and 500 on a
            // 1000-pixel-wide view give (800 - 1000) / 1000 = -0.2.
            pivot.x = ((x1 + x2) - width) / width;
            pivot.y = ((y1 + y2) - height) / height;

            doubleDrag(x1, y1, x2, y2, posInfo);
            doubleScale(x1, y1, x2, y2, posInfo);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (controlListener != null) {
            controlListener.onDragChanged();
            controlListener.onTransformChanged();
        }
    }

    public void setControlListener(SurfaceControlListener controlListener) {
        this.controlListener = controlListener;
    }

    public void setSingleDrag(boolean canSingleDrag) {
        this.singleDragEnabled = canSingleDrag;
    }

    public interface SurfaceControlListener {
        void onDragChanged();

        void onTransformChanged();

        void onControlStart();

        void onPointerDown();

        void onPointerUp();

        void onScaleFinished();
    }
}
