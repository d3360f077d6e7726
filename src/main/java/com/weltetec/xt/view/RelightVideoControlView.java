/*
 * Turns single-finger drags over a rendered frame into a light direction and shows that direction
 * with a ring-shaped child view. Four modes choose which LightPoint and ring are active: 1 face, 2
 * eye, 3 background, and 4 one of two indexed points. A drag moves the point inside a circle
 * around its center, and updateLightPosAndAngles turns the offset into a unit vector (x, y, z) for
 * the ControlListener. setRenderSize must come before the set*Pos calls, because layoutLightPos
 * turns normalized coordinates into view pixels from the render size and margins. Multi-finger
 * events go to the base class with this view's matrix applied, and a change counter cancels
 * delayed hide tasks that are out of date.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Constraints;
import androidx.core.math.MathUtils;

import com.cherisher.face.beauty.editor.R;
import app.util.GeometryUtil;
import com.weltetec.xt.util.BitmapUtil;
import app.util.ScreenUtils;
import com.weltetec.xt.view.manual.BaseControlView;
import com.weltetec.xt.view.relight.RelightLightView;

import java.util.ArrayList;
import java.util.List;

public class RelightVideoControlView extends BaseControlView {
    /**
     * The view size and render size set by setRenderSize; the render area is centered, so each
     * margin is half of the size difference.
     */
    private int viewWidth;
    private int viewHeight;
    private int renderWidth;
    private int renderHeight;
    /**
     * downX and downY keep the touch-down position for the drag threshold; lastX and lastY keep
     * the previous event's position for per-move deltas.
     */
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    /**
     * Set once the finger has moved more than 5dp from the down point, and cleared when a second
     * finger lands.
     */
    private boolean dragging;

    private Paint ringPaint;
    /**
     * Hold only the frame bitmaps' bounds; layoutLightPos uses their width-to-height ratio.
     */
    private Rect frameLeftRect = new Rect();
    private Rect frameRightRect = new Rect();
    private Bitmap frameLeftBitmap;
    private Bitmap frameRightBitmap;

    private TouchListener touchListener;
    private ControlListener controlListener;

    private RelightLightView faceLightView;
    private LightPoint facePos;

    private RelightLightView eyeLightView;
    private LightPoint eyePos;

    private RelightLightView bgLightView;
    private LightPoint bgPos;

    /**
     * Mode 4 positions and their two ring views are paired by index, and atLightIndex picks the
     * active pair.
     */
    private final List<LightPoint> atLightPosList = new ArrayList<>(3);
    private int atLightIndex = 0;
    private final List<RelightLightView> atLightViews = new ArrayList<>(3);

    /**
     * A single Matrix is reused by mapToRender so that no new object is made on every move.
     */
    private final Matrix tempMatrix = new Matrix();

    /**
     * 1 face, 2 eye, 3 background, 4 indexed lights; any other value matches none of the mode
     * checks.
     */
    private int relightMode = 1;

    /**
     * When false, setShowLightView returns at once, so no ring is shown or hidden through it.
     */
    private boolean enableShowLight = true;
    
    public RelightVideoControlView(Context context) {
        this(context, null);
    }

    public RelightVideoControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new RectF();
        initViews();
    }

    /**
     * 计数器，每次变化递增
     * 用于使已投递的延迟隐藏任务失效
     */
    private int changeCounter;
    /**
     * Starts again from 0 once the counter reaches Integer.MAX_VALUE / 2, so the increment cannot
     * overflow; a delayed task keeps the value returned here and compares it later.
     */
    private int nextChangeCount() {
        if (changeCounter < Integer.MAX_VALUE / 2) {
            changeCounter++;
        } else {
            changeCounter = 0;
        }
        return changeCounter;
    }

    private void initViews() {
        // A ViewGroup skips onDraw by default, so drawing has to be turned back on.
        setWillNotDraw(false);

        ringPaint = new Paint();
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(ScreenUtils.dpToPx(5));
        ringPaint.setAntiAlias(true);

        frameLeftBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.face_recognition_icon_frame_left);
        frameRightBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.face_recognition_icon_frame_right);
        // Source rectangles cover the whole bitmap, for example 0,0 to 40,120 for a 40x120 image.
        frameLeftRect = new Rect(0, 0, frameLeftBitmap.getWidth(), frameLeftBitmap.getHeight());
        frameRightRect = new Rect(0, 0, frameRightBitmap.getWidth(), frameRightBitmap.getHeight());

        // The face, eye and background rings and the two mode-4 rings are all added hidden; a ring
        // becomes visible only through setShowLightView once its LightPoint has been set.
        faceLightView = getLightView();
        faceLightView.setVisibility(INVISIBLE);
        addView(faceLightView);

        eyeLightView = getLightView();
        eyeLightView.setVisibility(INVISIBLE);
        addView(eyeLightView);

        bgLightView = getLightView();
        bgLightView.setVisibility(INVISIBLE);
        addView(bgLightView);

        // Two rings, which matches the 0..1 range that setAtLightIndex accepts.
        int count = 2;
        for (int i = 0; i < count; i++) {
            RelightLightView lightView = getLightView();
            lightView.setVisibility(INVISIBLE);
            addView(lightView);
            atLightViews.add(lightView);
        }
    }

    /**
     * The task hides the ring 100 ms later only if the counter still holds the value taken here.
     * Example: touch-up takes 7, a new drag calls setShowLightView(true) at 50 ms and moves the
     * counter to 8, so the task sees 7 != 8 and keeps the ring shown. Mode changes and detaching
     * also move the counter.
     */
    private void scheduleHideLightView() {
        int cc = nextChangeCount();
        postDelayed(() -> {
            if (isAttachedToWindow() && cc == changeCounter) {
                setShowLightView(false);
            }
        }, 100);
    }

    private boolean isMode4() {
        return relightMode == 4;
    }

    private boolean isMode3() {
        return relightMode == 3;
    }

    private boolean isMode2() {
        return relightMode == 2;
    }

    private boolean isMode1() {
        return relightMode == 1;
    }

    /**
     * Stretches the point about the center along the longer render axis by the aspect ratio.
     * Example: a 1000x500 render gives ratio 2, so a point 10 px right of center ends up 20 px
     * right, and y stays the same.
     */
    private void mapToRender(PointF centerPos, float[] pt) {
        if (renderWidth > renderHeight) {
            tempMatrix.setScale((float) renderWidth / renderHeight, 1, centerPos.x, centerPos.y);
        } else {
            tempMatrix.setScale(1, (float) renderHeight / renderWidth, centerPos.x, centerPos.y);
        }
        tempMatrix.mapPoints(pt);
    }

    /**
     * Treats the point as lying on a sphere of the given radius: z comes from r² - dx² - dy², set
     * to 0 when that is not positive, and all three parts are divided by the radius. Example:
     * radius 100 and offset (30, 40) give z² = 7500, so the result is (0.3, 0.4, 0.866). The
     * active mode's ring is moved first, and then only the matching callback fires.
     */
    private void updateLightPosAndAngles() {
        if (controlListener != null) {
            LightPoint lightPoint = getCurPos();
            if (lightPoint != null) {
                // 光点相对于圆心的位置
                float x = lightPoint.lightPoint.x - lightPoint.center.x;
                float y = lightPoint.lightPoint.y - lightPoint.center.y;
                // The y offset grows downward, as view coordinates do, so a point above the center
                // sends a negative y.
                float z2 = (float) (Math.pow(lightPoint.radius, 2) - Math.pow((lightPoint.lightPoint.x - lightPoint.center.x), 2) - Math.pow((lightPoint.lightPoint.y - lightPoint.center.y), 2));
                float z = !(z2 <= 0) ? (float) Math.sqrt(z2) : 0;
                x /= lightPoint.radius;
                y /= lightPoint.radius;
                z /= lightPoint.radius;
                if (isMode1()) {
                    updateFaceLightPosition();
                    controlListener.onFaceLightMove(x, y, z);
                } else if (isMode2()) {
                    updateEyeLightPosition();
                    controlListener.onEyeLightMove(x, y, z);
                } else if (isMode3()) {
                    updateBgLightPosition();
                    controlListener.onBgLightMove(x, y, z);
                } else if (isMode4()) {
                    updateAtLightPosition();
                    controlListener.onLightMove(x, y, z);
                }
            }
        }
    }

    private void updateLightScale() {
        // Keeps the rings at constant size when this view is scaled vertically: a scaleY of 2
        // gives 0.5. If scaleY is 0, the infinite result is clamped to Float.MAX_VALUE.
        float scale = Math.max(Math.min(1 / getScaleY(), Float.MAX_VALUE), -Float.MAX_VALUE);
        if (bgLightView != null) {
            bgLightView.setPivotX(bgLightView.getWidth() / 2f);
            bgLightView.setPivotX(bgLightView.getHeight() / 2f);
            bgLightView.setScaleX(scale);
            bgLightView.setScaleY(scale);
        }
        for (RelightLightView atLightView : atLightViews) {
            if (atLightView != null) {
                atLightView.setPivotX(atLightView.getWidth() / 2f);
                atLightView.setPivotX(atLightView.getHeight() / 2f);
                atLightView.setScaleX(scale);
                atLightView.setScaleY(scale);
            }
        }
    }

    private RelightLightView getCurAtLightView() {
        if (atLightIndex >= 0 && atLightIndex <= atLightViews.size()) {
            return atLightViews.get(atLightIndex);
        }
        return null;
    }

    /**
     * Returns null when the index falls outside the list, for example before setAtLightPoss has
     * added any positions.
     */
    private LightPoint getCurAtPos() {
        if (atLightIndex >= 0 && atLightIndex < atLightPosList.size()) {
            return atLightPosList.get(atLightIndex);
        }
        return null;
    }

    private LightPoint getCurPos() {
        LightPoint lightPoint;
        // Modes 1 to 3 use their fixed points; any other mode value, 4 included, uses the indexed
        // mode-4 point.
        if (relightMode == 1) {
            lightPoint = facePos;
        } else if (relightMode == 2) {
            lightPoint = eyePos;
        } else if (relightMode == 3) {
            lightPoint = bgPos;
        } else {
            lightPoint = getCurAtPos();
        }
        return lightPoint;
    }

    private LightPoint getCurrentFacePos() {
        // Only mode 2 answers with the eye point; every other mode gets the face point.
        if (relightMode == 2) {
            return eyePos;
        } else {
            return facePos;
        }
    }

    /**
     * Returns null for a mode outside 1..4, while getCurPos falls back to the indexed point for
     * such a mode.
     */
    private RelightLightView getCurrentLightView() {
        RelightLightView view = null;
        if (isMode1()) {
            view = faceLightView;
        } else if (isMode2()) {
            view = eyeLightView;
        } else if (isMode3()) {
            view = bgLightView;
        } else if (isMode4()) {
            view = getCurAtLightView();
        }
        return view;
    }

    /**
     * Each ring is a square 65dp view with a white ring; where it sits on screen comes later from
     * setX and setY in the update methods.
     */
    private RelightLightView getLightView() {
        RelightLightView lightView = new RelightLightView(getContext());
        lightView.setRingColor(Color.WHITE);
        ConstraintLayout.LayoutParams layoutParams = new Constraints.LayoutParams(getLightViewSize(), getLightViewSize());
        layoutParams.i = 0;
        layoutParams.l = 0;
        layoutParams.e = 0;
        layoutParams.h = 0;
        lightView.setLayoutParams(layoutParams);
        return lightView;
    }

    private int getLightViewSize() {
        return ScreenUtils.dpToPx(65);
    }

    /**
     * Visibility changes only once a position exists, so a ring is never shown for a light that
     * has not been placed.
     */
    private void setAtLightVisible(boolean visible) {
        RelightLightView view = getCurAtLightView();
        LightPoint curPos = getCurAtPos();
        if (view != null && curPos != null) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setBgLightVisible(boolean visible) {
        if (bgLightView != null && bgPos != null) {
            bgLightView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setEyeLightVisible(boolean visible) {
        if (eyeLightView != null && eyePos != null) {
            eyeLightView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setFaceLightVisible(boolean visible) {
        if (faceLightView != null && facePos != null) {
            faceLightView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Any running animation is cleared first; with a repeat count of 1 the 500 ms fade to
     * transparent plays twice. fillAfter is not set, so when the animation ends the view draws at
     * its normal alpha again.
     */
    private void fadeOutView(View view) {
        view.clearAnimation();
        Animation alphaAnim = new AlphaAnimation(1, 0);
        alphaAnim.setDuration(500);
        alphaAnim.setRepeatCount(1);
        view.startAnimation(alphaAnim);
    }

    /**
     * 更新点位时使用
     */
    private void clampLightPointX(PointF lightPoint) {
        // Acts only in mode 4. Index 0 is held to the left half of the render area, and index 1
        // runs from the middle to one radius past it. Example: viewWidth 1080 and renderWidth 800
        // give offset 140 and half 400, so index 0 stays in [140, 540] and index 1 with radius 100
        // stays in [540, 640].
        if (!isMode4()) {
            return;
        }
        LightPoint curPos = getCurPos();
        if (curPos == null) {
            return;
        }
        float offsetX = (viewWidth - renderWidth) * 0.5f;
        float halfWidth = renderWidth * 0.5f;
        if (atLightIndex == 0) {
            float minX = offsetX;
            float maxX = offsetX + halfWidth;
            // The x coordinate is passed to MathUtils.clamp together with the minX and maxX bounds.
            lightPoint.x = MathUtils.clamp(lightPoint.x, minX, maxX);
        } else {
            float minX = offsetX + halfWidth;
            float maxX = minX + curPos.radius;
            lightPoint.x = MathUtils.clamp(lightPoint.x, minX, maxX);
        }
    }

    /**
     * Changes the given LightPoint in place from normalized 0..1 render coordinates to view
     * pixels, so its values must still be normalized when it comes in. The radius is scaled by the
     * render width only.
     */
    private void layoutLightPos(LightPoint pos) {
        if (pos == null) {
            return;
        }

        float marginX = getMarginX();
        float marginY = getMarginY();

        float renderRight = renderWidth + marginX;
        float renderBottom = renderHeight + marginY;

        pos.center.x = pos.center.x * renderWidth + marginX;
        pos.center.y = pos.center.y * renderHeight + marginY;

        pos.leftPoint.x = pos.leftPoint.x * renderWidth + marginX;
        pos.leftPoint.y = pos.leftPoint.y * renderHeight + marginY;

        pos.rightPoint.x = pos.rightPoint.x * renderWidth + marginX;
        pos.rightPoint.y = pos.rightPoint.y * renderHeight + marginY;

        pos.radius = pos.radius * renderWidth;

        // The radius is then capped to fit the render area. Toward the left and top, the limit is
        // shortened by 40% of the ring view's size so the ring keeps room there.
        float lightViewSafeRadius = getLightViewSize() * 0.4f;
        float minRadius = 1;

        // Keeps the center at least 1 px inside the render area, so the edge distances used below
        // stay positive.
        pos.center.x = Math.min(Math.max(marginX + minRadius, pos.center.x), renderRight - minRadius);
        pos.center.y = Math.min(Math.max(marginY + minRadius, pos.center.y), renderBottom - minRadius);

        // Example: render 800x600 with margins 140 and 0, a normalized center of (0.5, 0.5) giving
        // (540, 300), and a 65dp ring of 195 px, so 78 px are reserved. The limits are 322, 222,
        // 400 and 300, and a normalized radius of 0.5 (400 px) is cut to 222.
        float lPointRight = pos.center.x - marginX - lightViewSafeRadius;
        float lPointTop = pos.center.y - marginY - lightViewSafeRadius;
        float lPointLeft = renderRight - pos.center.x;
        float lPointBottom = renderBottom - pos.center.y;
        float radiusMax = Math.min(lPointRight, lPointTop);
        radiusMax = Math.min(radiusMax, lPointLeft);
        radiusMax = Math.min(radiusMax, lPointBottom);
        pos.radius = Math.min(pos.radius, radiusMax);

        // Each frame is drawn at the radius's height and at its bitmap's aspect ratio, and the
        // frame points are clamped so that a frame of that size centered on them stays inside the
        // render area.
        float leftViewW = pos.radius * frameLeftRect.width() / frameLeftRect.height();
        float rightViewW = pos.radius * frameRightRect.width() / frameRightRect.height();
        float leftViewH = pos.radius;
        float rightViewH = pos.radius;
        pos.leftPoint.x = Math.min(Math.max(pos.leftPoint.x, marginX + leftViewW / 2), renderRight - leftViewW / 2);
        pos.leftPoint.y = Math.min(Math.max(pos.leftPoint.y, marginY + leftViewH / 2), renderBottom - leftViewH / 2);

        pos.rightPoint.x = Math.min(Math.max(pos.rightPoint.x, marginX + rightViewW / 2), renderRight - rightViewW / 2);
        pos.rightPoint.y = Math.min(Math.max(pos.rightPoint.y, marginY + rightViewH / 2), renderBottom - rightViewH / 2);

        // 外接小点位置
        pos.lightPoint.x = pos.lightPoint.x * pos.radius + pos.center.x;
        // The light point comes in as an offset measured in radii, so (0, -1) places it at the top
        // of the circle, using the radius as already capped.
        pos.lightPoint.y = pos.lightPoint.y * pos.radius + pos.center.y;
    }

    /**
     * Pairs positions and rings by index and stops at the shorter list, so any extra positions are
     * ignored.
     */
    private void updateAtLightColors() {
        for (int i = 0; i < atLightPosList.size(); i++) {
            if (i >= atLightViews.size()) {
                break;
            }
            RelightLightView atLightView = atLightViews.get(i);
            LightPoint lightPoint = atLightPosList.get(i);
            if (atLightView != null && lightPoint != null) {
                atLightView.setRingColor(lightPoint.ringColor);
            }
        }
    }

    /**
     * Moves every mode-4 ring, not only the active one, so both show their stored positions after
     * setAtLightPoss.
     */
    private void updateAtLightPositions() {
        for (int i = 0; i < atLightPosList.size(); i++) {
            if (i >= atLightViews.size()) {
                break;
            }
            RelightLightView atLightView = atLightViews.get(i);
            LightPoint lightPoint = atLightPosList.get(i);
            updateLightView(atLightView, lightPoint);
        }
    }

    private void updateAtLightPosition() {
        RelightLightView atLightView = getCurAtLightView();
        LightPoint lightPoint = getCurAtPos();
        updateLightView(atLightView, lightPoint);
    }

    /**
     * Centers the ring on the mapped point, then tilts it toward the offset: the x rotation comes
     * from the vertical offset and the y rotation from the negated horizontal one. Example: radius
     * 100 and offset (50, 0) give angleY = asin(-0.5) = -30° and angleX = 0. The translation Z is
     * the sphere height in pixels.
     */
    private void updateLightView(RelightLightView view, LightPoint lightPoint) {
        if (view != null && lightPoint != null) {
            float[] pt = new float[] {lightPoint.lightPoint.x, lightPoint.lightPoint.y};
            mapToRender(lightPoint.center, pt);
            float pX = pt[0] - view.getWidth() / 2f;
            float pY = pt[1] - view.getHeight() / 2f;
            view.setX(pX);
            view.setY(pY);

            view.setPivotX(view.getWidth() / 2f);
            view.setPivotY(view.getHeight() / 2f);

            float angleX = (float) Math.toDegrees(Math.asin((lightPoint.lightPoint.y - lightPoint.center.y) / lightPoint.radius));
            float angleY = (float) Math.toDegrees(Math.asin(-(lightPoint.lightPoint.x - lightPoint.center.x) / lightPoint.radius));
            view.setRotationX(angleX);
            view.setRotationY(angleY);

            float z2 = (float) (Math.pow(lightPoint.radius, 2) - Math.pow((lightPoint.lightPoint.x - lightPoint.center.x), 2) - Math.pow((lightPoint.lightPoint.y - lightPoint.center.y), 2));
            float translationZ = !(z2 <= 0) ? (float) Math.sqrt(z2) : 0;
            view.setTranslationZ(translationZ);
        }
    }

    private void updateBgLightColor() {
        if (bgLightView != null && bgPos != null) {
            bgLightView.setRingColor(bgPos.ringColor);
        }
    }

    /**
     * Places the background ring with the same math as updateLightView.
     */
    private void updateBgLightPosition() {
        if (bgLightView != null && bgPos != null) {
            float[] pt = new float[] {bgPos.lightPoint.x, bgPos.lightPoint.y};
            mapToRender(bgPos.center, pt);
            float pX = pt[0] - bgLightView.getWidth() / 2f;
            float pY = pt[1] - bgLightView.getHeight() / 2f;
            bgLightView.setX(pX);
            bgLightView.setY(pY);

            bgLightView.setPivotX(bgLightView.getWidth() / 2f);
            bgLightView.setPivotY(bgLightView.getHeight() / 2f);

            float angleX = (float) Math.toDegrees(Math.asin((bgPos.lightPoint.y - bgPos.center.y) / bgPos.radius));
            float angleY = (float) Math.toDegrees(Math.asin(-(bgPos.lightPoint.x - bgPos.center.x) / bgPos.radius));
            bgLightView.setRotationX(angleX);
            bgLightView.setRotationY(angleY);

            float z2 = (float) (Math.pow(bgPos.radius, 2) - Math.pow((bgPos.lightPoint.x - bgPos.center.x), 2) - Math.pow((bgPos.lightPoint.y - bgPos.center.y), 2));
            float translationZ = !(z2 <= 0) ? (float) Math.sqrt(z2) : 0;
            bgLightView.setTranslationZ(translationZ);
        }
    }

    private void updateEyeLightColor() {
        if (eyeLightView != null && eyePos != null) {
            eyeLightView.setRingColor(eyePos.ringColor);
        }
    }

    /**
     * Places the eye ring with the same math as updateLightView.
     */
    private void updateEyeLightPosition() {
        if (eyeLightView != null && eyePos != null) {
            float[] pt = new float[] {eyePos.lightPoint.x, eyePos.lightPoint.y};
            mapToRender(eyePos.center, pt);
            float pX = pt[0] - eyeLightView.getWidth() / 2f;
            float pY = pt[1] - eyeLightView.getHeight() / 2f;
            eyeLightView.setX(pX);
            eyeLightView.setY(pY);

            eyeLightView.setPivotX(eyeLightView.getWidth() / 2f);
            eyeLightView.setPivotY(eyeLightView.getHeight() / 2f);

            float angleX = (float) Math.toDegrees(Math.asin((eyePos.lightPoint.y - eyePos.center.y) / eyePos.radius));
            float angleY = (float) Math.toDegrees(Math.asin(-(eyePos.lightPoint.x - eyePos.center.x) / eyePos.radius));
            eyeLightView.setRotationX(angleX);
            eyeLightView.setRotationY(angleY);

            float z2 = (float) (Math.pow(eyePos.radius, 2) - Math.pow((eyePos.lightPoint.x - eyePos.center.x), 2) - Math.pow((eyePos.lightPoint.y - eyePos.center.y), 2));
            float translationZ = !(z2 <= 0) ? (float) Math.sqrt(z2) : 0;
            eyeLightView.setTranslationZ(translationZ);
        }
    }

    private void updateFaceLightColor() {
        if (faceLightView != null && facePos != null) {
            faceLightView.setRingColor(facePos.ringColor);
        }
    }

    /**
     * Places the face ring with the same math as updateLightView. Example: radius 100 and offset
     * (0, -60) give angleX = asin(-0.6) ≈ -36.9° and a translation Z of 80.
     */
    private void updateFaceLightPosition() {
        if (faceLightView != null && facePos != null) {
            float[] pt = new float[] {facePos.lightPoint.x, facePos.lightPoint.y};
            mapToRender(facePos.center, pt);
            float pX = pt[0] - faceLightView.getWidth() / 2f;
            float pY = pt[1] - faceLightView.getHeight() / 2f;
            faceLightView.setX(pX);
            faceLightView.setY(pY);

            faceLightView.setPivotX(faceLightView.getWidth() / 2f);
            faceLightView.setPivotY(faceLightView.getHeight() / 2f);

            float angleX = (float) Math.toDegrees(Math.asin((facePos.lightPoint.y - facePos.center.y) / facePos.radius));
            float angleY = (float) Math.toDegrees(Math.asin(-(facePos.lightPoint.x - facePos.center.x) / facePos.radius));
            faceLightView.setRotationX(angleX);
            faceLightView.setRotationY(angleY);

            float z2 = (float) (Math.pow(facePos.radius, 2) - Math.pow((facePos.lightPoint.x - facePos.center.x), 2) - Math.pow((facePos.lightPoint.y - facePos.center.y), 2));
            float translationZ = !(z2 <= 0) ? (float) Math.sqrt(z2) : 0;
            faceLightView.setTranslationZ(translationZ);
        }
    }

    @Override
    public boolean onSingleDown(MotionEvent event) {
        super.onSingleDown(event);
        multiTouch = false;
        dragging = false;
        downX = event.getX();
        downY = event.getY();
        lastX = event.getX();
        lastY = event.getY();

        if (controlListener != null) {
            controlListener.onPressStart();
        }
        if (touchListener != null) {
            touchListener.onTouchBegin(event);
        }
        return true;
    }

    @Override
    public void onSingleMove(MotionEvent event) {
        // With no current LightPoint, for example mode 4 before any positions are set, the move
        // only updates lastX and lastY.
        LightPoint pos = getCurPos();
        if (pos != null) {
            if (!multiTouch) {
                if (dragging) {
                    // A step is applied when x or y changed. lastX and lastY are updated below
                    // either way.
                    if (Math.abs(event.getX() - lastX) > 0 ||
                            Math.abs(event.getY() - lastY) > 0) {
                        // Once dragging, the point moves by the finger's delta rather than jumping
                        // to it, so the grab offset is kept.
                        pos.lightPoint.x += event.getX() - lastX;
                        pos.lightPoint.y += event.getY() - lastY;
                        clampLightPointX(pos.lightPoint);
                        // The x clamp runs first, and the 99% radius limit after it, so the circle
                        // bound always holds. At 0.99 of the radius the normalized z is still
                        // about 0.141, and the asin calls never see a ratio above 1.
                        if (GeometryUtil.pointDistance(pos.lightPoint, pos.center) > pos.getSafeRadius()) {
                            pos.lightPoint = GeometryUtil.limitToRadius(pos.center, pos.lightPoint, pos.getSafeRadius());
                        }
                        updateLightPosAndAngles();
                    }
                } else {
                    float dis = GeometryUtil.distance(downX, downY, lastX, lastY);
                    // When the drag starts, the point jumps to the finger, or to the nearest place
                    // on the safe circle, and its ring is shown.
                    if (dis > ScreenUtils.dpToPx(5)) {
                        dragging = true;
                        if (GeometryUtil.pointDistance(new PointF(lastX, lastY), pos.center) > pos.getSafeRadius()) {
                            pos.lightPoint = GeometryUtil.limitToRadius(pos.center, new PointF(lastX, lastY), pos.getSafeRadius());
                        } else {
                            pos.lightPoint = new PointF(lastX, lastY);
                        }
                        clampLightPointX(pos.lightPoint);
                        updateLightPosAndAngles();
                        setShowLightView(true);
                    }
                }
            }
        }
        // Updated on every event, even with no point or during multi-touch, so the next delta
        // starts from where the finger is now.
        lastX = event.getX();
        lastY = event.getY();
        invalidate();
    }

    @Override
    public void onMultiDown(MotionEvent event) {
        // Ends a single-finger drag first, so onDragEnd fires here and onTouchEnd will not send it
        // again.
        multiTouch = true;
        if (dragging && controlListener != null) {
            controlListener.onDragEnd();
            dragging = false;
        }
        if (touchListener != null) {
            touchListener.onTouchDown(event);
        }
        // The base class gets a copy mapped through this view's transform matrix, while the touch
        // listener gets the raw event; the copy is recycled once it has been used.
        MotionEvent transformed = MotionEvent.obtain(event);
        transformed.transform(getMatrix());
        super.onMultiDown(transformed);
        transformed.recycle();
        setShowLightView(false);
    }

    @Override
    public void onMultiUp(MotionEvent event) {
        MotionEvent transformed = MotionEvent.obtain(event);
        transformed.transform(getMatrix());
        super.onMultiUp(transformed);
        transformed.recycle();
        // onPressEnd is sent from here and not from onTouchEnd.
        if (controlListener != null) {
            controlListener.onPressEnd();
        }
    }

    @Override
    public void onMultiMove(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouchMove(event);
        }
        MotionEvent transformed = MotionEvent.obtain(event);
        transformed.transform(getMatrix());
        super.onMultiMove(transformed);
        transformed.recycle();
    }

    @Override
    public void onTouchEnd(MotionEvent event) {
        // onLightRelease fires on every touch end, but onDragEnd fires only for a single-finger
        // drag still running.
        if (controlListener != null) {
            controlListener.onLightRelease();
        }
        if (!multiTouch && controlListener != null) {
            if (dragging) {
                controlListener.onDragEnd();
            }
        }
        if (touchListener != null) {
            touchListener.onTouchUp(event);
        }
        // The ring is hidden 100 ms later unless something else changes the counter before then.
        scheduleHideLightView();
        super.onTouchEnd(event);
        invalidate();
    }

    public void clearLightAnimation() {
        RelightLightView lightView = getCurrentLightView();
        if (lightView != null) {
            // Clearing is posted on the ring, 10 ms later.
            lightView.postDelayed(lightView::clearAnimation, 10);
        }
    }

    public float getCenterX() {
        return viewWidth / 2f;
    }

    public float getCenterY() {
        return viewHeight / 2f;
    }

    /**
     * Example: viewWidth 1080 and renderWidth 800 give a margin of 140.
     */
    public float getMarginX() {
        return (viewWidth - renderWidth) / 2.0f;
    }

    public float getMarginY() {
        return (viewHeight - renderHeight) / 2.0f;
    }

    public int getRelightMode() {
        return relightMode;
    }

    public int getRenderHeight() {
        return renderHeight;
    }

    public int getRenderWidth() {
        return renderWidth;
    }

    /**
     * Stores the sizes only; points that have already been laid out are not converted again, so
     * this has to come before the set*Pos calls.
     */
    public void setRenderSize(int viewWidth, int viewHeight, int renderWidth, int renderHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.renderWidth = renderWidth;
        this.renderHeight = renderHeight;
    }

    public void startLightFade() {
        RelightLightView lightView = getCurrentLightView();
        if (lightView != null) {
            // The fade is posted on the ring, 10 ms later.
            lightView.postDelayed(() -> fadeOutView(lightView), 10);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Moves the counter so that no hide task still waiting can match it, on top of that task's
        // own isAttachedToWindow check.
        changeCounter++;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (BitmapUtil.isBitmapValid(frameLeftBitmap) && !BitmapUtil.isBitmapValid(frameRightBitmap)) {
        }
    }

    /**
     * Ignores a repeated index and anything outside 0..1. The old ring is hidden before the
     * switch, and the new one stays hidden until a drag shows it.
     */
    public void setAtLightIndex(int index) {
        if (atLightIndex == index) {
            return;
        }
        if (index < 0 || index >= 2) {
            return;
        }
        setAtLightVisible(false);
        atLightIndex = index;
        invalidate();
    }

    /**
     * Each position is laid out in place before it is stored. A null or empty list leaves the list
     * empty, and the rings keep their last placement and color.
     */
    public void setAtLightPoss(List<LightPoint> poss) {
        this.atLightPosList.clear();
        if (poss != null && !poss.isEmpty()) {
            for (LightPoint pos : poss) {
                layoutLightPos(pos);
            }
            this.atLightPosList.addAll(poss);
        }
        updateAtLightPositions();
        updateAtLightColors();
        invalidate();
    }

    /**
     * Keeps the caller's object and converts it in place; null is allowed, and then nothing is
     * laid out or updated.
     */
    public void setBgPos(LightPoint pos) {
        bgPos = pos;
        layoutLightPos(pos);
        updateBgLightColor();
        updateBgLightPosition();
    }

    public void setControlListener(ControlListener controlListener) {
        this.controlListener = controlListener;
    }

    /**
     * Once this is off, the hide calls made through setShowLightView do nothing either, and they
     * no longer move the counter.
     */
    public void setEnableShowLight(boolean enableShowLight) {
        this.enableShowLight = enableShowLight;
    }

    public void setEyePos(LightPoint pos) {
        eyePos = pos;
        layoutLightPos(pos);
        updateEyeLightColor();
        updateEyeLightPosition();
    }

    /**
     * Only the face ring takes this ratio.
     */
    public void setFaceLightViewScale(float scale) {
        if (faceLightView != null) {
            faceLightView.setRadiusRatio(scale);
        }
    }

    public void setFacePos(LightPoint pos) {
        facePos = pos;
        layoutLightPos(pos);
        updateFaceLightColor();
        updateFaceLightPosition();
    }

    /**
     * Hides the ring of the old mode before switching, because setShowLightView acts on the
     * current mode. The counter bump cancels any hide task still waiting.
     */
    public void setRelightMode(int mode) {
        if (relightMode == mode) {
            return;
        }
        setShowLightView(false);
        relightMode = mode;
        changeCounter++;
        invalidate();
    }

    @Override
    public void setScaleY(float scaleY) {
        super.setScaleY(scaleY);
        updateLightScale();
    }

    public void setShowFaceLoc(boolean show) {
        invalidate();
    }

    /**
     * Moves the counter even when showing, so a hide task still waiting from an earlier touch-up
     * does nothing.
     */
    public void setShowLightView(boolean show) {
        if (!enableShowLight) {
            return;
        }
        nextChangeCount();
        if (isMode1()) {
            setFaceLightVisible(show);
        } else if (isMode2()) {
            setEyeLightVisible(show);
        } else if (isMode3()) {
            setBgLightVisible(show);
        } else if (isMode4()) {
            setAtLightVisible(show);
        }
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * The x, y and z values are the unit vector from updateLightPosAndAngles, each in -1..1.
     */
    public interface ControlListener {
        void onPressStart();

        void onPressEnd();

        void onDragEnd();

        void onFaceLightMove(float x, float y, float z);

        void onEyeLightMove(float x, float y, float z);

        void onBgLightMove(float x, float y, float z);

        void onLightRelease();

        void onLightMove(float x, float y, float z);
    }

    /**
     * Gets the events as received, before this view's matrix is applied.
     */
    public interface TouchListener {
        void onTouchUp(MotionEvent event);

        void onTouchBegin(MotionEvent event);

        void onTouchMove(MotionEvent event);

        void onTouchDown(MotionEvent event);
    }

    /**
     * Holds normalized values until layoutLightPos turns them into pixels. The constructor copies
     * coordinates, so the caller's PointF objects are not shared, and leftPoint and rightPoint
     * start at (0, 0).
     */
    public static class LightPoint {
        public PointF center = new PointF();
        public PointF leftPoint = new PointF();
        public PointF rightPoint = new PointF();
        public PointF lightPoint = new PointF();
        public float radius;
        public int ringColor;

        public LightPoint(PointF center, float radius, PointF lightPoint, int ringColor) {
            this.center.set(center.x, center.y);
            this.radius = radius;
            this.lightPoint.set(lightPoint.x, lightPoint.y);
            this.ringColor = ringColor;
        }

        public static LightPoint create(PointF center, float radius, PointF lightPoint, int ringColor) {
            return new LightPoint(center, radius, lightPoint, ringColor);
        }

        public float getSafeRadius() {
            // 99% of the radius, so a dragged point never reaches the sphere's rim and z stays
            // above zero.
            return radius * 0.99f;
        }
    }
}
