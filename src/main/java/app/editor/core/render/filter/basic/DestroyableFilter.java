package app.editor.core.render.filter.basic;

import android.opengl.GLES20;

import app.gl.TextureFramebuffer;
import app.gl.model.ShaderProgram;

import java.nio.FloatBuffer;

/**
 * A sharpen pass that draws into a framebuffer of its own: the tone editors draw the image through
 * it at full strength and then blend the original with the result by the user's amount. The
 * returned texture belongs to this filter and stays valid until the next draw or destroy. Without a
 * size set, the current viewport's size is used.
 */
public class DestroyableFilter {
    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec2 texelSize;\n"
            + "uniform float intensity;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 around = texture2D(inputImageTexture, textureCoordinate + vec2(texelSize.x, 0.0)).rgb\n"
            + "            + texture2D(inputImageTexture, textureCoordinate - vec2(texelSize.x, 0.0)).rgb\n"
            + "            + texture2D(inputImageTexture, textureCoordinate + vec2(0.0, texelSize.y)).rgb\n"
            + "            + texture2D(inputImageTexture, textureCoordinate - vec2(0.0, texelSize.y)).rgb;\n"
            + "    vec3 sharp = color.rgb + (color.rgb * 4.0 - around) * intensity;\n"
            + "    gl_FragColor = vec4(clamp(sharp, 0.0, 1.0), color.a);\n"
            + "}";

    public ShaderProgram program;
    public TextureFramebuffer framebuffer;
    public int width;
    public int height;
    public float intensity = 1.0f;

    public void init() {
        if (program == null) {
            program = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            framebuffer = new TextureFramebuffer();
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /**
     * Draws textureId sharpened into this filter's framebuffer and returns its texture.
     */
    public int drawWithBuffers(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        init();
        int w = width;
        int h = height;
        if (w <= 0 || h <= 0) {
            int[] viewport = new int[4];
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
            w = Math.max(1, viewport[2]);
            h = Math.max(1, viewport[3]);
        }
        framebuffer.setup(w, h);
        GLES20.glViewport(0, 0, w, h);
        program.use();
        program.setTexture("inputImageTexture", 0, textureId);
        program.setUniform2f("texelSize", 1.0f / w, 1.0f / h);
        program.setUniform1f("intensity", intensity);
        program.drawQuad(vertexBuffer, textureBuffer);
        framebuffer.restoreFramebuffer();
        return framebuffer.getTextureId();
    }

    public int renderToTexture(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        return drawWithBuffers(textureId, vertexBuffer, textureBuffer);
    }

    public int drawToTexture(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        return drawWithBuffers(textureId, vertexBuffer, textureBuffer);
    }

    public void destroy() {
        if (program != null) {
            program.release();
            program = null;
        }
        if (framebuffer != null) {
            framebuffer.release();
            framebuffer = null;
        }
    }
}
