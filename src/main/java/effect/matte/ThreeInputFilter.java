/*
 * Three-texture shader pass that binds its inputs to units 0, 1 and 2 in argument order. In
 * EffectPipeline.multiScaleBlur it merges the full-size level input with two half-size blurred
 * results, so its output takes the size of the framebuffer the caller binds, not the size of its
 * inputs.
 */
package effect.matte;

import android.opengl.GLES20;
import app.beauty.face2.GlShaderProgram;

public class ThreeInputFilter extends GlShaderProgram {
    public ThreeInputFilter() {
        super(VERTEX_SHADER, tmpPath("462ca7e566e500b228cec61461aa97d8"), true);
    }

    public void draw(int texture1, int texture2, int texture3) {
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", texture1, 0);
        bindTexture("inputImageTexture2", texture2, 1);
        bindTexture("inputImageTexture3", texture3, 2);
        super.draw();
    }

    private static final String VERTEX_SHADER =
        "precision highp float;\n" +
        "attribute vec4 position;\n" +
        "attribute vec2 aTextureCoord;\n" +
        "varying vec2 textureCoordinate;\n" +
        "uniform mat4 vertexMatrix;\n" +
        "uniform mat4 textureMatrix;\n" +
        "void main()\n" +
        "{\n" +
        "    gl_Position = vertexMatrix * position;\n" +
        "    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}";
}
