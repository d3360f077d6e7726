/*
 * Produces the chain's first frame texture from its own sources and ignores the input texture.
 * When a bitmap has been uploaded it draws that through ShowFilter with a vertical flip; otherwise
 * it draws the OES camera texture through OesProgram with the SurfaceTexture matrix copied by
 * updateTransform. Both paths sample through vertexBuffer, which updateCropMatrix replaces to crop
 * the source, and both render into a new texture of the requested size that the caller then owns.
 */
package app.camera.drawer;

import app.gl.GlResources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;

import app.render.pipeline.RenderContext;
import app.filter2.OesProgram;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

import java.nio.FloatBuffer;

public class TexturePass extends BaseFilter {
    /**
     * Copied from the SurfaceTexture by updateTransform and passed to the OES draw.
     */
    public final float[] transformMatrix = new float[16];
    public int oesTexture = -1;
    /**
     * -1 means no bitmap; process takes the bitmap path only for a positive id.
     */
    public int bitmapTexture = -1;
    public OesProgram oesFilter;
    public ShowFilter showFilter;
    public TextureManager textureManager;
    public FloatBuffer vertexBuffer = GlUtil.textureCoordBuffer;

    public TexturePass(RenderContext renderContext) {
        super(renderContext);
        onInit();
    }

    @Override
    public GlTexture process(GlTexture input, int width, int height) {
        if (bitmapTexture > 0) {
            float[] matrix = new float[16];
            // The product is written into a separate array, flipping the texture matrix
            // vertically on the bitmap path only.
            Matrix.multiplyMM(matrix, 0, getTransform().getTextureMatrix(), 0, GlUtil.flipYMatrix, 0);
            GlTexture output = textureManager.createTextureSized(width, height);
            textureManager.bindOutput(output);
            showFilter.setTexCoordBuffer(vertexBuffer);
            showFilter.draw(bitmapTexture, matrix, GlUtil.identityMatrix);
            textureManager.unbindFramebuffer();
            return output;
        } else {
            float[] matrix = getTransform().getTextureMatrix();
            GlTexture output = textureManager.createTextureSized(width, height);
            textureManager.bindOutput(output);
            oesFilter.draw(oesTexture, matrix, transformMatrix, vertexBuffer);
            textureManager.unbindFramebuffer();
            return output;
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        oesTexture = GlUtil.createTexture();
        oesFilter = new OesProgram();
        showFilter = new ShowFilter();
        textureManager = GlResources.getTextureManager();
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (oesFilter != null) {
            oesFilter.release();
            oesFilter = null;
        }
        if (showFilter != null) {
            showFilter.release();
            showFilter = null;
        }
        if (oesTexture != -1) {
            GlUtil.deleteTexture(oesTexture);
            oesTexture = -1;
        }
        releaseBitmapTexture();
    }

    public void releaseBitmapTexture() {
        if (bitmapTexture != -1) {
            GlUtil.deleteTexture(bitmapTexture);
            bitmapTexture = -1;
        }
    }

    /**
     * Returns the OES texture id created in onInit, not a rendered result.
     */
    public int getOutputTexture() {
        return oesTexture;
    }

    public void updateCropMatrix(int outputWidth, int outputHeight, int videoWidth, int videoHeight) {
        float cropRatio = outputWidth * 1f / outputHeight;
        RectF destRect = GlUtil.getCenterCropRect(videoWidth, videoHeight, cropRatio, 1e-5f);
        // Each ratio is half the share of the crop rectangle not covered by the video, e.g. a
        // width of 1200 against 1000 gives (1200-1000)/1200/2, about 0.083, so u runs from 0.083
        // to 0.917; equal sizes give 0 and the full texture.
        float ratioX = (destRect.width() - videoWidth) / destRect.width();
        float ratioY = (destRect.height() - videoHeight) / destRect.height();

        ratioX = ratioX / 2;
        ratioY = ratioY / 2;

        float[] textureVVBB = new float[]{
                ratioX, ratioY,
                1.0f - ratioX, ratioY,
                ratioX, 1.0f - ratioY,
                1.0f - ratioX, 1.0f - ratioY
        };
        vertexBuffer = GlUtil.toFloatBuffer(textureVVBB);
    }

    public void setBitmap(Bitmap bitmap) {
        // A null or recycled bitmap is ignored and any earlier texture is kept.
        if (bitmap != null && !bitmap.isRecycled()) {
            releaseBitmapTexture();
            bitmapTexture = GlUtil.loadTexture(bitmap);
            if (!bitmap.isRecycled()) {
                // The bitmap is recycled after upload, so callers must not use it afterwards.
                bitmap.recycle();
            }
        }
    }

    public void updateTransform(SurfaceTexture surfaceTexture) {
        // A null SurfaceTexture leaves the previous matrix in place.
        if (surfaceTexture != null) {
            surfaceTexture.getTransformMatrix(transformMatrix);
        }
    }
}
