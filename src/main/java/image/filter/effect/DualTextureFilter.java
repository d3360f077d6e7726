/*
 * Blends overlayTexture over a source texture in one pass, like BlendFilter, but feeds the overlay
 * its own texture coordinates through texCoordBuffer2. The output is a new texture at the source's
 * size, drawn through the mask manager. The shader is built lazily, with the blend-mode snippet
 * spliced in at the #blend# marker. mask, overlayTexture and all four buffers must be set before
 * render. release and setOverlay free the overlay and program this filter owns.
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

public class DualTextureFilter extends GpuFilter {
    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;
    public FloatBuffer texCoordBuffer2;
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
        GlTexture maskTexture = mask.createTextureSized(source.getWidth(), source.getHeight());
        mask.bindOutput(maskTexture);
        initProgram();
        program.use();


        // Clearing to transparent black keeps pixels that no triangle covers empty.
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);


        // Unlike BlendFilter, the source is bound without the SOURCE texture options.
        program.setTexture("srcTexture", 0, source.getTextureId());
        program.setTexture("overlayTexture", 1, overlayTexture.getTextureId());
        // For example, strength 1, scale 0.5 and intensity 0.6 send 0.3 to the shader.
        program.setUniform1f("intensity", strength * scale * intensity);

        vertexBuffer.position(0);
        int positionHandle = program.getAttribLocation("position");
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);

        texCoordBuffer.position(0);
        int texCoordHandle = program.getAttribLocation("inputTextureCoordinate");
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        // The second coordinate set has two floats per vertex, matching the vertex and first
        // coordinate buffers, so all three must describe the same vertex count.
        texCoordBuffer2.position(0);
        int texCoordHandle2 = program.getAttribLocation("inputTextureCoordinate2");
        GLES20.glVertexAttribPointer(texCoordHandle2, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer2);
        GLES20.glEnableVertexAttribArray(texCoordHandle2);

        indexBuffer.position(0);
        // Drawing uses the buffer's capacity, so every index is drawn regardless of its position
        // or limit.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        mask.unbindFramebuffer();

        return maskTexture;
    }

    /**
     * Every #blend# marker in the fragment source is replaced by the snippet for the current
     * blendMode.
     */
    public final String applyBlendMode(String shader) {
        String mode = BlendShaders.getShaderSource(blendMode);
        shader = shader.replace("#blend#", mode);
        return shader;
    }

    /**
     * The program is compiled only when program is null, so a later blendMode change takes effect
     * only after release.
     */
    public final void initProgram() {
        if (program == null) {
            String v = GlUtil.getTmpShaderString("08b8f4c5e7551fccb7e9f01d58818113");
            String f = GlUtil.getTmpShaderString("37be53e7c5b4e54b869fc20215d69088");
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
     * The old overlay is released first, so this filter owns only one overlay at a time.
     */
    public void setOverlay(GlTexture texture) {
        releaseOverlay();
        overlayTexture = texture;
    }
}
