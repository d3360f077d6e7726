/*
 * Applies SkinToneFilter and then LevelFilter to each frame, with the portrait skin mask and the
 * round's three lookup textures as inputs. process passes the input through unless the pass is
 * enabled, roundId is set, and a skin mask and a ready SkinToneBean exist; it reloads the lookup
 * textures when the bean's name changes, renders the tone pass into one pool texture and the level
 * pass from that into a second, which it returns. process uses the filters and framePool without
 * creating them, so ensureFilters, run by queueRoundInit, has to happen first.
 */
package app.filter.round;

import app.gl.GlResources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.weltetec.xt.bean.Portrait;
import com.weltetec.xt.bean.SkinToneBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundSkinToneInfo;
import com.weltetec.xt.util.BitmapUtil;
import com.prilaren.utils.EncryptShaderUtil;

import app.filter2.ShowFilter;
import app.graphics.filter.tone.LevelFilter;
import app.graphics.filter.tone.SkinToneFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.config.SkinToneManager;
import app.render.pipeline.RenderContext;

public class SkinTonePass extends BaseFilter {
    /**
     * Cached skin-mask copy from getPortraitSkinFrame; its reference is released in onRelease.
     */
    public GlTexture skinFrame;
    public int toneTexture = -1;
    public int lutTexture = -1;
    public int levelTexture = -1;
    public SkinToneFilter skinToneFilter;
    public LevelFilter levelFilter;
    public int roundId = -1;
    /**
     * Name of the bean whose textures are loaded; compared each frame to decide whether to reload.
     */
    public String currentSkinName = "";
    public TextureManager framePool;
    public ShowFilter outputFilter;
    public boolean disabled;

    public SkinTonePass(RenderContext context) {
        super(context);
    }

    public void queueRoundId(int roundId) {
        postToWorker(() -> applyRoundId(roundId));
    }

    private void applyRoundId(int roundId) {
        this.roundId = roundId;
    }

    /**
     * Unlike queueRoundId, this also creates the filters and framePool that process needs.
     */
    public void queueRoundInit(final int roundId) {
        postToGlThread(() -> applyRoundInit(roundId));
    }

    private void applyRoundInit(int roundId) {
        ensureFilters();
        this.roundId = roundId;
    }

    public void queueDisabled(boolean disabled) {
        postToGlThread(() -> applyDisabled(disabled));
    }

    private void applyDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public final void releaseFilters() {
        // outputFilter is released only when GlResources lists this pass as its owner; otherwise
        // the field keeps its reference.
        if (outputFilter != null && GlResources.getFilterOwner(outputFilter) == this) {
            GlResources.removeFilterOwner(outputFilter);
            outputFilter.release();
            outputFilter = null;
        }
        if (skinToneFilter != null) {
            skinToneFilter.release();
            skinToneFilter = null;
        }
        if (levelFilter != null) {
            levelFilter.release();
            levelFilter = null;
        }
    }

    public final void loadSkinTextures(SkinToneBean skinToneBean) {
        if (skinToneBean == null) {
            return;
        }
        // Each old texture is deleted and its id set to -1 before loading, so a failed load leaves
        // -1 rather than a deleted id.
        releaseTexture(toneTexture);
        toneTexture = -1;
        String toneLutPath = SkinToneManager.getInstance().getWarmLutPath(skinToneBean);
        toneTexture = loadTexture(toneLutPath);

        releaseTexture(lutTexture);
        lutTexture = -1;
        String lutTexturePath = SkinToneManager.getInstance().getColdLutPath(skinToneBean);
        lutTexture = loadTexture(lutTexturePath);

        releaseTexture(levelTexture);
        levelTexture = -1;
        String levelTexturePath = SkinToneManager.getInstance().getToneLutPath(skinToneBean);
        levelTexture = loadTexture(levelTexturePath);
    }

    @Override
    public GlTexture process(GlTexture texture, int texWidth, int texHeight) {
        GlTexture processed = texture.retain();
        if (disabled) {
            return processed;
        }
        if (roundId < 0) {
            return processed;
        }
        // Both passes below read the skin mask, so without it the input passes through.
        GlTexture portraitSkin = getPortraitSkinFrame();
        if (portraitSkin == null || portraitSkin.textureId() < 0) {
            return processed;
        }
        RoundSkinToneInfo toneInfo = RoundPool.getInstance().getRoundSkinToneInfo(roundId);
        if (toneInfo == null || toneInfo.skinToneBean == null) {
            return processed;
        }
        SkinToneBean bean = toneInfo.getSkinToneBean();
        if (!SkinToneManager.getInstance().isResourceReady(bean)) {
            return processed;
        }
        if (!bean.name.equals(currentSkinName)) {
            loadSkinTextures(bean);
            if (!hasAllTextures()) {
                // Not recording bean.name on a partial load makes the next frame with this bean
                // try loading again.
                currentSkinName = "";
                return processed;
            }
            currentSkinName = bean.name;
        }

        GlTexture colorTex = framePool.createTextureSized(texWidth, texHeight);
        framePool.bindOutput(colorTex);
        skinToneFilter.applyTone(
                processed.textureId(),
                toneTexture,
                lutTexture,
                portraitSkin.textureId(),
                bean.tone
        );
        framePool.unbindFramebuffer();
        // The input's extra reference is dropped once colorTex holds the first result; colorTex is
        // dropped the same way after the second pass, leaving only levelTex for the caller.
        processed.releaseRef();

        GlTexture levelTex = framePool.createTextureSized(texWidth, texHeight);
        framePool.bindOutput(levelTex);
        levelFilter.applyLevel(
                colorTex.textureId(),
                levelTexture,
                portraitSkin.textureId(),
                bean.level,
                bean.toneLut.is512
        );
        framePool.unbindFramebuffer();
        colorTex.releaseRef();

        return levelTex;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        releaseFilters();
        if (skinFrame != null) {
            skinFrame.releaseRef();
            skinFrame = null;
        }
        // Every id is reset to -1 after deletion so hasAllTextures and releaseTexture treat it as
        // absent.
        releaseTexture(toneTexture);
        toneTexture = -1;
        releaseTexture(lutTexture);
        lutTexture = -1;
        releaseTexture(levelTexture);
        levelTexture = -1;
        if (framePool != null) {
            framePool.releasePool();
            framePool = null;
        }
        currentSkinName = "";
    }

    /**
     * -1 means no texture, so nothing is deleted; callers reset the field themselves.
     */
    public final void releaseTexture(int texture) {
        if (texture != -1) {
            GlUtil.deleteTexture(texture);
        }
    }

    public final void ensureFilters() {
        // If any one of the three filters is missing, all are released and recreated together.
        if (skinToneFilter != null && levelFilter != null && outputFilter != null) {
            return;
        }
        releaseFilters();
        skinToneFilter = new SkinToneFilter();
        levelFilter = new LevelFilter();
        outputFilter = new ShowFilter();
        framePool = GlResources.getTextureManager();
    }

    public final boolean hasAllTextures() {
        return toneTexture != -1 && lutTexture != -1 && levelTexture != -1;
    }

    /**
     * Returns -1 when the image cannot be read; the bitmap is recycled after upload since the GL
     * texture now holds the pixels.
     */
    public final int loadTexture(String path) {
        Bitmap bitmap = EncryptShaderUtil.instance.getImageFromFullPath(path);
        if (!BitmapUtil.isBitmapValid(bitmap)) {
            return -1;
        }
        int texture = GlUtil.createTexture(bitmap);
        BitmapUtil.recycleBitmap(bitmap);
        return texture;
    }

    /**
     * Built on first use and reused until onRelease. The mask is copied through outputFilter with
     * flipYMatrix into a pool texture, and the temporary upload is deleted.
     */
    public final GlTexture getPortraitSkinFrame() {
        if (skinFrame != null) {
            return skinFrame;
        }
        Portrait portrait = DetectData.portraits.get(DetectData.currentIndex);
        if (portrait == null || TextUtils.isEmpty(portrait.skinPath)) {
            // Null results are not cached, so each frame retries until the mask can be built.
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(portrait.skinPath);
        if (bitmap == null) {
            return null;
        }
        // The size is read before recycling, since the pool texture is allocated afterwards.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int portraitTexture = GlUtil.createTexture(bitmap);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        skinFrame = framePool.createTextureSized(width, height);
        framePool.bindOutput(skinFrame);
        outputFilter.draw(portraitTexture, GlUtil.flipYMatrix, null);
        framePool.unbindFramebuffer();
        GlUtil.deleteTexture(portraitTexture);
        return skinFrame;
    }
}
