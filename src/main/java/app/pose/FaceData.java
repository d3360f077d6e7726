/*
 * Holds one face as landmarks, a four-float face rect and per-point confidences, where the type
 * selects 106, 240 or 280 points. Instances can be denormalized in place, converted to the
 * 280-point type, deep-copied, and round-tripped through a SerializableMap under the keys type,
 * landmarks, faceRect and confidences.
 */
package app.pose;

import android.graphics.RectF;

import com.weltetec.xt.detect.room.entities.SerializableMap;

import app.face.landmark2.FaceTracker;
import app.util.Assertions;
import app.util.FaceRectUtils;

import java.util.Arrays;

/**
 * 人脸数据
 */
public class FaceData {

    /** 人脸特征类型: 1(106点), 2(240点), 3(280点) */
    public final int type;
    /** landmarks.length = pointCount * 2 */
    public final float[] landmarks;
    /** faceRect.length = 4 */
    public final float[] faceRect;
    /** confidences.length = pointCount */
    public final float[] confidences;
    public final int pointCount;

    /**
     * Builds an empty face whose arrays are all null and whose pointCount is 0, unlike the checked
     * constructor below.
     */
    public FaceData() {
        type = 1;
        landmarks = null;
        faceRect = null;
        confidences = null;
        pointCount = 0;
    }

    /**
     * The point count comes from the type, e.g. type 2 requires 480 landmark floats and 240
     * confidences.
     */
    public FaceData(int type, float[] landmarks, float[] faceRect, float[] confidences) {
        int pointCount = pointCountOf(type);
        Assertions.assertTrue(landmarks != null && landmarks.length == 2 * pointCount);
        Assertions.assertTrue(confidences != null && confidences.length == pointCount);
        Assertions.assertTrue(faceRect != null && faceRect.length == 4);
        this.type = type;
        this.landmarks = landmarks;
        this.faceRect = faceRect;
        this.confidences = confidences;
        this.pointCount = pointCount;
    }

    public static int pointCountOf(int type) {
        int pointCount;
        switch (type) {
            case 1:
                pointCount = 106;
                break;
            case 2:
                pointCount = 240;
                break;
            case 3:
                pointCount = 280;
                break;
            default:
                // Unknown types fail the assertion and then fall back to the 106-point count.
                Assertions.assertTrue(false);
                pointCount = 106;
        }
        return pointCount;
    }

    public void transform(RectF rect) {
        // Modifies landmarks in place, so anything holding this array sees the new values.
        FaceRectUtils.denormalizeAllPoints(landmarks, rect);
    }

    public float[] getLandmarks() {
        // Returns the internal array itself, not a copy.
        return landmarks;
    }

    public FaceData convertToType3() {
        float[] landmarks280 = new float[2 * 280];
        float[] confidences = new float[280];
        // Points without a source confidence keep 1.0; e.g. from type 1, confidences 0 to 105 are
        // copied and 106 to 279 stay 1.0.
        Arrays.fill(confidences, 1.0f);

        switch (type) {
            case 1:
                FaceTracker.convert106To280(landmarks, landmarks280);
                System.arraycopy(this.confidences, 0, confidences, 0, this.confidences.length);
                break;
            case 2:
                FaceTracker.convert240To280(landmarks, landmarks280);
                System.arraycopy(this.confidences, 0, confidences, 0, this.confidences.length);
                break;
            case 3:
                // Type 3 needs no conversion, only copies, so the result never shares arrays with
                // this face.
                landmarks280 = landmarks.clone();
                confidences = this.confidences.clone();
                break;
            default:
                Assertions.assertTrue(false);
        }

        return new FaceData(3, landmarks280, faceRect.clone(), confidences);
    }

    // copy constructor
    public FaceData(FaceData faceData) {
        // Checks the source against its type's sizes, then clones every array so the copy shares
        // no storage with it.
        int pointCount = pointCountOf(faceData.type);
        Assertions.assertTrue(faceData.landmarks != null && faceData.landmarks.length == 2 * pointCount);
        Assertions.assertTrue(faceData.confidences != null && faceData.confidences.length == pointCount);
        Assertions.assertTrue(faceData.faceRect != null && faceData.faceRect.length == 4);
        this.type = faceData.type;
        this.pointCount = faceData.pointCount;
        this.landmarks = faceData.landmarks == null ? null : faceData.landmarks.clone();
        this.faceRect = faceData.faceRect == null ? null : faceData.faceRect.clone();
        this.confidences = faceData.confidences == null ? null : faceData.confidences.clone();
    }

    public SerializableMap toMap() {
        SerializableMap map = new SerializableMap();
        map.putInt("type", type);
        map.putFloatArray("landmarks", landmarks);
        map.putFloatArray("faceRect", faceRect);
        map.putFloatArray("confidences", confidences);
        return map;
    }

    public static FaceData fromMap(SerializableMap map) {
        // A missing type defaults to 1; the constructor then checks the stored arrays against that
        // type's sizes.
        int type = map.getInt("type", 1);
        float[] landmarks = map.getFloatArray("landmarks");
        float[] faceRect = map.getFloatArray("faceRect");
        float[] confidences = map.getFloatArray("confidences");
        return new FaceData(type, landmarks, faceRect, confidences);
    }

    @Override
    public String toString() {
        // Confidences are left out of the text.
        return "type: " + type + "\n" +
                "faceRect: " + Arrays.toString(faceRect) + "\n" +
                "landmarks: " + Arrays.toString(landmarks) + "\n";
    }

}
