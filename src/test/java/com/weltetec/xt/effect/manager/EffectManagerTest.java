package com.weltetec.xt.effect.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.EGLContext;

import com.prilaren.utils.EncryptShaderUtil;
import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.EffectLut;
import com.weltetec.xt.effect.bean.LayerAdjuster;
import com.weltetec.xt.effect.bean.SimpleLayerAdjuster;
import com.weltetec.xt.model.image.RoundEffectInfo;

import app.effect.process.LutProcessor;
import app.gl.model.TextureManager;
import app.sticker.face2.FlareEffect;

import androidx.test.core.app.ApplicationProvider;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The effect layer engine: layers are routed to one renderer per type, and each renders into the
 * next of its chain's two framebuffers.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectManagerTest {

    @Before
    public void setUp() {
        EncryptShaderUtil.instance.init(ApplicationProvider.getApplicationContext());
    }

    static EGLContext context() throws Exception {
        Constructor<EGLContext> c = EGLContext.class.getDeclaredConstructor(long.class);
        c.setAccessible(true);
        return c.newInstance(1L);
    }

    @Test
    public void withoutAContextLayersPassThrough() {
        EffectManager manager = new EffectManager(null, new TextureManager(), EffectManager.EffectMode.IMAGE);
        assertNull(manager.renderer);
        EffectLut lut = new EffectLut();
        lut.type = 1;
        assertEquals(42, manager.applyLayers(42, -1, 64, 64, Collections.<EffectLayer>singletonList(lut), null));
    }

    @Test
    public void withoutAContextARoundEffectIsIgnored() {
        EffectManager manager = new EffectManager(null, new TextureManager(), EffectManager.EffectMode.IMAGE);
        RoundEffectInfo info = new RoundEffectInfo(1);
        manager.applyRoundInfo(info);
        manager.setEffectInfo(info);
        assertNull(manager.effectHelper);
    }

    @Test
    public void layersRenderThroughTheirRendererIntoTheChainBuffers() throws Exception {
        EffectManager manager = new EffectManager(context(), new TextureManager(), EffectManager.EffectMode.IMAGE);
        assertNotNull(manager.renderer);
        assertEquals(2, manager.foregroundSources.size());

        // type 1 is the LUT layer; at strength 0 it copies its input into the next buffer
        EffectLut lut = new EffectLut();
        lut.type = 1;
        lut.imageName = "none.png";
        SimpleLayerAdjuster off = new SimpleLayerAdjuster();
        off.type = 1;
        off.intensity = 0f;
        List<LayerAdjuster> adjusters = new ArrayList<>();
        adjusters.add(off);
        int out = manager.applyLayers(42, -1, 64, 64, Collections.<EffectLayer>singletonList(lut), adjusters);
        assertTrue(manager.getLayerRenderer(1) instanceof LutProcessor);
        assertSame(manager.getLayerRenderer(1), manager.getLayerRenderer(1));
        assertEquals(manager.foregroundSources.get(1).getTextureId(), out);
        assertNotEquals(42, out);

        // two layers alternate: the second lands in buffer 0; an unknown type is skipped
        EffectLut unknown = new EffectLut();
        unknown.type = 12;
        out = manager.applyLayers(42, -1, 64, 64, Arrays.<EffectLayer>asList(lut, unknown, lut), adjusters);
        assertEquals(manager.foregroundSources.get(0).getTextureId(), out);
        assertNull(manager.getLayerRenderer(12));
    }

    @Test
    public void flareExposureIsInStops() {
        assertEquals(1f, FlareEffect.gain(0f), 1e-6f);
        assertEquals(2f, FlareEffect.gain(1f), 1e-6f);
        assertEquals(0.5f, FlareEffect.gain(-1f), 1e-6f);
    }
}
