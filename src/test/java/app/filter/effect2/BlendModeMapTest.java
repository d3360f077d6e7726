package app.filter.effect2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.cherisher.face.beauty.editor.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A sticker or overlay's blend mode picks the fragment shader of its BlendFilter; every mode's
 * shader must be shipped and take what BlendFilter sends (the layer as the second input and the
 * opacity).
 */
@RunWith(RobolectricTestRunner.class)
public class BlendModeMapTest {

    @Test
    public void everyBlendModeHasItsShaderAndUnknownModesScreen() throws Exception {
        assertEquals(R.raw.blend_multiply_fs, (int) BlendModeMap.getBlendResId("multiply"));
        assertEquals(R.raw.blend_softlight_fs_2, (int) BlendModeMap.getBlendResId("soft_light_2"));
        assertEquals(R.raw.blend_screen_fs, (int) BlendModeMap.getBlendResId("no_such_mode"));
        assertEquals(R.raw.blend_screen_fs, (int) BlendModeMap.getBlendResId(null));

        for (Map.Entry<String, Integer> mode : BlendModeMap.BLEND_RES_IDS.entrySet()) {
            String shader = readRaw(mode.getValue());
            assertTrue(mode.getKey(), shader.contains("uniform sampler2D inputImageTexture2;"));
            assertTrue(mode.getKey(), shader.contains("uniform float opacity;"));
            assertTrue(mode.getKey(), shader.contains("void main()"));
        }
    }

    private static String readRaw(int id) throws Exception {
        try (InputStream in = ApplicationProvider.getApplicationContext().getResources().openRawResource(id)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
