package com.weltetec.xt.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundDetailInfo;

import org.junit.Test;

public class StepStackerTest {

    private static FuncStep<RoundDetailInfo> step(int id) {
        return new FuncStep<>(FuncType.FACE, new EditRound<>(id), 0);
    }

    @Test
    public void undoPastTheFirstStepLeavesTheOriginalAndRedoBringsTheStepsBack() {
        StepStacker<FuncStep<RoundDetailInfo>> stacker = new StepStacker<>();
        FuncStep<RoundDetailInfo> first = step(1);
        FuncStep<RoundDetailInfo> second = step(2);
        stacker.push(first);
        stacker.push(second);

        assertSame(first, stacker.prev());
        assertNull(stacker.prev());
        assertFalse(stacker.hasCurrent());
        assertFalse(stacker.hasPrev());
        assertTrue(stacker.hasNext());

        assertSame(first, stacker.next());
        assertSame(second, stacker.next());
        assertFalse(stacker.hasNext());
    }

    @Test
    public void aNewStepAfterUndoDropsTheRedoSteps() {
        StepStacker<FuncStep<RoundDetailInfo>> stacker = new StepStacker<>();
        FuncStep<RoundDetailInfo> first = step(1);
        stacker.push(first);
        stacker.push(step(2));
        stacker.prev();

        FuncStep<RoundDetailInfo> third = step(3);
        stacker.push(third);

        assertFalse(stacker.hasNext());
        assertSame(third, stacker.getCurrent());
        assertSame(first, stacker.getPrev());
        assertTrue(stacker.size() == 2);
    }

    @Test
    public void afterUndoingEveryStepTheRedoStepOfATypeIsFound() {
        StepStacker<FuncStep<RoundDetailInfo>> stacker = new StepStacker<>();
        FuncStep<RoundDetailInfo> first = step(1);
        stacker.push(first);
        stacker.prev();

        assertSame(first, stacker.peekNext(first.editType));
    }
}
