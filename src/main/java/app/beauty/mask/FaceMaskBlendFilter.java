/*
 * Shader program that blends six input textures into one output, positioned by center and size
 * uniforms.
 */
package app.beauty.mask;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class FaceMaskBlendFilter extends GlShaderProgram {
    /**
     * Both default to the whole unit square, size 1x1 centered at 0.5, 0.5; FaceMaskRenderer sets
     * them from a normalized face rectangle.
     */
    public float[] sizeValue = {1.0f, 1.0f};
    public float[] centerPoint = {0.5f, 0.5f};

    public FaceMaskBlendFilter() {
        super(tmpPath("a742bdff8fb0e7537fca4d337b97acbe"), tmpPath("dcd3e64fdaeb2d166d0751aef40f68a5"), true);
    }

    /**
     * Textures go to units 0–5 under the shader's sampler names; the first parameter lands on unit
     * 5 as inputImageTexture6, and the rest fill units 0–4 in order. The output is cleared to
     * transparent black before a four-vertex strip of 2-float positions with an 8-byte stride is
     * drawn.
     */
    public void drawBlend(int maskTexture, int inputTexture, int detailTexture, int baseTexture, int gaussianTexture, int diffTexture) {
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", inputTexture, 0);
        bindTexture("inputImageTexture2", detailTexture, 1);
        bindTexture("inputImageTexture3", baseTexture, 2);
        bindTexture("inputImageTexture4", gaussianTexture, 3);
        bindTexture("inputImageTexture5", diffTexture, 4);
        bindTexture("inputImageTexture6", maskTexture, 5);
        setUniform("size", "2f", sizeValue);
        setUniform("center", "2f", centerPoint);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glUseProgram(0);
    }

    /**
     * Arrays shorter than two are ignored; values are copied, so later changes to the caller's
     * array have no effect.
     */
    public void setCenter(float[] center) {
        if (center.length >= 2) {
            centerPoint[0] = center[0];
            centerPoint[1] = center[1];
        }
    }

    public void setSize(float[] size) {
        if (size.length >= 2) {
            sizeValue[0] = size[0];
            sizeValue[1] = size[1];
        }
    }
}
