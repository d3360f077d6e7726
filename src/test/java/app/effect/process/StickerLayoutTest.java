package app.effect.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.weltetec.xt.effect.bean.EffectSticker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Effect stickers are placed on the frame (or on each face) by these rules before the GL draw.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerLayoutTest {
    static final float E = 1e-4f;

    /** A frame of landmarks for n faces, every point at (x, y) in -1..1. */
    static float[] faces(int n) {
        float[] lm = new float[1 + n * (StickerLayout.FACE_HEADER + StickerLayout.FACE_FLOATS)];
        lm[0] = n;
        return lm;
    }

    static void put(float[] lm, int face, int index, float x, float y) {
        lm[StickerLayout.faceOffset(face) + index * 2] = x;
        lm[StickerLayout.faceOffset(face) + index * 2 + 1] = y;
    }

    @Test
    public void facesAreCountedFromTheLandmarkLayout() {
        assertEquals(0, StickerLayout.faceCount(null));
        assertEquals(1, StickerLayout.faceCount(faces(1)));
        assertEquals(2, StickerLayout.faceCount(faces(2)));
        assertEquals(5, StickerLayout.faceOffset(0));
        assertEquals(221, StickerLayout.faceOffset(1));
        float[] lm = faces(2);
        put(lm, 1, 3, 0.5f, -0.5f);
        float[] px = StickerLayout.facePixels(lm, 1, 1000, 800);
        assertEquals(750f, px[6], E);
        assertEquals(200f, px[7], E);
    }

    @Test
    public void frameLayoutsFillFitAndAlign() {
        // a square sticker on a 200 x 100 frame
        assertArrayEquals(new float[]{-1f, -2f, 1f, -2f, -1f, 2f, 1f, 2f},
                StickerLayout.centerCrop(50, 50, 200, 100), E);
        assertArrayEquals(new float[]{-0.5f, -1f, 0.5f, -1f, -0.5f, 1f, 0.5f, 1f},
                StickerLayout.centerInside(50, 50, 200, 100, 1f), E);
        // 2:1 picture across the top of a 100 x 200 frame: 50 px high, from y 0 to 50
        assertArrayEquals(new float[]{-1f, 0.5f, 1f, 0.5f, -1f, 1f, 1f, 1f},
                StickerLayout.fitTop(200, 100, 100, 200), E);
        assertArrayEquals(new float[]{-1f, -1f, 1f, -1f, -1f, -0.5f, 1f, -0.5f},
                StickerLayout.fitBottom(200, 100, 100, 200), E);
        assertArrayEquals(new float[]{-1f, -1f, 0f, -1f, -1f, 1f, 0f, 1f},
                StickerLayout.frameRect(0f, 0f, 50f, 100f, 100, 100), E);
    }

    @Test
    public void faceStickerFollowsTheEyesSizeAngleAndAnchor() {
        float[] lm = faces(1);
        // pupils (104, 105) 100 px apart on a 1000 x 1000 frame, level face
        put(lm, 0, 104, -0.1f, 0f);
        put(lm, 0, 105, 0.1f, 0f);
        put(lm, 0, 0, -0.3f, 0f);
        put(lm, 0, 32, 0.3f, 0f);
        EffectSticker s = new EffectSticker();
        s.width = 100;
        s.height = 50;
        s.scaleFactor = 2f;
        float[] face = StickerLayout.facePixels(lm, 0, 1000, 1000);
        float[] q = StickerLayout.config(s, face, 1000, 1000, 1f, 1f, 1f);
        // 200 x 100 px centred on (500, 500)
        assertArrayEquals(new float[]{-0.2f, -0.1f, 0.2f, -0.1f, -0.2f, 0.1f, 0.2f, 0.1f}, q, E);

        // anchored at its bottom middle (top:bottom = 1:0) and lifted by 0.5 of the jaw width (300 px)
        s.topFactor = 1f;
        s.useFaceTop = true;
        s.faceTopFactor = 0.5f;
        q = StickerLayout.config(s, face, 1000, 1000, 1f, 1f, 1f);
        // anchor (500, 350): box from y 250 to 350
        assertEquals(0.3f, q[1], E);
        assertEquals(0.5f, q[5], E);

        // a face turned by 90 degrees turns the sticker with it
        s.topFactor = 0f;
        s.useFaceTop = false;
        put(lm, 0, 0, 0f, -0.3f);
        put(lm, 0, 32, 0f, 0.3f);
        face = StickerLayout.facePixels(lm, 0, 1000, 1000);
        q = StickerLayout.config(s, face, 1000, 1000, 1f, 1f, 1f);
        // now 100 px wide and 200 px high on screen
        float minX = Math.min(Math.min(q[0], q[2]), Math.min(q[4], q[6]));
        float maxY = Math.max(Math.max(q[1], q[3]), Math.max(q[5], q[7]));
        assertEquals(-0.1f, minX, E);
        assertEquals(0.2f, maxY, E);
    }
}
