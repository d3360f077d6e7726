/*
 * Runs one Gaussian blur pass along the step direction given by the caller. Weights for offsets 0
 * to radius are computed once in the constructor from radius and sigma. After changing radius or
 * sigma, computeWeights must be called again, or the old weights are uploaded.
 */
package app.beauty.effect;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class GaussianBlurFilter extends GlShaderProgram {
    public int radius = 1;
    public float sigma = 2.0f;
    /**
     * Holds 17 entries, so radius can be at most 16. Entries past radius stay 0.
     */
    public final float[] weights = new float[17];

    public GaussianBlurFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                GlShaderProgram.tmpPath("c6a3a116afc01b2c7605fc894bbc7905"),
                true);
        computeWeights();
    }

    public void applyGaussianPass(int sourceTexture, float xStep, float yStep) {
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", sourceTexture, 0);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "oneStep"), xStep, yStep);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "blurRadius"), radius);
        // All 17 weights are uploaded whatever the radius.
        GLES20.glUniform1fv(GLES20.glGetUniformLocation(program, "weights"), 17, weights, 0);
        draw();
    }

    // Gaussian weights for offsets 0..radius, normalized so the symmetric kernel sums to 1.
    public final void computeWeights() {
        float sum = 0.0f;
        for (int i = 0; i < radius + 1; i++) {
            float weight = (float) (1.0d / Math.sqrt(Math.pow(sigma, 2.0d) * 6.283185307179586d) * Math.exp(-Math.pow(i, 2.0d) / (Math.pow(sigma, 2.0d) * 2.0d)));
            weights[i] = weight;
            if (i == 0) {
                sum += weight;
            } else {
                // Weights at nonzero offsets count twice because the kernel uses both +i and -i.
                sum = (float) (sum + (weight * 2.0d));
            }
        }
        for (int j = 0; j < radius + 1; j++) {
            weights[j] = weights[j] / sum;
        }
    }
}
