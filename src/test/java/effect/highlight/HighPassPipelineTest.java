package effect.highlight;

import static org.junit.Assert.assertEquals;

import androidx.test.core.app.ApplicationProvider;

import com.prilaren.utils.EncryptShaderUtil;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The high-pass chain: its first pass draws the input into a full-size texture that the later
 * passes sample.
 */
@RunWith(RobolectricTestRunner.class)
public class HighPassPipelineTest {

    @Test
    public void theFirstPassDrawsTheInput() {
        EncryptShaderUtil.instance.init(ApplicationProvider.getApplicationContext());
        HighPassPipeline pipeline = new HighPassPipeline();
        final List<Integer> drawn = new ArrayList<>();
        pipeline.blurFilter = new IntensityBlurFilter() {
            @Override
            public void draw(int originalTexture) {
                drawn.add(originalTexture);
            }
        };
        pipeline.setFramebufferManager(new TextureManager());

        pipeline.apply(GlTexture.wrap(7, 64, 32), 64, 32, 0.5f).release();

        assertEquals(List.of(7), drawn);
    }
}
