/*
 * Chains GPU filter passes into an edge-aware smoothing step and reuses three framebuffers rather
 * than allocating one per pass. smooth box-filters the input, then runs edgeSmooth: a structure
 * tensor pass, a radius tensor pass, a tangent pass, and a final pass that reads both the image
 * and the tangent output. It finishes with an anti-alias pass at double size. Each method returns
 * a texture id that belongs to a slot in targets, so the id stays valid only until the next pass
 * writes that slot.
 */
package d.j.b.e0.k.antialias;

import android.opengl.GLES20;

import app.gl.TextureFramebuffer;

public class AntiAliasPipeline {

    // fields
    public AntiAliasBoxFilter antiAliasFilter;

    public BoxFilter boxFilter;

    /**
     * Slot 0 holds the structure tensor and tangent output, slot 1 the radius pass and edge-smooth
     * output, and slot 2 the box filter and anti-alias output.
     */
    public TextureFramebuffer[] targets = new TextureFramebuffer[3];

    public RadiusStructureTensorFilter radiusTensorFilter;

    public StructureTensorFilter structureTensorFilter;

    public TangentFilter tangentFilter;

    public EdgeSmoothFilter edgeSmoothFilter;

    public AntiAliasPipeline() {
        if (antiAliasFilter == null) {
            antiAliasFilter = new AntiAliasBoxFilter();
        }
        if (boxFilter == null) {
            boxFilter = new BoxFilter();
        }
        if (radiusTensorFilter == null) {
            radiusTensorFilter = new RadiusStructureTensorFilter();
        }
        if (structureTensorFilter == null) {
            structureTensorFilter = new StructureTensorFilter();
        }
        if (tangentFilter == null) {
            tangentFilter = new TangentFilter();
        }
        if (edgeSmoothFilter == null) {
            edgeSmoothFilter = new EdgeSmoothFilter();
        }
        for (int i = 0; i < targets.length; i++) {
            targets[i] = new TextureFramebuffer();
        }
    }

    public int antiAlias(int texture, int width, int height) {
        // This pass writes slot 2, so the input must not be slot 2's texture; within smooth it
        // comes from slot 1.
        targets[2].setup(width, height);
        // The viewport must match the target size or the draw covers only part of it. The target
        // is cleared to transparent black.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        antiAliasFilter.render(texture, width, height);
        targets[2].restoreFramebuffer();
        return targets[2].getTextureId();
    }

    /**
     * Runs the structure tensor pass, then the radius pass on its result.
     */
    public int structureTensor(int texture, int width, int height, float radius) {
        targets[0].setup(width, height);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        structureTensorFilter.render(texture, width, height);
        targets[0].restoreFramebuffer();
        // Slot 0's result feeds the radius pass, which writes slot 1, so no pass reads and writes
        // the same texture.
        texture = targets[0].getTextureId();

        targets[1].setup(width, height);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        radiusTensorFilter.renderWithRadius(texture, width, height, radius);
        targets[1].restoreFramebuffer();
        texture = targets[1].getTextureId();
        return texture;
    }

    public int tangent(int texture, int width, int height) {
        // edgeSmooth calls this with slot 1's texture, so writing slot 0 is free here; slot 0's
        // earlier tensor output is no longer needed at this point.
        targets[0].setup(width, height);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        tangentFilter.render(texture);
        targets[0].restoreFramebuffer();
        return targets[0].getTextureId();
    }

    /**
     * The filters are set to null, so any pass called after this throws a NullPointerException.
     */
    public void release() {
        if (antiAliasFilter != null) {
            antiAliasFilter.release();
            antiAliasFilter = null;
        }
        if (boxFilter != null) {
            boxFilter.release();
            boxFilter = null;
        }
        if (structureTensorFilter != null) {
            structureTensorFilter.release();
            structureTensorFilter = null;
        }
        if (radiusTensorFilter != null) {
            radiusTensorFilter.release();
            radiusTensorFilter = null;
        }
        if (tangentFilter != null) {
            tangentFilter.release();
            tangentFilter = null;
        }
        if (edgeSmoothFilter != null) {
            edgeSmoothFilter.release();
            edgeSmoothFilter = null;
        }
        for (TextureFramebuffer target : targets) {
            target.release();
        }
    }

    /**
     * Returns the input unchanged when radius is at most 1; otherwise box-filters,
     * edge-smooths and finally anti-aliases at twice the size.
     */
    public int smooth(int texture, int width, int height, float radius) {
        // A radius at or below 1 skips all GL work and returns the same id the caller gave.
        if (radius <= 1.0f) {
            return texture;
        } else {
            targets[2].setup(width, height);
            GLES20.glViewport(0, 0, width, height);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            boxFilter.render(texture, width, height);
            targets[2].restoreFramebuffer();
            texture = targets[2].getTextureId();
            texture = edgeSmooth(texture, width, height, radius);
            // Example: a 540x960 input gives a 1080x1920 result. edgeSmooth has already read slot
            // 2's box output, so antiAlias can overwrite slot 2.
            return antiAlias(texture, width * 2, height * 2);
        }
    }

    public int edgeSmooth(int texture, int width, int height, float radius) {
        // The tensor passes write slots 0 and 1 and the tangent pass writes slot 0, so the input
        // image must live outside slots 0 and 1 to survive until renderPair reads it.
        int tangentTexture = tangent(structureTensor(texture, width, height, radius), width, height);
        targets[1].setup(width, height);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The image goes to texture unit 0 and the tangent output to unit 1.
        edgeSmoothFilter.renderPair(texture, tangentTexture, width, height);
        targets[1].restoreFramebuffer();
        return targets[1].getTextureId();
    }


}
