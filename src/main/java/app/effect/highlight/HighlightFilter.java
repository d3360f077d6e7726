/*
 * Runs a shader program whose inline vertex shader transforms position by vertexMatrix and the
 * texture coordinate by textureMatrix, with a fragment shader loaded from tmpPath. apply binds
 * four textures to units 0 to 3, sets the intensity uniforms and draws.
 */
package app.effect.highlight;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class HighlightFilter extends GlShaderProgram {
    public HighlightFilter() {
        super("precision highp float;\n" +
                "attribute vec4 position;\n" +
                "attribute vec2 aTextureCoord;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform mat4 vertexMatrix;\n" +
                "uniform mat4 textureMatrix;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = vertexMatrix * position;\n" +
                "    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;" + "}", tmpPath("d08f619e2bbdb915224d1ef08ef650f5"), true);
    }

    public void apply(int texture, int maskTexture, int hightTexture, int hightMaskTexture, float intensity, float hightIntensity, float v, float s) {
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", texture, 0);
        bindTexture("inputImageTexture2", maskTexture, 1);
        bindTexture("inputImageTexture3", hightTexture, 2);
        bindTexture("inputImageTexture4", hightMaskTexture, 3);

        setUniform("intensity", "1f", intensity);
        setUniform("hightIntensity", "1f", hightIntensity);
        setUniform("v", "1f", v);
        setUniform("s", "1f", s);
        // Texture id 0 is GL's name for no texture, so passing 0 as hightTexture sets
        // applyHightlight to 0.
        setUniform("applyHightlight", "1i", (hightTexture > 0) ? 1 : 0);

        super.draw();
    }
}
