package gl.effect;

import static org.junit.Assert.assertEquals;

import androidx.test.core.app.ApplicationProvider;

import com.prilaren.utils.EncryptShaderUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The AE half-tone layer draws at the size of the frame it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class RhythmHalfToneEffectTest {

    @Test
    public void drawingKeepsTheFrameSize() {
        EncryptShaderUtil.instance.init(ApplicationProvider.getApplicationContext());
        RhythmHalfToneEffect effect = (RhythmHalfToneEffect) EffectFactory.getDefault().createEffect("ae_rhythm_half_tone");
        effect.init();
        effect.onSizeChanged(1000, 400);

        effect.onApplyUniforms();

        assertEquals(1000, effect.width);
        assertEquals(400, effect.height);
    }
}
