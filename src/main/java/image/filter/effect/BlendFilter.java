/*
 * Blends overlayTexture over a source texture in one shader pass, drawing into a new texture from
 * the mask manager. render builds the shader on first use, binds both textures, sets the
 * intensity, feeds the caller-supplied vertex, texture-coordinate and index buffers, and draws.
 * The filter owns overlayTexture and program, which setOverlay and release free. mask,
 * overlayTexture and all three buffers must be set before render is called.
 */
package image.filter.effect;

import android.opengl.GLES20;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;
import app.texture.util.BlendShaders;
import image.filter.GpuFilter;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class BlendFilter extends GpuFilter {
    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;
    public ShortBuffer indexBuffer;
    public ShaderProgram program;
    public GlTexture overlayTexture;
    public String blendMode;
    public float intensity;

    @Override
    public void release() {
        super.release();
        releaseOverlay();
        if (program != null) {
            program.destroy();
            program = null;
        }
    }

    @Override
    public GlTexture render(GlTexture source) {

        // The output texture has the source's size and is handed to the caller as the result.
        GlTexture maskTexture = mask.createTextureSized(source.getWidth(), source.getHeight());
        mask.bindOutput(maskTexture);
        initProgram();
        program.use();


        // Clearing to transparent black leaves any area not covered by the triangles empty.
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);


        program.setTextureWithOptions("srcTexture", 0, source.getTextureId(), GlTexture.TextureOptions.SOURCE);
        program.setTexture("overlayTexture", 1, overlayTexture.getTextureId());
        // The effective amount is the product of three factors, e.g. strength 0.5, scale 1 and
        // intensity 0.8 give 0.4.
        program.setUniform1f("intensity", strength * scale * intensity);


        // The position is reset so GL reads from the first float; each vertex takes two floats.
        vertexBuffer.position(0);
        int positionHandle = program.getAttribLocation("position");
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);

        texCoordBuffer.position(0);
        int texCoordHandle = program.getAttribLocation("inputTextureCoordinate");
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        indexBuffer.position(0);
        // The count comes from capacity, so every index in the buffer is drawn whatever its
        // position or limit.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        mask.unbindFramebuffer();

        return maskTexture;
    }

    /**
     * The snippet for blendMode replaces every #blend# marker in the fragment source.
     */
    public final String applyBlendMode(String shader) {
        String mode = BlendShaders.getShaderSource(blendMode);
        shader = shader.replace("#blend#", mode);
        return shader;
    }

    /**
     * The program is built once, so a blendMode change after the first render applies only once
     * release has cleared program.
     */
    public final void initProgram() {
        if (program == null) {
            String v = GlUtil.getTmpShaderString("0388737ed6350c8db4233a9967b89b0d");
            String f = GlUtil.getTmpShaderString("e7aa46d02ca39ceefc3ee48125f86f8a");
            f = applyBlendMode(f);
            program = new ShaderProgram(v, f);
        }
    }

    public final void releaseOverlay() {
        if (overlayTexture != null) {
            overlayTexture.release();
            overlayTexture = null;
        }
    }

    /**
     * The previous overlay is released before the new one is stored.
     */
    public void setOverlay(GlTexture texture) {
        releaseOverlay();
        overlayTexture = texture;
    }
}
