/*
 * Applies face beauty for the person index chosen through RoundPool, rendering with a
 * FaceBeautyRenderer. selectPerson runs on the GL thread and re-inits before choosing a target.
 * The other setters post to a worker and only update fields or renderer state. process can show
 * the untouched input while caching the beautified frame. With keepPrevious, it can return that
 * cached frame instead of re-rendering. releaseGlResources frees GL objects but keeps
 * moleRenderer, so onInit can rebuild them.
 */
package app.filter.round;

import com.weltetec.xt.bean.MoleInfoBean;
import com.weltetec.xt.model.image.RoundBeautyInfo;
import com.weltetec.xt.model.image.RoundPool;

import app.beauty.face2.FaceBeautyRenderer;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.pose.FrameResult;
import app.pose.SceneResult;
import app.render.pipeline.RenderContext;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 美颜
 */
public class FaceBeautyFilter extends BaseFilter {

    public FaceBeautyRenderer moleRenderer;
    public TextureManager beautyBuffer;
    /**
     * Set only when showOriginal is on, so keepPrevious has an effect only after such a frame.
     */
    public GlTexture cachedFrame;
    public int personIndex = -1;
    public boolean showOriginal;
    public boolean keepPrevious;

    public FaceBeautyFilter(RenderContext context) {
        super(context);
        beautyBuffer = context.getTextureManager();
        if (moleRenderer == null) {
            moleRenderer = new FaceBeautyRenderer(beautyBuffer);
        }
    }

    @Override
    public GlTexture process(GlTexture input, int inWidth, int inHeight) {
        // A negative index or an empty beauty entry passes the input through unchanged.
        if (personIndex < 0) {
            return input.retain();
        }
        RoundBeautyInfo beautyInfo = RoundPool.getInstance().getRoundBeautyInfo(personIndex);
        if (beautyInfo == null || beautyInfo.personInfos.isEmpty()) {
            return input.retain();
        }

        // 复用结果
        if (keepPrevious && cachedFrame != null) {
            return cachedFrame.retain();
        }

        // The old cache is dropped before rendering so it is not held across frames.
        if (cachedFrame != null) {
            cachedFrame.release();
            cachedFrame = null;
        }

        List<FaceBeautyRenderer.BeautyParams> paramList = FaceBeautyRenderer.BeautyParams.fromBeautyInfo(beautyInfo);
        GlTexture result = moleRenderer.applyBeauty(input, inWidth, inHeight, paramList);

        GlTexture output = result;
        // The beautified frame is kept in the cache while the original input is shown, so it can
        // be reused later.
        if (showOriginal) {
            cachedFrame = output;
            output = input.retain();
        }

        return output;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Replaces the buffer taken in the constructor with the renderer's manager and initializes
        // the renderers.
        beautyBuffer = renderer.getTextureManager();
        if (moleRenderer == null) {
            moleRenderer = new FaceBeautyRenderer(beautyBuffer);
        }
        moleRenderer.initRenderers();
    }

    @Override
    public void setSize(int width, int height, int viewWidth, int viewHeight) {
        super.setSize(width, height, viewWidth, viewHeight);
        if (moleRenderer != null) {
            moleRenderer.onSizeChanged(width, height, viewWidth, viewHeight);
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (moleRenderer != null) {
            moleRenderer.releaseAll();
            moleRenderer = null;
        }
        if (cachedFrame != null) {
            cachedFrame.release();
            cachedFrame = null;
        }
        if (beautyBuffer != null) {
            beautyBuffer.releasePool();
            beautyBuffer = null;
        }
    }

    // 释放 GL 资源，保留 moleRenderer
    public void releaseGlResources() {
        super.onRelease();
        if (moleRenderer != null) {
            moleRenderer.releaseAll();
        }
        if (cachedFrame != null) {
            cachedFrame.release();
            cachedFrame = null;
        }
        if (beautyBuffer != null) {
            beautyBuffer.releasePool();
            beautyBuffer = null;
        }
    }

    /**
     * Without a renderer, a new empty map is returned, so changes to it are not kept.
     */
    public ConcurrentHashMap<Integer, MoleInfoBean> getMoleInfo() {
        if (moleRenderer != null) {
            return moleRenderer.getMoleInfos();
        }
        return new ConcurrentHashMap<>();
    }

    public void setMoleInfo(ConcurrentHashMap<Integer, MoleInfoBean> infos) {
        if (moleRenderer != null) {
            moleRenderer.setMoleInfos(infos);
        }
    }

    private void applyParams(FrameResult params) {
        if (moleRenderer != null) {
            moleRenderer.setFaceData(params);
        }
    }

    private void applyFeatures(SceneResult features) {
        if (moleRenderer != null) {
            moleRenderer.setLayers(features);
        }
    }

    private void applyIntensity(int group) {
        if (moleRenderer != null) {
            moleRenderer.setActiveFace(group);
        }
    }

    private void applyPerson(int person) {
        personIndex = person;
        if (moleRenderer != null) {
            moleRenderer.setTargetIndex(personIndex);
        }
    }

    /**
     * onInit runs first so GL resources freed by releaseGlResources are rebuilt before the target
     * is set.
     */
    private void switchPerson(int person) {
        onInit();
        personIndex = person;
        if (moleRenderer != null) {
            moleRenderer.initAndSetTarget(personIndex);
        }
    }

    private void setFlags(boolean original, boolean keepLast) {
        this.showOriginal = original;
        this.keepPrevious = keepLast;
    }

    /**
     * Runs on the GL thread because it re-initializes GL state; setPerson only updates the index
     * and target on a worker.
     */
    public void selectPerson(int person) {
        postToGlThread(() -> switchPerson(person));
    }

    public void setPerson(int person) {
        postToWorker(() -> applyPerson(person));
    }

    public void setParams(FrameResult params) {
        postToWorker(() -> applyParams(params));
    }

    public void setFeatures(SceneResult features) {
        postToWorker(() -> applyFeatures(features));
    }

    public void setIntensity(int group) {
        postToWorker(() -> applyIntensity(group));
    }

    public void updateFlags(boolean original, boolean keepLast) {
        postToWorker(() -> setFlags(original, keepLast));
    }
}
