/*
 * Base for the shader effects, used as a FrameCallback. render(Map, w, h) ignores the map, calls
 * the render(w, h) hook, where subclasses set uniforms, and then draws. The one- and two-argument
 * constructors resolve a fragment file name under "shader/effect/shader/"; the three-argument one
 * passes source and flag straight through.
 */
package effect.shader;

import java.util.Map;

import app.gl.model.GlTexture;
import app.media.render.graph.FrameCallback;
import app.media.render.graph.FrameCallbacks;
import app.sticker.face2.ShaderProgram;

public class ShaderEffect extends ShaderProgram implements FrameCallback {
    /**
     * Pass-through vertex shader: the position goes directly to gl_Position, and both texture
     * coordinate attributes are forwarded as their xy varyings.
     */
    static final String VS = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "\n" +
            "\n" +
            "varying vec2 textureCoordinate2;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "}";

    public ShaderEffect(String fragment) {
        this(VS, fragment);
    }

    public ShaderEffect(String vertex, String fragment) {
        super(vertex, ShaderProgram.getShaderPath("shader/effect/shader/", fragment), true);
    }

    public ShaderEffect(String vertex, String program, boolean usePath) {
        super(vertex, program, usePath);
    }

    /**
     * This empty hook is overridden by subclasses, and it runs just before draw in render(Map, w,
     * h).
     */
    public void render(int w, int h) {
    }

    @Override
    public void render(Map<Integer, GlTexture> collector, int w, int h) {
        render(w, h);
        draw();
    }

    @Override
    public int getProgramId() {
        return programId;
    }

    @Override
    public boolean isValid() {
        return FrameCallbacks.isValid(this);
    }

}
