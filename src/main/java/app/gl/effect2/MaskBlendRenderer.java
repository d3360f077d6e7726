package app.gl.effect2;

import android.graphics.RectF;

import app.gl.GlUtil;
import app.gl.model.ShaderProgram;

/**
 * Blends an edited frame over the original through a mask that covers only a rectangle of the
 * frame (normalized left, top, right, bottom), as a face's makeup mask covers its face.
 */
public class MaskBlendRenderer {
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D editedTexture;\n"
            + "uniform sampler2D maskTexture;\n"
            + "uniform vec4 maskRect;\n"
            + "void main() {\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 edited = texture2D(editedTexture, textureCoordinate);\n"
            + "    vec2 maskCoord = (textureCoordinate - maskRect.xy) / (maskRect.zw - maskRect.xy);\n"
            + "    float inside = step(0.0, maskCoord.x) * step(maskCoord.x, 1.0) * step(0.0, maskCoord.y) * step(maskCoord.y, 1.0);\n"
            + "    float mask = texture2D(maskTexture, maskCoord).r * inside;\n"
            + "    gl_FragColor = mix(base, edited, mask);\n"
            + "}";

    public ShaderProgram program;

    public void draw(int base, int edited, int mask, RectF rect) {
        if (program == null) {
            program = new ShaderProgram(MaskFilter.VERTEX_SHADER, FRAGMENT_SHADER);
        }
        program.use();
        program.setTexture("inputImageTexture", 0, base);
        program.setTexture("editedTexture", 1, edited);
        program.setTexture("maskTexture", 2, mask);
        program.setUniform4f("maskRect", rect.left, rect.top, rect.right, rect.bottom);
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}
