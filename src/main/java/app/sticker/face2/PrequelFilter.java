/*
 * Draws a full-screen pass into a caller-supplied framebuffer with a fragment shader from
 * shader/effect/prequel/ that samples several input textures. renderLayers selects the program,
 * binds each texture to its own unit, uploads the parameter array and output size, then calls the
 * overridden draw, which feeds attributes named aPosition and aTexCoord instead of the base class
 * names.
 */
package app.sticker.face2;

import android.opengl.GLES20;

import app.gl.TextureFramebuffer;
import app.gl.GlUtil;

import java.nio.Buffer;
import java.util.List;

public class PrequelFilter extends ShaderProgram {

    public PrequelFilter(String fragmentShaderName) {
        super(
                ShaderProgram.getShaderPath("shader/effect/prequel/", "prequel_vs"),
                ShaderProgram.getShaderPath("shader/effect/prequel/", fragmentShaderName),
                true);
    }

    /**
     * This neither selects the program nor sets textureMatrix, so the caller must have programId
     * in use.
     */
    @Override
    public void draw() {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        int positionLocation = GLES20.glGetAttribLocation(this.programId, "aPosition");
        ((Buffer) this.vertexBuffer).position(0);
        // Stride 8 bytes is two floats per vertex; rewinding first makes the pointer start at the
        // first vertex.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, this.vertexBuffer);
        int texCoordLocation = GLES20.glGetAttribLocation(this.programId, "aTexCoord");
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, GlUtil.createFloatBuffer(this.textureCoords));
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Unbinding the program here means each renderLayers call has to select it again before
        // binding textures.
        GLES20.glUseProgram(0);
    }

    public int renderLayers(int width, int height, List<Integer> textures, float[] uParams, TextureFramebuffer fb) {
        fb.setup(width, height);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(programId);
        for (int i = 0; i < textures.size(); i++) {
            // The first texture is inputImageTexture on unit 0, then inputImageTexture2 on unit 1,
            // inputImageTexture3 on unit 2 and so on; an empty list binds nothing.
            String name = (i == 0) ? "inputImageTexture" : ("inputImageTexture" + (i + 1));
            bindTexture(name, textures.get(i), i);
        }
        // The array length becomes the uniform count, and iResolution receives the same width and
        // height given to the viewport.
        setUniform("uParams", "1fv", uParams);
        setUniform("iResolution", "2f", new float[]{width, height});
        draw();
        fb.restoreFramebuffer();
        return fb.getTextureId();
    }

}
