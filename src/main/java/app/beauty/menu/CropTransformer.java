/*
 * Keeps one Matrix that maps a fixed quad (the image rectangle fitted inside the padded container)
 * onto the screen, and changes it from drag and pinch gestures, from rotateBy and from timed
 * animations. layoutImage or setImageSize must run first, because nearly every method reads
 * originalPoints, and setImageSize reads the container size stored by layoutImage. Gestures and
 * rotateBy change the matrix directly and clear settled. beginTransform and resetAnimated set
 * pivot, target, scale and rotation goals, and runAnimation then drives updateListener, which
 * moves the matrix a step on each frame. Changes are reported through TransformListener.
 * onTransformEnd follows either an uninterrupted run or, when there is nothing to animate, a
 * posted delay.
 */
package app.beauty.menu;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.weltetec.xt.view.manual.CropControlView;

import app.util.GeometryUtil;
import app.util.ThreadUtils;

/**
 * All fields are public and shared between the gesture handlers, the animator callbacks and
 * callers, so a write from any of them is seen by the next frame or touch event.
 */
public class CropTransformer {
    /**
     * Set by updateScale to the larger of the crop-to-image size ratios, not by gestures;
     * computeScale gives the live zoom instead.
     */
    public float scale;
    public Matrix matrix = new Matrix();
    public TransformListener listener;
    public int imageWidth,imageHeight;
    /**
     * Stored only by layoutImage; setImageSize derives the centre and crop area from these values.
     */
    public int containerWidth,containerHeight;
    /**
     * Centre of the container, which constrainTranslation keeps covered by the image.
     */
    public float centerX,centerY;
    //crop container rect left top right bottom
    public float cropLeft,cropTop,cropRight,cropBottom;
    public int rotation;
    /**
     * Four corners clockwise from top-left as x,y pairs (8 floats), taken from cropRect before any
     * transform; null until a layout has run.
     */
    public float[] originalPoints;
    /**
     * originalPoints mapped through matrix, refreshed after each matrix change; indices 0..1 and
     * 4..5 are opposite corners, so their midpoint is the quad centre.
     */
    public float[] currentPoints;
    public PointF lastTouch = new PointF();
    /**
     * Finger distance at the last move, or -1 after a one-finger move, which turns pinch scaling
     * off until a new span is recorded.
     */
    public float lastSpan;
    public final RectF cropRect = new RectF();
    /**
     * Top edge times right edge of the untransformed quad; computeScale divides the current area
     * by it.
     */
    public float initialArea;
    /**
     * Bounds for computeScale (the live zoom relative to the first layout); beginTransform applies
     * only the maximum.
     */
    public final float maxScale = 10;
    public final float minScale = 0.5f;
    public float animDx = 0;
    public float animDy = 0;
    /**
     * Whole degrees already applied by the current run, so each frame rotates only by the
     * difference.
     */
    public int lastRotation;
    /**
     * Quad centre at the start of a run; each frame interpolates from here toward targetX/targetY.
     */
    public float pivotX = 0;
    public float pivotY = 0;
    public float targetX = 0;
    public float targetY = 0;
    /**
     * Total shift of the quad centre planned for the run; runAnimation checks it to decide whether
     * to animate.
     */
    public float offsetX = 0;
    public float offsetY = 0;
    /**
     * Zoom from computeScale when the run began; frames compare the live zoom against it.
     */
    public float startScale = 0;
    public float targetScale = 0;
    public float targetRotation = 0;
    /**
     * Set by runAnimation and cleared by touch moves, rotateBy and reset; a cleared flag pauses a
     * running animation on its next frame and blocks the end notification.
     */
    public boolean settled = true;
    /**
     * Counts 0 to 100 so each frame reads its progress as a percentage.
     */
    public ValueAnimator animator = ValueAnimator.ofInt(0, 100);
    public boolean touchEnabled = true;
    public final long animationDuration = 300;
    public float getCropBottom() {
        return cropBottom;
    }

    public float getCropLeft() {
        return cropLeft;
    }

    public float getCropRight() {
        return cropRight;
    }

    public float getCropTop() {
        return cropTop;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * Returns null only while currentPoints is null; otherwise it rebuilds the cache from the
     * matrix and returns that same array, so writes to it change currentPoints.
     */
    public float[] getMappedPoints() {
        if (currentPoints == null) return null;
        currentPoints = originalPoints.clone();
        matrix.mapPoints(currentPoints);
        return currentPoints;
    }

    public float getScale() {
        return scale;
    }
    /**
     * Multiplies the mapped top and right edge lengths and divides by initialArea, then takes the
     * square root to get a linear factor; for a matrix scaled by 2 the area grows fourfold and the
     * result is 2, and rotation or translation alone leaves it at 1.
     */
    public float computeScale(){
        float[] temp = originalPoints.clone();
        matrix.mapPoints(temp);
        return (float)Math.sqrt(GeometryUtil.distance(temp[0], temp[1], temp[2], temp[3])
                * GeometryUtil.distance(temp[2], temp[3], temp[4], temp[5])/initialArea);
    }

    public RectF getDisplayRect() {
        return boundingRect(getMappedPoints());
    }
    /**
     * Returns the axis-aligned box around the given x,y pairs; minima start at Integer.MAX_VALUE
     * so the first point replaces them, and the null check looks at originalPoints, not at points.
     */
    public RectF boundingRect(float[] points){
        if(originalPoints == null) return null;
        float maxX = 0;
        float maxY = 0;
        float minX = Integer.MAX_VALUE;
        float minY = Integer.MAX_VALUE;
        for (int i = 0; i < points.length/2; i++) {
            maxX = Math.max(points[i*2], maxX);
            minX = Math.min(points[i*2], minX);
            maxY = Math.max(points[i*2 + 1], maxY);
            minY = Math.min(points[i*2 + 1], minY);
        }
        return new RectF(minX, minY, maxX, maxY);
    }
    public final float[] getBoundsOffset(float scale) {
        return computeBoundsOffset(scale, matrix);
    }

    /**
     * Returns the x,y shift that clampOffset computes for the quad after transform plus the extra
     * scale, measured against the current crop bounds; transform itself is copied, never changed.
     */
    public final float[] computeBoundsOffset(float scale, Matrix transform) {
        // The pivot is the center of the quad mapped by transform. The extra scale is applied
        // whenever it differs from 1.
        float[] mapped = originalPoints.clone();
        transform.mapPoints(mapped);
        float[] center = new float[]{(mapped[0] + mapped[4])/2, (mapped[1] + mapped[5])/2};
        float[] temp = originalPoints.clone();
        Matrix m = new Matrix(transform);
        if(scale != 1) {
            m.postScale(scale, scale, center[0], center[1]);
        }
        m.mapPoints(temp);
        return clampOffset(temp, new RectF(cropLeft, cropTop, cropRight, cropBottom));
    }

    public boolean hasImage() {
        return originalPoints != null;
    }

    /**
     * Returns the drag delta to apply, after two steps: first clamp so the image box still covers
     * the view centre, then damp the delta as an edge moves in from the crop bound toward the
     * centre.
     */
    public final float[] constrainTranslation(float dx, float dy) {
        RectF rect = getDisplayRect();
        //damp the movement once an edge is dragged inside the crop bounds
        float leftDen = Math.abs(centerX - cropLeft);
        float rightDen = Math.abs(cropRight - centerX);
        float topDen = Math.abs(centerY - cropTop);
        float bottomDen = Math.abs(cropBottom - centerY);
        float finalX = 0;
        float finalY = 0;

        //keep the view center covered by the image
        if(rect.right + dx < centerX){
            dx = centerX - rect.right;
        }else if(rect.left + dx > centerX){
            dx = centerX - rect.left;
        }
        if(rect.bottom + dy < centerY){
            dy = centerY - rect.bottom;
        }else if(rect.top + dy > centerY){
            dy = centerY - rect.top;
        }
        //stop translation when out of bounds
        if(rect.left + dx > cropLeft){
            finalX = ((rect.left + dx) - cropLeft)/leftDen;
        }
        // When both sides apply, this check overrides the left one, and the same holds for bottom
        // over top.
        if(rect.right + dx < cropRight){
            finalX = Math.abs(cropRight - (rect.right + dx)) / rightDen;
        }
        if(rect.top + dy > cropTop){
            finalY = ((rect.top + dy) - cropTop)/topDen;
        }
        if(rect.bottom + dy < cropBottom){
            finalY = Math.abs(cropBottom - (rect.bottom + dy)) / bottomDen;
        }
        return new float[]{(float) (dx * Math.pow(Math.abs(1.0 - finalX), 2.0)),
                (float) (dy * Math.pow(Math.abs(1.0 - finalY), 2.0))};
    }

    /**
     * Notifies the listener before the matrix and rotation are cleared, without animation; it
     * always returns true.
     */
    public boolean reset() {
        settled = false;
        if(listener!=null) listener.onTransformChanged();
        if (originalPoints != null) {
            matrix.reset();
            rotation = 0;
            currentPoints = originalPoints.clone();
            matrix.mapPoints(currentPoints);
        }
        return true;
    }

    public void setCropBottom(float cropBottom) {
        this.cropBottom = cropBottom;
    }

    public void setCropLeft(float cropLeft) {
        this.cropLeft = cropLeft;
    }

    public void setCropRight(float cropRight) {
        this.cropRight = cropRight;
    }

    public void setCropTop(float cropTop) {
        this.cropTop = cropTop;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Replaces the matrix reference itself; currentPoints keeps its old values until the next
     * mapping.
     */
    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
        if(listener!=null) listener.onTransformChanged();
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setListener(TransformListener listener) {
        this.listener = listener;
    }

    /**
     * Fits the image aspect into the padded container and makes that rectangle both the crop
     * bounds and the base quad, then resets the matrix, initialArea and scale; the listener runs
     * before initialArea and scale are recomputed.
     */
    public void setImageSize(int imageWidth, int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        centerX = (float) containerWidth/2;
        centerY = (float) containerHeight/2;
        float cropWidth = containerWidth - CropControlView.CROP_PADDING_LEFT - CropControlView.CROP_PADDING_RIGHT;
        float cropHeight = containerHeight - CropControlView.CROP_PADDING_TOP - CropControlView.CROP_PADDING_BOTTOM;
        float offsetX = 0;
        float offsetY = 0;
        // Wider image than crop area: full width, centred vertically. Example: crop area
        // 1000×1600, image 4000×3000 gives height 3000×0.25 = 750 and offsetY (1600−750)/2 = 425.
        if((float)imageWidth/imageHeight > cropWidth / cropHeight){
           offsetY = (cropHeight - imageHeight * (cropWidth / imageWidth))/2;
        }else{
           offsetX = (cropWidth - imageWidth * (cropHeight / imageHeight))/2;
        }
        cropRect.set(offsetX + CropControlView.CROP_PADDING_LEFT,
                offsetY + CropControlView.CROP_PADDING_TOP,
                cropWidth + CropControlView.CROP_PADDING_LEFT - offsetX,
                cropHeight + CropControlView.CROP_PADDING_TOP - offsetY);
        cropLeft = cropRect.left;
        cropTop = cropRect.top;
        cropRight = cropRect.right;
        cropBottom = cropRect.bottom;
        matrix.reset();
        rotation = 0;
        originalPoints = new float[]{cropRect.left, cropRect.top, cropRect.right, cropRect.top, cropRect.right, cropRect.bottom,
                cropRect.left, cropRect.bottom};
        currentPoints = originalPoints.clone();
        if(listener!=null) listener.onTransformChanged();
        initialArea = (GeometryUtil.distance(
                currentPoints[0], currentPoints[1], currentPoints[2], currentPoints[3]) *
                GeometryUtil.distance(currentPoints[2], currentPoints[3], currentPoints[4], currentPoints[5]));
        updateScale();
    }

    /**
     * Does nothing once an image is laid out unless force is set. Unlike setImageSize, it stores
     * the container size but leaves crop bounds, initialArea and scale as they are, and notifies
     * no listener.
     */
    public void layoutImage(int width, int height, int imageWidth, int imageHeight, boolean force) {
        if(hasImage() && !force) return;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.containerWidth = width;
        this.containerHeight = height;
        centerX = (float) width /2;
        centerY = (float) height /2;
        float cropWidth = width - CropControlView.CROP_PADDING_LEFT - CropControlView.CROP_PADDING_RIGHT;
        float cropHeight = height - CropControlView.CROP_PADDING_TOP - CropControlView.CROP_PADDING_BOTTOM;
        float offsetX = 0;
        float offsetY = 0;
        if((float)imageWidth/imageHeight > cropWidth / cropHeight){
            offsetY = (cropHeight - imageHeight * (cropWidth / imageWidth))/2;
        }else{
            offsetX = (cropWidth - imageWidth * (cropHeight / imageHeight))/2;
        }
        cropRect.set(offsetX + CropControlView.CROP_PADDING_LEFT,
                offsetY + CropControlView.CROP_PADDING_TOP,
                cropWidth + CropControlView.CROP_PADDING_LEFT - offsetX,
                cropHeight + CropControlView.CROP_PADDING_TOP - offsetY);
        matrix.reset();
        rotation = 0;
        originalPoints = new float[]{cropRect.left, cropRect.top, cropRect.right, cropRect.top, cropRect.right, cropRect.bottom,
                cropRect.left, cropRect.bottom};
        currentPoints = originalPoints.clone();
    }

    /**
     * Animates a zoom by the given factor plus a rotation, moving the anchor point toward the crop
     * centre; with force set it always animates, even when nothing would change.
     */
    public void beginTransform(float[] anchor, float scale, float rotation) {
        float[] points = getMappedPoints();
        float[] center = new float[]{(points[0] + points[4])/2, (points[1] + points[5])/2};

        startScale = computeScale();
        targetScale = scale;
        targetRotation = rotation;

        offsetX = getCropCenterX() - anchor[0];
        offsetY = getCropCenterY() - anchor[1];

        // Caps the final zoom at maxScale: startScale 4 with scale 3 would reach 12, so
        // targetScale becomes 2.5. The planned shift is then corrected by computeBoundsOffset,
        // using the matrix already moved by that shift.
        if(startScale * scale > maxScale) {
            targetScale = maxScale / this.startScale;
            Matrix m = new Matrix(matrix);
            m.postTranslate(offsetX, offsetY);
            float[] offset = computeBoundsOffset(targetScale, m);
            offsetX += offset[0];
            offsetY += offset[1];
        }

        pivotX = center[0];
        pivotY = center[1];
        targetX = center[0] + offsetX;
        targetY = center[1] + offsetY;

        lastTouch.set(anchor[0], anchor[1]);
        animator.cancel();
        // runAnimation adds its listeners on every call, so a fresh animator keeps earlier runs'
        // listeners from firing again.
        animator = ValueAnimator.ofInt(0, 100);
        runAnimation(300, true, 300);
    }
    private void notifyFinished() {
        listener.onTransformEnd();
    }
    /**
     * delay is used only in the branch with nothing to animate, where onTransformEnd is posted
     * after it; duration 0 in that branch sends no notification.
     */
    public final void runAnimation(long delay, boolean force, long duration) {
        settled = true;
        // Every run resets the per-run accumulators, so progress starts from zero movement and
        // zero rotation.
        if (offsetX != 0 || offsetY != 0 || targetScale != 1 || targetRotation != 0 || force) {
            animator.setDuration(duration);
            animDx = 0;
            animDy = 0;
            lastRotation = 0;
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(updateListener);
            animator.start();
            animator.addListener(animatorListener);
        }else{
            if(listener!=null && duration > 0) {
                listener.onTransformChanged();
                ThreadUtils.postDelayed(CropTransformer.this::notifyFinished, delay);
            }
        }
    }
    public final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Android also calls this after cancel(), so a cancelled run still notifies while
            // settled is true; a run interrupted by a gesture or rotateBy has settled false and
            // stays silent.
            if (listener != null && settled && animator.getDuration() > 0) {
                updateScale();
                listener.onTransformChanged();
                listener.onTransformEnd();
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };
    public final ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int progress = (int) animation.getAnimatedValue();
            float p = progress / 100f;
            if (animator.isPaused()) return;
            // A gesture started during the run; pausing stops further frames from fighting the
            // touch changes.
            if (!settled) {
                animator.pause();
                return;
            }
            currentPoints = originalPoints.clone();
            matrix.mapPoints(currentPoints);
            float[] center = new float[]{(currentPoints[0] + currentPoints[4])/2, (currentPoints[1] + currentPoints[5])/2};
            float[] target = new float[2];

            target[0] = pivotX + (targetX - pivotX) * p;
            target[1] = pivotY + (targetY - pivotY) * p;
            float offsetX = target[0] - center[0];
            float offsetY = target[1] - center[1];
            int rotationProgress = (int) (targetRotation * p);
            // scale relative to the scale reached so far
            if (targetScale > 1f) {
                float scaleFactor = (1 + (targetScale - 1) * p) / (computeScale() / startScale);
                matrix.postScale(scaleFactor, scaleFactor, center[0], center[1]);
            }else if(targetScale < 1){
                float scaleFactor = (1 - (1 - targetScale) * p) / (computeScale() / startScale);
                matrix.postScale(scaleFactor, scaleFactor, center[0], center[1]);
            }
            if(targetRotation != 0) {
                // Rotation advances in whole degrees; the int cast drops fractions, and the delta
                // accumulates into rotation for updateScale.
                int deltaRotation = rotationProgress - lastRotation;
                rotation += deltaRotation;
                matrix.postRotate(deltaRotation, center[0], center[1]);
            }

            // Translation comes last, after scaling and rotating about the old centre, so the
            // centre lands on this frame's target.
            matrix.postTranslate(offsetX, offsetY);
            currentPoints = originalPoints.clone();
            matrix.mapPoints(currentPoints);
            listener.onTransformChanged();
            animDx = offsetX;
            animDy = offsetY;
            lastRotation = rotationProgress;
        }
    };

    /**
     * Records the first finger so the next move has a delta to compute.
     */
    public void onTouchDown(MotionEvent event) {
        this.lastTouch = new PointF(event.getX(), event.getY());
    }

    public void onTouchMove(MotionEvent event) {
        // Cleared even when touch is disabled, so any move event pauses a running animation.
        settled = false;
        if(!touchEnabled) return;
        // Three or more fingers are ignored, and lastTouch is not updated for them.
        if (event.getPointerCount() > 2) return;
        float centerX = event.getX();
        float centerY = event.getY();
        float newSpan = -1;
        if (event.getPointerCount() == 2) {
            centerX = (event.getX() + event.getX(1)) / 2;
            centerY = (event.getY() + event.getY(1)) / 2;
            newSpan = GeometryUtil.distance(event.getX(), event.getY(), event.getX(1), event.getY(1));
        }
        float dx = centerX - lastTouch.x;
        float dy = centerY - lastTouch.y;
        // Translation is damped and applied before the pinch, so the scale pivots about the new
        // finger midpoint.
        float[] target = constrainTranslation(dx, dy);
        matrix.postTranslate(target[0], target[1]);
        currentPoints = new float[9];
        if (newSpan > 0 && lastSpan > 0) {
            float sf = newSpan/lastSpan;
            float nowScale = computeScale();
            // Clamps the factor so the live zoom stays in [minScale, maxScale]: at zoom 8 a pinch
            // of 1.5 would reach 12, so sf drops to 1.25.
            if(nowScale *sf > maxScale) sf = maxScale /nowScale;
            if(nowScale *sf < minScale) sf = minScale /nowScale;
            matrix.postScale(sf, sf, centerX, centerY);
        }
        currentPoints = originalPoints.clone();
        matrix.mapPoints(currentPoints);
        lastTouch.set(centerX, centerY);
        // Stores -1 after one-finger moves, so a later pinch scales only after onSecondPointerDown
        // or one more two-finger move sets a span.
        lastSpan = newSpan;
        if(listener!=null) listener.onTransformChanged();
    }

    /**
     * Restarts the span and midpoint when a second finger lands, so the first two-finger move has
     * no jump from the one-finger position.
     */
    public void onSecondPointerDown(MotionEvent event) {
        if(event.getPointerCount() == 2){
            lastSpan = GeometryUtil.distance(event.getX(), event.getY(), event.getX(1), event.getY(1));
            if(lastTouch != null && event.getPointerCount() == 2) {
                lastTouch.set((event.getX() + event.getX(1)) / 2.0f, (event.getY() + event.getY(1)) / 2.0f);
            }
        }
    }

    /**
     * Rotates about the crop centre, then scales up by the factor GeometryUtil.computeMaxScale
     * gives for the rotated quad against the crop corners; factors below 1 are skipped, so
     * rotation never shrinks the image.
     */
    public void rotateBy(float degree) {
        settled = false;
        float centerX = (cropLeft + cropRight)/2;
        float centerY = (cropTop + cropBottom)/2;
        matrix.postRotate(degree, centerX, centerY);
        currentPoints = originalPoints.clone();
        matrix.mapPoints(currentPoints);
        float[] cr = {cropLeft, cropTop, cropRight, cropTop, cropRight, cropBottom, cropLeft, cropBottom};
        float sf = GeometryUtil.computeMaxScale(currentPoints, cr);
        if(sf >= 1){
            matrix.postScale(sf, sf, centerX, centerY);
        }
        if(listener!=null) listener.onTransformChanged();
    }

    /**
     * Changes only the crop bounds; cropRect, which getCropCenterX/Y read, stays at the layout
     * rectangle.
     */
    public void setCropBounds(float cropLeft, float cropTop, float cropRight, float cropBottom) {
        this.cropLeft = cropLeft;
        this.cropTop = cropTop;
        this.cropRight = cropRight;
        this.cropBottom = cropBottom;
    }

    public float getCropCenterX() {
        return cropRect.centerX();
    }

    public float getCropCenterY() {
        return cropRect.centerY();
    }
    /**
     * For 0° or 180° crop width pairs with image width; otherwise the sides swap. Example: crop
     * 1000×750 and image 4000×3000 gives 0.25 at 0°, and at 90° max(750/4000, 1000/3000) ≈ 0.333.
     */
    public final void updateScale(){
        float width = Math.abs(cropRight - cropLeft);
        float height = Math.abs(cropBottom - cropTop);
        float offset1,offset2;
        if(rotation % 180 == 0) {
            offset1 = width / imageWidth;
            offset2 = height / imageHeight;
        }else{
            offset1 = height / imageWidth;
            offset2 = width / imageHeight;
        }
        this.scale = Math.max(offset1, offset2);
    }

    /**
     * Shifts a copy of the mapped quad so its centre sits on the crop centre, then returns the
     * GeometryUtil.computeMaxScale factor against the crop corners; the cache itself is not moved.
     */
    public final float computeFitRatio() {
        float[] points = getMappedPoints().clone();
        float[] base = new float[]{cropLeft, cropTop, cropRight, cropTop, cropRight, cropBottom, cropLeft, cropBottom};
        float[] tr = new float[]{(cropLeft + cropRight)/2, (cropTop + cropBottom)/2};
        float[] coord = new float[]{(points[0] + points[4])/2, (points[1] + points[5])/2};
        float deltaX = tr[0] - coord[0];
        float deltaY = tr[1] - coord[1];
        // i follows p % 2 and is 0 on the first pass, so even indices take the x shift and odd
        // ones the y shift.
        for (int p = 0, i = 0; p < points.length; p++, i = p % 2) {
            if (i == 0) points[p] += deltaX;
            if (i == 1) points[p] += deltaY;
        }
        return GeometryUtil.computeMaxScale(points, base);
    }
    /**
     * Returns {0,0} when GeometryUtil.isQuadInsideRect holds. Otherwise it finds a full shift to
     * the edges of rect, scaled about the quad centre, and bisects toward the smallest part of it
     * that passes the same test.
     */
    public static float[] clampOffset(float[] points, RectF rect) {
        if(GeometryUtil.isQuadInsideRect(points, rect)) return new float[]{0, 0};
        float[] base = new float[]{rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom, rect.left, rect.bottom};
        float[] tr = new float[]{rect.centerX(), rect.centerY()};
        float[] coord = new float[]{(points[0] + points[4])/2, (points[1] + points[5])/2};
        float deltaX = coord[0] - tr[0];
        float deltaY = coord[1] - tr[1];
        for (int p = 0, i = 0; p < base.length; p++, i = p % 2) {
            if (i == 0) base[p] += deltaX;
            if (i == 1) base[p] += deltaY;
        }
        float sf = GeometryUtil.computeMinScale(points, base);
        float width = rect.width();
        float height = rect.height();
        float offsetW = (width * sf) / 2;
        float offsetH = (height * sf) / 2;
        RectF boundsRect = new RectF(coord[0] - offsetW, coord[1] - offsetH, coord[0] + offsetW, coord[1] + offsetH);
        float xOffsetLow = 0;
        float xOffsetHigh = 0;
        float yOffsetLow = 0;
        float yOffsetHigh = 0;
        // Each later check overrides an earlier one on the same axis; the sign gives the direction
        // of the shift.
        if(rect.left < boundsRect.left) xOffsetHigh = rect.left - boundsRect.left;
        if(rect.right > boundsRect.right) xOffsetHigh = rect.right - boundsRect.right;
        if(rect.top < boundsRect.top) yOffsetHigh = rect.top - boundsRect.top;
        if(rect.bottom > boundsRect.bottom) yOffsetHigh = rect.bottom - boundsRect.bottom;
        float[] mid = new float[]{0,0};
        float[] trans = new float[8];
        // bisect between no shift and the full shift
        for (int i = 0; i < 8; i++) {
            mid[0] = (xOffsetLow + xOffsetHigh) / 2;
            mid[1] = (yOffsetLow + yOffsetHigh) / 2;
            System.arraycopy(points, 0, trans, 0, 8);
            for (int p = 0, k = 0; p < trans.length; p++, k = p % 2) {
                if (k == 0) trans[p] += mid[0];
                if (k == 1) trans[p] += mid[1];
            }
            if(GeometryUtil.isQuadInsideRect(trans, rect)) {
                xOffsetHigh = mid[0];
                yOffsetHigh = mid[1];
            }else{
                xOffsetLow = mid[0];
                yOffsetLow = mid[1];
            }
        }
        return new float[]{xOffsetHigh, yOffsetHigh};
    }

    /**
     * Compares each of the nine entries against the identity matrix, ignoring differences of 0.005
     * or less.
     */
    public boolean hasMatrixChanged() {
        float[] values1 = new float[9];
        float[] values2 = new float[9];
        Matrix matrix1 = new Matrix();
        matrix1.getValues(values1);
        matrix.getValues(values2);
        for(int i=0;i<9;i++){
            if(Math.abs(values2[i] - values1[i]) > 0.005) return true;
        }
        return false;
    }

    /**
     * Animates toward a zoom that fits the crop bounds plus the shift from getBoundsOffset;
     * targetRotation 0 means the rotation already applied is kept, not undone.
     */
    public void resetAnimated(long duration) {
        if(originalPoints == null) return;
        animator.cancel();
        animator = ValueAnimator.ofInt(0, 100);
        float[] points = getMappedPoints();
        float[] center = new float[]{(points[0] + points[4])/2, (points[1] + points[5])/2};
        startScale = computeScale();
        //scale the image so that it covers the crop rect
        targetScale = computeFitRatio();
        targetRotation =0;

        float[] target = getBoundsOffset(targetScale);
        offsetX = target[0];
        offsetY = target[1];
        pivotX = center[0];
        pivotY = center[1];
        targetX = center[0] + target[0];
        targetY = center[1] + target[1];
        // Without force, nothing to change and a positive duration yields an immediate change
        // event and an end event posted with no delay.
        runAnimation(0, false, duration);
    }


    /**
     * onTransformChanged follows matrix changes from gestures, frames, reset and setMatrix;
     * onTransformEnd follows finished runs.
     */
    public interface TransformListener {
        void onTransformChanged();

        void onTransformEnd();
    }
}
