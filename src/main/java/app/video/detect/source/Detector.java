/*
 * Contract the detection service drives: duration first, then RGBA frames, with per-timestamp and
 * whole-pass completion queries.
 */
package app.video.detect.source;

import java.util.Set;

public interface Detector {
    void setDuration(long durationUs);

    /**
     * 喂数据，检测
     */
    void detect(byte[] bytes, int w, int h, long timeUs);

    /**
     * 检测完成
     */
    boolean isFrameDone(long timeUs);

    /**
     * 检测完成
     */
    boolean isDetectedIn(Set<Long> times);
}
