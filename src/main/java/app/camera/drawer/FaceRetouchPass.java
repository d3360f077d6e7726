/*
 * Applies face reshaping to each detected face once a pooled FaceReshapeFilter has loaded.
 * setEnabled hops to the worker, where ensureTarget fetches a texture manager and starts the
 * asynchronous pool load; loadFaceEffect then sets the volatile faceReady flag that process
 * checks. Until that flag is set, or while the retouch info asks for no adjustment, frames pass
 * through retained.
 */
package app.camera.drawer;

import app.gl.GlResources;
import android.util.Log;

import com.weltetec.xt.model.camera.FaceRetouchInfo;

import app.render.pipeline.RenderContext;
import app.filter.pool.FilterPoolManager;
import app.face.reshape.FaceReshapeFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.util.FaceRectUtils;

public class FaceRetouchPass extends BaseFilter {

    public boolean enabled;
    /**
     * Volatile so process sees the value written by the pool's load callback.
     */
    public volatile boolean faceReady;
    public FaceReshapeFilter faceFilter;
    public TextureManager faceTarget;

    public FaceRetouchInfo retouchInfo;

    public FaceRetouchPass(RenderContext renderContext) {
        super(renderContext);
    }

    private void loadFaceEffect(Object pool) {
        faceFilter = FilterPoolManager.getInstance().acquireFilter(FaceRetouchPass.class, FaceReshapeFilter.class);
        faceReady = true;
        Log.e("---", "initFaceEffect: " + faceReady);
    }


    private void releaseFaceEffect(Object pool) {
        FilterPoolManager.getInstance().removeReferenceChecked(FaceRetouchPass.class, FaceReshapeFilter.class);
    }

    public void setEnabled(final boolean enabled) {
        postToWorker(() -> applyEnabled(enabled));
    }

    public void applyEnabled(boolean enabled) {
        ensureTarget();
        this.enabled = enabled;
    }

    @Override
    public GlTexture process(GlTexture input, int width, int height) {
        GlTexture result = input.retain();
        if (!enabled || !faceReady || retouchInfo == null || !retouchInfo.isAdjust()) {
            return result;
        }
        float[] faces = getFaceData();
        // faces[0] holds the face count; zero or a negative value means there is nothing to
        // reshape.
        if (faces == null || faces[0] <= 0) {
            return result;
        }

        // Scratch buffers shared by all faces; copyFacePoints fills them and returns false for a
        // face it cannot copy, which is then skipped.
        float[] facePoints = new float[212];
        float[] bounds = new float[4];
        int faceCount = (int) faces[0];
        for (int index = 0; index < faceCount; index++) {
            if (FaceRectUtils.copyFacePoints(faces, index, facePoints, bounds)) {
                // A recentShapeMode of -1 is passed on as mode 0.
                faceFilter.setFace(facePoints, width, height, retouchInfo.recentShapeMode == -1 ? 0 : retouchInfo.recentShapeMode, retouchInfo.leftIntensities, retouchInfo.rightIntensities);
                faceFilter.setTextureManager(faceTarget);
                GlTexture out = faceFilter.render(result, width, height, retouchInfo.leftIntensities, retouchInfo.rightIntensities);
                // Each face's output becomes the next face's input, so with two faces the second
                // reshape runs on the already reshaped frame; the previous texture is released at
                // each step.
                result.release();
                result = out;
            }
        }
        return result;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        faceReady = false;
        // Clearing faceTarget lets a later applyEnabled run ensureTarget again and reload the
        // filter.
        faceTarget = null;
        faceFilter = null;
        FilterPoolManager.getInstance().notifyOnPool(pool -> releaseFaceEffect(pool));
    }

    public final void ensureTarget() {
        if (faceTarget != null) {
            return;
        }
        faceTarget = GlResources.getTextureManager();
        FilterPoolManager.getInstance().initAsync(pool -> loadFaceEffect(pool));
    }

    public void setRetouchInfo(FaceRetouchInfo retouchInfo) {
        this.retouchInfo = retouchInfo;
    }
}
