package app.filter.tone;

import app.sticker.face2.ShaderProgram;

/**
 * A tone layer's shader: apply draws srcTexture with the layer's params into the bound target.
 * Uniforms are set with an empty type, which picks the call from the value: an Integer, a Float,
 * or a float[] of 1 to 4 values.
 */
public abstract class ToneFilter extends ShaderProgram {
    /**
     * The quad vertex shader of the tone filters, with a second set of texture coordinates.
     */
    public static final String VERTEX_SHADER = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n\nvarying vec2 textureCoordinate;\n\n\nvarying vec2 textureCoordinate2;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}";

    public ToneFilter(String vertexShader, String fragmentShader, boolean fromSource) {
        super(vertexShader, fragmentShader, fromSource);
    }

    public abstract void apply(int srcTexture, float[] params, int width, int height);

    @Override
    public void setUniform(String name, String type, Object value) {
        if (type.isEmpty()) {
            type = uniformType(value);
        }
        super.setUniform(name, type, value);
    }

    public static String uniformType(Object value) {
        if (value instanceof Integer) {
            return "1i";
        }
        if (value instanceof Float) {
            return "1f";
        }
        if (value instanceof float[]) {
            int length = ((float[]) value).length;
            return length == 1 ? "1fv" : length + "f";
        }
        return "";
    }

    /**
     * The value clamped to [0, 1].
     */
    public static float toUnit(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * from at t = 0, to at t = 1.
     */
    public static float lerp(float t, float from, float to) {
        return from + (to - from) * t;
    }
}
