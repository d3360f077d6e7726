// Stand-in for MNN Kit's FaceDetectionReport (com.alibaba.android.mnnkit): one found face, as the app reads it.
package com.alibaba.android.mnnkit.entity;

import android.graphics.Rect;

public class FaceDetectionReport {
    public Rect rect;
    public float[] keyPoints;
    public float[] visibilities;
}
