/*
 * Runs a single-texture pass: a fixed pass-through vertex shader paired with a fragment shader
 * loaded by name from shader/effect/shader/. renderTexture binds one input on unit 0 and draws the
 * full quad, while setShader swaps the fragment shader at runtime by rebuilding the program with
 * the same vertex shader.
 */
package app.sticker.face2;

import android.opengl.GLES20;

public class ShaderFilter extends ShaderProgram {
    public String shaderName;

    public ShaderFilter(String shaderName) {
        super("attribute vec4 position;\n" +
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
                        "}",
                        ShaderProgram.getShaderPath("shader/effect/shader/", shaderName),
                        true);
        // Recorded after the program is built, so the field names the shader actually loaded.
        this.shaderName = shaderName;
    }

    public void renderTexture(int textureId) {
        GLES20.glUseProgram(this.programId);
        // The loaded fragment shader has to declare inputImageTexture to receive this texture on
        // unit 0.
        bindTexture("inputImageTexture", textureId, 0);
        // The base draw clears the target to transparent black and draws without blending, so the
        // result replaces the previous contents.
        super.draw();
    }

    /**
     * This resets the quad, texture coordinates and both matrices. The old program is deleted
     * first, so createProgram always compiles the new shader.
     */
    public void setShader(String shaderName) {
        this.shaderName = shaderName;
        GLES20.glDeleteProgram(this.programId);
        this.programId = 0;
        initFromSource("attribute vec4 position;\n" +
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
                        "}",
                        ShaderProgram.getShaderPath("shader/effect/shader/", shaderName));
    }

}
