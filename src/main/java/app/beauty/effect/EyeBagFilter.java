/*
 * Builds an under-eye effect by blending a processed copy of the frame back into the source
 * through a mask image loaded once at construction. In applyEyeBag, blurPassA first combines the
 * source with its copy. blurPassB then runs twice, using eye centres and radii taken from face
 * landmarks. The owner draws the mask over the whole frame, and BlendFilter mixes the source and
 * the processed texture through that mask, scaled by intensity. Call setOwner, setFrameCache and
 * updateFilters before rendering.
 */
package app.beauty.effect;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.prilaren.utils.EncryptShaderUtil;

import app.face.landmark2.GeometryUtil;
import app.beauty.face2.BlendFilter;
import app.beauty.face2.EyeWarpProgram;
import app.beauty.face2.QuadFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public class EyeBagFilter {
    public QuadFilter owner;
    public TextureManager frameCache;
    public final DirectionalBlurFilter bagTextureFilter = new DirectionalBlurFilter();
    public final EyeWarpProgram blurPassA = new EyeWarpProgram(1);
    public final EyeWarpProgram blurPassB = new EyeWarpProgram(2);
    public final BlendFilter eyeBagBlendFilter = new BlendFilter();
    /**
     * Remains 0 when the mask asset cannot be loaded.
     */
    public int maskTexture = 0;
    public float[] eyeCoordsA;
    public float[] eyeCoordsB;
    public float[] eyeRadii;

    public EyeBagFilter() {
        Bitmap assetBitmap = EncryptShaderUtil.instance.getImageFromAsset("shader/texture/eyebag_mask.png");
        if (assetBitmap != null) {
            maskTexture = GlUtil.loadTexture(assetBitmap);
            assetBitmap.recycle();
        }
    }

    /**
     * Returns the source through retain() instead of rendering a new texture. The
     * releaseTexture(copy) call after the first pass balances that retain.
     */
    public final GlTexture copyFrame(GlTexture source, int width, int height) {
        return source.retain();
    }

    /**
     * The caller owns the returned texture, and the source is left unreleased. All intermediates,
     * including blurTex and maskFbo, are released before returning.
     */
    public GlTexture applyEyeBag(GlTexture source, int width, int height, float intensity, float[] points, float[] texelSize) {
        GlTexture copy = copyFrame(source, width, height);
        GlTexture blurTex = frameCache.createTextureSized(width, height);
        frameCache.bindOutput(blurTex);
        blurPassA.setImageSize(width, height);
        blurPassA.setTexelSize(texelSize);
        blurPassA.setInputTexture(source.getTextureId());
        blurPassA.setInputTexture2(copy.getTextureId());
        blurPassA.draw();
        frameCache.unbindFramebuffer();
        frameCache.releaseTexture(copy);

        // When points is null, the eye arrays keep the values from the previous call.
        computeEyePoints(points, width, height);
        blurPassB.setImageSize(width, height);
        blurPassB.setEyeParams(eyeCoordsA, eyeCoordsB, eyeRadii);

        // Each iteration reads the previous result into a fresh texture and then releases the old
        // one. After two passes, blurTex holds the second result.
        for (int i = 0; i < 2; i++) {
            GlTexture next = frameCache.createTextureSized(width, height);
            frameCache.bindOutput(next);
            blurPassB.setInputTexture(blurTex.getTextureId());
            blurPassB.draw();
            frameCache.unbindFramebuffer();
            frameCache.releaseTexture(blurTex);
            blurTex = next;
        }

        GlTexture maskFbo = frameCache.createTextureSized(width, height);
        frameCache.bindOutput(maskFbo);
        // The mask is drawn full-frame through flipYMatrix, and the blend below samples it at the
        // same size as the source.
        owner.draw(maskTexture, GlUtil.flipYMatrix);
        frameCache.unbindFramebuffer();

        GlTexture output = frameCache.createTextureSized(width, height);
        frameCache.bindOutput(output);
        eyeBagBlendFilter.drawBlendFlag(source.getTextureId(), blurTex.getTextureId(), maskFbo.getTextureId(), intensity, false);
        frameCache.unbindFramebuffer();

        frameCache.releaseTexture(blurTex);
        frameCache.releaseTexture(maskFbo);
        return output;
    }

    /**
     * Indices 73 to 77 read up to points[155], so the array needs at least 156 floats. For
     * example, landmark 74 at (0, 0) maps to (0.5, 0.5), which is (360, 640) on a 720x1280 frame.
     * A normalized eye distance of 0.05 gives a radius of 0.05 * 0.5 * 1280 = 32, because both
     * radii are scaled by height.
     */
    public final void computeEyePoints(float[] points, int width, int height) {
        if (points == null) {
            return;
        }
        PointF left = landmarkPoint(points, 74);
        PointF right = landmarkPoint(points, 77);
        float leftSize = GeometryUtil.distanceBetween(left, landmarkPoint(points, 73));
        float rightSize = GeometryUtil.distanceBetween(right, landmarkPoint(points, 76));
        eyeCoordsA = new float[]{left.x * width, left.y * height};
        eyeCoordsB = new float[]{right.x * width, right.y * height};
        eyeRadii = new float[]{leftSize * 0.5f * height, rightSize * 0.5f * height};
    }

    // Maps a landmark from [-1, 1] coordinates to [0, 1].
    public PointF landmarkPoint(float[] points, int idx) {
        // Index idx reads x from points[2*idx] and y from points[2*idx+1]. For example, -1 maps to
        // 0 and 1 maps to 1.
        float x = (points[idx * 2] * 0.5f) + 0.5f;
        float y = (points[(idx * 2) + 1] * 0.5f) + 0.5f;
        return new PointF(x, y);
    }

    /**
     * Releases all four programs and deletes the mask texture, so this object cannot draw
     * afterwards.
     */
    public void release() {
        bagTextureFilter.release();
        blurPassA.release();
        blurPassB.release();
        eyeBagBlendFilter.release();
        GlUtil.deleteTexture(maskTexture);
    }

    public void setOwner(QuadFilter owner) {
        this.owner = owner;
    }

    public void setFrameCache(TextureManager cache) {
        this.frameCache = cache;
    }

    /**
     * Gives the same vertex and texture arrays to the three shader programs.
     */
    public void updateFilters(float[] vertex, float[] texture) {
        bagTextureFilter.updateVertices(vertex, texture);
        blurPassA.updateVertices(vertex, texture);
        blurPassB.updateVertices(vertex, texture);
    }
}
