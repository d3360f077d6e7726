package com.weltetec.xt.model.image;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The photo editor's rounds, which the panels look up by id when they apply or undo a step. */
public class RoundPoolTest {
    private final RoundPool pool = RoundPool.getInstance();

    @After
    public void tearDown() {
        pool.clear();
    }

    private static EditRound<RoundToneInfo> toneRound(int id) {
        EditRound<RoundToneInfo> round = new EditRound<>(id);
        round.editInfo = new RoundToneInfo(id);
        return round;
    }

    @Test
    public void roundsAreFoundOnlyInTheirOwnFeatureAndGoneAfterDeleteOrClear() {
        EditRound<RoundToneInfo> adjust = toneRound(7);
        EditRound<RoundToneInfo> selective = toneRound(8);
        pool.addToneRound(adjust);
        pool.addSelectiveRound(selective);

        assertSame(adjust, pool.findToneRound(7));
        assertNull(pool.findToneRound(8));
        assertSame(selective, pool.findSelectiveRound(8));
        assertNull(pool.findSelectiveRound(7));

        assertSame(adjust, pool.deleteToneRound(7));
        assertNull(pool.findToneRound(7));
        assertSame(selective, pool.findSelectiveRound(8));

        pool.clear();
        assertTrue(pool.getSelectiveRoundList().isEmpty());
    }

    @Test
    public void clearAlsoDropsHslRoundsSoANewPhotoDoesNotFindThem() {
        EditRound<RoundHSLInfo> hsl = new EditRound<>(3);
        hsl.editInfo = new RoundHSLInfo(3);
        pool.addHSLRound(hsl);

        pool.clear();

        assertNull(pool.findHSLRound(3));
    }
}
