package com.weltetec.xt.model.image;

import static org.junit.Assert.assertEquals;

import com.weltetec.xt.model.mask.MaskDrawInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The face beauty round that undo copies back into the pooled round. */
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
}
