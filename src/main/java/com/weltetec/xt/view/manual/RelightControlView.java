/*
 * Places light-ring child views over a rendered image, lets the user drag the selected light with
 * one finger, and reports the light's direction to a listener. Callers pass positions normalized
 * to the render area through setFacePos, setEyePos, setBgPos or setAtLightPoss, and normalizePos
 * rewrites them in place into view pixels using the sizes from setRenderSize, so setRenderSize
 * must be called first. relightMode (1 face, 2 eye, 3 background, 4 point light) chooses which
 * LightPos a drag moves. Each drag step keeps the position near its anchor, moves and tilts the
 * matching ring, and sends the offset divided by radius plus a derived z to ControlListener.
 * Multi-finger events are transformed by the view matrix and handed to the base class, and
 * versionCounter lets any newer show, hide or mode change cancel a pending delayed hide.
 */
package com.weltetec.xt.view.manual;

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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Constraints;
import androidx.core.math.MathUtils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.util.BitmapUtil;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import com.weltetec.xt.view.relight.RelightLightView;

import java.util.ArrayList;
import java.util.List;

public class RelightControlView extends BaseControlView {
    /**
     * Gets the adjust-lifecycle and direction callbacks; may be null, and each call site checks
     * it. Without it updateLightPositions moves no ring at all.
     */
    private ControlListener controlListener;
    private TouchListener touchListener;

    /**
     * Start of the current gesture; a single-finger move only turns into a drag once the previous
     * point is more than 5dp from here.
     */
    private float downX, downY;
    /**
     * Point of the previous event, so each move applies only the delta since that event.
     */
    private float lastX, lastY;
    /**
     * Set when the 5dp threshold is passed; cleared on touch down, and on multi-down when a
     * controlListener is set.
     */
    private boolean dragging;

    /**
     * Source rects covering the whole frame bitmaps, rebuilt in init; their width/height ratio
     * sizes the drawn frames and the eye/mirror bounds in normalizePos.
     */
    private Rect frameLeftRect = new Rect();
    private Rect frameRightRect = new Rect();
    private Bitmap frameLeftBitmap, frameRightBitmap;
    private Paint strokePaint;
    private RectF drawRect = new RectF();
    private int viewWidth, viewHeight;
    private int renderWidth, renderHeight;    // 渲染的画布的大小
    private LightPos faceLightPos, bgLightPos, eyeLightPos; // 补光模式的位置信息
    private final List<LightPos> atLightPosList = new ArrayList<>(3);   // 点光模式的所有点坐标
    private RelightLightView faceLightView, bgLightView, eyeLightView;  // 补光环视图
    private final List<RelightLightView> atLightViewList = new ArrayList<>(3);  // 点光环
    /**
     * setAtLightIndex accepts only 0 and 1, matching the two point-light rings built in init;
     * clampAtLightPoint keeps index 0 in the left half of the render area and others to its right.
     */
    private int atLightIndex = 0;   // 当前点光编号

    /**
     * When false, setShowLightView returns before changing any visibility or the version counter.
     */
    private boolean enableShowLight = true;

    /**
     * Reused by mapPointsToRender and reset on each call, so no scale carries over between lights.
     */
    private final Matrix renderMatrix = new Matrix();
    /**
     * Any value other than 1 to 4 selects no ring, but getCurPos still treats it as the
     * point-light branch.
     */
    private int relightMode = 1;
    /**
     * Only gates the face/eye frames drawn in drawFrames; the rings are unaffected.
     */
    private boolean showFaceLoc = true;
    /**
     * Token read by the delayed hide in scheduleHideLight; the hide runs only if the value is
     * unchanged when it fires.
     */
    private int versionCounter;

    public RelightControlView(Context context) {
        this(context, null);
    }

    public RelightControlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * Increments and returns the token, wrapping to 0 once it reaches Integer.MAX_VALUE / 2
     * (1073741823) so it never overflows; at that value the next call returns 0.
     */
    private int nextVersion() {
        if (versionCounter < Integer.MAX_VALUE / 2) {
            versionCounter++;
        } else {
            versionCounter = 0;
        }
        return versionCounter;
    }

    /**
     * setWillNotDraw(false) makes this container call onDraw, which paints the face frames.
     */
    private void init() {
        setWillNotDraw(false);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(ScreenUtils.dpToPx(5f));
        strokePaint.setAntiAlias(true);

        // Decoded once here; onDraw checks both with BitmapUtil.isBitmapValid before drawing.
        frameLeftBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.face_recognition_icon_frame_left);
        frameRightBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.face_recognition_icon_frame_right);

        frameLeftRect = new Rect(0, 0, frameLeftBitmap.getWidth(), frameLeftBitmap.getHeight());
        frameRightRect = new Rect(0, 0, frameRightBitmap.getWidth(), frameRightBitmap.getHeight());

        // Children are added as face, eye, background, then two point-light rings; later children
        // draw on top, and every ring stays invisible until setShowLightView shows it.
        faceLightView = getLightView();
        faceLightView.setVisibility(INVISIBLE);
        addView(faceLightView);
        eyeLightView = getLightView();
        eyeLightView.setVisibility(INVISIBLE);
        addView(eyeLightView);
        bgLightView = getLightView();
        bgLightView.setVisibility(INVISIBLE);
        addView(bgLightView);
        // Two point-light rings, reached by index 0 and 1 through getCurAtLightView.
        for (int i = 0; i < 2; i++) {
            RelightLightView lightView = getLightView();
            lightView.setVisibility(INVISIBLE);
            addView(lightView);
            atLightViewList.add(lightView);
        }
    }

    /**
     * Builds a white ring, 65dp square, with the four single-letter layout fields set to 0 before
     * the params are attached.
     */
    private RelightLightView getLightView() {
        RelightLightView lightView = new RelightLightView(getContext());
        lightView.setRingColor(Color.WHITE);
        ConstraintLayout.LayoutParams lp = new Constraints.LayoutParams(getLightViewSize(), getLightViewSize());
        lp.i = 0;
        lp.l = 0;
        lp.e = 0;
        lp.h = 0;
        lightView.setLayoutParams(lp);
        return lightView;
    }

    /**
     * 65dp in pixels; normalizePos also uses 40% of it as the margin kept for background and point
     * lights.
     */
    private int getLightViewSize() {
        return ScreenUtils.dpToPx(65f);
    }

    /**
     * Any vertical scale on this view is countered on the rings right away.
     */
    @Override
    public void setScaleY(float scaleY) {
        super.setScaleY(scaleY);
        scaleLightViews();
    }

    /**
     * scale is 1 / scaleY limited to the float range, so scaleY 2 gives 0.5 and scaleY 0 gives
     * Float.MAX_VALUE instead of infinity. Only the background and point-light rings are rescaled;
     * face and eye rings keep their scale.
     */
    private void scaleLightViews() {
        float scale = Math.max(Math.min(1 / getScaleY(), Float.MAX_VALUE), -Float.MAX_VALUE);
        if (bgLightView != null) {
            bgLightView.setPivotX(bgLightView.getWidth() / 2f);
            bgLightView.setPivotX(bgLightView.getHeight() / 2f);
            bgLightView.setScaleX(scale);
            bgLightView.setScaleY(scale);
        }
        for (RelightLightView view : atLightViewList) {
            if (view != null) {
                view.setPivotX(view.getWidth() / 2f);
                view.setPivotX(view.getHeight() / 2f);
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        }
    }

    /**
     * Frames are drawn only while both frame bitmaps are valid.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (BitmapUtil.isBitmapValid(frameLeftBitmap) && BitmapUtil.isBitmapValid(frameRightBitmap)) {
            drawFrames(canvas);
        }
    }

    /**
     * Bumping the token makes any posted hide see a different version; the task also checks
     * isAttachedToWindow before acting.
     */
    @Override
    protected void onDetachedFromWindow() {
        versionCounter++;   // 使未执行的延迟隐藏失效
        super.onDetachedFromWindow();
    }

    /**
     * Draws nothing in background or point-light mode, when showFaceLoc is off, or with no face
     * position. In mode 2 it uses the eye position, otherwise the face position.
     */
    private void drawFrames(Canvas canvas) {
        if (isAtLightMode() || isBgMode() || !showFaceLoc) {
            return;
        }
        LightPos faceLP = getCurrentFacePos();
        if (faceLP == null) {
            return;
        }

        float radius = faceLP.radius;
        // Frame height equals radius and width keeps the bitmap's aspect: radius 100 with an 40x80
        // bitmap gives width 50, with the rect centred on eyePoint.
        float width = radius * frameLeftRect.width() / (float) frameLeftRect.height();
        float x = faceLP.eyePoint.x - width / 2f;
        float y = faceLP.eyePoint.y - radius / 2f;
        drawRect.set(x, y, x + width, y + radius);

        // The canvas is rotated by angle degrees about eyePoint and restored to the saved count,
        // so the rotation does not reach the mirror frame.
        int c = canvas.save();
        canvas.rotate(faceLP.angle, faceLP.eyePoint.x, faceLP.eyePoint.y);
        canvas.drawBitmap(frameLeftBitmap, frameLeftRect, drawRect, strokePaint);
        canvas.rotate(faceLP.angle, faceLP.eyePoint.x, faceLP.eyePoint.y);
        canvas.restoreToCount(c);

        // Mirror frame uses the same sizing, centred on mirrorPoint with the right bitmap and its
        // own save/restore.
        radius = faceLP.radius;
        width = radius * frameRightRect.width() / (float) frameRightRect.height();
        x = faceLP.mirrorPoint.x - width / 2f;
        y = faceLP.mirrorPoint.y - radius / 2f;
        drawRect.set(x, y, x + width, y + radius);

        c = canvas.save();
        canvas.rotate(faceLP.angle, faceLP.mirrorPoint.x, faceLP.mirrorPoint.y);
        canvas.drawBitmap(frameRightBitmap, frameRightRect, drawRect, strokePaint);
        canvas.rotate(faceLP.angle, faceLP.mirrorPoint.x, faceLP.mirrorPoint.y);
        canvas.restoreToCount(c);
    }

    /**
     * Clears multiTouched (inherited) and the drag flag and records the start point. Returning
     * true claims the gesture so later moves arrive here.
     */
    @Override
    public boolean onTouchDown(MotionEvent event) {
        super.onTouchDown(event);

        multiTouched = false;
        dragging = false;

        downX = event.getX();
        downY = event.getY();
        lastX = event.getX();
        lastY = event.getY();

        if (controlListener != null) {
            controlListener.onAdjustStart();
        }
        if (touchListener != null) {
            touchListener.onTouchStart(event);
        }

        return true;
    }

    private boolean isFaceMode() {
        return relightMode == 1;
    }

    private boolean isEyeMode() {
        return relightMode == 2;
    }

    private boolean isBgMode() {
        return relightMode == 3;
    }

    private boolean isAtLightMode() {
        return relightMode == 4;
    }

    /**
     * Does nothing for the light while multi-touched or with no current position. The threshold
     * compares the down point with the previous point, so a drag starts one event after the finger
     * passes 5dp. At that moment the light jumps to the finger, then follows move deltas.
     */
    @Override
    public void onSingleMove(MotionEvent event) {
        LightPos lp = getCurPos();
        if (lp != null && !multiTouched) {
            if (dragging) {
                if (Math.abs(event.getX() - lastX) > 0 || Math.abs(event.getY() - lastY) > 0) {
                    // A drag step adds the delta, clamps x in point-light mode, then replaces the
                    // point via projectToCircle when it is farther from the anchor than 0.99 ×
                    // radius. This keeps the asin arguments in later tilt maths within [-1, 1].
                    lp.position.x += event.getX() - lastX;
                    lp.position.y += event.getY() - lastY;
                    clampAtLightPoint(lp.position);
                    if (GeometryUtil.pointDistance(lp.position, lp.anchor) > lp.getSafeRadius()) {
                        lp.position = GeometryUtil.projectToCircle(lp.anchor, lp.position, lp.getSafeRadius());
                    }
                    updateLightPositions();
                }
            } else {
                // On drag start the circle limit is applied before the x clamp (the reverse of a
                // drag step), and the ring is shown.
                if (GeometryUtil.distance(downX, downY, lastX, lastY) > ScreenUtils.dpToPx(5f)) {
                    dragging = true;
                    if (GeometryUtil.pointDistance(new PointF(lastX, lastY), lp.anchor) > lp.getSafeRadius()) {
                        lp.position = GeometryUtil.projectToCircle(lp.anchor, new PointF(lastX, lastY), lp.getSafeRadius());
                    } else {
                        lp.position = new PointF(lastX, lastY);
                    }
                    clampAtLightPoint(lp.position);
                    updateLightPositions();
                    setShowLightView(true);
                }
            }
        }
        // Updated on every event, even with no light to move, so the next delta is measured from
        // this event.
        lastX = event.getX();
        lastY = event.getY();
        invalidate();
    }

    /**
     * A second finger ends any drag: onAdjustRelease is sent and dragging cleared, both only when
     * a controlListener is set. The base class gets a copy transformed by this view's matrix; the
     * copy is recycled and the caller's event is left as it was. The ring is hidden.
     */
    @Override
    public void onMultiDown(MotionEvent event) {
        multiTouched = true;
        if (dragging) {
            if (controlListener != null) {
                controlListener.onAdjustRelease();
                dragging = false;
            }
        }
        if (touchListener != null) {
            touchListener.onTouchRelease(event);
        }
        MotionEvent e = MotionEvent.obtain(event);
        e.transform(getMatrix());
        super.onMultiDown(e);
        e.recycle();
        setShowLightView(false);
    }

    /**
     * Same copy-transform-recycle as onMultiDown; onAdjustHold follows every multi-finger move.
     */
    @Override
    public void onMultiMove(MotionEvent event) {
        MotionEvent e = MotionEvent.obtain(event);
        e.transform(getMatrix());
        super.onMultiMove(e);
        e.recycle();
        if (controlListener != null) {
            controlListener.onAdjustHold();
        }
    }

    /**
     * Tells the touch listener the multi-finger gesture was cancelled before passing a transformed
     * copy to the base class.
     */
    @Override
    public void onMultiUp(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouchCancel(event);
        }
        MotionEvent e = MotionEvent.obtain(event);
        e.transform(getMatrix());
        super.onMultiUp(e);
        e.recycle();
    }

    /**
     * onLightHide is sent on every lift. onAdjustRelease is sent only for single-finger gestures,
     * since onMultiDown already sent it for multi-finger ones. The ring then hides 2 seconds later
     * unless something bumps the version first.
     */
    @Override
    public void onTouchUp(MotionEvent event) {
        if (controlListener != null) {
            controlListener.onLightHide();
        }
        if (!multiTouched && controlListener != null) {
            controlListener.onAdjustRelease();
        }
        if (touchListener != null) {
            touchListener.onTouchEnd(event);
        }
        scheduleHideLight();
        super.onTouchUp(event);
        invalidate();
    }

    /**
     * Captures a fresh version and hides the ring after 2000 ms only if the view is still attached
     * and the version is unchanged. setShowLightView bumps it too. For example, a touch-up
     * schedules version 7, the next drag shows the ring (version 8), and the old task finds 8 ≠ 7
     * and does nothing.
     */
    private void scheduleHideLight() {
        final int version = nextVersion();
        postDelayed(() -> {
            if (isAttachedToWindow() && version == versionCounter) {
                setShowLightView(false);
            }
        }, 2000);
    }

    /**
     * Leaves visibility unchanged while the view or its position is missing, so a ring is never
     * shown before its position is set; the eye and background setters below follow the same rule.
     */
    private void setFaceLightVisible(boolean visible) {
        if (faceLightView == null) {
            return;
        }
        if (faceLightPos == null) {
            return;
        }
        faceLightView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    private void setEyeLightVisible(boolean visible) {
        if (eyeLightView == null) {
            return;
        }
        if (eyeLightPos == null) {
            return;
        }
        eyeLightView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    private void setBgLightVisible(boolean visible) {
        if (bgLightView == null) {
            return;
        }
        if (bgLightPos == null) {
            return;
        }
        bgLightView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Acts only on the ring of the current atLightIndex, and only when a point exists at that
     * index.
     */
    private void setAtLightVisible(boolean visible) {
        RelightLightView lightView = getCurAtLightView();
        if (lightView == null) {
            return;
        }
        if (getCurAtPos() == null) {
            return;
        }
        lightView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Plays a 300 ms alpha 1→0 animation, clearing any running one first so it restarts.
     * Visibility is not changed here, so once the animation ends the view draws at full opacity
     * again unless it was hidden.
     */
    private void fadeOutView(View view) {
        view.clearAnimation();
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(300);
        view.startAnimation(alphaAnimation);
    }

    /**
     * Point-light mode only. left is the render area's left edge and right its horizontal middle:
     * with viewWidth 1080 and renderWidth 900, left = 90 and right = 540. Index 0 is kept in [90,
     * 540], and index 1 with radius 200 in [540, 740]. Only x is changed, in place on the given
     * point.
     */
    private void clampAtLightPoint(PointF p) {
        if (!isAtLightMode()) {
            return;
        }
        LightPos lp = getCurPos();
        if (lp == null) {
            return;
        }
        float left = (viewWidth - renderWidth) * 0.5f;
        float right = left + renderWidth * 0.5f;
        if (atLightIndex == 0) {
            p.x = MathUtils.clamp(p.x, left, right);
        } else {
            p.x = MathUtils.clamp(p.x, right, right + lp.radius);
        }
    }

    /**
     * Only stores the sizes; positions already converted by normalizePos are not remapped.
     */
    public void setRenderSize(int viewWidth, int viewHeight, int renderWidth, int renderHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.renderWidth = renderWidth;
        this.renderHeight = renderHeight;
    }

    public int getRenderWidth() {
        return renderWidth;
    }

    public int getRenderHeight() {
        return renderHeight;
    }

    /**
     * The field is set before conversion, and the caller's object is rewritten in place. Passing
     * the same object again would scale it a second time, so each call needs a freshly normalized
     * LightPos.
     */
    public void setBgPos(LightPos bgLightPos) {
        this.bgLightPos = bgLightPos;
        normalizePos(bgLightPos);
        updateBgLightColor();
        updateBgLightView();
    }

    /**
     * Same mode returns early. The old mode's ring is hidden before the switch, because
     * setShowLightView acts on the current mode. The token bump then cancels any pending delayed
     * hide.
     */
    public void setRelightMode(int relightMode) {
        if (this.relightMode == relightMode) {
            return;
        }

        setShowLightView(false);

        this.relightMode = relightMode;
        versionCounter++;
        invalidate();
    }

    public void setControlListener(ControlListener controlListener) {
        this.controlListener = controlListener;
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Replaces the stored points with the given references after converting each in place; null or
     * empty leaves no points. Point i drives ring i and its colour, and points past the second
     * have no ring; null elements are skipped.
     */
    public void setAtLightPoss(List<LightPos> atLightPosList) {
        this.atLightPosList.clear();
        if (atLightPosList != null && !atLightPosList.isEmpty()) {
            for (LightPos lp : atLightPosList) {
                normalizePos(lp);
            }
            this.atLightPosList.addAll(atLightPosList);
        }
        updateAtLightViews();
        updateAtLightColors();
        invalidate();
    }

    /**
     * Ignores an unchanged index and anything outside 0..1. The previous ring is hidden before the
     * index changes, since setAtLightVisible reads the current index.
     */
    public void setAtLightIndex(int atLightIndex) {
        if (this.atLightIndex == atLightIndex) {    // 编号未变
            return;
        }
        if (atLightIndex < 0 || atLightIndex >= 2) {
            return;
        }
        setAtLightVisible(false);   // 编号改变了，之前选中的隐藏
        this.atLightIndex = atLightIndex;
        invalidate();
    }

    /**
     * Redraws so the face/eye frames appear or disappear at once.
     */
    public void setShowFaceLoc(boolean show) {
        this.showFaceLoc = show;
        invalidate();
    }

    public boolean isShowFaceLoc() {
        return showFaceLoc;
    }

    /**
     * Shows the current ring and schedules its hide; the second version bump comes after the show,
     * so the hide stays valid unless something else bumps it.
     */
    public void showLightTemporarily() {
        setShowLightView(true);
        scheduleHideLight();
    }

    /**
     * Bumps the version first, cancelling any pending delayed hide, then shows or hides only the
     * ring of the current mode.
     */
    public void setShowLightView(boolean show) {
        if (!enableShowLight) {
            return;
        }
        nextVersion();
        if (isFaceMode()) {
            setFaceLightVisible(show);
        } else if (isEyeMode()) {
            setEyeLightVisible(show);
        } else if (isBgMode()) {
            setBgLightVisible(show);
        } else if (isAtLightMode()) {
            setAtLightVisible(show);
        }
    }

    /**
     * Returns null for a mode outside 1 to 4, or when no point-light ring matches the index.
     */
    private RelightLightView getCurrentLightView() {
        RelightLightView currentLightView = null;
        if (isFaceMode()) {
            currentLightView = faceLightView;
        } else if (isEyeMode()) {
            currentLightView = eyeLightView;
        } else if (isBgMode()) {
            currentLightView = bgLightView;
        } else if (isAtLightMode()) {
            currentLightView = getCurAtLightView();
        }
        return currentLightView;
    }

    /**
     * Fades only the current mode's ring, if one exists.
     */
    public void fadeCurrentLightView() {
        RelightLightView view = getCurrentLightView();
        if (view != null) {
            fadeOutView(view);
        }
    }

    /**
     * Moves the selected point-light ring to its current position before fading.
     */
    public void fadeAtLightViews(boolean fadeUnabled) {
        if (atLightIndex < 0 || atLightIndex > atLightViewList.size()) {
            return;
        }
        updateCurAtLightView();
        // The loop variable shadows the field; this.atLightIndex is the selected index compared
        // against.
        for (int atLightIndex = 0; atLightIndex < atLightViewList.size(); atLightIndex++) {
            if (!fadeUnabled || atLightIndex == this.atLightIndex) {  // fadeUnabled=true：只淡隐当前选中的点光环
                RelightLightView lightView = atLightViewList.get(atLightIndex);
                fadeOutView(lightView);
            }
        }
    }

    /**
     * Modes 1 to 3 map to their single position; every other value falls to the selected point
     * light, which may be null.
     */
    private LightPos getCurPos() {
        if (relightMode == 1) {
            return faceLightPos;
        } else if (relightMode == 2) {
            return eyeLightPos;
        } else if (relightMode == 3) {
            return bgLightPos;
        } else {
            // 点光模式
            return getCurAtPos();
        }
    }

    /**
     * Eye position in mode 2, face position otherwise; drawFrames returns before this in modes 3
     * and 4.
     */
    private LightPos getCurrentFacePos() {
        return relightMode == 2 ? eyeLightPos : faceLightPos;
    }

    /**
     * Centre of the view from the sizes given to setRenderSize, not from the laid-out size.
     */
    public float getCenterX() {
        return viewWidth / 2f;
    }

    public float getCenterY() {
        return viewHeight / 2f;
    }

    /**
     * Left offset of a render area centred in the view: view 1080 and render 900 give 90.
     */
    public float getMarginX() {
        return (viewWidth - renderWidth) / 2f;
    }

    /**
     * Top offset, by the same rule: view 1920 and render 1600 give 160.
     */
    public float getMarginY() {
        return (viewHeight - renderHeight) / 2f;
    }

    /**
     * The ring is placed at the position stretched by mapPointsToRender around the anchor, while
     * tilt and elevation use the unstretched offset.
     */
    private void updateBgLightView() {
        if (bgLightView == null) {
            return;
        }
        if (bgLightPos == null) {
            return;
        }
        float[] pointsInRender = {bgLightPos.position.x, bgLightPos.position.y};
        mapPointsToRender(bgLightPos.anchor, pointsInRender);
        float transX = pointsInRender[0] - bgLightView.getWidth() / 2f;
        float transY = pointsInRender[1] - bgLightView.getHeight() / 2f;
        bgLightView.setX(transX);
        bgLightView.setY(transY);
        bgLightView.setPivotX(bgLightView.getWidth() / 2f);
        bgLightView.setPivotY(bgLightView.getHeight() / 2f);
        // Tilt in degrees from the offset over radius: dx 0 and dy = radius/2 give rotationX 30°
        // and rotationY 0°.
        float rotationX = (float) Math.toDegrees(Math.asin((bgLightPos.position.y - bgLightPos.anchor.y) / bgLightPos.radius));
        float rotationY = (float) Math.toDegrees(Math.asin(-(bgLightPos.position.x - bgLightPos.anchor.x) / bgLightPos.radius));
        bgLightView.setRotationX(rotationX);
        bgLightView.setRotationY(rotationY);
        // Elevation is sqrt(radius² − dx² − dy²), and 0 when the point is on or outside the
        // circle.
        float translationZ = (float) (Math.pow(bgLightPos.radius, 2) - Math.pow(bgLightPos.position.x - bgLightPos.anchor.x, 2) - Math.pow(bgLightPos.position.y - bgLightPos.anchor.y, 2));
        if (!(translationZ <= 0)) translationZ = (float) Math.sqrt(translationZ);
        else translationZ = 0;
        bgLightView.setTranslationZ(translationZ);
    }

    /**
     * Sets the face ring's side from getLightSize, truncated to whole pixels; returns 0 with no
     * view or position.
     */
    private float updateFaceLightSize() {
        if (faceLightView == null) {
            return 0f;
        }
        if (faceLightPos == null) {
            return 0f;
        }
        float size = getLightSize(faceLightPos);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) faceLightView.getLayoutParams();
        lp.width = (int) size;
        lp.height = (int) size;
        faceLightView.setLayoutParams(lp);
        return size;
    }

    /**
     * Same sizing as the face ring, using the eye position.
     */
    private float updateEyeLightSize() {
        if (eyeLightView == null) {
            return 0f;
        }
        if (eyeLightPos == null) {
            return 0f;
        }
        float size = getLightSize(eyeLightPos);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) eyeLightView.getLayoutParams();
        lp.width = (int) size;
        lp.height = (int) size;
        eyeLightView.setLayoutParams(lp);
        return size;
    }

    /**
     * 70% of the eye-to-mirror distance: points 200px apart give a 140px ring.
     */
    private float getLightSize(LightPos lightPos) {
        return GeometryUtil.distance(lightPos.eyePoint, lightPos.mirrorPoint) * 0.7f;
    }

    /**
     * Stretches the longer render axis by the aspect ratio about scaleCenter, writing into the
     * array. Render 1200x800 scales x by 1.5, so with anchor x 500 a point at x 520 becomes 530. A
     * square render takes the else branch with scale 1 and changes nothing.
     */
    private void mapPointsToRender(PointF scaleCenter, float[] relCoords) {
        renderMatrix.reset();
        if (renderWidth > renderHeight) {
            float scale = renderWidth / (float) renderHeight;
            renderMatrix.postScale(scale, 1, scaleCenter.x, scaleCenter.y);
        } else {
            float scale = renderHeight / (float) renderWidth;
            renderMatrix.postScale(1, scale, scaleCenter.x, scaleCenter.y);
        }
        renderMatrix.mapPoints(relCoords);
    }

    /**
     * Same placement, tilt and elevation maths as the background ring, but the position is used
     * directly without mapPointsToRender.
     */
    private void updateFaceLightView() {
        if (faceLightView == null) {
            return;
        }
        if (faceLightPos == null) {
            return;
        }
        float transX = faceLightPos.position.x - faceLightView.getWidth() / 2f;
        float transY = faceLightPos.position.y - faceLightView.getHeight() / 2f;
        faceLightView.setX(transX);
        faceLightView.setY(transY);

        faceLightView.setPivotX(faceLightView.getWidth() / 2f);
        faceLightView.setPivotY(faceLightView.getHeight() / 2f);
        float rotationX = (float) Math.toDegrees(Math.asin((faceLightPos.position.y - faceLightPos.anchor.y) / faceLightPos.radius));
        float rotationY = (float) Math.toDegrees(Math.asin(-(faceLightPos.position.x - faceLightPos.anchor.x) / faceLightPos.radius));
        faceLightView.setRotationX(rotationX);
        faceLightView.setRotationY(rotationY);
        float translationZ = (float) (Math.pow(faceLightPos.radius, 2) - Math.pow(faceLightPos.position.x - faceLightPos.anchor.x, 2) - Math.pow(faceLightPos.position.y - faceLightPos.anchor.y, 2));
        if (!(translationZ <= 0)) translationZ = (float) Math.sqrt(translationZ);
        else translationZ = 0;
        faceLightView.setTranslationZ(translationZ);
    }

    /**
     * Same as updateFaceLightView, applied to the eye ring and eye position.
     */
    private void updateEyeLightView() {
        if (eyeLightView == null) {
            return;
        }
        if (eyeLightPos == null) {
            return;
        }
        float transX = eyeLightPos.position.x - eyeLightView.getWidth() / 2f;
        float transY = eyeLightPos.position.y - eyeLightView.getHeight() / 2f;
        eyeLightView.setX(transX);
        eyeLightView.setY(transY);

        eyeLightView.setPivotX(eyeLightView.getWidth() / 2f);
        eyeLightView.setPivotY(eyeLightView.getHeight() / 2f);
        float rotationX = (float) Math.toDegrees(Math.asin((eyeLightPos.position.y - eyeLightPos.anchor.y) / eyeLightPos.radius));
        float rotationY = (float) Math.toDegrees(Math.asin(-(eyeLightPos.position.x - eyeLightPos.anchor.x) / eyeLightPos.radius));
        eyeLightView.setRotationX(rotationX);
        eyeLightView.setRotationY(rotationY);
        float translationZ = (float) (Math.pow(eyeLightPos.radius, 2) - Math.pow(eyeLightPos.position.x - eyeLightPos.anchor.x, 2) - Math.pow(eyeLightPos.position.y - eyeLightPos.anchor.y, 2));
        if (!(translationZ <= 0)) translationZ = (float) Math.sqrt(translationZ);
        else translationZ = 0;
        eyeLightView.setTranslationZ(translationZ);
    }

    /**
     * Copies the position's ring colour to its view; the eye and background versions below do the
     * same for their pairs.
     */
    private void updateFaceLightColor() {
        if (faceLightView == null) {
            return;
        }
        if (faceLightPos == null) {
            return;
        }
        faceLightView.setRingColor(faceLightPos.ringColor);
    }

    private void updateEyeLightColor() {
        if (eyeLightView == null) {
            return;
        }
        if (eyeLightPos == null) {
            return;
        }
        eyeLightView.setRingColor(eyeLightPos.ringColor);
    }

    private void updateBgLightColor() {
        if (bgLightView == null) {
            return;
        }
        if (bgLightPos == null) {
            return;
        }
        bgLightView.setRingColor(bgLightPos.ringColor);
    }

    /**
     * Pairs point i with ring i up to the shorter list, skipping nulls.
     */
    private void updateAtLightColors() {
        for (int i = 0; i < atLightPosList.size() && i < atLightViewList.size(); i++) {
            RelightLightView lightView = atLightViewList.get(i);
            LightPos lightPos = atLightPosList.get(i);
            if (lightView == null || lightPos == null) {
                continue;
            }
            lightView.setRingColor(lightPos.ringColor);
        }
    }

    /**
     * Returns null for a negative index.
     */
    private RelightLightView getCurAtLightView() {
        if (atLightIndex < 0 || atLightIndex > atLightViewList.size()) {
            return null;
        }
        return atLightViewList.get(atLightIndex);
    }

    /**
     * Null when the index is outside the stored points, such as before setAtLightPoss or with
     * fewer points than the index.
     */
    private LightPos getCurAtPos() {
        if (atLightIndex < 0 || atLightIndex >= atLightPosList.size()) {
            return null;
        }
        return atLightPosList.get(atLightIndex);
    }

    /**
     * Places every point-light ring that has a matching point.
     */
    private void updateAtLightViews() {
        for (int i = 0; i < atLightPosList.size() && i < atLightViewList.size(); i++) {
            RelightLightView lightView = atLightViewList.get(i);
            LightPos lightPos = atLightPosList.get(i);
            updateLightView(lightView, lightPos);
        }
    }

    /**
     * Moves only the selected point-light ring; it does nothing when either the view or the point
     * is missing.
     */
    private void updateCurAtLightView() {
        RelightLightView lightView = getCurAtLightView();
        LightPos lightPos = getCurAtPos();
        updateLightView(lightView, lightPos);
    }

    /**
     * Shared placement for point lights: centred on the render-mapped position, tilted by asin of
     * the offset over radius, lifted by the remaining sphere height.
     */
    private void updateLightView(RelightLightView lightView, LightPos lightPos) {
        if (lightView == null || lightPos == null) {
            return;
        }
        float[] pointsInRender = {lightPos.position.x, lightPos.position.y};
        mapPointsToRender(lightPos.anchor, pointsInRender);
        float transX = pointsInRender[0] - lightView.getWidth() / 2f;
        float transY = pointsInRender[1] - lightView.getHeight() / 2f;
        lightView.setX(transX);
        lightView.setY(transY);
        lightView.setPivotX(lightView.getWidth() / 2f);
        lightView.setPivotY(lightView.getHeight() / 2f);
        float rotationX = (float) Math.toDegrees(Math.asin((lightPos.position.y - lightPos.anchor.y) / lightPos.radius));
        float rotationY = (float) Math.toDegrees(Math.asin(-(lightPos.position.x - lightPos.anchor.x) / lightPos.radius));
        lightView.setRotationX(rotationX);
        lightView.setRotationY(rotationY);
        float translationZ = (float) (Math.pow(lightPos.radius, 2) - Math.pow(lightPos.position.x - lightPos.anchor.x, 2) - Math.pow(lightPos.position.y - lightPos.anchor.y, 2));
        if (!(translationZ <= 0)) translationZ = (float) Math.sqrt(translationZ);
        else translationZ = 0;
        lightView.setTranslationZ(translationZ);
    }

    /**
     * Rewrites a normalized position into view pixels, in place. With view 1080x1920 and render
     * 900x1600 (margins 90, 160), anchor (0.5, 0.5) becomes (540, 960) and radius 0.2 becomes 180.
     * Position (0.5, 0) becomes (630, 960). The order matters: the anchor is clamped before it
     * bounds the radius, the final radius bounds the frames, and position is scaled last by that
     * radius.
     */
    private void normalizePos(LightPos lightPos) {
        if (lightPos == null) {
            return;
        }
        float marginX = getMarginX();
        float marginY = getMarginY();
        float rwx = marginX + renderWidth;
        float rhy = marginY + renderHeight;

        // 归一化坐标转换为视图坐标
        // 锚点
        lightPos.anchor.x = lightPos.anchor.x * renderWidth + marginX;
        lightPos.anchor.y = lightPos.anchor.y * renderHeight + marginY;

        lightPos.eyePoint.x = lightPos.eyePoint.x * renderWidth + marginX;
        lightPos.eyePoint.y = lightPos.eyePoint.y * renderHeight + marginY;
        lightPos.mirrorPoint.x = lightPos.mirrorPoint.x * renderWidth + marginX;
        lightPos.mirrorPoint.y = lightPos.mirrorPoint.y * renderHeight + marginY;

        // 半径
        lightPos.radius = lightPos.radius * renderWidth;

        // 禁止控件显示一部分在画布外面
        float maxRadius = getLightViewSize() * 0.4f;
        // Identity check; setFacePos and setEyePos store the field before calling here so it
        // matches.
        if (lightPos == faceLightPos || lightPos == eyeLightPos) {
            maxRadius = getLightSize(lightPos) * 0.4f;
        }
        // 锚点限制在画布内
        lightPos.anchor.x = Math.min(Math.max(marginX + 1, lightPos.anchor.x), rwx - 1);
        lightPos.anchor.y = Math.min(Math.max(marginY + 1, lightPos.anchor.y), rhy - 1);
        // 半径不能让控件超出画面
        lightPos.radius = Math.min(lightPos.radius, Math.min(Math.min(Math.min(lightPos.anchor.x - marginX - maxRadius, lightPos.anchor.y - marginY - maxRadius), rwx - lightPos.anchor.x), rhy - lightPos.anchor.y));

        // Frame widths at the final radius, matching how drawFrames sizes them.
        float frameRectWidthLeft = lightPos.radius * frameLeftRect.width() / (float) frameLeftRect.height();  // 眼睛框边
        float frameRectWidthRight = lightPos.radius * frameRightRect.width() / (float) frameRightRect.height();// 镜像框边

        // 眼睛点不能出界
        lightPos.eyePoint.x = Math.min(Math.max(lightPos.eyePoint.x, marginX + frameRectWidthLeft / 2), rwx - frameRectWidthLeft / 2);
        lightPos.eyePoint.y = Math.min(Math.max(lightPos.eyePoint.y, marginY + lightPos.radius / 2), rhy - lightPos.radius / 2);
        // 镜像点不能出界
        lightPos.mirrorPoint.x = Math.min(Math.max(lightPos.mirrorPoint.x, marginX + frameRectWidthRight / 2), rwx - frameRectWidthRight / 2);
        lightPos.mirrorPoint.y = Math.min(Math.max(lightPos.mirrorPoint.y, marginY + lightPos.radius / 2), rhy - lightPos.radius / 2);

        // 位置：相对锚点的坐标按半径换算
        lightPos.position.x = lightPos.position.x * lightPos.radius + lightPos.anchor.x;
        lightPos.position.y = lightPos.position.y * lightPos.radius + lightPos.anchor.y;
    }

    /**
     * Direction sent is (dx, dy, z) / radius, where z is the remaining sphere height. With radius
     * 100, dx 60 and dy 0, rest = 6400 and z = 80, giving (0.6, 0, 0.8). The current mode's ring
     * is moved before its callback. onAdjustEnd follows each call, even with no current position.
     */
    private void updateLightPositions() {
        if (controlListener != null) {
            LightPos lp = getCurPos();
            if (lp != null) {
                float transX = lp.position.x - lp.anchor.x; // 计算方向: 补光点和锚点的相对坐标
                float transY = lp.position.y - lp.anchor.y;
                float rest = (float) (Math.pow(lp.radius, 2) - Math.pow(lp.position.x - lp.anchor.x, 2) - Math.pow(lp.position.y - lp.anchor.y, 2));
                float transZ = 0;
                if (!(rest <= 0)) {
                    transZ = (float) Math.sqrt(rest);
                }
                transX /= lp.radius;
                transY /= lp.radius;
                transZ /= lp.radius;
                if (isFaceMode()) {
                    updateFaceLightView();
                    controlListener.onFaceLightChanged(transX, transY, transZ);
                } else if (isEyeMode()) {
                    updateEyeLightView();
                    controlListener.onEyeLightChanged(transX, transY, transZ);
                } else if (isBgMode()) {
                    updateBgLightView();
                    controlListener.onBgLightChanged(transX, transY, transZ);
                } else if (isAtLightMode()) {
                    updateCurAtLightView();
                    controlListener.onAtLightChanged(transX, transY, transZ);
                }
            }
        }
        if (controlListener != null) {
            controlListener.onAdjustEnd();
        }
    }

    /**
     * The field is set before normalizePos so the face-specific maxRadius applies, then size,
     * colour and placement follow.
     */
    public void setFacePos(LightPos faceLightPos) {
        this.faceLightPos = faceLightPos;
        // 外部传入faceLightPos之后，先转换为视图坐标
        normalizePos(faceLightPos);
        updateFaceLightSize();
        updateFaceLightColor();
        updateFaceLightView();
    }

    /**
     * Same steps as setFacePos, applied to the eye position.
     */
    public void setEyePos(LightPos eyePos) {
        this.eyeLightPos = eyePos;
        // 外部传入eyePos之后，先转换为视图坐标
        normalizePos(eyePos);
        updateEyeLightSize();
        updateEyeLightColor();
        updateEyeLightView();
    }

    public int getRelightMode() {
        return relightMode;
    }

    /**
     * Controls setShowLightView only; fading and placement still work while disabled.
     */
    public void setEnableShowLight(boolean enable) {
        enableShowLight = enable;
    }

    /**
     * Mutable light description passed in normalized form and rewritten in place into view pixels
     * by the setters. Constructors copy the PointF values, so later changes to the caller's points
     * are not shared. angle is in degrees, as used by canvas.rotate in drawFrames.
     */
    public static class LightPos {
        public PointF anchor = new PointF();
        public PointF eyePoint = new PointF();
        public PointF mirrorPoint = new PointF();
        public float radius;
        public float angle; // 顺时针旋转的角度

        public PointF position = new PointF();  // 位置
        public int ringColor;

        /**
         * Leaves eyePoint and mirrorPoint at (0, 0) and angle 0, so the face frames and face ring
         * size depend on the other constructor.
         */
        public LightPos(PointF anchor, float radius, PointF position, int ringColor) {
            this.anchor.set(anchor.x, anchor.y);
            this.radius = radius;
            this.position.set(position.x, position.y);
            this.ringColor = ringColor;
        }

        /**
         * Position starts at the anchor, which gives a direction of (0, 0, 1) on the first update.
         */
        public LightPos(PointF anchor, float radius, PointF eyePoint, PointF mirrorPoint, float angle, int ringColor) {
            this.anchor.set(anchor.x, anchor.y);
            this.radius = radius;
            this.eyePoint.set(eyePoint.x, eyePoint.y);
            this.mirrorPoint.set(mirrorPoint.x, mirrorPoint.y);
            this.angle = angle;
            this.position.set(0f, 0f);
            this.ringColor = ringColor;
        }

        public static LightPos create(PointF anchor, float radius, PointF position, int ringColor) {
            return new LightPos(anchor, radius, position, ringColor);
        }

        public static LightPos createWithEye(PointF anchor, float radius, PointF eyePoint, PointF mirrorPoint, float angle, int ringColor) {
            return new LightPos(anchor, radius, eyePoint, mirrorPoint, angle, ringColor);
        }

        /**
         * 99% of the radius, such as 198 for radius 200; drags are held within it.
         */
        public float getSafeRadius() {
            return radius * 0.99f;
        }
    }

    /**
     * During a drag the listener sees onAdjustStart on touch down and a *Changed call followed by
     * onAdjustEnd on each step. On the final lift it gets onLightHide, then onAdjustRelease unless
     * a second finger already sent it.
     */
    public interface ControlListener {
        /**
         * 补光方向回调，x、y、z 为补光点相对锚点的坐标除以半径
         */
        void onFaceLightChanged(float x, float y, float z);
        /**
         * Sent in mode 2 with the same normalized direction as the face callback.
         */
        void onEyeLightChanged(float x, float y, float z);

        /**
         * Sent in mode 3 with the same normalized direction.
         */
        void onBgLightChanged(float x, float y, float z);

        /**
         * 手指离开屏幕时回调
         */
        void onLightHide();

        /**
         * 每次更新补光位置后回调
         */
        void onAdjustEnd();

        /**
         * 拖拽结束时回调
         */
        void onAdjustRelease();
        /**
         * Sent after every multi-finger move.
         */
        void onAdjustHold();
        /**
         * Sent on every touch down, before any movement.
         */
        void onAdjustStart();
        /**
         * Sent in mode 4 for the selected point light.
         */
        void onAtLightChanged(float x, float y, float z);
    }

    /**
     * Gets the raw, untransformed events: start on down, release when a second finger lands,
     * cancel when a finger of a multi-touch lifts, end on the final lift.
     */
    public interface TouchListener {
        void onTouchEnd(MotionEvent event);
        void onTouchStart(MotionEvent event);
        void onTouchCancel(MotionEvent event);
        void onTouchRelease(MotionEvent event);
    }
}
