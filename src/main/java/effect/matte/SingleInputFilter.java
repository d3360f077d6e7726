/*
 * One-texture shader pass: binds the given texture to unit 0 as inputImageTexture and draws with a
 * fragment shader loaded through tmpPath. EffectPipeline.multiScaleBlur uses it to render the
 * input into a half-size texture before that texture is blurred.
 */
package effect.matte;

import android.opengl.GLES20;
import app.beauty.face2.GlShaderProgram;

public class SingleInputFilter extends GlShaderProgram {
    public SingleInputFilter() {
        super(VERTEX_SHADER, tmpPath("0b2a62fce0050cfd03e685e9ba1a0579"), true);
    }

    public void draw(int texture) {
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", texture, 0);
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
