/*
 * Recolors skin in each frame using three lookup textures, limited by a per-frame skin
 * segmentation image. process takes the first skin tone edit at timeUs and turns the segmentation
 * file for that time into a texture through createSkinToneBitmap. It reloads the lookup textures
 * only when the tone name differs from lastToneName, then runs two passes, skinToneFilter into
 * stage1 and lutFilter into stage2. The texture ids and lastToneName persist across frames and are
 * reset in onRelease. setEnabled posts to the GL thread, where ensureFilters runs before enabled
 * is set.
 */
package app.render.effect;

import app.gl.GlResources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.weltetec.xt.bean.SkinToneBean;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SkinToneEditInfo;
import com.weltetec.xt.util.BitmapUtil;
import com.prilaren.utils.EncryptShaderUtil;

import app.config.SkinToneManager;
import app.video.detect.VideoDataCache;
import app.pose.ModelSpec;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter2.ShowFilter;
import app.graphics.filter.tone.LevelFilter;
import app.render.pipeline.RenderContext;

import java.util.ArrayList;
import java.util.List;

public class SkinToneFilter extends EditDrawerBase {

    public app.graphics.filter.tone.SkinToneFilter skinToneFilter;
    public LevelFilter lutFilter;
    public ShowFilter blendFilter;

    public TextureManager tempBuffer;
    public final List<SkinToneEditInfo> editInfos = new ArrayList<>(1);

    /**
     * Texture ids use -1 to mean not loaded; deleteTexture and hasAllTextures both depend on this
     * value.
     */
    public int skinMaskTexture = -1;
    public int toneCurveTexture = -1;
    public int lutTexture = -1;
    public String lastToneName = "";

    public boolean enabled;

    public SkinToneFilter(RenderContext context) {
        super(context);
    }

    private void applyEnabled(boolean enabled) {
        ensureFilters();
        this.enabled = enabled;
    }

    /**
     * Returns -1 when the image cannot be read; otherwise the bitmap is recycled right after
     * upload and only the texture id is kept.
     */
    public final int loadTextureFromPath(String path) {
        Bitmap bitmap = EncryptShaderUtil.instance.getImageFromFullPath(path);
        if (!BitmapUtil.isBitmapValid(bitmap)) {
            return -1;
        }
        int texture = GlUtil.loadTexture(bitmap);
        BitmapUtil.recycleBitmap(bitmap);
        return texture;
    }

    /**
     * Returns null when there is no segment for timeUs, its name is empty or the file cannot be
     * decoded. Otherwise the caller owns the returned texture.
     */
    public final GlTexture createSkinToneBitmap() {
        ModelSpec modelSpec = VideoDataCache.getInstance().getSkinSegment(timeUs);
        if (modelSpec == null || TextUtils.isEmpty(modelSpec.name)) {
            return null;
        }

        Bitmap rawBitmap = BitmapFactory.decodeFile(modelSpec.name);
        if (rawBitmap == null) {
            return null;
        }

        // crop the bitmap size to the canvas aspect ratio
        int bitmapWidth = rawBitmap.getWidth();
        int bitmapHeight = rawBitmap.getHeight();
        float canvasAspectRatio = (float) inWidth / (float) inHeight;
        // Example: a 1920x1080 canvas gives a ratio of about 1.778, so a 720x720 mask gets a
        // target of 720x405. A square canvas keeps the bitmap size.
        if (canvasAspectRatio > 1.0f) {
            bitmapHeight = (int) (bitmapWidth / canvasAspectRatio);
        } else if (canvasAspectRatio < 1.0f) {
            bitmapWidth = (int) (bitmapHeight * canvasAspectRatio);
        }

        int textureId = GlUtil.loadTexture(rawBitmap);
        // The bitmap is no longer needed once uploaded, and the temporary texture id is deleted
        // after it has been drawn into the sized output.
        rawBitmap.recycle();

        GlTexture tempTexture = tempBuffer.createTextureSized(bitmapWidth, bitmapHeight);
        tempBuffer.bindOutput(tempTexture);
        // Draws with the Y-flip matrix into a texture of the cropped size.
        blendFilter.draw(textureId, GlUtil.flipYMatrix, null);
        tempBuffer.unbindFramebuffer();

        GlUtil.deleteTexture(textureId);
        return tempTexture;
    }

    /**
     * Also overwrites editInfos; it reports true only when the first info exists and is not the
     * default.
     */
    public boolean isSkinToneActive() {
        SegmentPool.getInstance().getSkinToneEditInfo(editInfos, timeUs);
        SkinToneEditInfo info = editInfos.isEmpty() ? null : editInfos.get(0);
        return info != null && !info.isDefault();
    }

    /**
     * The shared blend filter is dropped only if this drawer registered it; the other two filters
     * are always released.
     */
    public final void releaseFilters() {
        if (blendFilter != null) {
            Object owner = GlResources.getOwner(blendFilter);
            if (owner == this) {
                GlResources.unregister(blendFilter);
                blendFilter.release();
                blendFilter = null;
            }
        }

        if (skinToneFilter != null) {
            skinToneFilter.release();
            skinToneFilter = null;
        }

        if (lutFilter != null) {
            lutFilter.release();
            lutFilter = null;
        }
    }

    /**
     * Loads the warm, cold and tone LUTs into the three fields in turn. Each old id is deleted and
     * set to -1 before its reload, so a failed load leaves -1 rather than a stale id.
     */
    public final void updateTextures(SkinToneBean skinToneBean) {
        if (skinToneBean == null) {
            return;
        }

        deleteTexture(skinMaskTexture);
        skinMaskTexture = -1;
        skinMaskTexture = loadTextureFromPath(SkinToneManager.getInstance().getWarmLutPath(skinToneBean));

        deleteTexture(toneCurveTexture);
        toneCurveTexture = -1;
        toneCurveTexture = loadTextureFromPath(SkinToneManager.getInstance().getColdLutPath(skinToneBean));

        deleteTexture(lutTexture);
        lutTexture = -1;
        lutTexture = loadTextureFromPath(SkinToneManager.getInstance().getToneLutPath(skinToneBean));
    }

    public void setEnabled(boolean enabled) {
        postToGlThread(() -> applyEnabled(enabled));
    }

    @Override
    public GlTexture process(GlTexture textureIn, int width, int height) {
        if (!enabled) {
            return textureIn.retain();
        }

        SegmentPool.getInstance().getSkinToneEditInfo(editInfos, timeUs);
        SkinToneEditInfo info = editInfos.isEmpty() ? null : editInfos.get(0);
        if (info == null || info.isDefault()) {
            return textureIn.retain();
        }

        GlTexture sourceTexture = createSkinToneBitmap();
        // A texture with a negative id is released before falling back, so no reference leaks.
        if (sourceTexture == null || sourceTexture.getId() < 0) {
            if (sourceTexture != null) {
                sourceTexture.release();
            }
            return textureIn.retain();
        }

        SkinToneBean skinToneBean = info.getSkinToneBean();
        // Resources not yet available pass the frame through; a later frame will try again.
        if (!SkinToneManager.getInstance().isResourceReady(skinToneBean)) {
            sourceTexture.release();
            return textureIn.retain();
        }

        // reload the lookup textures only when the selected tone changes
        if (!skinToneBean.name.equals(lastToneName)) {
            updateTextures(skinToneBean);
            if (!hasAllTextures()) {
                // Clearing the name forces a full reload on the next frame instead of reusing a
                // partial set.
                lastToneName = "";
                sourceTexture.release();
                return textureIn.retain();
            }
            lastToneName = skinToneBean.name;
        }

        // The extra reference, released right after the pass, keeps the caller's own reference to
        // textureIn balanced.
        GlTexture inputCopy = textureIn.retain();
        GlTexture stage1 = tempBuffer.createTextureSized(width, height);
        tempBuffer.bindOutput(stage1);
        // Both passes also sample the segmentation texture, so it is released only after the
        // second pass.
        skinToneFilter.apply(inputCopy.getId(), skinMaskTexture, toneCurveTexture, sourceTexture.getId(), skinToneBean.tone);
        tempBuffer.unbindFramebuffer();
        inputCopy.release();

        GlTexture stage2 = tempBuffer.createTextureSized(width, height);
        tempBuffer.bindOutput(stage2);
        lutFilter.apply(stage1.getId(), lutTexture, sourceTexture.getId(), skinToneBean.level, skinToneBean.toneLut.is512);
        tempBuffer.unbindFramebuffer();
        stage1.release();
        sourceTexture.release();
        return stage2;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        releaseFilters();
        deleteTexture(skinMaskTexture);
        skinMaskTexture = -1;
        deleteTexture(toneCurveTexture);
        toneCurveTexture = -1;
        deleteTexture(lutTexture);
        lutTexture = -1;

        // releasePool is called on the manager obtained from GlResources in ensureFilters.
        if (tempBuffer != null) {
            tempBuffer.releasePool();
            tempBuffer = null;
        }
        lastToneName = "";
    }

    public final void deleteTexture(int textureId) {
        if (textureId != -1) {
            GlUtil.deleteTexture(textureId);
        }
    }

    public final void ensureFilters() {
        // If any one filter is missing, all are released and recreated so the three stay in step.
        if (skinToneFilter != null && lutFilter != null && blendFilter != null) {
            return;
        }

        releaseFilters();
        skinToneFilter = new app.graphics.filter.tone.SkinToneFilter();
        lutFilter = new LevelFilter();

        blendFilter = GlResources.get(ShowFilter.class);
        if (blendFilter == null) {
            blendFilter = new ShowFilter();
            GlResources.register(blendFilter, this);
        }
        tempBuffer = GlResources.getTextureManager();
    }

    public final boolean hasAllTextures() {
        return skinMaskTexture != -1 && toneCurveTexture != -1 && lutTexture != -1;
    }
}
