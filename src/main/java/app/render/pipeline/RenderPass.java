/*
 * Base for one step of the pipeline. process maps an input texture to an output texture through
 * computeOutput, which by default returns the input id unchanged. setSize stores the input, output
 * and fitted sizes, and the post helpers forward tasks to the RenderContext's queues.
 */
package app.render.pipeline;

import android.graphics.RectF;

import app.gl.GlUtil;
import app.gl.model.GlTexture;

/**
 * 渲染管线中的单个处理节点，负责将输入纹理经过一次处理后输出纹理。
 */
public abstract class RenderPass {

    public RenderContext renderer;
    public int minFilter = 3;
    public int magFilter = 3;
    // 像素值.
    public int inWidth, inHeight;
    public int outWidth, outHeight;
    public int fitWidth, fitHeight;

    public RenderPass(RenderContext renderer) {
        this.renderer = renderer;
    }

    public void onInit() {}

    /**
     * 每个周期只调用一次的刷新操作,同一次渲染流程中某些渲染数据只需要刷新一次,例如渲染目标纹理，无论后续有多少个pass
     */
    public void onFrameStart() {}

    public void requestFrame() {
        renderer.onReady();
    }

    /**
     * 处理输入纹理，输出结果纹理。
     * 该方法永远不会返回 null。
     */
    public GlTexture process(GlTexture input, int width, int height) {
        // Either way the returned texture has one reference added for the caller to release. It is
        // the same object when computeOutput returns the input id, otherwise a new wrapper for the
        // returned id at the given size.
        int outId = computeOutput(input.getId(), width, height);
        if (outId == input.getId()) {
            return input.retain();
        } else {
            return GlTexture.create(outId, width, height).retain();
        }
    }

    public int computeOutput(int inId, int width, int height) {
        return inId;
    }

    /**
     * 设置输入输出纹理的实际大小
     */
    public void setSize(int inW, int inH, int outW, int outH) {
        inWidth = inW;
        inHeight = inH;
        outWidth = outW;
        outHeight = outH;
        // The input aspect ratio and the output size go to GlUtil.getCenterInsideRect, and its
        // width and height are truncated to ints. With inH 0 the ratio is infinite or NaN.
        float ratio = inWidth / (float) inH;
        RectF adjust = GlUtil.getCenterInsideRect(outW, outH, ratio, 0.0001f);
        fitWidth = (int)adjust.width();
        fitHeight = (int)adjust.height();
    }

    public void postToWorker(Runnable runnable) {
        renderer.postToThread(runnable);
    }

    public void postToGlThread(Runnable runnable) {
        renderer.postToGl(runnable);
    }

    public void postToPreview(Runnable runnable) {
        renderer.postIdle(runnable);
    }

    public void postToIdle(Runnable runnable) {
        renderer.postDelayed(runnable);
    }

    public void onRelease() {
    }

    public void scheduleRelease() {
        // onRelease runs on the renderer's worker thread, not on the caller's.
        renderer.postToThread(this::onRelease);
    }

    public void setMinFilter(int minFilter) {
        this.minFilter = minFilter;
    }

    public void setMagFilter(int magFilter) {
        this.magFilter = magFilter;
    }
}
