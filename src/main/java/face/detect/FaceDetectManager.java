/*
 * Keeps a singleton that owns one instance of each face component and exposes static entry points
 * that forward to them. init creates the components once and loads the face detector on a
 * background thread. release clears the fields at once, so later static calls see null and return
 * null or an empty result while the old instances are released in the background. detectFaceModels
 * chains box detection with landmark refinement and unpacks the flat output into FaceData.
 * refineFaceRects crops each face from a texture, predicts its landmarks and merges the packed
 * results back into the input array.
 */
package face.detect;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.weltetec.xt.detect.vnn.VNNHelper;

import app.util.Assertions;
import app.util.FaceArrayUtils;
import app.util.FaceRectUtils;
import app.util.ThreadUtils;
import app.face.detect.FaceCropper;
import app.face.detect.FaceDetector2;
import app.face.detect.FaceLandmarkDetector;
import app.face.landmark2.FaceTracker;
import app.face.detect.IrisDetector;
import app.face.detect.LandmarkDetector;
import app.face.detect.NativeLoader;
import app.face.landmark2.FaceLibEngine;
import app.gl.GlUtil;
import app.portrait.face.PortraitFaceUtil;
import app.pose.EyeKeypoints;
import app.pose.FaceData;
import app.pose.FaceResult;
import app.pose.FrameResult;
import app.pose.SceneResult;

import app.util.AppContextHolder;

import java.util.Arrays;

public class FaceDetectManager {

    public static FaceDetectManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * The nested holder creates the instance when getInstance first touches it, relying on class
     * initialization to run the constructor once.
     */
    public static class InstanceHolder {

        public static final FaceDetectManager INSTANCE;

        static {
            INSTANCE = new FaceDetectManager();
        }

        public static FaceDetectManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Tells init and release whether the components currently exist.
     */
    public volatile boolean initialized = false;

    public FaceDetector2 faceDetector;
    public FaceLandmarkDetector landmarkModel;
    public FaceTracker faceTracker;
    public IrisDetector irisDetector;
    public LandmarkDetector landmarkDetector;
    public NativeLoader nativeLoader;
    public FaceCropper faceCropper;

    public FaceDetectManager() {}

    public void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        faceDetector = new FaceDetector2();
        landmarkModel = new FaceLandmarkDetector();
        faceTracker = new FaceTracker();
        irisDetector = new IrisDetector();
        landmarkDetector = new LandmarkDetector();
        nativeLoader = new NativeLoader();
        faceCropper = new FaceCropper();

        // Copied to a local so the background task keeps its reference even if release clears the
        // field.
        FaceDetector2 _faceDetector = faceDetector;
        ThreadUtils.runBackground(() -> {
            try {
                _faceDetector.load();
            } catch (Throwable e) {
                Assertions.logThrowable(e);
            }
        });
    }

    public void release() {
        if (!initialized) {
            return;
        }
        initialized = false;
        // Each component is captured before its field is cleared, so the background task can still
        // release it while new calls already see null.
        FaceDetector2 _faceDetector = faceDetector;
        FaceLandmarkDetector _landmarkModel = landmarkModel;
        FaceTracker _faceTracker = faceTracker;
        IrisDetector _irisDetector = irisDetector;
        LandmarkDetector _landmarkDetector = landmarkDetector;
        NativeLoader _nativeLoader = nativeLoader;
        FaceCropper _faceCropper = faceCropper;
        faceDetector = null;
        landmarkModel = null;
        faceTracker = null;
        irisDetector = null;
        landmarkDetector = null;
        nativeLoader = null;
        faceCropper = null;

        ThreadUtils.runBackground(() -> {
            try {
                _faceDetector.release();
                _landmarkModel.close();
                // the tracker (landmark2.FaceTracker) keeps no state: nothing to free
                _irisDetector.release();
                _landmarkDetector.release();
                // initNative sets NativeLoader's flag and releases the body model, which is why it
                // runs here as part of teardown.
                _nativeLoader.initNative();
                _faceCropper.release();
            } catch (Throwable e) {
                Assertions.logThrowable(e);
            }
        });
    }

    public static float[] detectFaceBoxes(byte[] imageRgba, int width, int height) {
        // The field is read once into a local, so a release in between cannot clear it between the
        // check and the call.
        FaceDetector2 _faceDetector = getInstance().faceDetector;
        if (_faceDetector != null) {
            return _faceDetector.detectFaces(imageRgba, width, height);
        }
        return null;
    }

    public static FaceResult detectFaceData(byte[] imageRgba, int width, int height) {
        FaceDetector2 _faceDetector = getInstance().faceDetector;
        FaceResult faceResult = _faceDetector != null ? _faceDetector.detectLandmarks(imageRgba, width, height) : null;
        // A null from the detector is replaced by FaceResult.empty(), so callers receive an
        // object; the wrappers below follow the same rule.
        return faceResult == null ? FaceResult.empty() : faceResult;
    }

    public static SceneResult detectLandmarkFrames(byte[] imageRgba, int width, int height, FaceResult faceResult) {
        LandmarkDetector _landmarkDetector = getInstance().landmarkDetector;
        SceneResult sceneResult = _landmarkDetector != null ? _landmarkDetector.detectLandmarkFrames(imageRgba, width, height, faceResult) : null;
        return sceneResult == null ? SceneResult.empty() : sceneResult;
    }

    public static float[] refineLandmarks(int texId, int width, int height, float[] facesArr) {
        FaceLandmarkDetector _landmarkModel = getInstance().landmarkModel;
        if (_landmarkModel != null) {
            return _landmarkModel.refineLandmarks(texId, width, height, facesArr);
        }
        return null;
    }

    public static EyeKeypoints detectIris(byte[] imageRgba, int width, int height, FaceResult faceResult) {
        IrisDetector _irisDetector = getInstance().irisDetector;
        EyeKeypoints eyeKeypoints = _irisDetector != null ? _irisDetector.detect(imageRgba, width, height, faceResult) : null;
        return eyeKeypoints == null ? EyeKeypoints.empty() : eyeKeypoints;
    }

    public static FrameResult cropFaces(int texId, int texWidth, int texHeight, FaceResult faceResult) {
        FaceCropper _faceCropper = getInstance().faceCropper;
        FrameResult frameResult = _faceCropper != null ? _faceCropper.crop(texId, texWidth, texHeight, faceResult) : null;
        return frameResult == null ? FrameResult.empty() : frameResult;
    }

    public static FaceResult detectFaceModels(byte[] imageRgba, int texId, int width, int height) {
        try {
            FaceLibEngine.loadModelsFromAssets();
            float[] facesRect = FaceDetectManager.detectFaceBoxes(imageRgba, width, height);
            // refineLandmarks receives the raw box array, which is null when no detector exists.
            float[] facesArr = FaceDetectManager.refineLandmarks(texId, width, height, facesRect);
            FaceResult result = null;
            if (facesArr != null && facesRect != null) {
                // The two sources use different layouts. After the leading count, facesArr holds
                // 560 point values per face, and facesRect holds a rectangle at the start of each
                // 216-value face record. Example: face 1 reads its points from index 561 and its
                // rectangle from index 217.
                int faceCount = (int) facesArr[0];
                FaceData[] facesData = new FaceData[faceCount];
                for (int i = 0; i < faceCount; i++) {
                    float[] ptArr = new float[560];
                    float[] rect = new float[4];
                    float[] prob = new float[280];
                    System.arraycopy(facesArr, i * 560 + 1, ptArr, 0, ptArr.length);
                    System.arraycopy(facesRect, i * 216 + 1, rect, 0, rect.length);
                    // Maps rectangle values from -1..1 to 0..1 and flips y. Example: x = 0 becomes
                    // 0.5, and y = 0.5 becomes 1 - 0.75 = 0.25.
                    for(int j=0; j<2; j++){
                        rect[j*2] = 0.5f + rect[j*2]/2.0f;
                        rect[j*2+1] = 1.0f - (1.0f+rect[j*2+1])/2.0f;
                    }

                    Arrays.fill(prob, 1f);
                    facesData[i] = new FaceData(3, ptArr, rect, prob);
                }
                FaceArrayUtils.sortFaceDataByX(facesData);
                result = new FaceResult(faceCount, facesData);
            }
            if (result != null) {
                // Only results built here have isTemp cleared; the fallbacks are returned as
                // FaceResult.empty() provides them.
                result.isTemp = false;
                return result;
            }
            return FaceResult.empty();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return FaceResult.empty();
    }

    /**
     * Uses a fresh helper for each call and destroys it in finally, including when an Error is
     * caught. The packed output is merged into facesRects by FaceTracker.
     */
    public static void refineFaceRects(int texId, int width, int height, float[] facesRects) {
        VNNHelper vnnHelper = new VNNHelper(AppContextHolder.context);
        vnnHelper.createModels(VNNHelper.MODEL_FACE);
        try {
            // Runs only when the leading count is positive; otherwise facesRects is left
            // unchanged.
            if (facesRects != null && facesRects[0] > 0) {
                // Parse faces.
                RectF[] faces = FaceRectUtils.parseFaceRects(facesRects);
                int faceCount = (int) facesRects[0];
                // Each kept face gets 568 slots after the leading count. The landmarks start one
                // slot past the face base, and the four crop bounds fill base + 565 to base + 568.
                float[] out = new float[568 * faceCount + 1];
                out[0] = 0;
                int removeCount = 0;
                for (int i = 0; i < faceCount && i < faces.length; i++) {
                    // Render image.
                    RectF faceRect = faces[i];

                    float padding = 0.25f;
                    float extraPaddingH = 0.8f;
                    // The crop pads a quarter of the face size on the left, right and bottom but
                    // 0.8 of the height above. Example: face left 0.4, face width 0.2 and image
                    // width 1000 give a left edge at pixel 350.
                    float x = faceRect.left - padding * faceRect.width();
                    float y = faceRect.top - extraPaddingH * faceRect.height();
                    int x2 = (int) ((faceRect.right + padding * faceRect.width()) * width);
                    int y2 = (int) ((faceRect.bottom + padding * faceRect.height()) * height);
                    int left = Math.min(width, Math.max(0, (int) (x * width)));
                    int top = Math.min(height, Math.max(0, (int) (y * height)));
                    // Right and bottom are first pushed at least one pixel past left and top, then
                    // clamped to the image size.
                    int right = Math.min(width, Math.max(left + 1, x2));
                    int bottom = Math.min(height, Math.max(top + 1, y2));

                    Bitmap face = GlUtil.readBitmap(texId, left, top, right - left, bottom - top);

                    // Predict.
                    float[] landmarks = PortraitFaceUtil.detectFaceLandmarks(vnnHelper, face, true);

                    if (landmarks != null) {
                        // Update.
                        int outfaceCount = i - removeCount;
                        System.arraycopy(landmarks, 0, out, outfaceCount * 568 + 1, landmarks.length);
                        out[0]++;
                        // Normalized crop bounds follow the landmarks of each face.
                        out[outfaceCount * 568 + 565] = left / (float) width;
                        out[outfaceCount * 568 + 566] = top / (float) height;
                        out[outfaceCount * 568 + 567] = right / (float) width;
                        out[outfaceCount * 568 + 568] = bottom / (float) height;
                    } else {
                        removeCount++;
                    }
                }
                app.face.landmark2.FaceTracker.mergeFaces(out, facesRects);
            }
        } catch (Error e) {
            e.printStackTrace();
        } finally {
            vnnHelper.destroyVNN(VNNHelper.MODEL_FACE);
        }
    }

}
