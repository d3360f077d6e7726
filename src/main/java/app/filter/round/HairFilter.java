/*
 * Render pass that recolours hair. A hair mask bitmap is uploaded and resampled into maskTexture.
 * Each frame the input is optionally smoothed inside the mask, then recoloured through a chain of
 * LUT, tint, brightness and a mask-weighted blend. The active round's RoundPMHairInfo in RoundPool
 * supplies the colour bean, strength and smoothing amount. setRoundIndexAsync builds the filters
 * and framebuffer pool on the GL thread, and a bitmap must then be set so maskTexture exists;
 * until then process returns a retained copy of its input.
 */
package app.filter.round;

import app.gl.GlResources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Size;

import com.weltetec.xt.bean.PMHairBean;
import com.weltetec.xt.model.image.RoundPMHairInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.util.BitmapUtil;
import com.prilaren.utils.EncryptShaderUtil;

import app.config.PMHairManager;
import app.face.contour.PointGeometry;
import app.filter2.ShowFilter;
import app.filter2.hair.BlendFilter;
import app.filter2.hair.BrightFilter;
import app.filter2.hair.LutFilter;
import app.filter2.hair.SmoothFilter;
import app.filter2.hair.TintFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;

public class HairFilter extends BaseFilter {

    /**
     * -1 means no round selected, and process then passes the input through.
     */
    public int roundIndex = -1;

    public boolean disabled;

    /**
     * These arrays are passed to the LUT and blend shaders. updateSize writes the frame size into
     * sizeScale and into the last two slots of sizeOut, whose first two slots stay 0. Both
     * texture-coordinate rectangles keep the full 0..1 range.
     */
    public final float[] sizeScale = new float[]{0f, 0f};
    public final float[] texCoordsA = new float[]{0f, 0f, 1f, 1f};
    public final float[] texCoordsB = new float[]{0f, 0f, 1f, 1f};
    public final float[] sizeOut = new float[]{0f, 0f, 0f, 0f};

    public TextureManager frameBuffer;

    public BlendFilter blendFilter;
    public LutFilter lutFilter;
    public TintFilter tintFilter;
    public BrightFilter brightFilter;
    public ShowFilter inputFilter;
    public ShowFilter outputFilter;
    public SmoothFilter smoothFilter;

    /**
     * Resampled hair mask; while it is null, process skips all hair work.
     */
    public GlTexture maskTexture;
    /**
     * GL id of the current colour LUT, or -1 when none is loaded.
     */
    public int lutTextureId = -1;
    /**
     * Colour name whose LUT is currently loaded. applyHair compares against it so the LUT is
     * reloaded only when the colour changes.
     */
    public String usedColorName = "";

    public HairFilter(RenderContext context) {
        super(context);
    }

    /**
     * Sets the output quad to clip coordinates scaled per axis by view size over image size.
     * Example: a 1080x1920 view and a 720x1280 image give 1.5 on both axes, so the quad spans
     * -1.5..1.5. If outputFilter does not exist yet, the positions are dropped.
     */
    private void updateVertices(Size viewSize, Size imgSize) {
        float scaleX = viewSize.getWidth() / (float) imgSize.getWidth();
        float scaleY = viewSize.getHeight() / (float) imgSize.getHeight();
        float realLeft = -1f * scaleX;
        float realRight = 1f * scaleX;
        float realTop = 1f * scaleY;
        float realBottom = -1f * scaleY;
        if (outputFilter != null) {
            outputFilter.setPositions(new float[]{
                    realLeft, realBottom,
                    realRight, realBottom,
                    realLeft, realTop,
                    realRight, realTop
            });
        }
    }

    private void applyRoundIndex(int idx) {
        this.roundIndex = idx;
    }

    /**
     * Posted to the worker and only updates the index; unlike setRoundIndexAsync it creates no
     * filters.
     */
    public void setRoundIndex(final int roundIndex) {
        postToWorker(() -> {
            applyRoundIndex(roundIndex);
        });
    }

    private void applyRoundIndexAndReset(int idx) {
        initFilters();
        this.roundIndex = idx;
    }

    /**
     * Runs on the GL thread and creates the filters and pool before the index becomes visible to
     * process.
     */
    public void setRoundIndexAsync(int roundIndex) {
        postToGlThread(()-> {
            applyRoundIndexAndReset(roundIndex);
        });
    }

    private void applyBitmap(Bitmap bitmap) {
        renderBitmapTexture(bitmap);
    }

    public void setBitmapAsync(Bitmap bitmap) {
        postToGlThread(() -> {
            applyBitmap(bitmap);
        });
    }

    /**
     * Runs on the calling thread instead of being posted, so it needs initFilters to have already
     * provided frameBuffer, inputFilter and outputFilter.
     */
    public void setBitmapNow(Bitmap bitmap) {
        renderBitmapTexture(bitmap);
    }

    /**
     * Builds maskTexture in two passes. First the bitmap is uploaded to a raw texture and drawn
     * Y-flipped, at its own size, into a pooled texture. That texture is then drawn through
     * outputFilter into one sized by computeScaledSize. The old mask is released first, and an
     * invalid bitmap leaves the old mask in place.
     */
    public final void renderBitmapTexture(Bitmap bitmap) {
        if (!BitmapUtil.isBitmapValid(bitmap)) {
            return;
        }
        if (maskTexture != null) {
            maskTexture.release();
            maskTexture = null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int bufferTextureId = GlUtil.loadTexture(bitmap);
        GlTexture tempTexture = frameBuffer.createTextureSized(w, h);
        frameBuffer.bindOutput(tempTexture);
        inputFilter.draw(bufferTextureId, GlUtil.flipYMatrix, null);
        frameBuffer.unbindFramebuffer();

        int[] textureSize = computeScaledSize(w, h);
        int width = textureSize[0];
        int height = textureSize[1];

        maskTexture = frameBuffer.createTextureSized(width, height);
        frameBuffer.bindOutput(maskTexture);
        outputFilter.draw(tempTexture.id(), null, null);
        frameBuffer.unbindFramebuffer();

        // Both intermediates are freed: the pooled one by release, and the raw upload by deleting
        // its GL id.
        tempTexture.release();

        GlUtil.deleteTexture(bufferTextureId);
    }

    /**
     * Returns a GL texture id for the image at the given path, or -1 if no valid bitmap is read.
     * The bitmap is recycled after upload.
     */
    public final int loadLutTexture(String address) {
        Bitmap lutBitmap = EncryptShaderUtil.instance.getImageFromFullPath(address);
        if (!BitmapUtil.isBitmapValid(lutBitmap)) {
            return -1;
        }
        int textureId = GlUtil.loadTexture(lutBitmap);
        BitmapUtil.recycleBitmap(lutBitmap);
        return textureId;
    }

    public final void loadHairLut(PMHairBean bean) {
        if (bean == null) {
            return;
        }
        // The previous LUT is freed before anything else, so a failed load leaves lutTextureId at
        // -1.
        deleteTexture(lutTextureId);
        lutTextureId = -1;
        if (TextUtils.isEmpty(bean.lutName)) {
            // Without a LUT image name, a 256x256 bitmap filled with the bean's single colour is
            // uploaded as the LUT instead.
            Bitmap tintBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            tintBitmap.eraseColor(bean.color);
            if (BitmapUtil.isBitmapValid(tintBitmap)) {
                lutTextureId = GlUtil.loadTexture(tintBitmap);
                BitmapUtil.recycleBitmap(tintBitmap);
            }
        } else {
            // A named LUT loads only if its image is already cached; otherwise no LUT is set and
            // applyHair returns its input.
            if (PMHairManager.getInstance().isImageCached(bean)) {
                String address = PMHairManager.getInstance().getImageFile(bean);
                lutTextureId = loadLutTexture(address);
            }
        }
    }

    /**
     * Posted to the worker; the quad change itself happens in updateVertices.
     */
    public void setSize(Size viewSize, Size imgSize) {
        postToWorker(() -> {
            updateVertices(viewSize, imgSize);
        });
    }

    public final void updateSize(int w, int h) {
        if (sizeScale[0] != w || sizeScale[1] != h) {
            sizeScale[0] = w;
            sizeScale[1] = h;
        }
        if (sizeOut[2] != w || sizeOut[3] != h) {
            sizeOut[2] = w;
            sizeOut[3] = h;
        }
    }

    @Override
    public GlTexture process(GlTexture input, int w, int h) {
        GlTexture output = input.retain();
        // Each guard returns the retained input: pass disabled, no round, no mask, or no hair info
        // for the round.
        if (disabled) {
            return output;
        }
        if (roundIndex < 0) {
            return output;
        }
        if (maskTexture == null) {
            return output;
        }

        RoundPMHairInfo roundPMHairInfo = RoundPool.getInstance().getRoundPMHairInfo(roundIndex);
        if (roundPMHairInfo == null) {
            return output;
        }
        GlTexture smoothed = applySmooth(output, roundPMHairInfo, w, h);
        output.release();

        GlTexture withHair = applyHair(smoothed, roundPMHairInfo, w, h);
        smoothed.release();

        return withHair;
    }

    @Override
    public void onRelease() {
        super.onRelease();

        // Frees the filters, the mask, the LUT and the pool. Clearing usedColorName forces a LUT
        // reload once the filters are rebuilt.
        releaseFilters();

        if (maskTexture != null) {
            maskTexture.release();
            maskTexture = null;
        }
        deleteTexture(lutTextureId);
        lutTextureId = -1;
        if (frameBuffer != null) {
            frameBuffer.releasePool();
            frameBuffer = null;
        }

        usedColorName = "";
    }

    public final void deleteTexture(int textureId) {
        if (textureId != -1) {
            GlUtil.deleteTexture(textureId);
        }
    }

    public final GlTexture applyHair(GlTexture input, RoundPMHairInfo info, int w, int h) {
        GlTexture res = input.retain();
        if (info == null || info.getHairBean() == null) {
            return res;
        }
        PMHairBean hairBean = info.getHairBean();
        // A bean with type -1, or a strength of zero or less, leaves the frame unchanged.
        if (hairBean.type == -1 || hairBean.strength <= 0) {
            return res;
        }
        String newUsedColorName = hairBean.getUsedColorName();
        if (!newUsedColorName.equals(usedColorName)) {
            loadHairLut(hairBean);
            // If the LUT cannot be loaded the name is cleared, so the next frame tries the load
            // again instead of treating the colour as current.
            if (!hasLut()) {
                usedColorName = "";
                return res;
            }
            usedColorName = newUsedColorName;
        }

        updateSize(w, h);

        // Stage 1: a LUT lookup on the input, using the mask and the shared size arrays.
        GlTexture lutTexture = frameBuffer.createTextureSized(w, h);
        frameBuffer.bindOutput(lutTexture);
        lutFilter.draw(res.id(), maskTexture.id(), lutTextureId,
                sizeScale, texCoordsA, texCoordsB, sizeOut, 0f, 0, 1f);
        frameBuffer.unbindFramebuffer();

        // Stages 2 and 3 apply the tint and then the brightness from hairBean.bright. Each output
        // replaces lutTexture, and the previous stage's texture is released.
        GlTexture tintTextureOut = frameBuffer.createTextureSized(w, h);
        frameBuffer.bindOutput(tintTextureOut);
        tintFilter.draw(lutTexture.id(), w, h);
        frameBuffer.unbindFramebuffer();

        lutTexture.release();
        lutTexture = tintTextureOut;

        GlTexture brightTextureOut = frameBuffer.createTextureSized(w, h);
        frameBuffer.bindOutput(brightTextureOut);
        brightFilter.draw(lutTexture.id(), hairBean.bright);
        frameBuffer.unbindFramebuffer();

        lutTexture.release();
        lutTexture = brightTextureOut;

        GlTexture blendTextureOut = frameBuffer.createTextureSized(w, h);
        frameBuffer.bindOutput(blendTextureOut);
        // Stage 4 blends the recoloured texture back over the untouched input through the mask,
        // weighted by hairBean.strength.
        blendFilter.draw(res.id(), lutTexture.id(), maskTexture.id(),
                sizeScale, texCoordsA, texCoordsB,
                0f, hairBean.strength);
        frameBuffer.unbindFramebuffer();

        lutTexture.release();
        res.release();

        res = blendTextureOut;

        return res;
    }

    public final GlTexture applySmooth(GlTexture input, RoundPMHairInfo info, int w, int h) {
        GlTexture res = input.retain();
        if (info == null || info.smoothIntensity <= 0) {
            return res;
        }
        // Built lazily, only for rounds with smoothing, and it takes the pool that is current at
        // creation. releaseFilters drops it, so a rebuilt pool gets a new smoothFilter.
        if (smoothFilter == null) {
            smoothFilter = new SmoothFilter();
            smoothFilter.setFramebufferPool(frameBuffer);
        }
        // The mask is set on every call because a new bitmap can replace maskTexture.
        smoothFilter.setMask(maskTexture, w, h);

        // PointGeometry.lerp with bounds 0 and 3.6 turns the stored intensity into the smoothing
        // strength.
        float intensity = PointGeometry.lerp(info.smoothIntensity, 0, 3.6f);
        GlTexture smoothed = smoothFilter.render(res, intensity);
        res.release();
        res = smoothed;

        return res;
    }

    public final void initFilters() {
        // Returns early only when all six core filters exist; smoothFilter is not checked because
        // applySmooth creates it. Otherwise everything, smoothFilter included, is released and
        // rebuilt, and the pool is fetched again.
        if (blendFilter != null && lutFilter != null && tintFilter != null && brightFilter != null && inputFilter != null && outputFilter != null) {
            return;
        }
        releaseFilters();
        blendFilter = new BlendFilter();
        lutFilter = new LutFilter();
        tintFilter = new TintFilter();
        brightFilter = new BrightFilter();
        inputFilter = new ShowFilter();
        outputFilter = new ShowFilter();
        frameBuffer = GlResources.getFramebufferPool();
    }

    public final void releaseFilters() {
        if (blendFilter != null) {
            blendFilter.release();
            blendFilter = null;
        }
        if (lutFilter != null) {
            lutFilter.release();
            lutFilter = null;
        }
        if (tintFilter != null) {
            tintFilter.release();
            tintFilter = null;
        }
        if (brightFilter != null) {
            brightFilter.release();
            brightFilter = null;
        }
        if (inputFilter != null) {
            inputFilter.release();
            inputFilter = null;
        }
        if (outputFilter != null) {
            outputFilter.release();
            outputFilter = null;
        }
        if (smoothFilter !=null){
            smoothFilter.release();
            smoothFilter=null;
        }
    }

    public final boolean hasLut() {
        return lutTextureId != -1;
    }

    /**
     * Fixes the shorter side at 720 and scales the other side by the aspect ratio, truncating.
     * Example: 1440x1080 gives ratio 1.33, so 960x720. 1080x1440 gives ratio 0.75, so 720x960. A
     * square image takes the else branch and gives 720x720.
     */
    public final int[] computeScaledSize(int width, int height) {
        final int maxSideSize = 720;
        int w, h;
        float ratio = width / (float) height;
        // 宽图
        if (ratio > 1) {
            w = (int) (maxSideSize * ratio);
            h = maxSideSize;
        } else {
            w = maxSideSize;
            h = (int) (maxSideSize / ratio);
        }
        return new int[]{w, h};
    }
}
