/*
 * Draws a two-texture GL pass. The inline vertex shader moves each vertex by vertexMatrix and each
 * texture coordinate by textureMatrix, and a fragment shader loaded through beautyShaderPath
 * combines the two textures under intensity and exposure uniforms.
 */
package app.filter.effect;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class ExposureIntensityFilter extends GlShaderProgram {

    public ExposureIntensityFilter() {
        super(
            "" +
                "precision highp float;\n" +
                "attribute vec4 position;\n" +
                "attribute vec2 aTextureCoord;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform mat4 vertexMatrix;\n" +
                "uniform mat4 textureMatrix;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = vertexMatrix * position;\n" +
                "    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
            GlShaderProgram.beautyShaderPath("brxkwfhg"), true);
    }

    /**
     * Selects the program before setting samplers and uniforms, because glUniform calls act on the
     * program in use; texture0 goes with index 0 and texture1 with index 1, then the superclass
     * draw runs.
     */
    public void drawDual(int texture0, int texture1, float intensity, float exposure) {
        GLES20.glUseProgram(this.program);
        bindTexture("inputImageTexture", texture0, 0);
        bindTexture("inputImageTexture2", texture1, 1);
        setUniform("intensity", "1f", intensity);
        setUniform("exposure", "1f", exposure);

        super.draw();
    }
}
