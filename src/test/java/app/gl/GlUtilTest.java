package app.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import com.weltetec.xt.media.util.Rotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The CPU side of the GL helpers: colour ints split for shader uniforms, the fit rectangles the
 * passes size their outputs with, and the rotated texture coordinates of the camera and decoder
 * quads.
 */
@RunWith(RobolectricTestRunner.class)
public class GlUtilTest {

    @Test
    public void colourIntsSplitIntoUnitFloats() {
        float[] rgba = new float[4];
        GlUtil.setArgb(rgba, 0x80FF3300);
        assertArrayEquals(new float[]{1f, 0.2f, 0f, 128 / 255f}, rgba, 1e-4f);
        float[] rgb = new float[3];
        GlUtil.setRgb(rgb, 0xFF0000FF);
        assertArrayEquals(new float[]{0f, 0f, 1f}, rgb, 1e-4f);
    }

    @Test
    public void centerInsideAndCenterCropFitTheRatio() {
        assertEquals(new RectF(0, 25, 100, 75), GlUtil.getCenterInsideRect(100, 100, 2f, 0));
        assertEquals(new RectF(25, 0, 75, 100), GlUtil.getCenterInsideRect(100, 100, 0.5f, 0));
        assertEquals(new RectF(-50, 0, 150, 100), GlUtil.getCenterCropRect(100, 100, 2f, 0));
        assertEquals("within the tolerance the whole source", new RectF(0, 0, 100, 100),
                GlUtil.getCenterInsideRect(100, 100, 1.05f, 0.1f));
    }

    @Test
    public void rotatedTextureCoordinatesTurnAndMirror() {
        assertArrayEquals(GlUtil.textureCoords, RotationCoords.getRotatedTextureCoords(Rotation.NORMAL, false, false), 0f);
        assertArrayEquals(new float[]{1, 0, 1, 1, 0, 0, 0, 1},
                RotationCoords.getRotatedTextureCoords(Rotation.ROTATION_90, false, false), 0f);
        assertArrayEquals(new float[]{1, 1, 0, 1, 1, 0, 0, 0},
                RotationCoords.getRotatedTextureCoords(Rotation.ROTATION_180, false, false), 0f);
        assertArrayEquals("a flip mirrors v", GlUtil.textureCoordsFlipped,
                RotationCoords.getRotatedTextureCoords(Rotation.NORMAL, false, true), 0f);
    }
}
