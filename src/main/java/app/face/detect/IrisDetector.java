/*
 * Runs native iris detection on an RGBA frame for faces already found and returns EyeKeypoints.
 * detect initializes the helper on every call and passes it the face data scaled to the frame
 * size. It then converts the output coordinates to fractions of the frame. release marks the
 * detector as released and disposes the native helper.
 */
package app.face.detect;

import com.prilaren.jni.PixelType;
import com.prilaren.jni.facelib.IrisHelper;

import app.pose.EyeKeypoints;
import app.pose.FaceResult;

public class IrisDetector {

    public volatile boolean released = false;


    public synchronized EyeKeypoints detect(byte[] imageRgba, int width, int height, FaceResult faceResult) {
        if (released) {
            return null;
        }
        try {
            if (faceResult == null || faceResult.faceCount <= 0) {
                return null;
            }

            IrisHelper.init();
            float[] facesData = faceResult.scale(width, height);
            float[] irisOut = null;
            if (IrisHelper.isHasInit()) {
                irisOut = IrisHelper.nativeProcessIris(facesData, imageRgba, imageRgba.length, width, height, PixelType.PIXEL_RGBA.getId(), 0);
            }
            // Empty or missing output is replaced with {0}, so this path always builds an
            // EyeKeypoints.
            if (irisOut != null && irisOut.length > 0) {
                normalizeIrisPoints(irisOut, width, height);
            } else {
                irisOut = new float[]{0};
            }
            return new EyeKeypoints(irisOut);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final synchronized void disposeIris() {
        try {
            IrisHelper.dispose();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void normalizeIrisPoints(float[] irisPoints, int width, int height) {
        // Index 0 is skipped, and the values from index 1 on are read as x, y pairs divided by
        // width and height. Example: with width 640, x = 320 becomes 0.5.
        for (int i = 1; i < irisPoints.length; i += 2) {
            irisPoints[i] /= width;
            irisPoints[i + 1] /= height;
        }
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        disposeIris();
    }
}
