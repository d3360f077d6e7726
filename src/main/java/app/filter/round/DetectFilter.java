/*
 * Builds a face mask from the current detection points, blends it over the frame and shows the
 * result on screen. It works in three offscreen passes: DetectMaskFilter draws the mask,
 * ShowFilter copies it with a Y-flip matrix, and BlendFilter combines that copy with the input. It
 * then draws the blended texture through the post pass's ShowFilter into the output viewport and
 * also returns it. The helpers and the texture manager come from initResources in the constructor
 * and are freed in onRelease.
 */
package app.filter.round;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.weltetec.xt.detect.DetectData;

import app.photo.editor.graphics.filter.DetectMaskFilter;
import app.filter2.ShowFilter;
import app.beauty.face2.BlendFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;

public class DetectFilter extends BaseFilter {

    public ShowFilter detectNativeA;// 普通显示滤镜
    public DetectMaskFilter detectNativeB;// 绘制mask滤镜
    public BlendFilter detectNativeC;// 融合滤镜

    /**
     * When this is set, an intermediate texture whose id matches it is kept rather than recycled;
     * onRelease recycles it.
     */
    public GlTexture detectTex = null;
    public Bitmap detectBitmap;
    public TextureManager detectTexPool;

    public DetectFilter(RenderContext renderer) {
        super(renderer);
        initResources();
    }

    @Override
    public GlTexture process(GlTexture input, int width, int height) {
        GlTexture currentTex = input.retain();
        // The first float gates the pass: below 1.0 the input is returned unchanged. Only the
        // floats after it are copied as points, so a 213-float entry yields 212 coordinates.
        float[] faceData = DetectData.faceData.get(DetectData.currentIndex);
        if (faceData == null || faceData[0] < 1.0f) {
            return currentTex;
        }
        float[] points = new float[faceData.length - 1];
        System.arraycopy(faceData, 1, points, 0, points.length);

        // Pass 1 rasterizes the mask from the points at the pass size.
        GlTexture tempTex = detectTexPool.createTextureSized(width, height);
        detectTexPool.bindOutput(tempTex);
        detectNativeB.drawMask(width, height, points);
        detectTexPool.unbindFramebuffer();

        // Pass 2 copies the mask through GlUtil.flipYMatrix into a second texture.
        GlTexture resultTex = detectTexPool.createTextureSized(width, height);
        detectTexPool.bindOutput(resultTex);
        detectNativeA.draw(tempTex.getId(), GlUtil.flipYMatrix, null);
        detectTexPool.unbindFramebuffer();

        // Once it has been copied, the first mask is dropped unless it shares an id with
        // detectTex.
        if (detectTex == null || tempTex.getId() != detectTex.getId()) {
            tempTex.recycle();
        }
        tempTex = resultTex;

        resultTex = detectTexPool.createTextureSized(width, height);
        detectTexPool.bindOutput(resultTex);
        // Pass 3 blends the flipped mask into the input, with the mask id given as both the second
        // and third texture arguments, strength 1.0f and the flag true.
        detectNativeC.drawBlendFlag(currentTex.getId(), tempTex.getId(), tempTex.getId(), 1.0f, true);
        detectTexPool.unbindFramebuffer();
        currentTex.recycle();
        currentTex = resultTex;
        if (detectTex == null || tempTex.getId() != detectTex.getId()) {
            tempTex.recycle();
        }

        // The cast requires the renderer to be an EffectChain; any other RenderContext throws
        // ClassCastException here.
        ShowFilter showFilter = ((EffectChain) renderer).getPostPass().getFilter();
        // Uses the base fields outWidth and outHeight, not the pass width and height, so the
        // screen draw covers the output size.
        GLES20.glViewport(0, 0, outWidth, outHeight); // 后面处理结果投影到视口
        showFilter.draw(currentTex.getId(), GlUtil.flipYMatrix, null);

        // The same texture is drawn on screen and returned; the caller owns this reference.
        return currentTex;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (detectNativeA != null) {
            detectNativeA.release();
            detectNativeA = null;
        }
        if (detectNativeB != null) {
            detectNativeB.release();
            detectNativeB = null;
        }
        if (detectNativeC != null) {
            detectNativeC.release();
            detectNativeC = null;
        }
        if (detectBitmap != null && !detectBitmap.isRecycled()) {
            detectBitmap.recycle();
            detectBitmap = null;
        }
        if (detectTex != null) {
            detectTex.recycle();
            detectTex = null;
        }
    }

    /**
     * Creates only the helpers that are missing, but fetches the texture manager from the renderer
     * again on every call.
     */
    public final void initResources() {
        if (detectNativeB == null) {
            detectNativeB = new DetectMaskFilter();
        }
        if (detectNativeC == null) {
            detectNativeC = new BlendFilter();
        }
        if (detectNativeA == null) {
            detectNativeA = new ShowFilter();
        }

        detectTexPool = renderer.getTextureManager();
    }
}
