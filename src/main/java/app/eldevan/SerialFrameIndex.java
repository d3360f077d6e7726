/*
 * Maps a playback time in microseconds to a frame index by looping the time over the model's
 * duration, dividing by one frame's length and wrapping by frame count.
 */
package app.eldevan;

import com.weltetec.xt.bean.template.IEldeVanModel;

import java.util.concurrent.TimeUnit;

public final class SerialFrameIndex {

    public static int frameIndexAt(IEldeVanModel eldeVanModel, long timeUs) {
        // The +1 keeps the modulus above zero when durationUs() returns 0.
        long duration = eldeVanModel.durationUs() + 1L;
        long cursorUs = timeUs % duration;
        int count = eldeVanModel.frameCnt();
        long frameDuration = (long) (TimeUnit.SECONDS.toMicros(1L) * 1.0 / eldeVanModel.frameRate());
        int cursorIndex = (int) (cursorUs * 1.0f / frameDuration);
        return (cursorIndex % count);
    }
}
