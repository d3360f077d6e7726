/*
 * Keeps the pan and pinch-zoom state of an image drawn centered in a view. setupImage fixes the
 * image's untransformed corners (basePoints) from the centering offsets. displayMatrix maps those
 * corners to the screen, and when User is true the MatrixPool matrices are applied after it.
 * onTouchDown, onSecondPointerDown and onTouchMove translate the image with edge resistance and
 * scale it between minScale and maxScale; zoomBack then animates it back inside the allowed
 * margins through animator, updateListener and animatorListener. Each getMappedPoints call
 * rebuilds currentPoints and refreshes fitMatrix, which isAtFitScale, getFitScaleY and zoomBack
 * read.
 */
package app.beauty.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import app.util.GeometryUtil;
import com.weltetec.xt.model.image.EditMatrix;
import com.weltetec.xt.model.image.MatrixPool;

import java.util.Arrays;
import java.util.List;

public class ZoomController {
    /**
     * Last touch position, or the midpoint of two pointers during a pinch; onTouchMove measures
     * its deltas from it, and computeTranslateLimit and updateListener scale around it.
     */
    public PointF pivot = new PointF();
    /**
     * View center, set by setupImageForced; clampTranslate keeps every image edge from crossing
     * it.
     */
    public float centerX;
    public float centerY;
    /**
     * Inset that centers the unscaled image in the view, e.g. view 1080 and image 800 give 140;
     * also the default pan margin.
     */
    public float offsetX;
    public float offsetY;
    public int imageWidth;
    public int imageHeight;
    public int viewWidth;
    public int viewHeight;

    /**
     * Image corners before any transform, as x,y pairs in the order top-left, top-right,
     * bottom-right, bottom-left; null until an image is set up, which hasImage tests.
     */
    public float[] basePoints;
    /**
     * Shared scratch and result array, overwritten by most methods here; index 0 and 1 give left
     * and top, 2 gives right and 5 gives bottom.
     */
    public float[] currentPoints;
    /**
     * User zoom and pan, applied to basePoints before the MatrixPool matrices.
     */
    public Matrix displayMatrix = new Matrix();
    public final Matrix inverseMatrix = new Matrix();
    /**
     * Rebuilt by setFitRect on every getMappedPoints call; its scale is the displayed width over
     * the pool-scaled image width.
     */
    public final Matrix fitMatrix = new Matrix();
    public final Matrix fitInverseMatrix = new Matrix();
    /**
     * Bounds on the display matrix's y scale during a pinch.
     */
    public final float maxScale = 10f;
    public final float minScale = 0.5f;
    /**
     * Pointer span at the previous two-finger move; when it is zero or negative, the next move
     * does not scale and only records the span.
     */
    public float lastSpan;
    /**
     * When true, the pan margins grow to at least a quarter of the view width and a fifth of its
     * height.
     */
    public boolean edgeLimited = false;
    public boolean panEnabled = true;

    public interface AnimationCallback {
        void onAnimationDone(boolean done);
    }

    /**
     * Composes every pool matrix with preConcat in list order and returns the x scale entry; with
     * User false or no list it reads the identity, giving 1.
     */
    public float getPoolScaleX() {
        Matrix matrix = new Matrix();
        List<EditMatrix> list = User ? MatrixPool.getInstance().getMatrixList() : null;
        if (list != null) {
            for (EditMatrix editMatrix : list) {
                matrix.preConcat(editMatrix.matrix);
            }
        }
        float[] matrixData = new float[9];
        matrix.getValues(matrixData);
        return matrixData[Matrix.MSCALE_X];
    }

    /**
     * Same composition as getPoolScaleX, returning the y scale entry.
     */
    public float getPoolScaleY() {
        Matrix matrix = new Matrix();
        List<EditMatrix> list = User ? MatrixPool.getInstance().getMatrixList() : null;
        if (list != null) {
            for (EditMatrix editMatrix : list) {
                matrix.preConcat(editMatrix.matrix);
            }
        }
        float[] v = new float[9];
        matrix.getValues(v);
        return v[Matrix.MSCALE_Y];
    }

    /**
     * onMatrixChanged fires on each settle-animation frame, onPointerCountChanged on each enabled
     * move, and onSettled when settling ends, is not needed, or the touch is reset.
     */
    public interface ZoomListener {
        void onTouchDown();

        void onMatrixChanged();

        void onPointerCountChanged(int count);

        void onSettled();
    }

    public ZoomListener listener;

    /**
     * Image height after the pool matrices' y scale, truncated to an int.
     */
    public int getScaledHeight() {
        return (int) (imageHeight * getPoolScaleY());
    }

    public Size getScaledSize() {
        return new Size(getScaledWidth(), getScaledHeight());
    }

    /**
     * Image width after the pool matrices' x scale, truncated to an int.
     */
    public int getScaledWidth() {
        return (int) (imageWidth * getPoolScaleX());
    }

    /**
     * Half the horizontal space left around the pool-scaled image, e.g. view 1080 and scaled width
     * 1001 give 39.5.
     */
    public float getPaddingX() {
        return (int) (viewWidth - getScaledWidth()) / 2f;
    }

    public float getPaddingY() {
        return (int) (viewHeight - getScaledHeight()) / 2f;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    /**
     * Inverts into the shared inverseMatrix on every call, so callers holding the result see it
     * change on the next call.
     */
    public Matrix getInverseMatrix() {
        displayMatrix.invert(inverseMatrix);
        return inverseMatrix;
    }

    public Matrix getDisplayMatrix() {
        return displayMatrix;
    }

    /** The display matrix's scale: view pixels per pixel of the fitted image. */
    public float getScale() {
        float[] values = new float[9];
        displayMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** How far the user zoomed in: the display scale over the fit scale (1 when fitted). */
    public float getZoomScale() {
        float[] display = new float[9];
        float[] fit = new float[9];
        displayMatrix.getValues(display);
        fitMatrix.getValues(fit);
        return fit[Matrix.MSCALE_X] == 0f ? 1f : display[Matrix.MSCALE_X] / fit[Matrix.MSCALE_X];
    }


    /**
     * Same bounds as basePoints, rebuilt from the current offsets and image size.
     */
    public RectF getBaseRect() {
        return new RectF(offsetX, offsetY, offsetX + imageWidth, offsetY + imageHeight);
    }


    /**
     * Animates the display matrix so that the given rectangle is zoomed in and centered.
     *
     * @param destRect          Target rectangle to fit into view
     * @param maxScale          upper limit of the zoom scale
     * @param animationCallback called on every animation step, with true on the last one
     */
    public void animateToRect(RectF destRect, float maxScale, AnimationCallback animationCallback) {
        // Built here from the offsets when setupImage has not run yet.
        if (basePoints == null) basePoints = new float[]{offsetX, offsetY, offsetX + imageWidth, offsetY,
                offsetX + imageWidth, offsetY + imageHeight, offsetX, offsetY + imageHeight};
        // Reuses the existing array when it is large enough, zeroing it first.
        if (currentPoints != null && currentPoints.length >= 9) Arrays.fill(currentPoints, 0);
        else currentPoints = new float[9];

        float[] v = new float[9];
        displayMatrix.getValues(v);

        // One-element holder so the update lambda can remember the last progress it applied.
        final float[] floats = {0};

        // Start rectangle, taken before displayMatrix is changed below; this call also refreshes
        // fitMatrix.
        final RectF beginRect = getDisplayRect();
        float beginScale = v[Matrix.MSCALE_Y];
        RectF base = getBaseRect();
        // dest is destRect mapped with base by GeometryUtil.mapRect; the scale is base size over
        // dest size on each axis.
        RectF dest = GeometryUtil.mapRect(destRect, base);

        float widthRatio = base.width() / dest.width();
        float heightRatio = base.height() / dest.height();

        // 取较小值，保证填满较窄的一边
        float scale = Math.min(widthRatio, heightRatio);
        // This maxScale is the parameter, which shadows the field of the same name.
        scale = Math.min(scale, maxScale);       // 限制最大缩放

        // 计算 dest 中心点偏移
        float dx = dest.centerX() - base.centerX();
        float dy = dest.centerY() - base.centerY();

        // 构造最终 displayMatrix（放大并居中）
        displayMatrix.reset();
        displayMatrix.postScale(scale, scale, dest.centerX(), dest.centerY());
        displayMatrix.postTranslate(-dx, -dy);
        currentPoints = basePoints.clone();
        displayMatrix.mapPoints(currentPoints);

        // Read under the temporary matrix, which also sets fitMatrix to the target state, so
        // getFitScaleY below returns the target fit scale.
        RectF targetRect = getDisplayRect();

        float maxScaleY = getFitScaleY();
        float lastScale = maxScaleY;
        // Restores the starting matrix so the animation starts from where the image currently is.
        displayMatrix.setValues(v);
        // The end scale is at least 1, and a target fit scale below 1 sends the image back to its
        // base rectangle.
        if (lastScale < 1) lastScale = 1;
        if (maxScaleY < 1) targetRect = getBaseRect();
        float endScale = lastScale;
        RectF endRect = targetRect;
        RectF startRect = beginRect;

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(400);
        animator.addUpdateListener(animation -> {
            float f = (float) animation.getAnimatedValue();
            // Skips frames that advanced less than 0.01 of progress, except the last one, so the
            // callback runs at most about a hundred times.
            if (f - floats[0] < 0.01f && f < 1) return;
            floats[0] = f;
            // Scale goes linearly from beginScale to endScale. With beginScale 1, endScale 2
            // and f 0.5, s is 1.5 and dRatio 1.5 relative to the starting matrix v.
            float s = beginScale + (endScale - beginScale) * f;
            final float dRatio = s / (beginScale);
            // The translation grows linearly with progress, moving the start rectangle's center to
            // the end rectangle's center.
            float tx = (endRect.centerX() - startRect.centerX()) * f;
            float ty = (endRect.centerY() - startRect.centerY()) * f;
            // Each frame rebuilds from the starting values v instead of stacking on the previous
            // frame.
            displayMatrix.reset();
            displayMatrix.setValues(v);
            displayMatrix.postScale(dRatio, dRatio, startRect.centerX(), startRect.centerY());
            displayMatrix.postTranslate(tx, ty);
            currentPoints = basePoints.clone();
            displayMatrix.mapPoints(currentPoints);
            // Receives true only on the frame where progress reaches 1.
            if (animationCallback != null) {
                animationCallback.onAnimationDone(f >= 1);
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Pinch is turned back on and this animator's listeners are dropped once it
                // finishes.
                pinchEnabled = true;
                animator.removeAllUpdateListeners();
                animator.removeAllListeners();
            }
        });
        // Pinching stays off and idle false while the animation runs.
        pinchEnabled = false;
        idle = false;
        animator.start();
    }

    /**
     * Intersection of the displayed image bounds with the view; null before an image is set up.
     */
    public RectF getVisibleRect() {
        if (basePoints == null) return null;
        RectF resultF = new RectF(0, 0, viewWidth, viewHeight);
        float[] result = getDisplayedPoints();
        float maxLeft = Math.max(result[0], resultF.left);
        float maxTop = Math.max(result[1], resultF.top);
        float minRight = Math.min(result[2], resultF.right);
        float minBottom = Math.min(result[5], resultF.bottom);
        return new RectF(maxLeft, maxTop, minRight, minBottom);
    }

    public float[] getDisplayedPoints() {
        return getMappedPoints(true);
    }

    /**
     * Maps the corners through displayMatrix, then through each pool matrix in list order when
     * both the argument and User are true. It replaces currentPoints, refreshes fitMatrix from the
     * resulting bounds, and returns the field array itself rather than a copy.
     */
    public float[] getMappedPoints(boolean useMatrixList) {
        if (currentPoints == null) return null;
        currentPoints = basePoints.clone();
        displayMatrix.mapPoints(currentPoints);
        List<EditMatrix> list = useMatrixList ? MatrixPool.getInstance().getMatrixList() : null;
        if (list != null && User)
            for (EditMatrix editMatrix : list) {
                editMatrix.matrix.mapPoints(currentPoints);
            }
        // Left, top, right and bottom come from indexes 0, 1, 2 and 5, which are the bounds when
        // the mapping has no rotation.
        setFitRect(new RectF(currentPoints[0], currentPoints[1], currentPoints[2], currentPoints[5]));
        return currentPoints;
    }

    /**
     * Like getMappedPoints, but skips pool matrices whose roundId matches, ignores User, and
     * leaves fitMatrix unchanged.
     */
    public float[] getPointsExcludingRound(int roundId) {
        if (currentPoints == null) return null;
        currentPoints = basePoints.clone();
        displayMatrix.mapPoints(currentPoints);
        List<EditMatrix> list = MatrixPool.getInstance().getMatrixList();
        if (list != null)
            for (EditMatrix editMatrix : list) {
                if (roundId == editMatrix.roundId) continue;
                editMatrix.matrix.mapPoints(currentPoints);
            }
        return currentPoints;
    }


    /**
     * Like getPointsExcludingRound, but skips the pool matrix with a matching id.
     */
    public float[] getPointsExcludingId(int id) {
        if (currentPoints == null) return null;
        currentPoints = basePoints.clone();
        displayMatrix.mapPoints(currentPoints);
        List<EditMatrix> list = MatrixPool.getInstance().getMatrixList();
        if (list != null)
            for (EditMatrix editMatrix : list) {
                if (id == editMatrix.id) continue;
                editMatrix.matrix.mapPoints(currentPoints);
            }
        return currentPoints;
    }

    /**
     * Inverts into the shared fitInverseMatrix on each call.
     */
    public Matrix getFitInverseMatrix() {
        getFitMatrix().invert(fitInverseMatrix);
        return fitInverseMatrix;
    }

    public Matrix getFitMatrix() {
        return fitMatrix;
    }

    /**
     * Corners of a w-by-h rectangle centered in the view, mapped through displayMatrix only,
     * without the pool matrices.
     */
    public float[] getCenteredCorners(int w, int h) {
        float[] destPoints = new float[8];
        float left = (viewWidth - w) / 2f;
        float top = (viewHeight - h) / 2f;
        destPoints[0] = left;
        destPoints[1] = top;
        destPoints[2] = left + w;
        destPoints[3] = top;
        destPoints[4] = left + w;
        destPoints[5] = top + h;
        destPoints[6] = left;
        destPoints[7] = top + h;
        displayMatrix.mapPoints(destPoints);
        return destPoints;
    }

    /**
     * Fit scale as of the last getMappedPoints call, since only setFitRect changes fitMatrix.
     */
    public float getFitScaleY() {
        float[] matrixData = new float[9];
        getFitMatrix().getValues(matrixData);
        return matrixData[Matrix.MSCALE_Y];
    }

    /**
     * True from animateToBounds starting an animation until animatorListener sees it end.
     */
    public boolean animating;

    /**
     * Bounds of the fully mapped image; as a side effect it refreshes currentPoints and fitMatrix.
     */
    public RectF getDisplayRect() {
        if (basePoints == null) return null;
        float[] destPoints = getDisplayedPoints();
        return new RectF(destPoints[0],
                destPoints[1],
                destPoints[2],
                destPoints[5]
        );
    }

    /**
     * Fills the caller's rect instead of allocating; false and untouched when no image is set up.
     */
    public boolean copyDisplayRect(RectF rect) {
        if (basePoints == null) return false;
        float[] destPoints = getDisplayedPoints();
        rect.set(destPoints[0],
                destPoints[1],
                destPoints[2],
                destPoints[5]);
        return true;
    }

    /**
     * Predicts the corners after zooming by scale around pivot, keeping the current matrix when
     * scale is 1 or less, and returns the shift needed to pull each edge back to its margin.
     * currentPoints is left holding the predicted corners.
     */
    public final float[] computeTranslateLimit(float scale) {
        currentPoints = basePoints.clone();
        Matrix testMatrix = new Matrix(displayMatrix);
        if (scale > 1) {
            testMatrix.postScale(scale, scale, pivot.x, pivot.y);
        }
        testMatrix.mapPoints(currentPoints);
        scale = 1 / scale;
        testMatrix.postScale(scale, scale, pivot.x, pivot.y);

        // Margins an edge may sit in from the view border, widened when edgeLimited is set.
        float allowedOffsetX = offsetX;
        float allowedOffsetY = offsetY;

        if (edgeLimited) {
            allowedOffsetX = Math.max(allowedOffsetX, viewWidth / 4f);
            allowedOffsetY = Math.max(offsetY, viewHeight / 5f);
        }

        float dx = 0;
        // With view 1000, margin 100 and the left edge at 150, dx becomes -50; if the right edge
        // is also short of 900, the second test wins.
        if (currentPoints[0] > allowedOffsetX) dx = allowedOffsetX - currentPoints[0];
        if (currentPoints[2] < viewWidth - allowedOffsetX)
            dx = viewWidth - allowedOffsetX - currentPoints[2];
        float dy = 0;
        if (currentPoints[1] > allowedOffsetY) dy = allowedOffsetY - currentPoints[1];
        if (currentPoints[5] < viewHeight - allowedOffsetY)
            dy = viewHeight - allowedOffsetY - currentPoints[5];

        return new float[]{dx, dy};
    }

    public boolean hasImage() {
        return basePoints != null;
    }

    /**
     * Limits a pan delta so no edge crosses the view center, then damps it the further an edge
     * goes past its margin. Needs an image to be set up, since it reads getDisplayRect.
     */
    public final float[] clampTranslate(float dx, float dy) {
        // 获取当前图片在视图中的显示矩形
        RectF displayRect = getDisplayRect();

        // 不允许图片边缘越过视图中心
        if (displayRect.right + dx < centerX) {
            // Keeps the right edge from moving left of centerX; the left edge is held the same way
            // from the other side.
            dx = centerX - displayRect.right;
        } else if (displayRect.left + dx > centerX) {
            dx = centerX - displayRect.left;
        }
        if (displayRect.bottom + dy < centerY) {
            dy = centerY - displayRect.bottom;
        } else if (displayRect.top + dy > centerY) {
            dy = centerY - displayRect.top;
        }
        float allowedOffsetX = offsetX;
        float allowedOffsetY = offsetY;

        if (edgeLimited) {
            allowedOffsetX = Math.max(allowedOffsetX, viewWidth / 4f);
            allowedOffsetY = Math.max(offsetY, viewHeight / 5f);
        }

        // ratioX is how far the edge would pass its margin, as a fraction of the distance from
        // that margin to the center.
        float ratioX = 0;
        if (displayRect.left + dx > allowedOffsetX)
            ratioX = Math.abs((displayRect.left + dx) - allowedOffsetX) / Math.abs(centerX - allowedOffsetX);
        if (displayRect.right + dx < viewWidth - allowedOffsetX)
            ratioX = Math.abs((viewWidth - allowedOffsetX) - (displayRect.right + dx)) / Math.abs((viewWidth - allowedOffsetX) - (centerX));

        float ratioY = 0;
        if (displayRect.top + dy > allowedOffsetY)
            ratioY = Math.abs((displayRect.top + dy) - allowedOffsetY) / Math.abs(centerY - allowedOffsetY);
        if (displayRect.bottom + dy < viewHeight - allowedOffsetY)
            ratioY = Math.abs((viewHeight - allowedOffsetY) - (displayRect.bottom + dy)) / Math.abs((viewHeight - allowedOffsetY) - (centerY));

        // Quadratic damping: margin 100, centerX 500 and a new left edge at 300 give ratio 0.5, so
        // dx is multiplied by 0.25; at the center the ratio is 1 and dx becomes 0.
        dx *= Math.pow(Math.abs(1 - ratioX), 2);
        dy *= Math.pow(Math.abs(1 - ratioY), 2);
        return new float[]{dx, dy};
    }

    /**
     * Starts a gesture, so the first move's delta is measured from the touch-down point.
     */
    public void onTouchDown(MotionEvent event) {
        pivot = new PointF(event.getX(), event.getY());
        if (listener != null) {
            listener.onTouchDown();
        }
    }

    public boolean touchEnabled = true;

    public boolean idle = true;

    public void onTouchMove(MotionEvent event) {
        // Set before the touchEnabled check so that any move pauses a running settle animation.
        idle = false;
        if (!touchEnabled) return;
        if (listener != null) {
            listener.onPointerCountChanged(event.getPointerCount());
        }
        if (event.getPointerCount() > 2) return;
        // Clearing lastSpan makes the first pinch move after pinching is re-enabled only record
        // the span, with no scale jump.
        if (event.getPointerCount() == 2 && !pinchEnabled) {
            lastSpan = 0;
            return;
        }
        if (event.getPointerCount() == 1) {
            // One finger does not pan while the image is at fit scale or panning is off.
            if (isAtFitScale() || !panEnabled) {
                return;
            }
        }


        float scaleDiff = -1;
        float x = event.getX(), y = event.getY();
        // For a pinch, the midpoint drives the pan and the span drives the zoom; with one finger
        // scaleDiff stays -1.
        if (event.getPointerCount() == 2) {
            x = (event.getX() + event.getX(1)) / 2;
            y = (event.getY() + event.getY(1)) / 2;
            scaleDiff = GeometryUtil.distance(event.getX(), event.getY(), event.getX(1), event.getY(1));
        }

        float dx = x - pivot.x;
        float dy = y - pivot.y;
        float[] translateOffset = clampTranslate(dx, dy);

        // Divides by the pool scale because the pool matrices are applied after displayMatrix and
        // scale the delta again on screen.
        displayMatrix.postTranslate(translateOffset[0] / getPoolScaleX(), translateOffset[1] / getPoolScaleY());
        // Scratch for getValues; it is replaced by the mapped corners below.
        currentPoints = new float[9];
        if (scaleDiff > 0 && lastSpan > 0) {
            float ratio = scaleDiff / lastSpan;

            displayMatrix.getValues(currentPoints);
            // Caps the new y scale, e.g. scale 8 and ratio 1.5 would give 12, so the ratio becomes
            // 1.25.
            if (currentPoints[Matrix.MSCALE_Y] * ratio > maxScale)
                ratio = maxScale / currentPoints[Matrix.MSCALE_Y];
            if (currentPoints[Matrix.MSCALE_Y] * ratio < minScale)
                ratio = minScale / currentPoints[Matrix.MSCALE_Y];

            displayMatrix.postScale(ratio, ratio, x, y);
        }

        // Recomputes the corners under the new matrix.
        currentPoints = basePoints.clone();
        displayMatrix.mapPoints(currentPoints);

        pivot.set(x, y);  // update for next move
        // One-finger moves store -1, which keeps the next move from scaling until a span is
        // recorded again.
        lastSpan = scaleDiff;
    }

    /**
     * Settle animator running from 0 to 100; zoomBack replaces it on each call.
     */
    public ValueAnimator animator = ValueAnimator.ofFloat(0, 100);
    /**
     * Total shift the settle animation applies, from computeTranslateLimit.
     */
    public float translateDeltaX;
    public float translateDeltaY;
    /**
     * Portion of the shift already applied, so each frame posts only the difference.
     */
    public float lastAnimX, lastAnimY;
    /**
     * currentScale is the fit scale when settling started, and targetScale the factor to reach by
     * the end.
     */
    public float currentScale, targetScale;


    /**
     * One settle frame: posts the translation gained since the previous frame, then, if zooming,
     * scales around the pivot as it moves with the translation.
     */
    public ValueAnimator.AnimatorUpdateListener updateListener = animation -> {
        float value = (float) animation.getAnimatedValue();
        if (animator.isPaused()) {
            return;
        }
        // A new touch cleared idle, so the settle animation pauses and the gesture takes over.
        if (!idle) {
            animator.pause();
            return;
        }

        // 当前动画进度 0~1
        float fraction = value / 100;

        // 当前动画偏移总量
        float currentTranslateX = translateDeltaX * fraction;
        float currentTranslateY = translateDeltaY * fraction;

        // 相对上次的偏移增量
        float deltaX = currentTranslateX - lastAnimX;
        float deltaY = currentTranslateY - lastAnimY;

        // 应用平移
        displayMatrix.postTranslate(deltaX, deltaY);

        // 计算缩放倍率（目标缩放 - 1） * fraction + 1
        if (targetScale > 1) {
            float stepScale = (targetScale - 1) * fraction + 1;
            // getFitScaleY()/currentScale is the zoom already gained as fitMatrix last recorded
            // it, so dividing leaves this frame's factor: start 0.5, target 2 and fraction 0.5
            // give stepScale 1.5, and a fit scale of 0.6 then gives 1.25.
            float scaleDiff = stepScale / (getFitScaleY() / currentScale);
            displayMatrix.postScale(scaleDiff, scaleDiff, pivot.x + currentTranslateX, pivot.y + currentTranslateY);
        }

        // 更新点
        currentPoints = basePoints.clone();
        displayMatrix.mapPoints(currentPoints);

        // 回调
        listener.onMatrixChanged();

        // 保存当前偏移
        lastAnimX = currentTranslateX;
        lastAnimY = currentTranslateY;
    };

    /**
     * On end it clears animating and, unless a touch has cleared idle, reports onSettled.
     */
    public Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animating = false;
            if (listener != null) {
                if (idle) listener.onSettled();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    public void setPanEnabled(boolean enabled) {
        panEnabled = enabled;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    /**
     * True when the fit scale is within 0.0005 of 1, meaning the displayed width matches the
     * pool-scaled width.
     */
    public boolean isAtFitScale() {
        float[] matrixData = new float[9];
        getFitMatrix().getValues(matrixData);
        return Math.abs(matrixData[Matrix.MSCALE_Y] - 1) < 1e-3 / 2;
    }

    public void setListener(ZoomListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing once an image is set up.
     */
    public void setupImage(int viewW, int viewH, int imgW, int imgH) {
        setupImageForced(viewW, viewH, imgW, imgH, false);
    }

    /**
     * With force it re-initializes even when an image exists; the zoom is reset to identity.
     */
    public void setupImageForced(int viewW, int viewH, int imgW, int imgH, boolean force) {
        if (hasImage() && !force) return;
        this.imageWidth = imgW;
        this.imageHeight = imgH;
        this.viewWidth = viewW;
        this.viewHeight = viewH;

        // Centers the unscaled image in the view.
        offsetX = (viewWidth - imgW) / 2f;
        offsetY = (viewHeight - imgH) / 2f;
        centerX = viewWidth / 2f;
        centerY = viewHeight / 2f;

        displayMatrix.reset();
        basePoints = new float[8];
        basePoints[0] = offsetX;
        basePoints[1] = offsetY;
        basePoints[2] = offsetX + imgW;
        basePoints[3] = offsetY;
        basePoints[4] = offsetX + imgW;
        basePoints[5] = offsetY + imgH;
        basePoints[6] = offsetX;
        basePoints[7] = offsetY + imgH;
        currentPoints = basePoints.clone();
    }

    public void setEdgeLimited(boolean edgeLimited) {
        this.edgeLimited = edgeLimited;
    }

    /**
     * Runs the settle animation when there is a shift or a zoom to apply; otherwise it reports
     * onSettled at once.
     */
    public final void animateToBounds() {
        // Set first, or the update listener would pause the animation on its first frame.
        idle = true;

        if (translateDeltaX != 0 || translateDeltaY != 0 || targetScale > 1) {
            animator.setDuration(500);
            lastAnimX = 0;
            lastAnimY = 0;
            animator.setInterpolator(new DecelerateInterpolator());
            // zoomBack supplies a fresh animator before this, so listeners do not pile up on one
            // instance.
            animator.addUpdateListener(updateListener);
            animator.start();
            animator.addListener(animatorListener);
            animating = true;
        } else {
            if (listener != null) {
                listener.onSettled();
            }
        }
    }

    /**
     * Puts the image back to the base position without animation and always returns true; clearing
     * idle also pauses any running settle animation.
     */
    public boolean resetTouch() {
        idle = false;
        if (listener != null) listener.onSettled();
        if (basePoints != null) {
            displayMatrix.reset();
            currentPoints = basePoints.clone();
            displayMatrix.mapPoints(currentPoints);
        }
        return true;
    }

    /**
     * Stops any settle animation in progress, then animates back to fit scale and inside the
     * margins.
     */
    public void zoomBack() {
        if (basePoints == null) return;

        animator.cancel();
        animator = ValueAnimator.ofFloat(0, 100);

        currentScale = getFitScaleY();
        targetScale = 1;


        // A fit scale below 1 needs the inverse to come back to 1, e.g. 0.5 gives 2; otherwise
        // only the translation is applied.
        if (currentScale < 1) targetScale = 1 / currentScale;

        // Predicts the shift the image will need after reaching targetScale around pivot.
        float[] dxy = computeTranslateLimit(targetScale);
        translateDeltaX = dxy[0];
        translateDeltaY = dxy[1];
        animateToBounds();
    }

    /**
     * Cleared by animateToRect while it runs; when false, two-finger moves neither pan nor zoom.
     */
    public boolean pinchEnabled = true;
    /**
     * When false, pool matrices are left out of getPoolScaleX, getPoolScaleY and getMappedPoints.
     */
    public boolean User = true;

    /**
     * Records the starting span and midpoint, so the first two-finger move neither jumps nor
     * scales from a stale span.
     */
    public void onSecondPointerDown(MotionEvent event) {
        if (event.getPointerCount() == 2 && pinchEnabled) {
            lastSpan = GeometryUtil.distance(
                    event.getX(), event.getY(), event.getX(1), event.getY(1));
            if (pivot != null && event.getPointerCount() == 2) {
                pivot.set((event.getX() + event.getX(1)) / 2,
                        (event.getY() + event.getY(1)) / 2);
            }
        }
    }

    /**
     * Scales around the view center by the rect width over the pool-scaled width, then moves that
     * center onto the rect's center; e.g. width 1200 over 800 gives 1.5.
     */
    public final void setFitRect(RectF rect) {
        fitMatrix.reset();
        float scale = rect.width() / getScaledWidth();
        fitMatrix.postScale(scale, scale, getCenterX(), getCenterY());
        fitMatrix.postTranslate(rect.centerX() - getCenterX(), rect.centerY() - getCenterY());
    }

    /**
     * imageWidth plus twice offsetX equals the view width after setup, so this is the view's
     * horizontal center, e.g. (800 + 280) / 2 = 540.
     */
    public final float getCenterX() {
        return (imageWidth + offsetX * 2) / 2;
    }

    public final float getCenterY() {
        return (imageHeight + offsetY * 2) / 2;
    }
}
