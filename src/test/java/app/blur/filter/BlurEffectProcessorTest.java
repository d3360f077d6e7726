package app.blur.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import androidx.test.core.app.ApplicationProvider;

import com.prilaren.utils.EncryptShaderUtil;

import app.editor.core.gl.effect.filter.composite.CompositeFilter;
import gl.effect.EffectFactory;
import gl.effect.RgbGhostEffect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The blur tool and the AE layers pick their filter by the name the effect gives: the blur
 * processor keeps one filter per type, replacing (and destroying) it only when the type changes.
 */
@RunWith(RobolectricTestRunner.class)
public class BlurEffectProcessorTest {

    @Before
    public void initShaders() {
        EncryptShaderUtil.instance.init(ApplicationProvider.getApplicationContext());
    }

    @Test
    public void blurTypesMapToTheirFiltersAndAChangeReplacesTheFilter() {
        BlurEffectProcessor processor = new BlurEffectProcessor();
        processor.setEffectType("RadialBlur");
        LensBlurFilter lens = (LensBlurFilter) processor.filter;
        lens.ensureInitialized();

        processor.setEffectType("RadialBlur");
        assertSame("the same type keeps its filter", lens, processor.filter);

        processor.setEffectType("CenterBlur");
        assertFalse("the replaced filter is destroyed", lens.initialized);
        CenterBlurFilter center = (CenterBlurFilter) processor.filter;
        assertEquals(3, center.filters.size());
        assertSame(center.originalFilter, center.filters.get(0));

        processor.setEffectType("Bokeh");
        assertNull("unknown types draw the source unchanged", processor.filter);
    }

    @Test
    public void clearingTheTypeDrawsTheSourceUnchanged() {
        BlurEffectProcessor processor = new BlurEffectProcessor();
        processor.setEffectType("RadialBlur");
        processor.setEffectType(null);
        assertNull(processor.filter);
    }

    @Test
    public void aeLayerKeysMapToTheirEffects() {
        assertEquals(RgbGhostEffect.class, EffectFactory.getDefault().createEffect("ae_rgb_ghost").getClass());
        assertEquals(CompositeFilter.class, EffectFactory.getDefault().createEffect("ae_edge_glow").getClass());
        assertNull(EffectFactory.getDefault().createEffect("ae_unknown"));
    }
}
