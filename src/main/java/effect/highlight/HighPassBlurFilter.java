/*
 * Final blending pass of the high-pass chain: binds the original on unit 0, blurTexture on unit 1
 * and highPassBlurTexture on unit 2, uploads an intensity uniform and draws into whatever
 * framebuffer is bound. setTextures() and setIntensity() only store state that draw() reads, so
 * they must run before draw() each frame.
 */
package effect.highlight;

import android.opengl.GLES20;
import app.beauty.face2.GlShaderProgram;

/**
 * HighPass Blur 叠加 Shader，实现高通模糊融合。
 */
public class HighPassBlurFilter extends GlShaderProgram {
    public int blurTexture;
    public int highPassBlurTexture;
    /**
     * Uploaded as the float uniform intensity on every draw; it stays 1.0 until setIntensity is
     * called.
     */
    public float intensity = 1.0f;

    public HighPassBlurFilter() {
        super(VERTEX_SHADER, tmpPath("f13fb9a5ba47f30914c1a9d06ff618db"), true);
    }

    public void draw(int originalTexture) {
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", originalTexture, 0);
        bindTexture("blurTexture", blurTexture, 1);
        bindTexture("highPassBlurTexture", highPassBlurTexture, 2);
        setUniform("intensity", "1f", intensity);
        super.draw();
    }

    public void setTextures(int blurTexture, int highPassBlurTexture) {
        this.blurTexture = blurTexture;
        this.highPassBlurTexture = highPassBlurTexture;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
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
