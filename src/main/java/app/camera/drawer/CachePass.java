/*
 * Records processed frames into a persistent cache texture while recording is on, and passes
 * frames through, retained, otherwise. When recording, process redraws the input through the
 * rotation's vertex matrix into a fresh texture that becomes the pass output, then draws that
 * texture again into cacheTexture with cacheMatrix. updateSize has to run before process so
 * cacheTexture exists at the right size; stopRecording frees it, so a later recording needs
 * another updateSize. drawCache replays the cached frame into whatever framebuffer is currently
 * bound.
 */
package app.camera.drawer;

import app.gl.GlResources;
import android.opengl.GLES20;
import android.util.Log;
import android.util.Size;

import app.render.pipeline.RenderContext;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public class CachePass extends BaseFilter {

    /**
     * Shared ShowFilter looked up in GlResources; onRelease frees it only when this pass
     * registered it as owner.
     */
    public ShowFilter cacheRenderer;
    public TextureManager cacheTarget;
    public GlTexture cacheTexture = null;

    public boolean recording;
    /**
     * Set by updateSize from the recording rotation; identity at 0 degrees.
     */
    public float[] cacheMatrix = GlUtil.identityMatrix;

    public CachePass(RenderContext renderContext) {
        super(renderContext);
        onInit();
    }

    @Override
    public GlTexture process(GlTexture input, int width, int height) {
        if (!recording) {
            return input.retain();
        }
        if (cacheTexture == null) {
            Log.e("RecordPass", "cache texture is null");
            return input.retain();// 需要已经初始化好了
        }
        GlTexture result = input.retain();

        int outputWidth = width;
        int outputHeight = height;
        // At 90 or 270 degrees the output is transposed, e.g. a 1280x720 input yields a 720x1280
        // texture.
        if (getTransform().getRotation() % 180 != 0) {
            outputWidth = height;
            outputHeight = width;
        }
        float[] vertexMatrix = getTransform().getVertexMatrix();
        GlTexture tempTexture = cacheTarget.createTextureSized(outputWidth, outputHeight);
        cacheTarget.bindOutput(tempTexture);
        cacheRenderer.draw(result.getTextureId(), vertexMatrix, GlUtil.identityMatrix);
        cacheTarget.unbindFramebuffer();
        // Balances the retain taken above; tempTexture is handed to the caller, who then owns its
        // release.
        result.release();

        // Also copy the frame into the cache texture with the recording rotation
        cacheTarget.bindOutput(cacheTexture);
        cacheRenderer.draw(tempTexture.getTextureId(), cacheMatrix, GlUtil.identityMatrix);
        cacheTarget.unbindFramebuffer();
        return tempTexture;
    }

    @Override
    public void onInit() {
        super.onInit();
        cacheRenderer = GlResources.get(ShowFilter.class);
        if (cacheRenderer == null) {
            cacheRenderer = new ShowFilter();
            GlResources.register(cacheRenderer, this);
        }
        cacheTarget = GlResources.getTextureManager();
    }

    @Override
    public void onRelease() {
        super.onRelease();
        recording = false;
        if (cacheRenderer != null && GlResources.getOwner(cacheRenderer) == this) {
            GlResources.unregister(cacheRenderer);
            cacheRenderer.release();
            cacheRenderer = null;
        }
        if (cacheTexture != null) {
            cacheTexture.release();
            cacheTexture = null;
        }
    }

    public final void replaceCacheTexture(int width, int height) {
        if (cacheTexture != null) {
            cacheTexture.release();
        }
        cacheTexture = cacheTarget.createTextureSized(width, height);
    }

    public void updateSize(int rotation, Size cacheSize) {
        // Folds negative angles into range, e.g. -90 becomes 270 and selects rotate90Matrix; any
        // value other than 90, 180 or 270 keeps identity.
        rotation = (rotation + 360) % 360;
        cacheMatrix = GlUtil.identityMatrix;
        if (rotation == 90) {
            cacheMatrix = GlUtil.rotateMinus90Matrix;
        } else if (rotation == 270) {
            cacheMatrix = GlUtil.rotate90Matrix;
        } else if (rotation == 180) {
            cacheMatrix = GlUtil.flipYMatrix;
        }
        // The texture is reallocated only when missing or when its size differs, so repeated calls
        // with the same size keep the cached frame.
        if (cacheTexture == null
                || cacheSize.getWidth() != cacheTexture.getWidth()
                || cacheSize.getHeight() != cacheTexture.getHeight()) {
            replaceCacheTexture(cacheSize.getWidth(), cacheSize.getHeight());
        }
    }

    public void startRecording() {
        recording = true;
    }

    public void stopRecording() {
        recording = false;
        if (cacheTexture != null) {
            cacheTexture.release();
            cacheTexture = null;
        }
    }

    public void drawCache() {
        if (cacheTexture == null) {
            return;
        }
        // The viewport matches the cache size so the whole cached frame fills the current target.
        GLES20.glViewport(0, 0, cacheTexture.getWidth(), cacheTexture.getHeight());
        cacheRenderer.draw(cacheTexture.getTextureId(), GlUtil.identityMatrix, GlUtil.identityMatrix);
    }
}
