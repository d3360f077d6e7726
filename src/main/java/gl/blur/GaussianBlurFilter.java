/*
 * Computes normalised Gaussian weights for offsets 0 through radius and feeds them, with the
 * textures and steps, into a WeightedBlurProgram: a horizontal pass into middleTexture, then a
 * vertical pass into outputTexture. The weight array and the last radius and sigma are static, so
 * all instances share one kernel. It is recomputed whenever a filter's radius or sigma differs
 * from the last one used.
 */
package gl.blur;

import app.gl.model.Framebuffer;
import app.gl.model.GlTexture;
import app.util.Assertions;

/**
 * 高斯模糊滤镜，先水平后垂直两遍加权模糊
 * Gaussian Blurring
 *
 */
public class GaussianBlurFilter {
    /** 纹理 **/
    public GlTexture inputTexture;
    public GlTexture middleTexture;
    public GlTexture outputTexture;
    /** 标准差 **/
    public float sigma;
    public final WeightedBlurProgram pass = new WeightedBlurProgram();
    public static final float[] kernelWeights = new float[33];
    /** 半径 **/
    public int radius;
    public float stepX;
    public float stepY;

    /** 上次计算权重时的半径 **/
    public static int cachedRadius = -1;
    /** 上次计算权重时的标准差 **/
    private static float cachedSigma = -1f;

    public void release() {
        pass.release();
    }


    public GaussianBlurFilter() {
    }

    public void apply() {
        // Radius must be 0 to 32 so that radius+1 weights fit the 33-slot array, and sigma must be
        // positive so the density is defined.
        Assertions.assertTrue(-1 < radius && radius < 33);
        Assertions.assertTrue(sigma > 0);

        // Weights are recomputed only when the radius or sigma differs from the last computation.
        if (cachedRadius != this.radius || cachedSigma != this.sigma) {
            {
                float sum = 0f;
                int i = 0;
                for (i = 0; i < radius + 1; i++) {
                    // This is the normal density at offset i; sigma 1 gives 0.3989 at i=0 and
                    // 0.2420 at i=1.
                    float index = (float) ((1d / Math.sqrt(2d * Math.PI * Math.pow(sigma, 2))) * Math.exp(-(Math.pow(i, 2) / (2d * Math.pow(sigma, 2)))));
                    kernelWeights[i] = index;

                    if (i == 0) {
                        sum += index;
                    }
                    else {
                        // Nonzero offsets lie on both sides of the centre, so they count twice:
                        // radius 1 and sigma 1 give a sum of 0.3989+2*0.2420 = 0.8829.
                        sum += 2d * index;
                    }
                }

                //归一化
                for (i = 0; i < radius + 1; i++) {
                    // After this the centre plus twice each side sums to 1; the example weights
                    // become 0.4518 and 0.2741.
                    kernelWeights[i] /= sum;
                }
            }

            cachedRadius = radius;
            cachedSigma = sigma;
        }

        Framebuffer framebuffer = new Framebuffer();
        framebuffer.bind();

        //第一遍，水平
        pass.radius = radius;
        pass.weights = kernelWeights;
        pass.inputTexture = inputTexture;
        pass.outputTexture = middleTexture;
        {
            float c = 1.0f;
            pass.stepX = stepX > 0 ? stepX : c * (1f / inputTexture.getWidth());
            pass.stepY = 0;
        }

        pass.draw();

        //第二遍，垂直
        pass.inputTexture = middleTexture;
        pass.outputTexture = outputTexture;
        pass.stepX = 0;
        {
            float c = 1.0f;
            pass.stepY = stepY > 0 ? stepY : c * (1f / inputTexture.getHeight());
        }
        pass.draw();

        framebuffer.unbind();
        framebuffer.delete();
    }



}
