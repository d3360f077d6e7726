/*
 * Contract a video seek bar exposes to the views around it: thumbnail view, duration, frame rate,
 * detection progress type and readiness, plus a listener for seek events.
 */
package com.weltetec.xt.view.seekbar;

import android.view.View;

import app.util.ScreenUtils;

public interface IVideoSeekBar {
    /**
     * Computed once, when the interface is first initialised.
     */
    int margin = ScreenUtils.dpToPx(25.0f);

    interface OnSeekListener {
        void onStart();

        void onProgress(long current);

        void onStop(long current, boolean finished);

        void onSeek(long current);
    }

    View getThumbnailView();

    long getDuration();

    float getFrameRate();

    enum ProgressType {
        NONE,
        FACE,
        BODY,
        SEGMENT,
        FACE_SEGMENT,
        BODY_SEGMENT
    }

    ProgressType getProgressType();

    boolean isReady();
}
