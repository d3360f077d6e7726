/*
 * Produces a parsing mask for each face in a frame by feeding known face landmarks to a
 * face-parser model. detectLandmarkFrames wraps the RGBA buffer as a VNN image and processes faces
 * in batches of at most five through one reusable buffer from getFaceBuffer. It creates the
 * VNNHelper and its parser model on first use. Each output mask is copied into an ObjectBox, and
 * each face's bounds and landmarks into a MaskData marker. The reusable buffer and tempKeypoints
 * are shared across calls and guarded by the method being synchronized.
 */
package app.face.detect;

import com.duowan.vnnlib.VNN;
import com.weltetec.xt.App;
import com.weltetec.xt.detect.vnn.VNNHelper;

import app.face.landmark2.FaceTracker;
import app.pose.FaceResult;
import app.pose.ObjectBox;
import app.pose.SceneResult;
import relight.layer.MaskData;

import java.util.Arrays;

public class LandmarkDetector {

    public VNNHelper vnnHelper;
    public volatile boolean released = false;
    /**
     * Built on first use by getFaceBuffer and reused for every batch and call; each batch
     * overwrites its entries.
     */
    public VNN.VNN_FaceFrameDataArr faceFrameCache = null;
    /**
     * Scratch array of 106 x, y pairs that receives one face's keypoints before they are copied
     * into the parser's landmark array.
     */
    public final float[] tempKeypoints = new float[106 * 2];

    public synchronized SceneResult detectLandmarkFrames(byte[] imageRgba, int width, int height, FaceResult faceResult) {
        if (released) {
            return null;
        }
        if (faceResult == null || faceResult.faceCount <= 0) {
            return null;
        }
        try {
            int faceCount = faceResult.faceCount;
            VNN.VNN_Image rgbaImg = new VNN.VNN_Image();
            rgbaImg.width = width;
            rgbaImg.height = height;
            rgbaImg.data = imageRgba;
            // Format codes are passed as given; the RGBA array is assigned by reference, not
            // copied.
            rgbaImg.ori_fmt = 0;
            rgbaImg.pix_fmt = 6;
            rgbaImg.mode_fmt = 1;
            // result
            SceneResult sceneResult = new SceneResult();
            sceneResult.count = faceCount;
            sceneResult.boxes = new ObjectBox[faceCount];
            sceneResult.markers = new MaskData[faceCount];

            int batchSize = 5;
            int remain = faceCount;
            // Batch example: 12 faces run as 5, 5 and 2, with remain tracking how many are left so
            // the last batch is smaller.
            for (int i = 0; i < faceCount; i += batchSize) {
                int cropSize = Math.min(remain, batchSize);
                remain -= cropSize;

                // update face batch.
                VNN.VNN_FaceFrameDataArr faceFrameArray = getFaceBuffer();
                // facesNum is set for each batch so only the filled entries count; slots past
                // cropSize keep data from earlier batches.
                faceFrameArray.facesNum = cropSize;
                for (int j = 0; j < cropSize; j++) {
                    VNN.VNN_FaceFrameData faceData = faceFrameArray.facesArr[j];
                    float[] destKeypoints = faceData.faceLandmarks;
                    // i + j is the face's position across all batches, not within the batch.
                    faceResult.getFace(i + j, tempKeypoints, null);
                    FaceTracker.copyLandmarks(tempKeypoints, destKeypoints);
                    faceData.faceScore = 1f;
                    // Bounds are computed from the copied landmarks, so they share the same
                    // coordinates.
                    faceData.faceRect = computeBounds(destKeypoints);
                    faceData.inputWidth = 1;
                    faceData.inputHeight = 1;
                    faceData.faceLandmarksNum = 278;
                    faceData.faceLandmarks = destKeypoints;
                }
                // apply
                if (vnnHelper == null) {
                    // Created on first use and kept until destroyHelper, so the parser model is
                    // loaded once per detector.
                    vnnHelper = new VNNHelper(App.appContext);
                    vnnHelper.createModels(VNNHelper.MODEL_FACE_PARSER);
                }
                vnnHelper.applyFaceParser(VNNHelper.MODEL_FACE_PARSER, rgbaImg, faceFrameArray);
                // update.
                VNN.VNN_ImageArr dstImgs = vnnHelper.imageArr;
                for (int j = 0; j < cropSize; j++) {
                    int index = i + j;
                    VNN.VNN_Image image = dstImgs.imgsArr[j];
                    // mask boxes.
                    ObjectBox object = new ObjectBox();
                    // Mask and landmark arrays are cloned because the helper's outputs and the
                    // shared face buffer are reused by the next batch.
                    object.mask = image.data.clone();
                    object.width = image.width;
                    object.height = image.height;
                    object.rect = toXywhRect(image.rect);
                    sceneResult.boxes[index] = object;

                    // markers.
                    VNN.VNN_FaceFrameData faceData = faceFrameArray.facesArr[j];
                    MaskData marker = new MaskData();
                    marker.points = toXywhRect(faceData.faceRect);
                    marker.hasMask = true;
                    marker.invert = true;
                    marker.enabled = true;
                    marker.weights = faceData.faceLandmarks.clone();
                    sceneResult.markers[index] = marker;
                }
            }
            return sceneResult;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public final VNN.VNN_FaceFrameDataArr getFaceBuffer() {
        if (faceFrameCache == null) {
            VNN.VNN_FaceFrameDataArr faceFrameArray = new VNN.VNN_FaceFrameDataArr();
            int batchSize = 5;
            faceFrameArray.facesNum = batchSize;
            faceFrameArray.facesArr = new VNN.VNN_FaceFrameData[batchSize];

            for (int i = 0; i < batchSize; i++) {
                VNN.VNN_FaceFrameData faceData = new VNN.VNN_FaceFrameData();
                faceData.faceLandmarks = new float[278 * 2];
                faceData.faceLandmarkScores = new float[278];
                Arrays.fill(faceData.faceLandmarkScores, 1);
                faceFrameArray.facesArr[i] = faceData;
            }
            faceFrameCache = faceFrameArray;
        }
        return faceFrameCache;
    }

    /**
     * Scans exactly 278 x, y pairs and returns left, top, right and bottom, starting from ±100000
     * seeds. Example: if the only points were (1, 2) and (3, 0), the result would be {1, 0, 3, 2}.
     */
    public static float[] computeBounds(float[] keypoints) {
        float top = 100000, left = 100000, right = -100000, bottom = -100000;
        for (int i = 0; i < 278; i++) {
            float x = keypoints[2 * i];
            float y = keypoints[2 * i + 1];
            left = Math.min(left, x);
            right = Math.max(right, x);
            top = Math.min(top, y);
            bottom = Math.max(bottom, y);
        }
        return new float[]{left, top, right, bottom};
    }

    /**
     * Converts left, top, right and bottom to x, y, width and height. Example: {1, 0, 3, 2}
     * becomes {1, 0, 2, 2}.
     */
    public static float[] toXywhRect(float[] ltrb) {
        return new float[]{ltrb[0], ltrb[1], ltrb[2] - ltrb[0], ltrb[3] - ltrb[1]};
    }

    public final synchronized void destroyHelper() {
        try {
            if (vnnHelper != null) {
                vnnHelper.destroyVNN(VNNHelper.MODEL_FACE_PARSER);
                vnnHelper = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        destroyHelper();
    }

}
