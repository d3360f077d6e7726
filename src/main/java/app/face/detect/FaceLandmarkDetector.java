/*
 * Runs the VNN face model on bitmaps or raw frame bytes and turns each detected face into a flat
 * float array in 0-1 coordinates: reordered landmarks followed by an enlarged face box.
 * refineLandmarks reads a crop around each known face from a GL texture, detects again on the crop
 * and maps the points back to the full image. When the crop yields nothing, it falls back to the
 * input points. The VNN helper is created lazily on first detection and destroyed by close, which
 * shares a lock with refineLandmarks.
 */
package app.face.detect;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.duowan.vnnlib.VNN;
import com.weltetec.xt.App;
import com.weltetec.xt.detect.vnn.VNNHelper;
import com.weltetec.xt.util.BitmapUtil;

import app.face.landmark2.FaceTracker;
import app.gl.GlUtil;
import app.util.FaceRectUtils;

public class FaceLandmarkDetector {
    /**
     * Output slot i takes source landmark landmarkOrder[i]; its 106 entries reference indices up
     * to 103, which is why buildFaceFeatures needs at least 104 landmarks.
     */
    public static final int[] landmarkOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 30, 31, 32, 33, 34, 35,
            36, 37, 42, 43, 44, 45, 46, 51, 52,
            53, 54, 58, 59, 60, 61, 62, 66, 67,
            69, 70, 71, 73, 74, 75, 77, 78, 79,
            81, 41, 40, 39, 38, 50, 49, 48,
            47, 68, 72, 102, 76, 80, 103,
            55, 65, 56, 64, 57, 63, 82, 83,
            84, 85, 86, 87, 88, 89, 90, 91,
            92, 93, 94, 95, 96, 97, 98, 99,
            100, 101, 102, 103};
    public VNNHelper vnnHelper;

    /**
     * Rect is left, top, right, bottom starting at start, in 0-1. Width grows by 5.5% on each
     * side, the top by about 20.6% of the height and the bottom by 3.75%, clamped to 0-1.
     */
    public static void expandRect(float[] allResults, int start) {
        final float left = allResults[start];
        final float top = allResults[start + 1];
        final float right = allResults[start + 2];
        final float bottom = allResults[start + 3];

        final float height = (bottom - top) * 0.375f;
        final float width = (right - left) * 0.11f;
        final float leftOffset = width * 0.5f;
        final float rightOffset = width * 0.5f;
        final float topOffset = height * 0.55f;
        final float bottomOffset = height * 0.1f;

        allResults[start] = Math.max(left - leftOffset, 0.0f);
        allResults[start + 1] = Math.max(top - topOffset, 0.0f);
        allResults[start + 2] = Math.min(right + rightOffset, 1.0f);
        allResults[start + 3] = Math.min(bottom + bottomOffset, 1.0f);
    }

    /**
     * Layout for N landmarks: 106 reordered points in the first 212 floats, then source landmarks
     * from 104 onward, then the 4-value box at 4+2N, giving 8+2N floats; e.g. N=104 gives 216 with
     * the box at 212.
     */
    public static float[] buildFaceFeatures(VNN.VNN_FaceFrameData face) {
        if (face.faceLandmarksNum < 104) {
            return null;
        }
        float[] features = new float[8 + 2 * face.faceLandmarksNum];
        for (int i = 0; i < 106; i++) {
            features[2 * i] = face.faceLandmarks[2 * landmarkOrder[i]];
            features[2 * i + 1] = face.faceLandmarks[2 * landmarkOrder[i] + 1];
        }
        if (face.faceLandmarksNum > 104) {
            for (int i = 104; i < face.faceLandmarksNum; i++) {
                features[4 + 2 * i] = face.faceLandmarks[2 * i];
                features[4 + 2 * i + 1] = face.faceLandmarks[2 * i + 1];
            }
        }
        // 拷贝脸框
        features[4 + 2 * face.faceLandmarksNum] = face.faceRect[0];
        features[4 + 2 * face.faceLandmarksNum + 1] = face.faceRect[1];
        features[4 + 2 * face.faceLandmarksNum + 2] = face.faceRect[2];
        features[4 + 2 * face.faceLandmarksNum + 3] = face.faceRect[3];
        // 放大脸框
        expandRect(features, 4 + 2 * face.faceLandmarksNum);

        return features;
    }

    /**
     * Nulling the helper lets the next detectFace or detectFaces create a fresh one.
     */
    public final void releaseVnn() {
        if (vnnHelper != null) {
            vnnHelper.destroyVNN(VNNHelper.MODEL_FACE);
            vnnHelper = null;
        }
    }

    /**
     * Detects landmarks again on a crop around each face of the texture.
     *
     * @return landmarks normalized to 0-1
     */
    public synchronized float[] refineLandmarks(int src, int width, int height, float[] facesArr) {
        // Checked under the same lock as close, so refineLandmarks does not run detection once
        // close has finished.
        if (released) {
            return null;
        }
        try {
            if (facesArr == null || facesArr.length == 0 || facesArr[0] <= 0) {
                return null;
            }
            // Index 0 of the output counts the faces actually written, which can be less than
            // facesNum when fewer rects are parsed; slots for skipped faces stay zero.
            final int facesNum = (int) facesArr[0];
            final float[] allFacesResults = new float[1 + facesNum * 560];
            allFacesResults[0] = 0;

            RectF[] rects = FaceRectUtils.parseFaceRects(facesArr);

            for (int i = 0; i < facesNum && i < rects.length; i++) {
                float[] faceFeatures = new float[212];
                FaceRectUtils.copyFacePoints(facesArr, i, faceFeatures, null);
                RectF faceRect = rects[i];

                // The crop extends a quarter of the face width to each side, 80% of the height
                // above and a quarter below, then is clamped to the texture.
                float left = faceRect.left - faceRect.width() * 0.25f;
                float right = faceRect.right + faceRect.width() * 0.25f;
                float top = faceRect.top - faceRect.height() * 0.8f;
                float bottom = faceRect.bottom + faceRect.height() * 0.25f;

                int l = (int) (left * width);
                int r = (int) (right * width);
                int t = (int) (top * height);
                int b = (int) (bottom * height);

                l = Math.min(width, Math.max(0, l));
                t = Math.min(height, Math.max(0, t));
                // Keeping r above l and b above t gives the crop at least one pixel in each
                // direction where the clamp allows.
                r = Math.min(width, Math.max(l + 1, r));
                b = Math.min(height, Math.max(t + 1, b));

                int w = r - l;
                int h = b - t;

                Bitmap faceBmp = GlUtil.readBitmap(src, l, t, w, h);
                // recycle is true, so the crop bitmap is freed inside detectFace.
                float[] landmarks = detectFace(faceBmp, true);

                if (landmarks != null) {
                    // 0-1 -> pixel
                    // 基于裁剪好的人脸 -> 基于原始图片
                    for (int j = 0; j < landmarks.length; j += 2) {
                        // Scales each crop-relative 0-1 point by the crop size and adds the crop
                        // corner, giving pixels in the full texture.
                        landmarks[j] *= w;
                        landmarks[j + 1] *= h;

                        landmarks[j] += l;
                        landmarks[j + 1] += t;
                    }
                } else {
                    landmarks = new float[560];
                    // 0-1 -> pixel
                    FaceRectUtils.toPixelPoints(faceFeatures, width, height);
                    FaceTracker.toLandmarks(faceFeatures, landmarks);
                }
                System.arraycopy(landmarks, 0, allFacesResults, 1 + i * 560, 560);
                allFacesResults[0]++;
            }

            // Divides every pair back by the full size, x at odd indices and y at even ones,
            // leaving the count at index 0 intact.
            for (int i = 1; i <= allFacesResults.length / 2; i++) {
                allFacesResults[i * 2] /= height;
                allFacesResults[i * 2 - 1] /= width;
            }

            return allFacesResults;
        } catch (Exception e) {
            // Any exception yields null rather than a partial result.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Volatile so that a close on another thread is seen by refineLandmarks; close is synchronized
     * with refineLandmarks.
     */
    public volatile boolean released = false;

    /**
     * Idempotent; because it is synchronized, it waits for a running refineLandmarks before
     * destroying the model.
     */
    public synchronized void close() {
        if (released) {
            return;
        }
        released = true;
        releaseVnn();
    }

    /**
     * @return 0-1
     */
    public final float[] detectFace(Bitmap bitmap, boolean recycle) {
        // Only Errors are caught here; exceptions propagate to the caller.
        try {
            VNN.VNN_Image image = new VNN.VNN_Image();
            image.width = bitmap.getWidth();
            image.height = bitmap.getHeight();
            image.data = BitmapUtil.toRgbaBytes(bitmap);
            image.ori_fmt = 0;
            image.pix_fmt = 6;
            image.mode_fmt = 1;
            if (vnnHelper == null) {
                vnnHelper = new VNNHelper(App.appContext);
                vnnHelper.createModels(VNNHelper.MODEL_FACE);
            }
            vnnHelper.apply(VNNHelper.MODEL_FACE, image, null);
            VNN.VNN_FaceFrameDataArr _faces = vnnHelper.faceDetectionFrameData;
            if (recycle) {
                BitmapUtil.recycleBitmap(bitmap);
            }
            // Only the first detected face is returned; the result is null when none is found or
            // it has fewer than 104 landmarks.
            if (_faces.facesNum == 0) {
                return null;
            } else {
                return buildFaceFeatures(_faces.facesArr[0]);
            }
        } catch (Error error) {
            error.printStackTrace();
            return null;
        }
    }

    /**
     * @return 0-1
     */
    public float[] detectFaces(byte[] data, int width, int height) {
        try {
            VNN.VNN_Image image = new VNN.VNN_Image();
            image.width = width;
            image.height = height;
            image.data = data;
            image.ori_fmt = 0;
            image.pix_fmt = 6;
            image.mode_fmt = 0;
            if (vnnHelper == null) {
                vnnHelper = new VNNHelper(App.appContext);
                vnnHelper.createModels(VNNHelper.MODEL_FACE);
            }
            vnnHelper.apply(VNNHelper.MODEL_FACE, image, null);
            VNN.VNN_FaceFrameDataArr faces = vnnHelper.faceDetectionFrameData;
            if (faces.facesNum == 0) {
                return null;
            }
            // Every face gets the stride of the first face; a face rejected by buildFaceFeatures
            // leaves its slot zero.
            int oneFaceLength = 8 + 2 * faces.facesArr[0].faceLandmarksNum;
            float[] result = new float[1 + oneFaceLength * faces.facesNum];
            // Index 0 holds the face count; face records follow from index 1.
            result[0] = faces.facesNum;
            for (int index = 0; index < faces.facesArr.length; index++) {
                float[] f = buildFaceFeatures(faces.facesArr[index]);
                if (f != null) {
                    System.arraycopy(f, 0, result, 1 + index * oneFaceLength, f.length);
                }
            }
            return result;
        } catch (Error error) {
            error.printStackTrace();
            return null;
        }
    }
}
