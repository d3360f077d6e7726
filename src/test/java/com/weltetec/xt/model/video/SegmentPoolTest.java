package com.weltetec.xt.model.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The video editor's segments, which the renderer asks for the edits of each frame time. */
public class SegmentPoolTest {
    private final SegmentPool pool = SegmentPool.getInstance();
    private final List<BeautyEditInfo> atTime = new ArrayList<>();

    @After
    public void tearDown() {
        pool.clear();
    }

    private EditSegment<BeautyEditInfo> add(long start, long end, int person, float smooth) {
        EditSegment<BeautyEditInfo> segment = new EditSegment<>();
        segment.startTime = start;
        segment.endTime = end;
        segment.editInfo = new BeautyEditInfo();
        segment.editInfo.targetIndex = person;
        segment.editInfo.smoothIntensity = smooth;
        pool.addBeautySegment(segment);
        return segment;
    }

    private float smoothOf(int person, long time) {
        pool.getBeautyEditInfo(atTime, time);
        for (BeautyEditInfo info : atTime) {
            if (info.targetIndex == person) {
                return info.smoothIntensity;
            }
        }
        return -1f;
    }

    @Test
    public void theNewestSegmentOfAPersonAppliesAtATimeWithBothEndsIncluded() {
        EditSegment<BeautyEditInfo> older = add(0, 1000, 0, 0.3f);
        EditSegment<BeautyEditInfo> newer = add(500, 1500, 0, 0.8f);
        add(0, 2000, 1, 0.5f);

        pool.getBeautyEditInfo(atTime, 700);
        assertEquals(2, atTime.size());
        assertEquals(0.8f, smoothOf(0, 700), 0f);
        assertEquals(0.8f, smoothOf(0, 1500), 0f);
        assertEquals(-1f, smoothOf(0, 1501), 0f);
        assertEquals(0.5f, smoothOf(1, 2000), 0f);
        assertSame(newer, pool.findContainTimeBeautySegment(700, 0));

        // Undoing the newer edit brings the older one back at that time.
        assertSame(newer, pool.deleteBeautySegment(newer.id));
        assertEquals(0.3f, smoothOf(0, 700), 0f);
        assertSame(older, pool.findBeautySegment(older.id));
        assertNull(pool.findBeautySegment(newer.id));
    }
}
