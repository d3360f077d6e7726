package app.render.effect;

import com.weltetec.xt.bean.Portrait;

import app.detect.cache.DetectUtils;
import app.pose.FaceResult;
import app.pose.TrackInfo;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;
import app.util.FaceArrayUtils;
import app.video.detect.VideoDataCache;

public abstract class EditDrawerBase extends RenderPass {

    public boolean pendingEdit;
    public boolean pendingRefresh;
    public long timeUs;
    public long lastTimeUs;

    public EditDrawerBase(RenderContext context) {
        super(context);
    }

    public void setPendingEdit(boolean pendingEdit) {
        this.pendingEdit = pendingEdit;
    }

    public void setTimeUs(long timeUs) {
        this.timeUs = timeUs;
    }

    public void setPendingRefresh(boolean pendingRefresh) {
        this.pendingRefresh = pendingRefresh;
    }

    public void setLastTimeUs(long lastTimeUs) {
        this.lastTimeUs = lastTimeUs;
    }

    /** The pass keeps what it computed for the last frame time; it is that frame cache. */
    public EditDrawerBase getFrameCache() {
        return this;
    }

    /**
     * Detection for timeUs arrived. If that is the frame on screen, what was computed for it
     * before is not reused.
     */
    public void onFrameDetected(long timeUs) {
        if (timeUs == this.timeUs) {
            lastTimeUs = -1L;
        }
    }

    /**
     * Scale factors 1, 1 are passed to BodyKeypoints.scale.
     */
    public float[] getBodyPointsAt(long timeUs) {
        VideoDataCache cache = VideoDataCache.getInstance();
        return cache.getBodyOrDefault(timeUs).scale(1f, 1f);
    }

    public FaceResult getFaceAt(long timeUs) {
        FaceResult result = VideoDataCache.getInstance().getFaceOrDefault(timeUs);
        // The result is trimmed to DetectUtils.getTargetWidth() entries when there are more.
        if (result.faceCount > DetectUtils.getTargetWidth()) {
            result = FaceResult.truncate(result, DetectUtils.getTargetWidth());
        }
        return result;
    }

    public float[] getFaceContours(long timeUs) {
        float[] contours = VideoDataCache.getInstance().getFaceOrDefault(timeUs).toNormalized();
        //按数量上限截断
        return FaceArrayUtils.truncateFaces(contours, DetectUtils.getTargetWidth());
    }

    /**
     * Returns null when the cache has no portrait segment at this time.
     */
    public Portrait buildPortrait(long timeUs) {
        TrackInfo info = VideoDataCache.getInstance().getPortraitSegment(timeUs);
        if (info == null) return null;
        Portrait portrait = new Portrait();
        portrait.segmentPath = info.name;
        // Points are scaled by 320 and truncated, so 0.5 becomes 160 and 0.999 becomes 319.
        portrait.segmentRect = new int[]{
                (int) (info.points[0] * 320), (int) (info.points[1] * 320),
                (int) (info.points[2] * 320), (int) (info.points[3] * 320)
        };
        portrait.contours = info.scores;
        return portrait;
    }
}
