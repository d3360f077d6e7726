/*
 * Runs a three-pass beauty correction on a source texture: an exposure pass that mixes in a skin
 * lookup texture, an overlay pass that draws a face mask, and a blend of the source with both
 * results. The skin and mask textures are loaded lazily and cached by GL id, with 0 meaning not
 * loaded. Each process call allocates three render textures from the TextureManager, frees the two
 * intermediates and hands the third back to the caller.
 */
package app.beauty.face2;

import android.graphics.Bitmap;

import com.weltetec.xt.util.BitmapUtil;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.utils.EncryptShaderUtil;

import app.gl.GlUtil;
import app.filter.effect.ExposureIntensityFilter;
import app.gl.GlResources;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public class BeautyPipeline {
    
    public final TextureManager renderer;
    public final ExposureIntensityFilter exposureFilter;
    public final BlendFilter blendFilter;
    public QuadFilter overlayProgram;
    
    /**
     * These ids persist across calls; a failed load leaves 0, so the load is retried on the next
     * process.
     */
    public int skinGreenTexture = 0;
    public int skinRedTexture = 0;
    public int maskTexture = 0;

    public BeautyPipeline(TextureManager renderer) {
        this.renderer = renderer;
        this.exposureFilter = new ExposureIntensityFilter();
        this.blendFilter = new BlendFilter();
    }

    public GlTexture process(GlTexture source, int width, int height, float intensity) {
        int skinTex;

        // A positive intensity selects the green texture; zero or a negative value selects red,
        // e.g. 0.4 uses green and -0.4 uses red. The signed value is still passed unchanged to
        // both draws.
        if (intensity > 0) {
            if (skinGreenTexture == 0) {
                skinGreenTexture = loadTexture(AssetsDeliveryManager.getInstance().getFilePath("beauty_correction/skin_green.jpg"));
            }
            skinTex = skinGreenTexture;
        } else {
            if (skinRedTexture == 0) {
                skinRedTexture = loadTexture(AssetsDeliveryManager.getInstance().getFilePath("beauty_correction/skin_red.jpg"));
            }
            skinTex = skinRedTexture;
        }

        // If the bitmap is invalid the mask stays 0, and the overlay draws with texture 0 until a
        // later call loads it.
        if (maskTexture == 0) {
            Bitmap bitmap = EncryptShaderUtil.instance.getImageFromAsset("shader/texture/face_mask_6.png");
            if (BitmapUtil.isBitmapValid(bitmap)) {
                maskTexture = GlUtil.loadTexture(bitmap);
                BitmapUtil.recycleBitmap(bitmap);
            }
        }

        // 1. Exposure
        GlTexture exposureTex = renderer.createTextureSized(width, height);
        // Each pass binds its own new width x height texture as the output and unbinds it before
        // the next pass reads it.
        renderer.bindOutput(exposureTex);
        exposureFilter.drawDual(source.textureId(), skinTex, intensity, -0.05f);
        renderer.unbindFramebuffer();

        // 2. Overlay (Mask)
        GlTexture overlayTex = renderer.createTextureSized(width, height);
        renderer.bindOutput(overlayTex);
        // overlayProgram is dereferenced here, so setOverlayProgram must be called before process.
        overlayProgram.draw(maskTexture, GlResources.flipYMatrix);
        renderer.unbindFramebuffer();

        // 3. Final Blend
        GlTexture outputTex = renderer.createTextureSized(width, height);
        renderer.bindOutput(outputTex);
        blendFilter.drawBlend(source.textureId(), exposureTex.textureId(), overlayTex.textureId(), intensity, 1);
        renderer.unbindFramebuffer();

        // Only the intermediates are freed; outputTex is returned unreleased, so the caller must
        // release it.
        exposureTex.release();
        overlayTex.release();

        return outputTex;
    }
    
    /**
     * Returns 0 when the bitmap is invalid; otherwise the bitmap is recycled once it has been
     * uploaded to GL.
     */
    public final int loadTexture(String path) {
        Bitmap bitmap = EncryptShaderUtil.instance.getImageFromFullPath(path);
        if (BitmapUtil.isBitmapValid(bitmap)) {
            int id = GlUtil.loadTexture(bitmap);
            BitmapUtil.recycleBitmap(bitmap);
            return id;
        }
        return 0;
    }

    /**
     * Resetting the ids to 0 makes a later process reload the textures; overlayProgram and
     * renderer are not released here.
     */
    public void release() {
        exposureFilter.release();
        blendFilter.release();
        if(skinGreenTexture!=0){
            GlUtil.deleteTexture(skinGreenTexture);
            skinGreenTexture=0;
        }
        if(skinRedTexture!=0){
            GlUtil.deleteTexture(skinRedTexture);
            skinRedTexture=0;
        }
        if(maskTexture!=0){
            GlUtil.deleteTexture(maskTexture);
            maskTexture=0;
        }
    }

    public void setOverlayProgram(QuadFilter overlayProgram) {
        this.overlayProgram = overlayProgram;
    }

    /**
     * Only the exposure filter receives the new coordinates; blendFilter and overlayProgram keep
     * their own.
     */
    public void setVertexCoords(float[] vCoords, float[] tCoords) {
        exposureFilter.updateVertices(vCoords, tCoords);
    }
}
