/*
 * Describes a frame source: name, size, frame rate, duration, frame count, time-to-frame lookup
 * and frame decoding.
 */
package com.weltetec.xt.bean.template;

import android.graphics.Bitmap;

public interface IEldeVanModel {
    String name();
    int srcW();
    int srcH();
    double frameRate();
    long durationUs();
    int frameCnt();
    int timeUs2FrameIdx(long timeUs);
    Bitmap decodeFrame(int frameIdx);
}
