/*
 * Applies a round's body even and smooth settings, read from the RoundPool singleton by
 * roundIndex, to each frame on the GL thread. process retains the input and may build a cached
 * skin-masked texture from the detected portrait's skin image. It then chains up to four passes
 * (auto even, manual even, auto smooth, manual smooth), where each pass releases the previous
 * texture and hands its output on, and it ends with applyEdgeEffect. The renderers and the texture
 * pool come from ensureRenderers, which runs through setRoundIndexAndResetAsync, and process uses
 * them without null checks once a round with settings is found. onRelease frees them all and
 * clears the manual indices.
 */
package app.filter.round;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;

import com.weltetec.xt.bean.Portrait;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundSmoothBodyInfo;
import com.weltetec.xt.util.BitmapUtil;

import app.beauty.effect.DirectionalBlurFilter;
import app.beauty.face2.BlendFilter;
import app.filter.face.FaceEffectRenderer;
import app.filter.face.FacePipeline;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.effect2.Bounds;
import app.gl.effect2.MaskFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import filter.skin.DualTextureSkinFilter;
import filter.skin.SingleTextureSkinFilter;

public class BodySmoothNode extends BaseFilter {

    public ShowFilter beautyRender;

    public BlendFilter edgeRender;
    public MaskFilter maskRender;
    public DirectionalBlurFilter sharpenRender;

    public FacePipeline filterRender;

    public DualTextureSkinFilter tintRender;
    public SingleTextureSkinFilter evenRender;
    public ShowFilter faceRender;

    /**
     * Skin-masked texture kept across frames at the last output size. process rebuilds it when it
     * is missing, invalid or a different size, and the auto passes and applyEdgeEffect read it.
     */
    public GlTexture smoothedTexture;

    public FaceEffectRenderer smoothRender;

    /**
     * Solid black texture cached at the size applyEdgeEffect last ran with.
     */
    public GlTexture maskTexture;
    /**
     * Portrait skin image uploaded by getSkinTexture and kept until onRelease. Once it is set,
     * later calls return it as is.
     */
    public GlTexture skinTexture;
    /**
     * Pool taken from the renderer in ensureRenderers. Every intermediate texture in this class is
     * created and bound as output through it.
     */
    public TextureManager shaderPool;
    
    /**
     * Mode flags for applyEdgeEffect. The private setters switch the other flag off when one is
     * enabled, but both may be false.
     */
    public boolean autoEvenEnabled;
    public boolean autoSmoothEnabled;

    /**
     * Texture ids used by the manual passes in process. A value of -1 skips that pass.
     */
    public int manualSmoothIndex = -1;
    public int manualEvenIndex = -1;
    /**
     * Index into RoundPool. A negative value makes process return the input unchanged.
     */
    public int roundIndex = -1;
    
    public BodySmoothNode(RenderContext renderHost) {
        super(renderHost);
    }
    
    private void setRoundIndex(int roundIndex) {
        this.roundIndex = roundIndex;
    }
    
    /**
     * Creates any missing renderers and fetches the pool before storing the index. This runs on
     * the GL thread through setRoundIndexAndResetAsync.
     */
    private void resetAndSetRoundIndex(int roundIndex) {
        ensureRenderers();
        this.roundIndex = roundIndex;
    }
    
    /**
     * Enabling auto even turns auto smooth off so that applyEdgeEffect picks a single tint.
     * Disabling it leaves the other flag as it is.
     */
    private void setAutoEvenEnabled(boolean enabled) {
        this.autoEvenEnabled = enabled;
        if (enabled) {
            this.autoSmoothEnabled = false; 
        }
    }
    
    private void setAutoSmoothEnabled(boolean enabled) {
        this.autoSmoothEnabled = enabled;
        if (enabled) {
            this.autoEvenEnabled = false; 
        }
    }

    @Override
    public GlTexture process(GlTexture input, int dstW, int dstH) {
        // The input is retained here, so every return hands back a reference that the caller must
        // release, whether or not any pass runs.
        GlTexture glTexture = input.retain();
        GlTexture tex = null;
        if (roundIndex < 0) {
            return glTexture;
        }
        RoundSmoothBodyInfo roundSmoothBodyInfo = RoundPool.getInstance().getRoundSmoothBodyInfo(roundIndex);
        if (roundSmoothBodyInfo == null) {
            return glTexture;
        }

        // Rebuild the skin-masked texture when it is missing or the size changed.
        if ((roundSmoothBodyInfo.autoEvenIntensity > 0.0f || roundSmoothBodyInfo.autoSmoothIntensity > 0.0f)
                && (smoothedTexture == null || smoothedTexture.id() < 0
                || smoothedTexture.width() != dstW || smoothedTexture.height() != dstH)) {
            // The stale texture is released first. If no skin texture can be loaded,
            // smoothedTexture stays null and the auto passes and the edge effect are skipped for
            // this frame. The rebuild is then tried again on the next frame.
            if (smoothedTexture != null) {
                smoothedTexture.release();
                smoothedTexture = null;
            }
            GlTexture skinTexture = getSkinTexture();
            if (skinTexture != null && skinTexture.id() >= 0) {
                // With a temporary texture bound as output, evenRender is given the input. With
                // smoothedTexture bound, tintRender then takes the temporary and the skin texture.
                // The temporary is released after that.
                GlTexture evenTexture = shaderPool.createTextureSized(dstW, dstH);
                shaderPool.bindOutput(evenTexture);
                evenRender.setTexture(input.id());
                shaderPool.unbindFramebuffer();
                smoothedTexture = shaderPool.createTextureSized(dstW, dstH);
                shaderPool.bindOutput(smoothedTexture);
                tintRender.setTextures(evenTexture.id(), skinTexture.id());
                shaderPool.unbindFramebuffer();
                evenTexture.release();
                // The masked result replaces smoothedTexture and the unmasked texture is released.
                // The color -1 is opaque white in ARGB and is passed with inverse set.
                tex = blendWithMask(smoothedTexture, smoothedTexture, -1, true, dstW, dstH);
                smoothedTexture.release();
                smoothedTexture = tex;
            }
        }

        // cur always holds exactly one reference owned by this method. Each pass creates next,
        // releases cur and moves on, so the first pass that runs drops the input's retained
        // reference.
        GlTexture cur = glTexture;
        GlTexture next;
        if (roundSmoothBodyInfo.autoEvenIntensity > 0.0f && smoothedTexture != null && smoothedTexture.id() >= 0) {
            // filterRender yields a raw texture id. beautyRender draws that id into a pooled
            // GlTexture, so the chain keeps handling GlTexture references with the same release
            // rules.
            int processEven = filterRender.render(cur.id(), smoothedTexture.id(), dstW, dstH, roundSmoothBodyInfo.autoEvenIntensity);
            next = shaderPool.createTextureSized(dstW, dstH);
            shaderPool.bindOutput(next);
            beautyRender.draw(processEven, null, null);
            shaderPool.unbindFramebuffer();
            cur.release();
            cur = next;
        }

        // Works like the auto even pass but uses the manualEvenIndex texture and the manual
        // intensity. When both passes are active it runs on top of the auto result.
        if (roundSmoothBodyInfo.manualEvenIntensity > 0.0f && manualEvenIndex != -1) {
            int processEven = filterRender.render(cur.id(), manualEvenIndex, dstW, dstH, roundSmoothBodyInfo.manualEvenIntensity);
            next = shaderPool.createTextureSized(dstW, dstH);
            shaderPool.bindOutput(next);
            beautyRender.draw(processEven, null, null);
            shaderPool.unbindFramebuffer();
            cur.release();
            cur = next;
        }

        if (roundSmoothBodyInfo.autoSmoothIntensity > 0.0f && smoothedTexture != null && smoothedTexture.id() >= 0) {
            smoothRender.setFramePool(shaderPool);
            // The smoothing renderer is sized to half the output, so 1080x1920 gives 540x960.
            smoothRender.setSize(dstW / 2f, dstH / 2f);
            // The auto smooth intensity is scaled to 60 percent, so 0.5 becomes 0.3. The manual
            // pass below uses its intensity unscaled.
            next = smoothRender.process(cur, smoothedTexture.id(), dstW, dstH, roundSmoothBodyInfo.autoSmoothIntensity * 0.6f);
            cur.release();
            cur = next;
        }

        if (roundSmoothBodyInfo.manualSmoothIntensity > 0.0f && manualSmoothIndex != -1) {
            smoothRender.setFramePool(shaderPool);
            smoothRender.setSize(dstW / 2f, dstH / 2f);
            next = smoothRender.process(cur, manualSmoothIndex, dstW, dstH, roundSmoothBodyInfo.manualSmoothIntensity);
            cur.release();
            cur = next;
        }

        // applyEdgeEffect returns its own reference even when it does nothing, so cur is released
        // afterwards in every case.
        tex = applyEdgeEffect(cur, roundSmoothBodyInfo, dstW, dstH);
        cur.release();
        return tex;
    }

    @Override
    public void setSize(int width, int height, int viewWidth, int viewHeight) {
        // Only filterRender is resized, and only once ensureRenderers has created it.
        super.setSize(width, height, viewWidth, viewHeight);
        if (filterRender != null) {
            filterRender.resize(width, height);
        }
    }

    @Override
    public void onRelease() {
        // Releases every renderer and cached texture and nulls each field, so that ensureRenderers
        // can build them again. roundIndex is kept, while the manual indices are reset.
        super.onRelease();
        if (filterRender != null) {
            filterRender.release();
            filterRender = null;
        }
        if (beautyRender != null) {
            beautyRender.release();
            beautyRender = null;
        }

        if (smoothRender != null) {
            smoothRender.release();
            smoothRender = null;
        }

        if (evenRender != null) {
            evenRender.release();
            evenRender = null;
        }
        if (tintRender != null) {
            tintRender.release();
            tintRender = null;
        }
        if (skinTexture != null) {
            skinTexture.release();
            skinTexture = null;
        }
        if (maskRender != null) {
            maskRender.release();
            maskRender = null;
        }
        if (faceRender != null) {
            faceRender.release();
            faceRender = null;
        }
        if (sharpenRender != null) {
            sharpenRender.release();
            sharpenRender = null;
        }
        if (edgeRender != null) {
            edgeRender.release();
            edgeRender = null;
        }

        if (maskTexture != null) {
            maskTexture.release();
            maskTexture = null;
        }

        if (smoothedTexture != null) {
            smoothedTexture.release();
            smoothedTexture = null;
        }

        // The pool is released last, after the textures that came from it.
        if (shaderPool != null) {
            shaderPool.release();
            shaderPool = null;
        }

        manualSmoothIndex = -1;
        manualEvenIndex = -1;

    }

    public void setRoundIndexAsync(int roundIndex) {
        // Unlike setRoundIndexAndResetAsync, this posts to the worker and does not create
        // renderers.
        postToWorker(() -> setRoundIndex(roundIndex));
    }

    public void setRoundIndexAndResetAsync(int roundIndex) {
        postToGlThread(() -> resetAndSetRoundIndex(roundIndex));
    }

    /**
     * These setters write the field directly instead of posting to a thread as the other setters
     * do.
     */
    public void setManualEvenIndex(int index) {
        manualEvenIndex = index;
    }

    public void setManualSmoothIndex(int index) {
        manualSmoothIndex = index;
    }
    
    public void setAutoEvenEnabledAsync(boolean enabled) {
        postToGlThread(() -> setAutoEvenEnabled(enabled));
    }
    
    public void setAutoSmoothEnabledAsync(boolean enabled) {
        postToGlThread(() -> setAutoSmoothEnabled(enabled));
    }

    /**
     * Draws maskRender's combination of the two textures, using the given color and inverse flag,
     * into a new pooled texture that the caller owns. The input textures are not released.
     */
    public final GlTexture blendWithMask(GlTexture original, GlTexture blended, int maskColor,
                                         boolean inverse, int width, int height) {
        GlTexture result = shaderPool.createTextureSized(width, height);
        shaderPool.bindOutput(result);
        maskRender.apply(original.id(), blended.id(), maskColor, inverse);
        shaderPool.unbindFramebuffer();
        return result;
    }

    /**
     * Clamps the longer side to 720 pixels before blurring. For example, 1080x1920 gives scale
     * 0.375 and a 405x720 result, while smaller inputs keep their size. The returned texture has
     * the scaled size.
     */
    public final GlTexture applySharpen(GlTexture original, int width, int height, float intensity) {
        float scale = 1.0f;
        final int maxSize = 720;
        float max = Math.max(width, height);
        if (max > maxSize) {
            scale = maxSize / max;
        }

        int scaledWidth = (int)(width * scale);
        int scaledHeight = (int)(height * scale);

        // Two separable passes: vertical, then horizontal.
        GlTexture intermediate = shaderPool.createTextureSized(scaledWidth, scaledHeight);
        GlTexture result = shaderPool.createTextureSized(scaledWidth, scaledHeight);
        shaderPool.bindOutput(intermediate);
        // The step is intensity over the scaled dimension, so 1.3 at a height of 720 gives about
        // 0.0018.
        sharpenRender.applyBlurPass(original.id(), 0, intensity / scaledHeight);
        shaderPool.unbindFramebuffer();
        shaderPool.bindOutput(result);
        sharpenRender.applyBlurPass(intermediate.id(), intensity / scaledWidth, 0);
        shaderPool.unbindFramebuffer();
        // The intermediate is returned to the pool, so only result outlives the call.
        shaderPool.releaseTexture(intermediate);
        return result;
    }

    public final GlTexture applyEdgeEffect(GlTexture original, RoundSmoothBodyInfo info, int width, int height) {
        // result is retained so that both the early return and the final release balance against
        // one reference.
        GlTexture result = original.retain();
        // The effect needs both the mode flag and a positive intensity for that mode. Otherwise
        // the input is returned retained. The same happens while smoothedTexture is unavailable.
        boolean autoSmoothEnabled = this.autoSmoothEnabled && info.autoSmoothIntensity > 0;
        boolean autoEvenEnabled = this.autoEvenEnabled && info.autoEvenIntensity > 0;
        if ((!autoSmoothEnabled && !autoEvenEnabled) || smoothedTexture == null || smoothedTexture.id() < 0) {
            return result;
        }

        // Solid black texture of the current size used as the blend base.
        if (maskTexture == null || maskTexture.id() < 0
                || maskTexture.width() != width || maskTexture.height() != height) {
            if (maskTexture != null) {
                maskTexture.release();
            }
            // The black texture is rebuilt only when it is invalid or the size changes. The bitmap
            // is recycled once it has been uploaded.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLACK);
            maskTexture = GlTexture.wrap(GlUtil.loadBitmap(bitmap), width, height);
            BitmapUtil.recycleBitmap(bitmap);
        }

        GlTexture skinMask;
        // Auto smooth takes precedence when both local flags are true. Each mode passes its own
        // ARGB tint constant.
        if (autoSmoothEnabled) {
            skinMask = blendWithMask(result, maskTexture, 0x99ff380d, true, width, height);
        } else {
            skinMask = blendWithMask(result, maskTexture, 0x99ffda57, true, width, height);
        }

        // Two mask passes run against smoothedTexture, first black and not inverted, then white
        // and inverted. The first result is released once the second exists.
        GlTexture colorChanged = blendWithMask(result, smoothedTexture, Color.BLACK, false, width, height);
        GlTexture morphChanged = blendWithMask(colorChanged, smoothedTexture, Color.WHITE, true, width, height);
        colorChanged.release();
        colorChanged = morphChanged;

        // faceRender copies the masked image into a new texture, which is then sharpened with
        // intensity 1.3. The sharpened texture is smaller than width by height whenever the longer
        // side exceeds 720.
        GlTexture sharpedMask = shaderPool.createTextureSized(width, height);
        shaderPool.bindOutput(sharpedMask);
        faceRender.draw(colorChanged.id(), null, null);
        shaderPool.unbindFramebuffer();
        morphChanged = applySharpen(sharpedMask, width, height, 1.3f);
        sharpedMask.release();
        
        GlTexture temp = shaderPool.createTextureSized(width, height);
        shaderPool.bindOutput(temp);
        // edgeRender combines the tint mask, the input and the sharpened texture into temp at full
        // size. All intermediates and the retained input are then released, so temp is the only
        // reference returned.
        edgeRender.drawBlendFlag(skinMask.id(), result.id(), morphChanged.id(), 1f, true);
        shaderPool.unbindFramebuffer();
        colorChanged.release();
        skinMask.release();
        morphChanged.release();
        result.release();
        return temp;
    }

    /**
     * Loads and caches the skin image of the portrait at DetectData.currentIndex. It returns null
     * when there is no portrait, no path, or the file does not decode.
     */
    public final GlTexture getSkinTexture() {
        if (skinTexture != null) {
            return skinTexture;
        }
        Portrait portrait = DetectData.portraits.get(DetectData.currentIndex);
        if (portrait == null || TextUtils.isEmpty(portrait.skinPath)) {
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(portrait.skinPath);
        if (bitmap == null) {
            return null;
        }
        // The size is read before the bitmap is recycled. The raw texture is drawn through
        // beautyRender with a vertical flip into a pooled texture and then deleted.
        int rawW = bitmap.getWidth();
        int rawH = bitmap.getHeight();
        int rawTex = GlUtil.loadTexture(bitmap);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        skinTexture = shaderPool.createTextureSized(rawW, rawH);
        shaderPool.bindOutput(skinTexture);
        beautyRender.draw(rawTex, GlUtil.flipYMatrix, null);
        shaderPool.unbindFramebuffer();
        GlUtil.deleteTexture(rawTex);
        return skinTexture;
    }

    /**
     * Creates each missing renderer once. shaderPool is fetched from the renderer again on every
     * call.
     */
    public final void ensureRenderers() {
        if (beautyRender == null) {
            beautyRender = new ShowFilter();
        }
        if (filterRender == null) {
            // Sized from the current input. Later size changes go through setSize.
            Bounds bounds = new Bounds();
            bounds.x = inWidth;
            bounds.y = inHeight;
            bounds.width = inWidth;
            bounds.height = inHeight;
            filterRender = new FacePipeline(bounds);
        }
        if (smoothRender == null) {
            smoothRender = new FaceEffectRenderer();
        }
        if (evenRender == null) {
            evenRender = new SingleTextureSkinFilter();
        }
        if (tintRender == null) {
            tintRender = new DualTextureSkinFilter();
        }
        if (maskRender == null) {
            maskRender = new MaskFilter();
        }
        if (sharpenRender == null) {
            sharpenRender = new DirectionalBlurFilter();
        }
        if (edgeRender == null) {
            edgeRender = new BlendFilter();
        }
        if (faceRender == null) {
            faceRender = new ShowFilter();
        }
        shaderPool = renderer.getTextureManager();
    }
}
