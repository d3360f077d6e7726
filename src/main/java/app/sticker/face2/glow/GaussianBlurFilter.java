/*
 * Runs a separable Gaussian blur. A vertical pass draws the input into one new texture, and a
 * horizontal pass then draws that texture into a second one, which is returned. Both passes share
 * one sigma and the output size. init must come before blur, and release drops both passes.
 */
package app.sticker.face2.glow;

import android.util.Log;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public class GaussianBlurFilter {

    public GaussianVerticalFilter verticalBlur = new GaussianVerticalFilter();
    public GaussianHorizontalFilter horizontalBlur = new GaussianHorizontalFilter();

    public boolean initialized;

    public GlTexture blur(int textureId, int outputWidth, int outputHeight, TextureManager textureManager) {
        verticalBlur.onOutputSizeChanged(outputWidth, outputHeight);
        horizontalBlur.onOutputSizeChanged(outputWidth, outputHeight);

        // 执行竖向模糊
        GlTexture textureV = textureManager.createTextureSized(outputWidth, outputHeight);
        textureManager.bindOutput(textureV);
        verticalBlur.onDraw(textureId, GlUtil.positionBuffer, GlUtil.textureBuffer);
        textureManager.unbindFramebuffer();

        // 执行横向模糊
        GlTexture textureH = textureManager.createTextureSized(outputWidth, outputHeight);
        textureManager.bindOutput(textureH);
        horizontalBlur.onDraw(textureV.getTextureId(), GlUtil.positionBuffer, GlUtil.textureBuffer);
        textureManager.unbindFramebuffer();

        // 释放中间纹理
        textureV.recycle();

        return textureH;
    }

    public final void init() {
        // The flag is set before the passes build their programs, and release clears it again,
        // which is what BloomFilter.initAll checks.
        initialized = true;
        verticalBlur.onInit();
        horizontalBlur.onInit();
    }

    public void release() {
        if(verticalBlur != null) {
            verticalBlur.destroy();
            verticalBlur = null;
        }
        if(horizontalBlur != null) {
            horizontalBlur.destroy();
            horizontalBlur = null;
        }

        initialized = false;
    }

    public void setSigma(float sigma) {
        // Skipped once release has nulled the passes.
        if(horizontalBlur != null && verticalBlur != null) {
            horizontalBlur.setSigma(sigma);
            verticalBlur.setSigma(sigma);
        }

        Log.e("GaussianBlurFilter", "setSigma: sigma = " + sigma);
    }

}
