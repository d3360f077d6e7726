// Stand-in for MNN Kit's FaceDetector (com.alibaba.android.mnnkit), a native trained face model that cannot be
// had here: the instance is handed over at once, and it finds no face.
package com.alibaba.android.mnnkit.actor;

import android.content.Context;

import com.alibaba.android.mnnkit.entity.FaceDetectionReport;
import com.alibaba.android.mnnkit.entity.MNNCVImageFormat;
import com.alibaba.android.mnnkit.entity.MNNFlipType;
import com.alibaba.android.mnnkit.intf.InstanceCreatedListener;

public class FaceDetector {

    public enum FaceDetectMode {
        MOBILE_DETECT_MODE_VIDEO
    }

    public static class FaceDetectorCreateConfig {
        public FaceDetectMode mode;
    }

    public static void createInstanceAsync(Context context, FaceDetectorCreateConfig config, InstanceCreatedListener<FaceDetector> listener) {
        listener.onSucceeded(new FaceDetector());
    }

    public FaceDetectionReport[] inference(byte[] data, int width, int height, MNNCVImageFormat format, long detectConfig,
                                           int inAngle, int outAngle, MNNFlipType flipType) {
        return new FaceDetectionReport[0];
    }

    public void release() {
    }
}
