/*
 * Produces a glow effect for a GL texture. The input is drawn through the glow-source shader into
 * a texture shrunk by the base sigma, blurred in two separable Gaussian passes, and then blended
 * over a full-size copy of the input. Callers set size, sigma, color, power and source weights,
 * then call renderBlur on a thread with a current GL context. renderBlur initializes the
 * sub-filters lazily and returns a new texture that the caller owns.
 */
package app.sticker.face2.glow;

import android.graphics.Color;
import android.opengl.GLES20;

import app.filter2.base.BaseGlFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import gl.effect.shader.GlTextureFilter;

public class BloomFilter extends GlTextureFilter {

    /**
     * Per-level tables indexed by the level that computeBlurParams picks. levelSigmas holds each
     * level's lower sigma bound, and the other tables shape that level's sample scale and radius.
     */
    public final static float[] levelScales = {2.0f, 4.5f, 8.0f, 15.5f};

    public final static float[] levelSigmas = {1.0f, 2.0f, 3.0f, 4.0f};
    public final static int[] levelSizes = {15, 15, 15, 15};
    public final static float[] levelOffsets = {3.0f, 4.0f, 5.0f, 6.0f};
    public final static float[] levelSlopes = {3.0f, 4.0f, 5.0f, 5.0f};

    public float blurRadius;
    public float sigma;
    /**
     * Every blur pass uses the same sigma, max(sigma, 3) times passDecay. It is not compounded
     * from pass to pass.
     */
    public final float passDecay = 0.9f;
    public final int passCount = 2;

    public int stepX;
    public int stepY;

    public boolean useSecondPass = false;

    public float width;
    public float height;

    public GlowSourceFilter glowSource = new GlowSourceFilter();
    public GlowBlendFilter glowBlend = new GlowBlendFilter();
    public GaussianBlurFilter gaussianBlur = new GaussianBlurFilter();
    public BaseGlFilter filterOutput = new BaseGlFilter();

    @Override
    public void release() {
        super.release();
        releaseResources();
    }

    /**
     * Acts only while filterOutput is non-null. Every sub-filter is nulled here, so a second call
     * does nothing.
     */
    public void releaseResources() {
        if(filterOutput != null) {
            glowSource.destroy(); glowSource = null;
            glowBlend.destroy(); glowBlend = null;
            gaussianBlur.release(); gaussianBlur = null;
            filterOutput.destroy(); filterOutput = null;
        }
    }

    public final void clearFrame() {
        clearColor(0, 0, 0, 0);
    }

    public final void clearColor(float r, float g, float b, float a) {
        GLES20.glClearColor(r, g, b, a);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * The blur pair has its own initialized flag, which its release clears, so init runs once
     * until it is released.
     */
    public void initAll() {
        glowSource.ensureInitialized();
        glowBlend.ensureInitialized();

        if(!gaussianBlur.initialized) {
            gaussianBlur.init();
        }

        filterOutput.ensureInitialized();
    }

    /**
     * Picks the highest level whose lower sigma is strictly below sigma, or level 0 if none is,
     * then sets stepX, stepY and blurRadius. Example with 1080x1920 and sigma 2.5: the level is 1;
     * the scale is max(min(1920*4.5*0.001, 540), 0.5) = 8.64; stepX = round(125) = 125 and stepY =
     * round(222.2) = 222; blurRadius = 4 + 0.5*4 = 6.
     */
    public final void computeBlurParams() {
        // 标准差
        float s = this.sigma;
        // 模糊分级
        int level = 0;
        for (int i = 3; i >= 0; i--) {
            if(levelSigmas[i] < s) {
                level = i;
                break;
            }
        }

        // 采样比例
        float actualScaleOfLevel = Math.max(Math.min(Math.max(width, height) * levelScales[level] * 0.001f, Math.min(width, height) * 0.5f), 0.5f);

        // 采样步长
        stepX = Math.round(width / actualScaleOfLevel);
        stepY = Math.round(height / actualScaleOfLevel);

        // 采样半径
        float fixSigma = s - levelSigmas[level];
        blurRadius = levelOffsets[level] + fixSigma * levelSlopes[level];
    }

    public GlTexture renderBlur(int textureId, TextureManager textureManager) {
        initAll();
        computeBlurParams();

        // The presample size is the frame size divided by sigma. For example, 1080x1920 at sigma
        // 2.5 gives 432x768.
        int targetWidth = (int) (width / sigma);
        int targetHeight = (int) (height / sigma);

        // 采样预处理
        GlTexture presampledTexture = textureManager.createTextureSized(targetWidth, targetHeight);
        textureManager.bindOutput(presampledTexture);

        clearFrame();
        glowSource.onOutputSizeChanged(targetWidth, targetHeight);
        glowSource.onDraw(textureId, GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
        textureManager.unbindFramebuffer();

        // 模糊处理
        GlTexture blurredTexture = presampledTexture;
        float sigmaBlur = Math.max(this.sigma, 3.0f);
        for(int count = 0; count < passCount; count++) {
            gaussianBlur.setSigma(sigmaBlur * passDecay);
            GlTexture result = gaussianBlur.blur(blurredTexture.getTextureId(), targetWidth, targetHeight, textureManager);
            // Each pass recycles its input, including the presample texture on the first pass, so
            // only the last result stays alive.
            blurredTexture.recycle();
            blurredTexture = result;
        }
        targetWidth = (int) width;
        targetHeight = (int) height;

        // source holds a full-size copy of the input drawn by filterOutput. It becomes the blend's
        // second texture, while the blurred glow is the main input.
        GlTexture output = textureManager.createTextureSized(targetWidth, targetHeight);
        GlTexture source = textureManager.createTextureSized(targetWidth, targetHeight);

        // 源过滤
        textureManager.bindOutput(source);
        clearFrame();
        filterOutput.onOutputSizeChanged(targetWidth, targetHeight);
        filterOutput.onDraw(textureId, GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
        textureManager.unbindFramebuffer();

        // 发光混合
        if(useSecondPass) {
            textureManager.bindOutput(output);
            clearFrame();
            glowBlend.onOutputSizeChanged(targetWidth, targetHeight);
            glowBlend.setSecondTexture(source.getTextureId());
            glowBlend.onDraw(blurredTexture.getTextureId(), GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            textureManager.unbindFramebuffer();
        } else {
            textureManager.bindOutput(output);
            clearFrame();
            glowBlend.onOutputSizeChanged(targetWidth, targetHeight);
            glowBlend.setSecondTexture(source.getTextureId());
            glowBlend.onDraw(blurredTexture.getTextureId(), GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            textureManager.unbindFramebuffer();
        }

        // output is not recycled here because ownership passes to the caller.
        blurredTexture.recycle();
        source.recycle();

        return output;
    }

    /**
     * Mode 0 keeps alpha, and any other value clears it.
     */
    public void setReserveAlphaMode(int mode) {
        glowBlend.setReserveAlpha(mode == 0);
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for strings it cannot parse, such as ones
     * that are not #RRGGBB or #AARRGGBB.
     */
    public void setColor(String colorHexStr) {
        glowBlend.setColor(Color.parseColor(colorHexStr));
    }

    public void setPower(float power) {
        glowBlend.setPower(power);
    }

    public void setBaseSigma(float sigma) {
        this.sigma = sigma;
    }

    public void setSourceTa(final float ta) {
        glowSource.setTaWeight(ta);
    }

    public void setSourceTi(final float ti) {
        glowSource.setTiWeight(ti);
    }

}
