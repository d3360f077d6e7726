/*
 * Feeds detection for the current frame. For each kind of tracking data that an effect at this
 * time needs and the cache doesn't yet hold, the frame's pixels are read back and passed to the
 * matching detection call. Readback is lazy and shared, so a frame is read at most once however
 * many checks pass. The pass never alters the image and returns the input with an added reference.
 */
package app.render.effect;

import app.face.detect2.FaceDetector2;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.video.detect.VideoDataCache;
import app.video.detect.VideoDetectManager;

import java.nio.ByteBuffer;

/**
 * 帧缓存渲染通道
 *
 * <p>按需读取当前帧的像素数据，交给检测模块处理。</p>
 */
public class FrameCachePass extends EditDrawerBase {

    /**
     * Used for the texture manager and to ask the video effect filter which tracking data it
     * needs.
     */
    public EffectPipeline params;
    public final TextureManager pipeline;

    public ShowFilter bufferRenderer;
    /** 追踪数据缓存引擎 */
    public FaceDetector2 cacheProcessor;
    /** 缓存器尺寸（用于检测尺寸变化） */
    public int cachedWidth, cachedHeight;

    public GlTexture output;
    /** 像素数据缓存（RGBA） */
    public byte[] pixelCache;
    public int width, height;

    public FrameCachePass(EffectPipeline params) {
        super(params);
        this.params = params;
        this.pipeline = params.getTextureManager();
        this.bufferRenderer = new ShowFilter();
    }

    @Override
    public void setSize(int tlx, int tly, int width, int height) {
        super.setSize(tlx, tly, width, height);
    }

    @Override
    public GlTexture process(GlTexture input, int srcFrame, int dstFrame) {
        // The frame is stored for readPixels. The pixel cache is cleared so pixels from an earlier
        // frame are never reused.
        output = input;
        width = srcFrame;
        height = dstFrame;
        pixelCache = null;
        long timeUs = this.timeUs;

        // Each check is made per frame and passes only when an effect needs that data and the
        // cache has none for this time, so times already cached skip detection.
        if (hasBeautyLayer(timeUs)) renderWithCache(readPixels(), srcFrame, dstFrame, timeUs);
        if (hasStyleLayer(timeUs)) renderBlendLayer(readPixels(), srcFrame, dstFrame, timeUs);
        if (hasStickerLayer(timeUs)) renderFilterLayer(readPixels(), srcFrame, dstFrame, timeUs);
        if (hasTextureLayer(timeUs)) renderOverlayLayer(readPixels(), srcFrame, dstFrame, timeUs);
        if (hasEffectLayer(timeUs)) renderTextureLayer(readPixels(), srcFrame, dstFrame, timeUs);
        if (hasShapeLayer(timeUs)) renderMaskLayer(readPixels(), srcFrame, dstFrame, timeUs);

        return input.retain();
    }

    @Override
    public void onRelease() {
        super.onRelease();

        releaseCache();

        if (bufferRenderer != null) {
            bufferRenderer.release();
            bufferRenderer = null;
        }
    }

    public final void renderMaskLayer(byte[] data, int width, int height, long timeUs) {
        VideoDetectManager.getInstance().getSkinSegmentOrLoad(data, width, height, timeUs);
    }

    public final void renderFilterLayer(byte[] data, int width, int height, long timeUs) {
        renderWithCache(data, width, height, timeUs);
        VideoDetectManager.getInstance().getEyeOrLoad(data, width, height, timeUs);
    }

    public final void renderTextureLayer(byte[] data, int width, int height, long timeUs) {
        // Requests body keypoints for this frame; process calls it when hasEffectLayer passes.
        VideoDetectManager.getInstance().getBodyOrLoad(data, width, height, timeUs);
    }

    public final void renderBlendLayer(byte[] data, int width, int height, long timeUs) {
        renderWithCache(data, width, height, timeUs);
        VideoDetectManager.getInstance().getFaceSegmentOrLoad(data, width, height, timeUs);
    }

    public final void renderOverlayLayer(byte[] data, int width, int height, long timeUs) {
        // Requests the portrait segment for this frame; process calls it when hasTextureLayer
        // passes.
        VideoDetectManager.getInstance().getPortraitSegmentOrLoad(data, width, height, timeUs);
    }

    /**
     * 读取输出纹理的像素数据
     *
     * @return RGBA 像素字节数组
     */
    public final byte[] readPixels() {
        // The first call per frame draws the texture with a vertical flip into a temporary texture
        // of frame size, reads it back as RGBA and copies it into a new array. A 1920 by 1080
        // frame gives 1920*1080*4 = 8,294,400 bytes. Later calls return the same array.
        if (pixelCache == null) {
            GlTexture destination = pipeline.createTextureSized(width, height);
            pipeline.bindOutput(destination);
            bufferRenderer.draw(output.getId(), GlUtil.flipYMatrix, null);
            ByteBuffer buffer = app.gl.GlUtil.readPixelsDirect(0, 0, width, height);
            pipeline.unbindFramebuffer();
            destination.release();

            pixelCache = new byte[width * height * 4];
            buffer.get(pixelCache);
        }
        return pixelCache;
    }

    /**
     * 带缓存检测
     *
     * <p>帧尺寸变化时重置缓存器。</p>
     */
    public final void renderWithCache(byte[] data, int width, int height, long timeUs) {
        // A size change releases the detector so ensureCacheProcessor builds a new one for the new
        // size. At first use both sizes are 0 and no detector exists, so nothing is released.
        if (width != cachedWidth || height != cachedHeight) {
            releaseCache();
        }
        ensureCacheProcessor(width, height);
        cacheProcessor.detectFace(data, width, height, timeUs);

        VideoDetectManager.getInstance().dispatchSeek(timeUs);
    }

    /**
     * 确保追踪数据缓存引擎已创建
     */
    public final void ensureCacheProcessor(int width, int height) {
        if (cacheProcessor == null) {
            // The detector is built on the shared face cache and reset, and the size it was made
            // for is recorded for the check in renderWithCache.
            cacheProcessor = new FaceDetector2(VideoDataCache.getInstance().getFaceCache());
            cacheProcessor.reset();
            cachedWidth = width;
            cachedHeight = height;
        }
    }

    public final void releaseCache() {
        if (cacheProcessor != null) {
            cacheProcessor.release();
            cacheProcessor = null;
            cachedWidth = 0;
            cachedHeight = 0;
        }
    }

    /**
     * 判断是否有特效层: the effect at this time follows body points.
     */
    public final boolean hasEffectLayer(long timeUs) {
        // Body keypoints already cached for this time make this false; otherwise the result is
        // whether the video effect filter has a body layer.
        if(VideoDataCache.getInstance().getBodyAtMicros(timeUs) != null) return false;
        return params.getVideoEffectFilter().hasBodyLayer();
    }

    /**
     * 判断是否有美颜层: the effect at this time follows faces.
     */
    public final boolean hasBeautyLayer(long timeUs) {
        // Same rule as hasEffectLayer, with cached face data and the filter's face layer.
        if(VideoDataCache.getInstance().getFace(timeUs) != null) return false;
        return params.getVideoEffectFilter().hasFaceLayer();
    }

    /**
     * 判断是否有风格选择层: no effect reads the face segments.
     */
    public final boolean hasStyleLayer(long timeUs) {
        return false;
    }

    /**
     * 判断是否有纹理层: the effect at this time follows the person's outline.
     */
    public final boolean hasTextureLayer(long timeUs) {
        // Same rule, with the cached portrait segment and the filter's segment layer.
        if(VideoDataCache.getInstance().getPortraitSegment(timeUs) != null) return false;
        return params.getVideoEffectFilter().hasSegmentLayer();
    }

    /**
     * 判断是否有滤镜层: no effect reads the eye points.
     */
    public final boolean hasStickerLayer(long timeUs) {
        return false;
    }

    /**
     * 判断是否有形状遮罩层: no effect reads the skin segment.
     */
    public final boolean hasShapeLayer(long timeUs) {
        return false;
    }
}
