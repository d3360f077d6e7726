package com.weltetec.xt.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The state an editor session starts from (EditStatus.reset() in ImageEditActivity.onCreate). */
@RunWith(RobolectricTestRunner.class)
public class EditStatusTest {

    @Test
    public void aNewSessionForgetsThePickedPersonButNotTheGuidesAlreadyShown() {
        MMKV.initialize(ApplicationProvider.getApplicationContext());
        EditStatus.selectedFace = 2;
        EditStatus.selectedBody = 1;
        EditStatus.setShowedMultiFaceSelect();
        EditStatus.setShowedEditFaceMask();
        // The next launch of the app starts with the flag unset in memory.
        EditStatus.showedEditFaceMagicMask = false;

        EditStatus.reset();
        assertEquals(0, EditStatus.selectedFace);
        assertEquals(0, EditStatus.selectedBody);
        assertTrue(EditStatus.showedEditFaceMagicMask);
        assertFalse(EditStatus.showedMultiFaceSelect);
    }
}
