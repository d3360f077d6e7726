/*
 * Applies face plump effects stored for a round, using a skin texture decoded from the current
 * portrait's skinPath. process first runs applyPlump, which applies every person's plump except
 * the one at targetIndex and caches that result, then applies the target person's plump on top.
 * While targetIndex, plumpIndex and the size stay the same, only the target's passes run each
 * frame. resetPlumpIndexLater must run before the first frame, since initHelpers creates the
 * helpers that loadSkinTexture and applyPersonPlump draw with. setSize clears the alignment cache
 * and onRelease frees all held textures and helpers.
 */
package app.filter.round;

import app.gl.GlResources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Pair;

import com.weltetec.xt.bean.Portrait;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.model.image.RoundPlumpInfo;
import com.weltetec.xt.model.image.RoundPool;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter2.ShowFilter;
import app.face.contour.FaceAlignUtil;
import app.effect.highlight.FacePlumpProcessor;
import app.beauty.face2.QuadFilter;
import app.render.pipeline.RenderContext;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlumpFilter extends BaseFilter {

    public int plumpIndex = -1;
    public TextureManager skinRenderer;
    public ShowFilter shaderHelper;
    public FacePlumpProcessor faceRenderer;
    public QuadFilter landmarkHelper;
    public GlTexture skinTexture;
    /**
     * Pairs the target index the texture was built for with a retained texture; the plump index it
     * was built for is kept in cachedPlumpIndex.
     */
    public Pair<Integer, GlTexture> cachedResult;
    private int cachedPlumpIndex = -1;
    public final Map<Integer, FaceAlignUtil.AlignResult> faceParamsCache = new HashMap<>(10);
    /**
     * When true, process stores its result in cachedOutput and returns the input, and later calls
     * return cachedOutput until the flag is cleared.
     */
    public boolean cacheOutput = false;
    public GlTexture cachedOutput = null;
    public int targetIndex = 0;

    public PlumpFilter(RenderContext ctx) {
        super(ctx);
    }

    @Override
    public GlTexture process(GlTexture texture, int width, int height) {
        if (this.plumpIndex < 0) {
            return texture.retain();
        }
        GlTexture skinTexture = loadSkinTexture();
        // A missing skin texture, or one with a negative id, leaves the frame unchanged.
        if (skinTexture == null || skinTexture.getId() < 0) {
            return texture.retain();
        }
        RoundPlumpInfo info = RoundPool.getInstance().getRoundPlumpInfo(this.plumpIndex);
        if (info == null || info.isEmpty()) {
            return texture.retain();
        }

        GlTexture out;
        // With caching on, a stored output is returned without checking plumpIndex, targetIndex or
        // the frame size.
        if (this.cacheOutput) {
            if (this.cachedOutput != null) {
                return this.cachedOutput.retain();
            }
        }

        if (this.cachedOutput != null) {
            this.cachedOutput.release();
            this.cachedOutput = null;
        }

        List<RoundPlumpInfo.PersonPlump> plumpList = info.getPersonPlumpList();
        // base is a reference this method owns: applyPlump returns a retained input, a retained
        // cache entry or a new texture.
        GlTexture base = applyPlump(texture, info, width, height);
        float[] faceData = DetectData.faceData.get(info.roundId);
        // The target pass needs only a first value above 0, while applyPlump needs it to be at
        // least 2.
        if (faceData != null && faceData.length > 0 && faceData[0] > 0) {
            for (RoundPlumpInfo.PersonPlump plump : plumpList) {
                if (this.targetIndex != plump.targetIndex) {
                    continue;
                }
                out = applyPersonPlump(base, plump, faceData, width, height);
                base.release();
                base = out;
            }
        }
        if (this.cacheOutput) {
            // Ownership of base moves to cachedOutput, and this frame shows the unprocessed input.
            this.cachedOutput = base;
            return texture.retain();
        } else {
            return base;
        }
    }

    public final void initHelpers() {
        // faceRenderer is built around the skinRenderer that is current at its first creation,
        // while skinRenderer itself is fetched again on every call.
        this.skinRenderer = GlResources.getTextureManager();
        if (this.faceRenderer == null) {
            this.faceRenderer = new FacePlumpProcessor(this.skinRenderer);
        }
        if (this.landmarkHelper == null) {
            this.landmarkHelper = new QuadFilter();
        }
        if (this.shaderHelper == null) {
            this.shaderHelper = new ShowFilter();
        }
    }

    // Applies the plump of every person except the current target; the result is cached per plump and target index.
    public final GlTexture applyPlump(GlTexture texture, RoundPlumpInfo info, int width, int height) {
        float[] array = DetectData.faceData.get(info.roundId);
        // When the first value is below 2, the input passes through and nothing is cached.
        if (array == null || array.length <= 0 || array[0] < 2) {
            return texture.retain();
        }
        // Reuse depends on the plump index, the target index and the size, not on the contents of info.
        if (cachedResult != null && cachedResult.first == this.targetIndex && cachedPlumpIndex == this.plumpIndex) {
            GlTexture cache = cachedResult.second;
            if (cache.getWidth() == width && cache.getHeight() == height) {
                return cache.retain();
            }
        }
        // A cache built for another target, another plump index or another size is released before
        // a new one is built.
        if (cachedResult != null) {
            cachedResult.second.release();
            cachedResult = null;
        }
        // Starting from a retained input keeps the release in the loop balanced when the first
        // pass replaces base.
        GlTexture base = texture.retain();
        for (RoundPlumpInfo.PersonPlump plump : info.getPersonPlumpList()) {
            if (this.targetIndex == plump.targetIndex) {
                continue;
            }
            GlTexture out = applyPersonPlump(base, plump, array, width, height);
            base.release();
            base = out;
        }
        // If no pass ran, base is still the input and nothing is cached; otherwise the cache keeps
        // its own reference, apart from the one returned.
        if (!base.equals(texture)) {
            cachedResult = new Pair<>(this.targetIndex, base.retain());
            cachedPlumpIndex = this.plumpIndex;
        }
        return base;
    }

    public final GlTexture applyPersonPlump(GlTexture texture, RoundPlumpInfo.PersonPlump plump, float[] array, int width, int height) {
        // The 212 floats hold 106 x,y pairs; copyFacePoints fills them and the four rect values
        // for this person, and a false result leaves the frame unchanged.
        float[] landmarks106 = new float[212];
        float[] rect4 = new float[4];
        if (!FaceRectUtils.copyFacePoints(array, plump.targetIndex, landmarks106, rect4)) {
            return texture.retain();
        }
        // Alignment is computed once per target index and cleared in setSize, since it depends on
        // width and height. The renderer gets the result of FaceAlignUtil.derive (the mesh in the skin texture layout) rather than the
        // cached entry.
        FaceAlignUtil.AlignResult fp = this.faceParamsCache.get(plump.targetIndex);
        if (fp == null) {
            fp = FaceAlignUtil.align(landmarks106, rect4, width, height);
            this.faceParamsCache.put(plump.targetIndex, fp);
        }
        fp = FaceAlignUtil.derive(fp);

        // Each effect pass below returns a new texture, and the previous one is released so that a
        // single reference remains for the caller.
        GlTexture base = texture.retain();
        this.landmarkHelper.setBuffers(fp);
        this.faceRenderer.setSourceTexture(this.skinTexture);
        this.faceRenderer.setRenderer(this.landmarkHelper);
        this.faceRenderer.setCropRegion(rect4);
        this.faceRenderer.process(base, plump.targetIndex, width, height, true, true);

        // Each group of three intensities costs one pass, which is skipped when all three are zero
        // or below. Forehead, eyebags, nose, chin and cheek go through GeometryUtil.lerp with 0
        // and a fixed factor first, while nasolabial and corner go in unchanged.
        if (plump.foreheadIntensity > 0 || plump.eyebagsIntensity > 0 || plump.nasolabialIntensity > 0) {
            float foreheadIntensity = GeometryUtil.lerp(plump.foreheadIntensity, 0, 0.5f);
            float eyebagsIntensity = GeometryUtil.lerp(plump.eyebagsIntensity, 0, 0.9f);
            GlTexture out = this.faceRenderer.applyLeftToneFilter(base, foreheadIntensity, eyebagsIntensity, plump.nasolabialIntensity);
            base.release();
            base = out;
        }
        if (plump.noseIntensity > 0 || plump.cornerIntensity > 0 || plump.chinIntensity > 0) {
            float noseIntensity = GeometryUtil.lerp(plump.noseIntensity, 0, 0.9f);
            float chinIntensity = GeometryUtil.lerp(plump.chinIntensity, 0, 0.7f);
            GlTexture out = this.faceRenderer.applyRightToneFilter(base, noseIntensity, plump.cornerIntensity, chinIntensity);
            base.release();
            base = out;
        }
        if (plump.cheekIntensity > 0) {
            float cheekIntensity = GeometryUtil.lerp(plump.cheekIntensity, 0, 0.7f);
            GlTexture out = this.faceRenderer.applyPlumpFilter(base, cheekIntensity);
            base.release();
            base = out;
        }

        return base;
    }

    @Override
    public void setSize(int width, int height, int ratioWidth, int ratioHeight) {
        super.setSize(width, height, ratioWidth, ratioHeight);
        // The renderer's face states and the alignment cache both depend on the frame size, so a
        // resize discards them and the next frame recomputes them.
        if (this.faceRenderer != null) {
            this.faceRenderer.releaseFaceStates();
        }
        faceParamsCache.clear();
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (this.skinTexture != null) {
            this.skinTexture.release();
            this.skinTexture = null;
        }
        if (this.cachedResult != null) {
            cachedResult.second.release();
            this.cachedResult = null;
        }
        if (this.faceRenderer != null) {
            this.faceRenderer.release();
            this.faceRenderer = null;
        }
        if (this.landmarkHelper != null) {
            this.landmarkHelper.release();
            this.landmarkHelper = null;
        }
        if (this.shaderHelper != null) {
            this.shaderHelper.release();
            this.shaderHelper = null;
        }
        if (this.skinRenderer != null) {
            this.skinRenderer.release();
            this.skinRenderer = null;
        }
        if (this.cachedOutput != null) {
            this.cachedOutput.release();
            this.cachedOutput = null;
        }
    }

    public final GlTexture loadSkinTexture() {
        // Loaded once and kept until onRelease, even if DetectData.currentIndex later points at
        // another portrait.
        if (skinTexture != null) {
            return skinTexture;
        }

        Portrait portrait = DetectData.portraits.get(DetectData.currentIndex);
        // Returns null when there is no portrait, the skinPath is empty or the file does not
        // decode, which makes process pass the frame through.
        if (portrait == null || TextUtils.isEmpty(portrait.skinPath)) {
            return null;
        }

        Bitmap skinBitmap = BitmapFactory.decodeFile(portrait.skinPath);
        if (skinBitmap == null) {
            return null;
        }

        int tex0 = GlUtil.loadTexture(skinBitmap);
        int width = skinBitmap.getWidth();
        int height = skinBitmap.getHeight();

        if (!skinBitmap.isRecycled()) {
            skinBitmap.recycle();
        }

        // Copying tex0 through shaderHelper with flipYMatrix puts the skin image into a texture
        // owned by skinRenderer, after which tex0 is deleted.
        skinTexture = this.skinRenderer.createTextureSized(width, height);
        this.skinRenderer.bindOutput(skinTexture);
        this.shaderHelper.draw(tex0, GlUtil.flipYMatrix, null);
        this.skinRenderer.unbindFramebuffer();

        GlUtil.deleteTexture(tex0);

        return skinTexture;
    }

    private void setPlumpIndex(int index) {
        this.plumpIndex = index;
    }

    public void setPlumpIndexLater(int index) {
        // Only the index changes here; the helpers are created through resetPlumpIndexLater, which
        // posts to the GL thread.
        postToWorker(() -> setPlumpIndex(index));
    }

    private void resetPlumpIndex(int index) {
        initHelpers();
        this.plumpIndex = index;
    }

    public void resetPlumpIndexLater(int index) {
        postToGlThread(() -> resetPlumpIndex(index));
    }

    private void setTargetIndex(int targetIndex) {
        this.targetIndex = targetIndex;
    }

    public void setTargetIndexLater(int index) {
        // The check compares against the current value only, so a change that was posted but has
        // not yet run is not seen.
        if (this.targetIndex == index) return;
        postToWorker(() -> setTargetIndex(index));
    }

    public void setCacheOutput(boolean value) {
        this.cacheOutput = value;
    }

}
