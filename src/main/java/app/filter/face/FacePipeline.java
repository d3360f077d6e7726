/*
 * Renders a beauty pass once per size and blends it with the incoming frame into a single
 * framebuffer texture. render runs the BeautyFilterGroup only while programId is -1 and keeps its
 * resulting texture id there. It then draws the BlendFilter into the TextureFramebuffer and
 * returns that framebuffer's texture id. resize sets programId back to -1 so the next render runs
 * the group again, and release frees every part.
 */
package app.filter.face;

import android.opengl.GLES20;

import app.beauty.face2.BeautyFilterGroup;
import app.beauty.face2.BlendFilter;
import app.gl.TextureFramebuffer;
import app.gl.effect2.Bounds;
import app.gl.GlUtil;

/**
 * High-level face beauty renderer.
 * <p>
 * Composes a {@link BeautyFilterGroup}, a {@link BlendFilter} and a {@link TextureFramebuffer}.
 */
public class FacePipeline {
    public BeautyFilterGroup renderer;
    public BlendFilter compositor;
    public TextureFramebuffer framebuffer;
    public int programId = -1;

    public FacePipeline(Bounds bounds) {
        this.init(bounds);
    }

    /**
     * Every call draws into the same framebuffer, so the returned id's contents are replaced by
     * the next render. It needs the parts made by init, so it must not be called after release.
     */
    public int render(int textureId, int secondId, int width, int height, float alpha) {
        if (programId == -1) {
            programId = renderer.process(textureId);
        }
        framebuffer.setup(width, height);
        GLES20.glViewport(0, 0, width, height);
        compositor.drawBlendFlag(textureId, programId, secondId, alpha, false);
        framebuffer.restoreFramebuffer();
        return framebuffer.getTextureId();
    }

    public final void init(Bounds bounds) {
        renderer = new BeautyFilterGroup(bounds);
        compositor = new BlendFilter();
        framebuffer = new TextureFramebuffer();
    }

    public void resize(int width, int height) {
        if (renderer != null) {
            Bounds b = new Bounds();
            b.width = width;
            b.height = height;
            b.x = width;
            b.y = height;
            programId = -1;
            renderer.resize(width, height);
        }
    }

    public void release() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (compositor != null) {
            compositor.release();
            compositor = null;
        }
        if (framebuffer != null) {
            framebuffer.release();
            framebuffer = null;
        }
        if (programId != -1) {
            GlUtil.deleteTexture(programId);
            programId = -1;
        }
    }
}
