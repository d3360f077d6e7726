/*
 * Runs two face pipelines on RGBA frames and returns flat float arrays or FaceResult objects.
 * detectFaces converts the frame to packed RGB, runs the native engine and returns an array whose
 * first value is the face count. detectLandmarks runs the landmark model and unpacks its flat
 * output into FaceData objects sorted by x. Both are synchronized and return null once released or
 * after an exception, printing the error. release closes and drops the landmark model.
 */
package app.face.detect;

import android.util.Log;

import app.detect.cache.DetectUtils;
import app.face.landmark2.FaceLibEngine;
import app.pose.FaceData;
import app.pose.FaceResult;
import app.util.FaceArrayUtils;

import java.util.Arrays;

public class FaceDetector2 {

    public volatile boolean released = false;
    public FaceLandmarkDetector landmarkModel = new FaceLandmarkDetector();

    public synchronized void load() {
    }

    public final synchronized void resetState() {
    }

    public synchronized float[] detectFaces(byte[] imageRgba, int width, int height) {
        if (released) {
            return null;
        }
        try {
            // Models are requested from assets on every call, before any processing.
            FaceLibEngine.loadModelsFromAssets();
            byte[] rgbBuf = convertRgbaToRgb(imageRgba, width, height);
            float[] facesRects = FaceLibEngine.processFace(rgbBuf, width, height, 1);
            if (facesRects == null || facesRects.length <= 0) {
                Log.d("FaceDetector", "detect: 未检测到人脸数据");
                // An empty result becomes {0}, a face count of zero, so callers still receive an
                // array.
                facesRects = new float[]{0};
            }
            // sort.
            if (facesRects.length > 10) {
                // Normalizing and sorting run only for arrays longer than ten values, which
                // excludes the {0} placeholder.
                facesRects = DetectUtils.normalizeLandmarks(facesRects, width, height);
                facesRects = DetectUtils.sortFacesByX(facesRects);
            }
            return facesRects;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized FaceResult detectLandmarks(byte[] data, int width, int height) {
        if (released) {
            return null;
        }
        try {
            float[] facesArr = landmarkModel.detectFaces(data, width, height);
            FaceResult result = null;
            if (facesArr != null) {
                // facesArr[0] holds the face count, and each face then takes 564 floats: 560 point
                // values followed by a 4-value rectangle. Example: the rectangle of face 1 starts
                // at index 564 + 561 = 1125.
                int faceCount = (int) facesArr[0];
                FaceData[] facesData = new FaceData[faceCount];
                for (int i = 0; i < faceCount; i++) {
                    float[] ptArr = new float[560];
                    float[] rect = new float[4];
                    float[] prob = new float[280];
                    System.arraycopy(facesArr, i * 564 + 1, ptArr, 0, ptArr.length);
                    for(int j=0; j<2; j++){
                        rect[j*2] = 0.5f + rect[j*2]/2.0f;
                        rect[j*2+1] = 1.0f - (1.0f+rect[j*2+1])/2.0f;
                    }
                    System.arraycopy(facesArr, (i + 1) * 564 - 4 + 1, rect, 0, rect.length);
                    // Every point is given a probability of 1.
                    Arrays.fill(prob, 1f);
                    facesData[i] = new FaceData(3, ptArr, rect, prob);
                }
                FaceArrayUtils.sortFaceDataByX(facesData);
                result = new FaceResult(faceCount, facesData);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps the first three bytes of each 4-byte pixel and drops the fourth. Stops when either the
     * source pixels or the width * height * 3 output runs out. Example: a 2x1 RGBA frame of 8
     * bytes gives 6 bytes.
     */
    public final byte[] convertRgbaToRgb(byte[] rgbaBuf, int width, int height) {
        int srcIndex = 0, dstIndex = 0;
        byte[] rgbBuf = new byte[width * height * 3];
        while (srcIndex < rgbaBuf.length / 4) {
            if (dstIndex >= rgbBuf.length) {
                break;
            }
            rgbBuf[dstIndex++] = rgbaBuf[srcIndex * 4];
            rgbBuf[dstIndex++] = rgbaBuf[srcIndex * 4 + 1];
            rgbBuf[dstIndex++] = rgbaBuf[srcIndex * 4 + 2];
            srcIndex++;
        }
        return rgbBuf;
    }

    /**
     * Sets the flag first so later detect calls return null, then closes the landmark model once;
     * repeated calls return early.
     */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        if (landmarkModel != null) {
            landmarkModel.close();
            landmarkModel = null;
        }
        resetState();
    }
}
