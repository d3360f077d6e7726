/*
 * Chains several passes into one effect. First a smoothing pass runs on a downscaled canvas, then
 * that result gets an optional two-round Gaussian blur. Next a blend pass draws the original input
 * with the smoothed texture as its second texture, and a color adjustment runs on the blended
 * image. applyParams only stores values in fields, and drawWithSize copies them into the
 * sub-filters just before each pass. Sub-filters are built in the constructor, set up in onInit
 * and released and nulled in onDestroy. Intermediate textures come from the given TextureManager
 * and are released before the final one is returned.
 */
package app.editor.core.gl.effect.filter.composite;

import android.opengl.GLES20;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import gl.effect.BaseEffect;
import gl.effect.EffectParams;
import app.sticker.face2.glow.GaussianBlurFilter;

import java.nio.FloatBuffer;

public class CompositeFilter extends BaseEffect {

    /**
     * 平滑参数
     */
    public float threshold = 1;
    public float smooth = 1;
    public boolean invert = false;

    /**
     * 模糊参数
     */
    public float blurSize = 0.0f;

    /**
     * 色彩调节的颜色
     */
    public int color = 0xff000000;
    /**
     * 融合颜色
     */
    public int blendColor = 0xffff0000;

    /**
     * 融合强度
     */
    public float strength = 1;

    /**
     * 融合
     */
    public float blendIns = 0.0f;

    /**
     * 色彩调节
     */
    public float gamma = 1.0f;
    public float brightness = 0.0f;
    public float colorAlpha = 0.0f;

    /**
     * 平滑子滤镜
     */
    public SmoothFilter smoothFilter;

    /**
     * 融合子滤镜
     */
    public BlendFilter blendFilter;

    /**
     * 色彩调节子滤镜
     */
    public ColorAdjustFilter colorFilter;

    public GaussianBlurFilter blurFilter;

    public CompositeFilter() {
        smoothFilter = new SmoothFilter();
        blendFilter = new BlendFilter();
        colorFilter = new ColorAdjustFilter();
        blurFilter = new GaussianBlurFilter();
    }

    @Override
    public void applyParams(EffectParams params) {
        super.applyParams(params);
        // Keys missing from params leave the field as it was, so earlier values persist across
        // calls.
        if (params.contains("smooth")) {
            smooth = params.getFloat("smooth");
        }

        if (params.contains("threshold")) {
            threshold = params.getFloat("threshold");
        }

        if (params.contains("invert")) {
            // Only the integer 1 turns inversion on; any other value turns it off.
            invert = params.getInt("invert") == 1;
        }

        if (params.contains("blurSize")) {
            blurSize = params.getFloat("blurSize");
        }

        if (params.contains("strength")) {
            strength = params.getFloat("strength");
        }

        if (params.contains("color")) {
            color = params.getInt("color");
        }

        if (params.contains("blendIns")) {
            blendIns = params.getFloat("blendIns");
        }

        if (params.contains("gamma")) {
            gamma = params.getFloat("gamma");
        }

        if (params.contains("brightness")) {
            // The incoming value is shifted down by 1, so a parameter of 1.0 gives brightness 0
            // (the default) and 1.5 gives 0.5.
            brightness = params.getFloat("brightness") - 1.0f;
        }

        if (params.contains("colorAlpha")) {
            colorAlpha = params.getFloat("colorAlpha");
        }

        if (params.contains("blendColor")) {
            blendColor = params.getInt("blendColor");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each sub-filter is nulled after release, so a second onDestroy finds null and frees
        // nothing twice.
        if (smoothFilter != null) {
            smoothFilter.destroy();
            smoothFilter = null;
        }

        if (blendFilter != null) {
            blendFilter.destroy();
            blendFilter = null;
        }

        if (colorFilter != null) {
            colorFilter.destroy();
            colorFilter = null;
        }

        if (blurFilter != null) {
            blurFilter.release();
            blurFilter = null;
        }
    }


    @Override
    public int draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // This effect needs a TextureManager for its intermediate targets, so the plain draw path
        // is refused and callers must use drawWithSize.
        throw new IllegalStateException("不应该调用这个方法来绘制");
    }

    @Override
    public void onInit() {
        super.onInit();
        // The sub-filters and the blur are only initialized here, so drawWithSize must not run
        // before onInit.
        smoothFilter.initFilter();
        blendFilter.initFilter();
        colorFilter.initFilter();

        blurFilter.init();
    }

    @Override
    public GlTexture drawWithSize(TextureManager manager, int textureId, int srcWidth, int srcHeight, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        final float canvasW = this.width;
        final float canvasH = this.height;

        // The smooth pass runs at canvas size divided by blurSize + 1, truncated. With blurSize 0
        // it is full size; with blurSize 2, a 1080x1920 canvas gives a 360x640 texture.
        float radius = blurSize + 1;
        final int smoothTexW = (int)(canvasW / radius);
        final int smoothTexH = (int)(canvasH / radius);

        GlTexture smoothTexture = manager.createTextureSized(smoothTexW, smoothTexH);
        manager.bindOutput(smoothTexture);
        clearScreen();
        smoothFilter.onSizeChanged(smoothTexW, smoothTexH);
        smoothFilter.setThreshold(threshold);
        smoothFilter.setInvert(invert);
        smoothFilter.setSmoothing(smooth);
        smoothFilter.draw(textureId, vertexBuffer, textureBuffer);
        manager.unbindFramebuffer();


        if (blurSize > 0.0f) {
            // Sigma follows the downscale factor with a floor of 3 and is then scaled by 0.9.
            // blurSize 2 gives radius 3 and a sigma of 2.7; blurSize 5 gives radius 6 and a sigma
            // of 5.4.
            float sigma = radius;
            if (sigma < 3) {
                sigma = 3;
            }

            // 对平滑结果做两次高斯模糊
            final int execNum = 2;
            // Each round blurs the previous result into a new texture and releases the old one, so
            // only the latest smooth texture stays alive.
            for (int i = 0; i < execNum; ++i) {
                blurFilter.setSigma(sigma * 0.9f);
                GlTexture tex = blurFilter.blur(smoothTexture.getTextureId(), smoothTexW, smoothTexH, manager);
                smoothTexture.release();
                smoothTexture = tex;
            }
        }

        // The blend and color passes run at full canvas size, with the smaller smooth texture
        // sampled as the blend filter's second texture.
        GlTexture blendTexture = manager.createTextureSized(width, height);
        manager.bindOutput(blendTexture);
        clearScreen();
        blendFilter.onSizeChanged(width, height);
        blendFilter.setBlendTexture(smoothTexture.getTextureId());
        blendFilter.setBlendIns(blendIns);
        blendFilter.setStrength(strength);
        blendFilter.setBlendColor(blendColor);
        blendFilter.draw(textureId, vertexBuffer, textureBuffer);
        manager.unbindFramebuffer();



        GlTexture finallyTexture = manager.createTextureSized(width, height);
        manager.bindOutput(finallyTexture);
        colorFilter.onSizeChanged(width, height);
        colorFilter.setBrightness(brightness);
        colorFilter.setGamma(gamma);
        colorFilter.setColorAlpha(colorAlpha);
        colorFilter.setColor(color);
        colorFilter.draw(blendTexture.getTextureId(), vertexBuffer, textureBuffer);
        manager.unbindFramebuffer();

        // Both intermediates are released here; the returned texture belongs to the caller, who
        // must release it.
        smoothTexture.release();
        blendTexture.release();
        return finallyTexture;
    }

    /**
     * Clears to transparent black so each output target starts empty before a pass draws into it.
     */
    public final void clearScreen() {
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
