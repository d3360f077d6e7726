package app.face.reshape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.prilaren.utils.EncryptShaderUtil;
import com.tencent.mmkv.MMKV;
import com.weltetec.xt.detect.facelandmark.FaceEnum;
import com.weltetec.xt.model.image.FaceReshape;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.prefs.TemporaryStore;
import app.util.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The editors' face reshape: a face's landmarks and the reshape intensities give the warped mesh
 * the picture is drawn through (vertices in -1..1 with y up, texture coordinates where the points
 * were).
 */
@RunWith(RobolectricTestRunner.class)
public class FaceReshapeFilterTest {
    static final int W = 400, H = 500;

    /** A front face of the 106-landmark layout, in pixels. */
    static float[] facePixels() {
        float[] p = new float[212];
        for (int i = 0; i <= 32; i++) { // the contour, ear to ear under the chin
            double t = Math.PI * i / 32;
            set(p, i, 200 - 120 * (float) Math.cos(t), 210 + 150 * (float) Math.sin(t));
        }
        for (int i = 33; i <= 42; i++) set(p, i, 100 + 22 * (i - 33), 170); // brows
        for (int i = 52; i <= 77; i++) set(p, i, 120 + 6 * (i - 52), 200); // eyes and lower brows
        set(p, 104, 150, 200);
        set(p, 105, 250, 200);
        for (int i = 43; i <= 46; i++) set(p, i, 200, 190 + 20 * (i - 43)); // nose bridge, 46 the tip
        for (int i = 47; i <= 51; i++) set(p, i, 180 + 10 * (i - 47), 265);
        float[] wings = {185, 215, 215, 215, 178, 245, 222, 245, 175, 255, 225, 255};
        for (int i = 0; i < 6; i++) set(p, 78 + i, wings[2 * i], wings[2 * i + 1]);
        float[] lips = {160, 300, 172, 292, 186, 288, 200, 290, 214, 288, 228, 292, 240, 300, 228, 310,
                214, 316, 200, 318, 186, 316, 172, 310, 166, 300, 182, 298, 200, 298, 218, 298, 234, 300,
                218, 304, 200, 306, 182, 304};
        for (int i = 0; i < 20; i++) set(p, 84 + i, lips[2 * i], lips[2 * i + 1]);
        return p;
    }

    static void set(float[] p, int i, float x, float y) {
        p[2 * i] = x;
        p[2 * i + 1] = y;
    }

    /** As the editors hand faces over: -1..1, y up. */
    static float[] signed(float[] pixels) {
        float[] face = new float[pixels.length];
        for (int i = 0; i < pixels.length / 2; i++) {
            face[2 * i] = pixels[2 * i] / W * 2 - 1;
            face[2 * i + 1] = 1 - pixels[2 * i + 1] / H * 2;
        }
        return face;
    }

    static float[] reshape(FaceReshapeFilter filter, int shapeMode, float[] left, float[] right) {
        filter.setFace(signed(facePixels()), W, H, shapeMode, left, right);
        return filter.warper.warpedCoords;
    }

    /** Where the mesh puts point i, in pixels. */
    static float[] at(float[] warped, int i) {
        return new float[]{(warped[2 * i] + 1) * W / 2, (1 - warped[2 * i + 1]) * H / 2};
    }

    @Test
    public void lipSizeScalesTheLipsAboutTheirCentreAndLeavesTheRestOfTheMesh() {
        FaceReshapeFilter filter = new FaceReshapeFilter();
        float[] neutral = FaceReshape.defaultIntensities;
        float[] rest = reshape(filter, FaceReshape.defaultShapeMode, neutral, neutral).clone();
        for (int i = 0; i < rest.length; i++) {
            // unwarped, each vertex sits on its own texture coordinate
            assertEquals("vertex " + i, filter.warper.flippedCoords[i] * 2 - 1, rest[i], 1e-5f);
        }

        float[] bigger = neutral.clone();
        bigger[FaceEnum.RESHAPE_TYPE_LIPS_SIZE.ordinal()] = 1f;
        float[] warped = reshape(filter, FaceReshape.defaultShapeMode, bigger, bigger);

        float[] p = facePixels();
        float midX = (160 + 200 + 240 + 200) / 4f, midY = (300 + 290 + 300 + 318) / 4f;
        // the lips grow by a tenth of the nose-to-lip gap (87 to 49) over the upper lip's distance
        // from their centre
        float gap = (float) Math.hypot(p[174] - p[98], p[175] - p[99]);
        float grow = 1 + 0.1f * Math.min(1f, gap / (float) Math.hypot(200 - midX, 290 - midY));
        for (int i : new int[]{84, 90, 85, 91}) {
            float[] moved = at(warped, i);
            assertEquals("x of lip point " + i, midX + (p[2 * i] - midX) * grow, moved[0], 0.01f);
            assertEquals("y of lip point " + i, midY + (p[2 * i + 1] - midY) * grow, moved[1], 0.01f);
        }
        for (int i = 0; i < warped.length / 2; i++) {
            if (i < 84 || i > 103) {
                assertEquals("x of vertex " + i, rest[2 * i], warped[2 * i], 1e-5f);
                assertEquals("y of vertex " + i, rest[2 * i + 1], warped[2 * i + 1], 1e-5f);
            }
        }
    }

    @Test
    public void jawlineShapeFlattensOnlyTheEditedHalfOfTheJawTowardItsChord() {
        FaceReshapeFilter filter = new FaceReshapeFilter();
        int jawline = FaceEnum.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal();
        float[] left = FaceReshape.defaultIntensities.clone();
        left[jawline] = 1f;
        float[] warped = reshape(filter, jawline, left, FaceReshape.defaultIntensities);

        float[] p = facePixels();
        float[] a = {p[14], p[15]}, b = {p[26], p[27]}; // the chord from point 7 to point 13
        for (int i = 8; i <= 12; i++) {
            float before = distanceToLine(p[2 * i], p[2 * i + 1], a, b);
            float[] moved = at(warped, i);
            float after = distanceToLine(moved[0], moved[1], a, b);
            assertTrue("point " + i + " moves toward the chord", after < before - 0.5f);
            assertTrue("point " + i + " stops on its side of the chord", after >= -1e-3f);
        }
        float[] rest = reshape(new FaceReshapeFilter(), jawline, FaceReshape.defaultIntensities, FaceReshape.defaultIntensities);
        for (int i = 17; i <= 32; i++) {
            assertEquals("x of right jaw point " + i, rest[2 * i], warped[2 * i], 1e-5f);
            assertEquals("y of right jaw point " + i, rest[2 * i + 1], warped[2 * i + 1], 1e-5f);
        }
    }

    /** Positive on the side of the chord a to b away from the middle of the face. */
    static float distanceToLine(float x, float y, float[] a, float[] b) {
        return side(x, y, a, b) * -Math.signum(side(200, 250, a, b));
    }

    static float side(float x, float y, float[] a, float[] b) {
        float dx = b[0] - a[0], dy = b[1] - a[1];
        return ((x - a[0]) * dy - (y - a[1]) * dx) / (float) Math.hypot(dx, dy);
    }

    @Test
    public void renderDrawsEachFaceIntoANewTextureAndLeavesTheInputToTheCaller() {
        AppContextHolder.context = ApplicationProvider.getApplicationContext();
        EncryptShaderUtil.instance.init(AppContextHolder.context);
        MMKV.initialize(AppContextHolder.context); // the device tier the renderer sizes its pass by
        TemporaryStore.open();
        FaceReshapeFilter filter = new FaceReshapeFilter();
        TextureManager textures = new TextureManager();
        filter.setTextureManager(textures);
        GlTexture input = textures.createTextureSized(W, H);
        int held = input.getRefCount();

        GlTexture untouched = filter.render(input, W, H, FaceReshape.defaultIntensities, FaceReshape.defaultIntensities);
        assertEquals("no face set: the input comes back, one more holder", held + 1, input.getRefCount());
        untouched.release();

        float[] bridge = FaceReshape.defaultIntensities.clone();
        bridge[FaceEnum.RESHAPE_TYPE_NOSE_BRIDGE.ordinal()] = 0.9f;
        filter.setFace(signed(facePixels()), W, H, FaceReshape.defaultShapeMode, bridge, bridge);
        GlTexture output = filter.render(input, W, H, bridge, bridge);
        assertNotSame(input, output);
        assertEquals(W, output.getWidth());
        assertEquals(H, output.getHeight());
        assertEquals(held, input.getRefCount());
        filter.release();
    }
}
