/*
 * Smooths skin using a mask image whose file path VideoDataCache gives for timeUs. process takes
 * the first SmoothBodyEditInfo and loads the mask resized to the input aspect ratio. It combines
 * the mask into a full-frame texture and passes that to FaceMaskManager at 0.6 times
 * autoIntensity, with an optional MaskFilter pass afterwards. Every step draws into textures from
 * the pool fetched by initPasses, which setEnabled runs on the GL thread before enabling.
 */
package app.render.effect;

import app.gl.GlResources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SmoothBodyEditInfo;

import app.beauty.effect.FaceMaskManager;
import app.beauty.face2.BlendFilter;
import app.face.contour.FloatGeometry;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.effect2.MaskFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.pose.ModelSpec;
import app.render.pipeline.RenderContext;
import app.video.detect.VideoDataCache;

import java.util.ArrayList;
import java.util.List;

/// Gl管线：磨皮
public class SmoothBodyEffect extends EditDrawerBase {
    public boolean enabled;

    public BlendFilter smoothPass;
    public ShowFilter bodyMaskPass;
    public FaceMaskManager warpPass;
    public MaskFilter bodyPass;
    public TextureManager framebuffer;
    /**
     * Only element 0 is used, by both hasEffect and process.
     */
    public final List<SmoothBodyEditInfo> editInfoList = new ArrayList<>(1);
    public GlTexture maskTexture;
    public boolean needsExtraPass;

    public SmoothBodyEffect(RenderContext renderContext) {
        super(renderContext);
    }

    private void applyEnabled(boolean enabled) {
        initPasses();
        this.enabled = enabled;
    }

    public boolean hasEffect() {
        SegmentPool.getInstance().getSmoothBodyEditInfo(editInfoList, timeUs);
        SmoothBodyEditInfo editInfo = editInfoList.isEmpty() ? null : editInfoList.get(0);
        // Uses the same edit and intensity test as process, which in addition needs enabled to be
        // true and a loadable mask.
        return editInfo != null && FloatGeometry.isNotNearZero(editInfo.autoIntensity);
    }

    public void setEnabled(boolean enabled) {
        postToGlThread(() -> applyEnabled(enabled));
    }

    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public GlTexture process(GlTexture inputTexture, int width, int height) {
        // Retained once up front so every early return hands the caller one reference.
        GlTexture resultTexture = inputTexture.retain();
        if (!enabled) {
            return resultTexture;
        }
        SegmentPool.getInstance().getSmoothBodyEditInfo(editInfoList, timeUs);
        SmoothBodyEditInfo editInfo = editInfoList.isEmpty() ? null : editInfoList.get(0);
        if (editInfo == null || FloatGeometry.isNearZero(editInfo.autoIntensity)) {
            return resultTexture;
        }
        GlTexture loadMaskTexture = loadMaskTexture();
        // No mask for this frame, or a failed load, leaves the frame unsmoothed.
        if (loadMaskTexture == null || loadMaskTexture.id() < 0) {
            return resultTexture;
        }

        // 1. 将遮罩绘制到清空的缓冲
        GlTexture buffer1 = framebuffer.createTextureSized(width, height);
        framebuffer.bindOutput(buffer1);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        framebuffer.unbindFramebuffer();

        GlTexture buffer2 = framebuffer.createTextureSized(width, height);
        framebuffer.bindOutput(buffer2);
        // Draws the resized mask over the cleared buffer1, giving a frame-sized mask in buffer2;
        // buffer1 and the loaded mask are not needed after this.
        smoothPass.drawBlendFlag(buffer1.id(),
                loadMaskTexture.id(),
                loadMaskTexture.id(),
                1f, true);
        framebuffer.unbindFramebuffer();

        buffer1.release();
        loadMaskTexture.release();

        // 2. 按遮罩磨皮
        warpPass.setFramebufferPool(framebuffer);
        // The whole frame is passed as the region, and the strength is 0.6 times autoIntensity, so
        // 0.5 gives 0.3.
        GlTexture buffer3 = warpPass.renderWithMask(inputTexture, buffer2, width, height, new RectF(0, 0, width, height), 0.6f * editInfo.autoIntensity);
        // Drops the reference retained at the start, now that buffer3 replaces it.
        resultTexture.release();
        resultTexture = buffer3;

        // 3. 额外的遮罩处理
        if (needsExtraPass) {
            GlTexture buffer4 = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(buffer4);
            bodyPass.applyMasked(buffer3.id(), buffer2.id(), -1720492560, true, true, true);
            framebuffer.unbindFramebuffer();
            buffer3.release();
            resultTexture = buffer4;
        }

        // Released last because the extra pass reads buffer2 as its mask.
        buffer2.release();
        return resultTexture;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (warpPass != null) {
            warpPass.release();
            warpPass = null;
        }
        if (bodyPass != null) {
            bodyPass.release();
            bodyPass = null;
        }
        if (smoothPass != null) {
            smoothPass.release();
            smoothPass = null;
        }
        if (bodyMaskPass != null && GlResources.getOwner(bodyMaskPass) == this) {
            GlResources.unregister(bodyMaskPass);
            bodyMaskPass.release();
            bodyMaskPass = null;
        }
        if (maskTexture != null) {
            maskTexture.release();
            maskTexture = null;
        }
        if (framebuffer != null) {
            framebuffer.release();
            framebuffer = null;
        }
    }

    public final void initPasses() {
        if (warpPass == null) {
            warpPass = new FaceMaskManager();
        }
        if (bodyPass == null) {
            bodyPass = new MaskFilter();
        }
        if (smoothPass == null) {
            smoothPass = new BlendFilter();
        }
        bodyMaskPass = GlResources.getShared(ShowFilter.class);
        if (bodyMaskPass == null) {
            bodyMaskPass = new ShowFilter();
            GlResources.register(bodyMaskPass, this);
        }
        framebuffer = GlResources.getTexturePool();
    }

    public final GlTexture loadMaskTexture() {
        ModelSpec modelSpec = VideoDataCache.getInstance().getSkinSegment(timeUs);
        if (modelSpec == null || TextUtils.isEmpty(modelSpec.name)) {
            return null;
        }
        Bitmap maskBitmap = BitmapFactory.decodeFile(modelSpec.name);
        if (maskBitmap == null) {
            return null;
        }
        int bw = maskBitmap.getWidth();
        int bh = maskBitmap.getHeight();
        // Cast before dividing so the aspect ratio keeps its fraction.
        float ratio = (float) inWidth / inHeight;
        // The mask keeps one side and the other is cut to the input ratio: a 720x1280 mask with a
        // 1920x1080 input gives a ratio of 1.78 and a height of 405; with a 1080x1920 input the
        // ratio is 0.5625 and the width is 720.
        if (ratio > 1f) {
            bh = (int) (bw / ratio);
        } else if (ratio < 1f) {
            bw = (int) (bh * ratio);
        }
        // The bitmap is recycled once uploaded, and the temporary texture is deleted after it is
        // drawn into fboTex, which the caller must release.
        int iTex = GlUtil.loadTexture(maskBitmap);
        maskBitmap.recycle();

        GlTexture fboTex = framebuffer.createTextureSized(bw, bh);
        framebuffer.bindOutput(fboTex);
        // Draws with a Y flip, stretching the mask to bw by bh.
        bodyMaskPass.draw(iTex, GlUtil.flipYMatrix, null);
        framebuffer.unbindFramebuffer();
        GlUtil.deleteTexture(iTex);
        return fboTex;
    }

}
