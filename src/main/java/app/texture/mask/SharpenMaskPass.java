/*
 * Draws one sharpen pass into whatever framebuffer is bound, from a source texture, a mask texture
 * and an amount. The shader program is built on the first render and kept until release; after
 * release, the next render builds it again.
 */
package app.texture.mask;

import android.opengl.GLES20;

import app.face.contour.FloatGeometry;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;

public class SharpenMaskPass {

    public void render(GlTexture source, GlTexture mask, float amount) {
        int width = source.width();
        int height = source.height();

        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        ensureProgram();

        program.use();
        program.setTexture("inputImageTexture", 0, source.id());
        program.setTexture("maskTexture", 1, mask.id());
        program.setUniform1f("sharpness", FloatGeometry.lerpFloat(0f, 6f, amount));
        // The pixel width and height are passed as they are, not as reciprocals.
        program.setUniform1f("imageWidthFactor", width);
        program.setUniform1f("imageHeightFactor", height);
        // Scales the larger side against 1920: a 1920x1080 image gives 0.3 and a 4000x3000 image
        // gives 0.625.
        program.setUniform1f("radius", Math.max(width, height) * 0.3f / 1920f);
        program.setVertexAttrib("position", 2, GLES20.GL_FLOAT, GlUtil.cubeVertexBuffer);
        program.setVertexAttrib("inputTextureCoordinate", 2, GLES20.GL_FLOAT, GlUtil.textureCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public ShaderProgram program;

    public final void ensureProgram() {
        if (program == null) {
            String vsh = GlUtil.getTmpShaderString("257601bd86c57707cece17c4fa787061");
            String fsh = GlUtil.getTmpShaderString("214a6046fa38eb3567b5360b3f0bd47d");
            program = new ShaderProgram(vsh, fsh);
        }
    }

    public void release() {
        if (program != null) {
            program.destroy();
            program = null;
        }
    }
}
