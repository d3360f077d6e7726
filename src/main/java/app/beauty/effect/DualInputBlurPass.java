package app.beauty.effect;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

/**
 * One pass of a joint blur along a direction: it blurs the second texture (an earlier pass's result)
 * with weights taken from the first (the picture before that pass), so edges of the picture stay sharp.
 */
public class DualInputBlurPass extends GlShaderProgram {
    public static final String VERTEX = "precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}";
    public static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform vec2 oneStep;\n"
            + "void main()\n"
            + "{\n"
            + "    vec3 guide = texture2D(inputImageTexture, textureCoordinate).rgb;\n"
            + "    vec4 sum = texture2D(inputImageTexture2, textureCoordinate);\n"
            + "    float total = 1.0;\n"
            + "    for (int i = 1; i <= 4; i++) {\n"
            + "        float spatial = exp(-float(i * i) / 8.0);\n"
            + "        vec2 da = textureCoordinate + float(i) * oneStep, db = textureCoordinate - float(i) * oneStep;\n"
            + "        vec3 ga = texture2D(inputImageTexture, da).rgb - guide, gb = texture2D(inputImageTexture, db).rgb - guide;\n"
            + "        float wa = spatial * exp(-dot(ga, ga) * 40.0);\n"
            + "        float wb = spatial * exp(-dot(gb, gb) * 40.0);\n"
            + "        sum += wa * texture2D(inputImageTexture2, da) + wb * texture2D(inputImageTexture2, db);\n"
            + "        total += wa + wb;\n"
            + "    }\n"
            + "    gl_FragColor = sum / total;\n"
            + "}";

    public DualInputBlurPass() {
        super(VERTEX, FRAGMENT, true);
    }

    /** guide: the picture the weights come from; texture: what is blurred; steps in texture units. */
    public void drawDualBlur(int guide, int texture, float xStep, float yStep) {
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", guide, 0);
        bindTexture("inputImageTexture2", texture, 1);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "oneStep"), xStep, yStep);
        draw();
    }
}
