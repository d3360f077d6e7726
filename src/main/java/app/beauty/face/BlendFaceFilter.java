/*
 * Draws the input texture into a new texture of the same size through a shader that blends an
 * overlay texture over it, weighted by a face mask texture and the rectangle it covers. The shader
 * program is built on the first render: the fragment source's "#blend#" placeholder is replaced
 * with the block for the blend mode current at that moment. Changing the blend mode later does not
 * rebuild the program until release() clears it. Before render, the overlay, the face mask with
 * its rectangle, and the vertex, coordinate and index buffers must all be set; the setters release
 * any texture they replace.
 */
package app.beauty.face;

import android.opengl.GLES20;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;
import app.texture.util.BlendShaders;
import image.filter.GpuFilter;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class BlendFaceFilter extends GpuFilter {
    /**
     * Two floats per vertex. Read from position 0 on every render and paired by index with
     * texCoordBuffer.
     */
    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;
    /**
     * Every element is drawn, because the draw count is the buffer's capacity.
     */
    public ShortBuffer indexBuffer;
    public String blendMode;
    public GlTexture overlayTexture;
    public GlTexture faceMaskTexture;
    public float[] faceMaskRect;
    /**
     * Stays null until the first render and becomes null again after release(), so the next render
     * rebuilds it.
     */
    public ShaderProgram program;

    @Override
    public void release() {
        super.release();
        releaseOverlayTexture();
        releaseFaceMaskTexture();
        if (program != null) {
            program.release();
            program = null;
        }
    }

    @Override
    public GlTexture render(GlTexture inputTexture) {
        int width = inputTexture.getWidth();
        int height = inputTexture.getHeight();
        // Cleared to transparent black, so pixels outside the drawn triangles stay at zero alpha.
        GlTexture output = mask.createTextureSized(width, height);
        mask.bindOutput(output);
        ensureProgram();
        program.use();
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The input, overlay and mask textures use texture units 0, 1 and 2.
        program.setTextureWithOptions("srcTexture", 0, inputTexture.getId(), GlTexture.TextureOptions.DEFAULT);
        program.setTexture("overlayTexture", 1, overlayTexture.getId());
        program.setTexture("faceMaskTexture", 2, faceMaskTexture.getId());
        program.setUniform4fv("faceMaskRect", 1, faceMaskRect, 0);
        // The shader gets the product of the two factors. For example, 0.8 × 0.5 gives an
        // intensity of 0.4.
        program.setUniform1f("intensity", strength * scale);
        ((Buffer) vertexBuffer).position(0);
        int vertexLocation = program.getAttribLocation("position");
        GLES20.glVertexAttribPointer(vertexLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(vertexLocation);
        ((Buffer) texCoordBuffer).position(0);
        int texCoordLocation = program.getAttribLocation("inputTextureCoordinate");
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        ((Buffer) indexBuffer).position(0);
        // Each group of three unsigned-short indices makes one triangle.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        mask.unbindFramebuffer();
        return output;
    }

    public final String applyBlendMode(String shaderCode) {
        String blendBlock = BlendShaders.getShaderSource(blendMode);
        // Every occurrence of the placeholder is replaced.
        return shaderCode.replace("#blend#", blendBlock);
    }

    public final void ensureProgram() {
        if (program == null) {
            String vertex = GlUtil.getTmpShaderString("479cd9ec349968cd438d5835d37ed971");
            String fragment = applyBlendMode(GlUtil.getTmpShaderString("9a38b8202804b62226cd9fe6cf6bc585"));
            program = new ShaderProgram(vertex, fragment);
        }
    }

    public final void releaseFaceMaskTexture() {
        if (faceMaskTexture != null) {
            faceMaskTexture.release();
            faceMaskTexture = null;
        }
    }

    public final void releaseOverlayTexture() {
        if (overlayTexture != null) {
            overlayTexture.release();
            overlayTexture = null;
        }
    }

    /**
     * The old mask texture is released before the new one is stored. The filter then releases the
     * new one in release(), so the caller hands over that reference.
     */
    public void setFaceMask(GlTexture faceMaskTexture, float[] faceMaskRect) {
        releaseFaceMaskTexture();
        this.faceMaskTexture = faceMaskTexture;
        this.faceMaskRect = faceMaskRect;
    }

    public void setOverlay(GlTexture overlayTexture) {
        releaseOverlayTexture();
        this.overlayTexture = overlayTexture;
    }
}
