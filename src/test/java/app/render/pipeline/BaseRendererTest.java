package app.render.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.prilaren.utils.EncryptShaderUtil;

import app.gl.GlResources;
import app.gl.model.GlTexture;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A renderer runs its passes in a chain each frame: every pass draws into a texture from the
 * renderer's pool and the texture it read goes back to the pool, so the next frame reuses them.
 * Its passes reach it, and share objects, through GlResources on the GL thread.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseRendererTest {

    @Before
    public void initShaders() {
        EncryptShaderUtil.instance.init(ApplicationProvider.getApplicationContext());
    }

    @Test
    public void passChainReusesPooledTexturesAcrossFrames() {
        Renderer renderer = new Renderer();
        renderer.initialize(false);

        renderer.renderFrame(64, 48);
        List<Integer> firstFrame = new ArrayList<>(renderer.outputs);
        renderer.outputs.clear();
        renderer.renderFrame(64, 48);

        assertEquals(2, firstFrame.size());
        assertEquals("the second frame draws into the first frame's textures", firstFrame, renderer.outputs);
        assertEquals("both are back in the pool", 2, renderer.getPassManager().texturePool.idle.size());
        for (GlTexture texture : renderer.getPassManager().texturePool.idle) {
            assertEquals(0, texture.getRefCount());
        }
    }

    @Test
    public void passesShareObjectsThroughGlResourcesWhileTheRendererLives() {
        Renderer renderer = new Renderer();
        renderer.initialize(false);
        Object shared = new StringBuilder("shared filter");
        RenderPass owner = renderer.passes.get(0);

        GlResources.register(shared, owner);

        assertSame(renderer.getPassManager(), GlResources.getTextureManager());
        assertSame(shared, GlResources.get(StringBuilder.class));
        assertSame(owner, GlResources.getOwner(shared));
        assertSame(shared, renderer.getShared(StringBuilder.class));
        GlResources.unregister(shared);
        assertNull(GlResources.get(StringBuilder.class));

        renderer.release();
        assertNull(GlResources.getRenderer());
        assertTrue(renderer.attachments.isEmpty());
    }

    /** Draws its input into a new pooled texture, as the editors' passes do. */
    static class CopyPass extends RenderPass {
        final Renderer host;

        CopyPass(Renderer host) {
            super(host);
            this.host = host;
        }

        @Override
        public GlTexture process(GlTexture input, int width, int height) {
            GlTexture output = renderer.getTextureManager().createTextureSized(width, height);
            renderer.getTextureManager().bindOutput(output);
            renderer.getTextureManager().unbindFramebuffer();
            host.outputs.add(output.getId());
            return output;
        }
    }

    static class Renderer extends BaseRenderer {
        final List<Integer> outputs = new ArrayList<>();

        @Override
        public void createPasses() {
            addPass(new CopyPass(this));
            addPass(new CopyPass(this));
        }

        @Override
        public RenderPass getPrePass() {
            return passes.get(0);
        }

        @Override
        public RenderPass getPostPass() {
            return passes.get(1);
        }

        @Override
        public void postToThread(Runnable runnable) {
            runnable.run();
        }

        @Override
        public void postToGl(Runnable runnable) {
            runnable.run();
        }
    }
}
