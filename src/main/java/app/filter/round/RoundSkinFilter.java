/*
 * Blends a skin texture over the current image for one round, using a mask bitmap to control where
 * it applies. process first checks that a round index is set, that the skin-texture asset is
 * downloaded, that the round has a usable intensity, and that a mask texture exists; if any check
 * fails, it hands back the input. Otherwise it renders the mask into a downsized offscreen
 * texture. It then draws the input, the skin texture and that mask through the beauty filter into
 * a full-size output. Setters queue their work on the worker or GL thread, onInit creates the
 * helpers, and onRelease deletes them along with the GL textures.
 */
package app.filter.round;

import app.gl.GlResources;
import android.graphics.Bitmap;
import android.util.Size;

import com.weltetec.xt.model.image.RoundBeautyInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundTextureInfo;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter2.ShowFilter;
import app.beauty.face2.SkinSmoothFilter;
import app.render.pipeline.RenderContext;
import app.util.FileLoader;

public class RoundSkinFilter extends BaseFilter {
    /**
     * Comes from GlResources in onInit and supplies both intermediate textures in process;
     * onRelease returns its pool.
     */
    public TextureManager framebuffer;
    public ShowFilter quadDrawer; //绘制
    public SkinSmoothFilter beautyFilter;  //美容

    /**
     * -1 means not loaded. The skin texture is uploaded once the asset is downloaded, and the mask
     * is uploaded from setMaskBitmap.
     */
    public int skinTextureId = -1;
    public int maskTextureId = -1;

    /**
     * Stays at -1 until a round is set, and while it is negative, process returns the input
     * unchanged.
     */
    public int roundIndex = -1;

    /**
     * Chooses where process reads the round's intensity: beauty info that must be marked adjusted,
     * or plain texture info that must have a non-zero intensity.
     */
    public final boolean beautyMode;

    public RoundSkinFilter(RenderContext renderContext, boolean beautyMode) {
        super(renderContext);
        this.beautyMode = beautyMode;
    }

    /**
     * Passes the current id to GlUtil.loadTexture and stores whatever id comes back.
     */
    private void loadMaskTexture(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            maskTextureId = -1;
            return;
        }
        try {
            maskTextureId = GlUtil.loadTexture(bitmap, maskTextureId, false);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            maskTextureId = -1;
        }
    }

    /**
     * Scales the quad by the preview-to-bitmap ratio per axis. For example, a 1080x1920 preview
     * over a 1080x960 bitmap gives ratios 1 and 2, so the quad spans x from -1 to 1 and y from -2
     * to 2.
     */
    private void updateVertexCoords(Size previewSize, Size bitmapSize) {
        float widthRatio = (float) previewSize.getWidth() / bitmapSize.getWidth();
        float heightRatio = (float) previewSize.getHeight() / bitmapSize.getHeight();
        float vx1 = -1f * widthRatio;
        float vx2 = widthRatio;
        float vy1 = -1f * heightRatio;
        float vy2 = heightRatio;

        if (quadDrawer != null) {
            quadDrawer.setPositions(new float[]{
                    vx1, vy1,
                    vx2, vy1,
                    vx1, vy2,
                    vx2, vy2,
            });
        }
    }

    //------------------外部调用--------------------
    public void setMaskBitmap(Bitmap maskBitmap) {
        // Uploading runs on the worker queue, so it is not done on the caller's thread.
        postToWorker(() -> loadMaskTexture(maskBitmap));
    }

    public void setViewSizes(Size previewSize, Size bitmapSize) {
        postToWorker(() -> {
            updateVertexCoords(previewSize, bitmapSize);
        });
    }
    //--------------------------------------------------

    @Override
    public GlTexture process(GlTexture texture, int width, int height) {
        // The input is retained so that every early return hands the caller a reference it owns;
        // the full path releases it after drawing.
        final GlTexture out = texture.retain();

        if (roundIndex < 0) {
            return out;
        }
        if (!AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SKIN_TEXTURE)) {
            return out;
        }
        // Loads lazily, because the asset may finish downloading after onInit ran; the check above
        // guarantees it is present here.
        loadSkinTexture();

        RoundTextureInfo roundTextureInfo;
        if (beautyMode) {
            RoundBeautyInfo beautyInfo = RoundPool.getInstance().getRoundBeautyInfo(roundIndex);
            if (beautyInfo == null || beautyInfo.roundTextureInfo == null || !beautyInfo.roundTextureInfo.adjusted()) {
                return out;
            }
            roundTextureInfo = beautyInfo.roundTextureInfo;
        } else {
            roundTextureInfo = RoundPool.getInstance().getRoundTextureInfo(roundIndex);
            if (roundTextureInfo == null || Math.abs(roundTextureInfo.textureIntensity - 0f) < 0.00001f) {
                return out;
            }
        }
        // A mask that failed to load or was never set leaves the id at -1, and the pass is then
        // skipped.
        if (maskTextureId == -1) {
            return out;
        }

        // The mask pass renders at a size fixed near 720 pixels rather than at the frame size.
        int[] size = computeTargetSize(width, height);

        GlTexture bitmapTexture = framebuffer.createTextureSized(size[0], size[1]);
        framebuffer.bindOutput(bitmapTexture);
        // The quad positions come from setViewSizes, and the Y-flip matrix is applied while
        // drawing the mask.
        quadDrawer.draw(maskTextureId, GlUtil.flipYMatrix, null);
        framebuffer.unbindFramebuffer();

        final GlTexture outTexture = framebuffer.createTextureSized(width, height);
        framebuffer.bindOutput(outTexture);
        // Scales the stored intensity: an intensity of 1.0 reaches the filter as 0.4.
        beautyFilter.setSkinIntensity(roundTextureInfo.textureIntensity * 0.4f);
        beautyFilter.draw(out.getTextureId(), skinTextureId, bitmapTexture.getTextureId(), 1.0f);
        framebuffer.unbindFramebuffer();

        // Only the final output survives. The retained input and the temporary mask texture are
        // both released here.
        out.release();
        bitmapTexture.release();

        return outTexture;
    }


    @Override
    public void onInit() {
        super.onInit();
        // Creates only the helpers that are missing, so repeated calls from updateRoundIndex keep
        // the existing ones.
        if (beautyFilter == null) {
            beautyFilter = new SkinSmoothFilter();
        }
        if (quadDrawer == null) {
            quadDrawer = new ShowFilter();
        }
        loadSkinTexture();
        framebuffer = GlResources.getTextureManager();
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (quadDrawer != null) {
            quadDrawer.release();
            quadDrawer = null;
        }
        if (beautyFilter != null) {
            beautyFilter.release();
            beautyFilter = null;
        }

        // Deletes each GL texture still held and resets its id to -1, so a later onInit or process
        // loads it again.
        if (skinTextureId != -1) {
            GlUtil.deleteTexture(skinTextureId);
            skinTextureId = -1;
        }
        if (maskTextureId != -1) {
            GlUtil.deleteTexture(maskTextureId);
            maskTextureId = -1;
        }

        if (framebuffer != null) {
            framebuffer.releasePool();
            framebuffer = null;
        }
    }

    /*-----------------public-----------------*/

    public void setRoundIndexAsync(int roundIndex) {
        // Sets the index from the worker queue and does not run onInit, unlike
        // updateRoundIndexAsync.
        postToWorker(() -> setRoundIndex(roundIndex));
    }

    private void setRoundIndex(int roundIndex) {
        this.roundIndex = roundIndex;
    }

    public void updateRoundIndexAsync(int roundIndex) {
        postToGlThread(() -> updateRoundIndex(roundIndex));
    }

    private void updateRoundIndex(int roundIndex) {
        // Re-running onInit on the GL thread brings back any helper or skin texture that is still
        // missing before the next frame.
        this.roundIndex = roundIndex;
        onInit();
    }

    /*-----------------utils-----------------*/
    public final void loadSkinTexture() {
        // Uploads only while no skin texture is held and the asset is present. The decoded bitmap
        // is recycled once it has been uploaded.
        if (skinTextureId == -1 && AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SKIN_TEXTURE)) {
            String texFile = AssetsDeliveryManager.getInstance().getFilePath("skin_texture/skin_texture1.png");
            Bitmap texBmp = FileLoader.instance.loadBitmap(texFile);
            if (texBmp != null) {
                skinTextureId = GlUtil.loadTexture(texBmp);
            }
            if (texBmp != null && !texBmp.isRecycled()) {
                texBmp.recycle();
            }
        }
    }

    public final int[] computeTargetSize(int imageWidth, int imageHeight) {
        // Puts 720 on the shorter side. For example, 1920x1080 gives 1280x720, 1080x1920 gives
        // 720x1280, and a square gives 720x720.
        float aspectRatio = (float) imageWidth / imageHeight;
        int targetWidth = 720;
        int targetHeight = (int) (targetWidth / aspectRatio);

        if (aspectRatio > 1.0f) {
            targetWidth = (int) (720 * aspectRatio);
            targetHeight = 720;
        }
        return new int[]{targetWidth, targetHeight};
    }
}
