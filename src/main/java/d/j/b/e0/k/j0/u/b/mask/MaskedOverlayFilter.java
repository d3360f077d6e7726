/*
 * Draws an overlay texture over a source texture into a new output the same size as the source,
 * optionally limited by an alpha mask placed over a rectangle. The geometry comes from
 * caller-supplied vertex, texture-coordinate and index buffers drawn as indexed triangles. The
 * shader program is compiled on first render, with blendMode's blend code substituted in. The
 * filter owns the overlay and mask textures passed to its setters and releases them on replacement
 * or on release.
 */
package d.j.b.e0.k.j0.u.b.mask;

import android.opengl.GLES20;

import app.texture.util.BlendShaders;
import image.filter.GpuFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draws an overlay picture, optionaly alpha-masked
 */
public class MaskedOverlayFilter extends GpuFilter {
    public GlTexture overlayTexture;
    public GlTexture maskTexture;
    public float[] maskRect;
    public String blendMode;
    /**
     * The intensity sent to the shader is the product of strength, scale and this value, so any of
     * them at zero hides the overlay.
     */
    public float intensity;

    public ShaderProgram glProgram;
    /**
     * These buffers must be filled by the caller before render. Vertices and texture coordinates
     * are read as 2-float pairs, and indices as unsigned shorts.
     */
    public FloatBuffer vertexBuffer;
    public FloatBuffer textureBuffer;
    public ShortBuffer indexBuffer;

    @Override
    public void release() {
        super.release();

        this.releaseOverlay();
        this.releaseMask();

        if (this.glProgram != null) {
            this.glProgram.destroy();
            this.glProgram = null;
        }
    }

    public final String applyBlend(String src) {
        src = src.replace("#blend#", BlendShaders.getShaderSource(this.blendMode));
        return src;
    }

    /**
     * overlayTexture and the three buffers must be set before render. srcTexture is only read, and
     * the returned texture belongs to the caller.
     */
    @Override
    public GlTexture render(GlTexture srcTexture) {
        GlTexture outputTexture = this.mask.obtainTexture(
                srcTexture.getWidth(),
                srcTexture.getHeight()
        );
        this.mask.bind(outputTexture);

        // The program is created after binding the output, so the first render compiles the
        // shaders inside the bound target.
        this.ensureProgram();

        // draw using our gl program
        this.glProgram.use();

        // clear screen
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);


        // bind the source texture
        this.glProgram.setTexture("srcTexture", 0, srcTexture.getTextureId());

        // bind sucai texture
        this.glProgram.setTexture("overlayTexture", 1, this.overlayTexture.getTextureId());

        // maybe bind mask
        if (this.maskTexture != null) {
            this.glProgram.setTexture("maskTexture", 2, this.maskTexture.getTextureId());
            this.glProgram.setUniform4fv("maskRect", 1, this.maskRect, 0);
        } else {
            // Without a mask, texture 0 is bound and the rect {0, 0, 1, 1} is sent in place of a
            // real mask rectangle.
            this.glProgram.setTexture("maskTexture", 2, 0);
            this.glProgram.setUniform4fv("maskRect", 1, new float[] {
                    0, 0, 1, 1
            }, 0);
        }
        this.glProgram.setUniform1f("intensity", this.strength * this.scale * this.intensity);

        // Load the vertex data
        vertexBuffer.position(0);
        int _position = this.glProgram.getAttribLocation("position");
        // A stride of 8 bytes equals two floats, so the pairs are tightly packed.
        GLES20.glVertexAttribPointer(_position, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(_position);

        // Load the texture coordinates
        textureBuffer.position(0);
        int _rcAttrTexCoord = this.glProgram.getAttribLocation("inputTextureCoordinate");
        GLES20.glVertexAttribPointer(_rcAttrTexCoord, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);
        GLES20.glEnableVertexAttribArray(_rcAttrTexCoord);

        // Draw
        indexBuffer.position(0);
        // The draw uses the index buffer's capacity as its count, so every index in the buffer is
        // drawn whatever the buffer's limit.
        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES, indexBuffer.capacity(),
                GLES20.GL_UNSIGNED_SHORT, indexBuffer
        );

        // clean up
        this.mask.unbind();

        return outputTexture;
    }


    /**
     * Create our OpenGL program
     */
    public final void ensureProgram() {
        // Compiled once; after release, the next render rebuilds it using the current blendMode.
        if (this.glProgram == null) {
            String vertexShaderString = GlUtil.getTmpShaderString("5af6bac1b172ad2479549abe114bbfcc");

            String fragShaderString = GlUtil.getTmpShaderString("e3033f82edc3d74d148d6db67ae58488");
            fragShaderString = this.applyBlend(fragShaderString);

            this.glProgram = new ShaderProgram(vertexShaderString, fragShaderString);
        }
    }

    /**
     * Set sucai texture
     */
    public void setOverlay(GlTexture texture) {
        // Takes ownership of the texture and releases whichever overlay the filter held before.
        this.releaseOverlay();
        this.overlayTexture = texture;
    }
    public final void releaseOverlay() {
        if (this.overlayTexture != null) {
            this.overlayTexture.release();
            this.overlayTexture = null;
        }
    }

    /**
     * Set mask texture
     */
    public void setMask(GlTexture texture, float[] rect) {
        // Releases only the previous mask texture; the rect is stored as given and must be
        // non-null whenever the texture is.
        this.releaseMask();
        this.maskTexture = texture;
        this.maskRect = rect;
    }
    public final void releaseMask() {
        if (this.maskTexture != null) {
            this.maskTexture.release();
            this.maskTexture = null;
        }
    }

}
