package com.weltetec.xt.view.makeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.gl.effect.points.PointGroup;
import app.util.AppContextHolder;

/** The makeup panel's face-point mode: dragging a landmark is an undoable edit. */
@RunWith(RobolectricTestRunner.class)
public class LandmarkDragViewTest {
    private LandmarkDragView view;
    private final List<PointGroup> restored = new ArrayList<>();

    @Before
    public void setUp() {
        AppContextHolder.context = ApplicationProvider.getApplicationContext();
        view = new LandmarkDragView(AppContextHolder.context);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1000);
        view.setDisplayMatrix(null, new RectF(0, 0, 1000, 1000), new RectF(0, 0, 1000, 1000));
        List<PointGroup> mouth = new ArrayList<>();
        mouth.add(new PointGroup(new PointF[]{new PointF(0.5f, 0.5f), new PointF(0.6f, 0.5f)}, 3));
        view.setLandmark(mouth);
        view.setDragCallback(new LandmarkDragView.DragCallback() {
            @Override
            public void onLandmarkRestored(PointGroup pointGroup) {
                restored.add(pointGroup);
            }

            @Override
            public void onPointMoved(PointF curPoint, PointF startPoint) {
            }

            @Override
            public void onPointPressed(PointF pointF) {
            }
        });
    }

    private boolean touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        boolean handled = view.onTouchEvent(event);
        event.recycle();
        return handled;
    }

    private PointF shownPoint() {
        return view.getLandmarkShowView().getLandmarks().get(0).points[0];
    }

    @Test
    public void aDraggedPointMovesInFaceUnitsAndUndoRedoSwapItBack() {
        assertFalse(view.canUndo());
        assertTrue(touch(MotionEvent.ACTION_DOWN, 505, 495));
        touch(MotionEvent.ACTION_MOVE, 600, 700);
        touch(MotionEvent.ACTION_UP, 600, 700);

        assertEquals(0.6f, shownPoint().x, 1e-4f);
        assertEquals(0.7f, shownPoint().y, 1e-4f);
        assertEquals(1, restored.size());
        assertTrue(view.canUndo());

        view.undo();
        assertEquals(0.5f, shownPoint().x, 1e-4f);
        assertEquals(0.5f, shownPoint().y, 1e-4f);
        assertTrue(view.canRedo());
        view.redo();
        assertEquals(0.7f, shownPoint().y, 1e-4f);
    }

    @Test
    public void aTapOrATouchAwayFromThePointsIsNoEdit() {
        assertTrue(touch(MotionEvent.ACTION_DOWN, 500, 500));
        touch(MotionEvent.ACTION_UP, 500, 500);
        assertFalse(view.canUndo());

        assertFalse(touch(MotionEvent.ACTION_DOWN, 100, 100));
        assertEquals(0.5f, shownPoint().x, 0f);
    }
}
