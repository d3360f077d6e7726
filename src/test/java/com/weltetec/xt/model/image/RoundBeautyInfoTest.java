package com.weltetec.xt.model.image;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import com.weltetec.xt.model.mask.MaskDrawInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The beauty and body rounds that undo copies back into the pooled round. */
@RunWith(RobolectricTestRunner.class)
public class RoundBeautyInfoTest {

    @Test
    public void strokesDrawnAfterRestoringAStepDoNotReachTheStep() {
        RoundBeautyInfo step = new RoundBeautyInfo(1);
        step.roundEyesManualInfo.addEyeInfoBeans(new MaskDrawInfo());
        RoundBeautyInfo current = new RoundBeautyInfo(1);

        current.updateBeautyInfo(step);
        current.roundEyesManualInfo.addEyeInfoBeans(new MaskDrawInfo());

        assertEquals(1, step.roundEyesManualInfo.getMaskDrawInfos().size());
    }

    @Test
    public void movingTheChestCircleAfterCopyingAStepDoesNotMoveTheStep() {
        RoundBoobInfo.ManualBoob live = new RoundBoobInfo.ManualBoob();
        live.centerPos = new PointF(10, 20);
        RoundBoobInfo.ManualBoob step = live.instanceCopy();

        live.centerPos.set(50, 60);

        assertEquals(10f, step.centerPos.x, 0f);
    }
}
