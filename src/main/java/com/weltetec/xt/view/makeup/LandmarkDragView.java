/*
 * Lets the user drag single face landmark points drawn by a child LandmarkShowView, and records
 * each drag as a step that can be undone. A touch-down picks the nearest visible point within a
 * hit radius. The shared TouchListener then opens a round when the drag starts, moves the picked
 * point on each move, and on release pushes before and after snapshots of its group onto
 * stepStack. Undo and redo walk that stack and hand the stored group back to the show view.
 * setLandmark restarts the history, and setDisplayMatrix supplies the mapping used both for hit
 * testing and for converting moves.
 */
package com.weltetec.xt.view.makeup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPointDragInfo;

import app.face.contour.PointGeometry;
import app.gl.effect.points.PointGroup;
import app.common.lib.view.touch.TouchListener;

import java.util.ArrayList;
import java.util.List;

public class LandmarkDragView extends FrameLayout {
    public LandmarkShowView showView;
    public StepStacker<FuncStep<RoundPointDragInfo>> stepStack;
    public float[] touchPoint;
    public Matrix drawMatrix;
    public RectF clipRect;
    public PointGroup dragLandmark;
    public PointF dragPoint;
    public EditRound<RoundPointDragInfo> currentRound;
    public int roundId;

    public DragCallback dragCallback;
    /**
     * Hit radius as a fraction of the show view's width; at 1080 px wide, a touch must land within
     * 108 px of a point to pick it.
     */
    public final float hitRatio = 0.1f;

    /**
     * Filled by setLandmark with a new PointGroup built from each group it is given.
     */
    public final List<PointGroup> landmarkCopies = new ArrayList<>();

    public LandmarkDragView(Context context) {
        this(context, null);
    }

    public LandmarkDragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LandmarkShowView getLandmarkShowView() {
        return showView;
    }

    public boolean canRedo() {
        return stepStack.hasNext();
    }

    public boolean canUndo() {
        return stepStack.hasPrev();
    }

    /**
     * Reads the current step before clearing the stack, so the returned drag info survives while
     * the whole history is dropped.
     */
    public RoundPointDragInfo takeCurrentInfo() {
        FuncStep<RoundPointDragInfo> stepInfo = stepStack.getCurrent();
        stepStack.clear();
        return (stepInfo != null && stepInfo.round != null) ? stepInfo.round.editInfo : null;
    }

    public final void initViews() {
        stepStack = new StepStacker<>();
        drawMatrix = new Matrix();
        clipRect = new RectF();
        touchPoint = new float[2];
        showView = new LandmarkShowView(getContext());
        // -1 is MATCH_PARENT, so the show view fills this layout.
        addView(showView, -1, -1);
    }

    /**
     * Keeps the non-null point that is strictly closest to touchPoint among those whose mapped
     * position lies inside clipRect. The search starts at the hit radius, so a null result means
     * no point was in range.
     */
    public final Pair<PointGroup, PointF> findNearestPoint() {
        List<PointGroup> landmarks = showView.getLandmarks();
        if (landmarks == null) return null;
        float minDst = showView.getWidth() * hitRatio;
        Pair<PointGroup, PointF> hit = null;
        for (PointGroup pointGroup : landmarks) {
            for (PointF p : pointGroup.points) {
                if (p == null) continue;
                // mapToView returns the show view's reused array, so these values must be read
                // before its next call.
                float[] clip = showView.mapToView(p);
                if (clip[0] >= clipRect.left && clip[0] <= clipRect.right
                        && clip[1] >= clipRect.top && clip[1] <= clipRect.bottom) {
                    float dst = PointGeometry.distanceXY(clip[0], clip[1], touchPoint[0], touchPoint[1]);
                    if (dst < minDst) {
                        minDst = dst;
                        hit = Pair.create(pointGroup, p);
                    }
                }
            }
        }
        return hit;
    }

    /**
     * Runs on drag start and builds lastInfo from the grabbed group before any move changes it;
     * undo restores that snapshot. With no grabbed group no round is opened, and finishDragRound
     * then pushes nothing.
     */
    public void startDragRound() {
        if (dragLandmark != null) {
            currentRound = new EditRound<>(roundId);
            currentRound.editInfo = new RoundPointDragInfo(currentRound.id);
            currentRound.editInfo.dragOp = new RoundPointDragInfo.DragOp();
            currentRound.editInfo.dragOp.lastInfo = new PointGroup(dragLandmark);
        } else {
            currentRound = null;
        }
    }

    /**
     * Stores the moved group as the redo target and pushes the round as a single POINT_DRAG step.
     * currentRound is reset in every case, so the same round is never pushed twice.
     */
    public void finishDragRound() {
        if (currentRound != null && dragLandmark != null) {
            currentRound.editInfo.dragOp.curInfo = new PointGroup(dragLandmark);
            FuncStep<RoundPointDragInfo> step = new FuncStep<>(FuncType.POINT_DRAG, currentRound, EditStatus.selectedFace);
            stepStack.push(step);
        }
        currentRound = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a touch-down that hits a point is consumed and passed to the listener. Returning
        // false on a miss makes Android stop sending the rest of that gesture here, so the
        // listener only sees gestures that began on a point.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            setTouchPoint(event.getX(0), event.getY(0));
            Pair<PointGroup, PointF> hit = findNearestPoint();
            if (hit != null) {
                dragLandmark = hit.first;
                dragPoint = hit.second;
                touchListener.handleEvent(event);
                if (dragCallback != null) {
                    dragCallback.onPointPressed(new PointF(touchPoint[0], touchPoint[1]));
                }
                return true;
            } else {
                dragLandmark = null;
                dragPoint = null;
                showView.setNeedClear(false);
                return false;
            }
        } else {
            return touchListener.handleEvent(event);
        }
    }

    /**
     * Steps forward and reapplies that step's after-drag group; the show view swaps it in for the
     * group with the same index.
     */
    public void redo() {
        FuncStep<RoundPointDragInfo> step = stepStack.next();
        if (step != null) {
            showView.updateLandmark(step.round.editInfo.dragOp.curInfo);
            if (dragCallback != null) dragCallback.onLandmarkRestored(step.round.editInfo.dragOp.curInfo);
        }
    }

    /**
     * Builds drawMatrix to map this view's coordinates into picRect and then through matrix,
     * applying the scale, then the translate, then matrix. Example: a view 1080 wide and a picRect
     * 540 wide with left at 100 send x 200 to 100 and then to 200, before matrix is applied. A
     * null matrix leaves the identity and ignores picRect.
     */
    public void setDisplayMatrix(Matrix matrix, RectF picRect, RectF clipRect) {
        if (matrix == null) {
            drawMatrix.reset();
        } else {
            float scX = picRect.width() / getWidth();
            float scY = picRect.height() / getHeight();
            drawMatrix.reset();
            drawMatrix.postScale(scX, scY);
            drawMatrix.postTranslate(picRect.left, picRect.top);
            drawMatrix.postConcat(matrix);
        }
        this.clipRect.set(clipRect);
        showView.setDisplayMatrix(drawMatrix, clipRect);
        invalidate();
    }

    /**
     * Peeks before stepping back because the step being undone holds the before-drag group to
     * restore. The initial step from setLandmark has no lastInfo, so undoing it leaves the show
     * view's landmarks unchanged.
     */
    public void undo() {
        FuncStep<RoundPointDragInfo> step = stepStack.peekCurrent();
        stepStack.prev();
        if (step != null) {
            showView.updateLandmark(step.round.editInfo.dragOp.lastInfo);
            if (dragCallback != null) dragCallback.onLandmarkRestored(step.round.editInfo.dragOp.lastInfo);
        }
    }

    public final TouchListener touchListener = new TouchListener() {
        @Override
        public void onPress(float x, float y) {
            super.onPress(x, y);
            showView.setNeedClear(false);
        }

        @Override
        public void onDragStart(float x, float y) {
            super.onDragStart(x, y);
            startDragRound();
        }

        // finishDragRound must run before dragLandmark is cleared, since it needs the group for
        // the after snapshot. Both fields are then nulled, so any later move events are ignored.
        // The callback receives the final group and then onPointMoved with two nulls.
        @Override
        public void onRelease(float x, float y, boolean isCancel) {
            super.onRelease(x, y, isCancel);
            finishDragRound();
            if (dragCallback != null
                    && dragLandmark != null
                    && dragPoint != null) {
                dragCallback.onLandmarkRestored(dragLandmark);
                dragCallback.onPointMoved(null, null);
            }
            dragLandmark = null;
            dragPoint = null;
            showView.setNeedClear(false);
        }

        @Override
        public void onMove(float startX, float startY, float offsetX, float offsetY) {
            if (dragPoint != null) {
                float x = startX + offsetX;
                float y = startY + offsetY;
                setTouchPoint(x, y);
                if (dragCallback != null) {
                    dragCallback.onPointMoved(new PointF(x, y), new PointF(startX, startY));
                    showView.setNeedClear(true);
                }
                // map the view-space touch back to normalized landmark coordinates
                float[] p = new float[]{touchPoint[0], touchPoint[1]};
                showView.mapToInverse(p);
                dragPoint.set(p[0] / showView.getWidth(), p[1] / showView.getHeight());
                showView.invalidate();
            } else {
                showView.setNeedClear(false);
            }
        }
    };

    public final void setTouchPoint(float x, float y) {
        touchPoint[0] = x;
        touchPoint[1] = y;
    }

    public void setClearRectF(RectF clearRectF) {
        showView.setClearRectF(clearRectF);
    }

    public void setCurrentRoundId(int roundId) {
        this.roundId = roundId;
    }

    /////////////////////
    //接口
    public interface DragCallback {
        /**
         * Receives a group after undo, after redo, and after a drag that had a picked point.
         */
        void onLandmarkRestored(PointGroup pointGroup);

        /**
         * Receives the current and start touch positions on each move of a picked point, and two
         * nulls after its release.
         */
        void onPointMoved(PointF curPoint, PointF startPoint);

        /**
         * Receives the touch-down position when it hits a point.
         */
        void onPointPressed(PointF pointF);
    }

    public void setDragCallback(DragCallback dragCallback) {
        this.dragCallback = dragCallback;
    }

    /**
     * Resets the history: the show view takes the given groups, and the stack restarts with one
     * initial step whose drag op holds no snapshots.
     */
    public void setLandmark(List<PointGroup> landmark) {
        landmarkCopies.clear();
        for (PointGroup pointGroup : landmark) {
            landmarkCopies.add(new PointGroup(pointGroup));
        }
        showView.setLandmarks(landmark);
        stepStack.clear();
        EditRound<RoundPointDragInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundPointDragInfo(round.id);
        round.editInfo.dragOp = new RoundPointDragInfo.DragOp();
        FuncStep<RoundPointDragInfo> anInit = new FuncStep<>(FuncType.POINT_DRAG, round, EditStatus.selectedFace);
        stepStack.push(anInit);
    }

}
