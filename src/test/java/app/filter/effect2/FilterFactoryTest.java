package app.filter.effect2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.prilaren.utils.EncryptShaderUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tone edits and FX layers build their filters by key: each key gives a fresh filter of its class,
 * whose program carries the shader written for it.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterFactoryTest {

    @Before
    public void initShaders() {
        // as the app's start-up does before any editor opens
        EncryptShaderUtil.instance.init(ApplicationProvider.getApplicationContext());
    }

    @Test
    public void keysGiveFreshFiltersOfTheirClassWithTheirShaders() {
        FilterFactory factory = FilterFactory.getInstance();
        BaseGlFilter exposure = factory.create("exposure");
        assertEquals(ExposureFilter.class, exposure.getClass());
        assertTrue(exposure.glProgram.fragmentSource.contains("uniform float exposure;"));
        assertTrue(exposure.glProgram.vertexSource.contains("attribute vec4 inputTextureCoordinate;"));
        assertNotSame(exposure, factory.create("exposure"));

        assertTrue(factory.create("contrast").glProgram.fragmentSource.contains("uniform float contrast;"));
        assertEquals("the key names another class", PrismFilter.class, factory.create("koDispersion").getClass());
        assertEquals(ShadowHighlightGroup.class, factory.create("highlightsShadows").getClass());
        assertNull(factory.create("no_such_filter"));
    }

    @Test
    public void shadowHighlightParamsScaleAroundTheNeutralAmount() {
        ShadowHighlightGroup group = new ShadowHighlightGroup();
        group.setParams(new float[]{0.8f, 0.1f});
        assertEquals(4.0f, group.highlightAmount, 1e-5f);
        assertEquals(0.5f, group.shadowAmount, 1e-5f);
        group.setParams(new float[]{0.3f});
        assertEquals("other lengths leave the amounts", 4.0f, group.highlightAmount, 1e-5f);
    }
}
