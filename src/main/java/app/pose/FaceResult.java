/*
 * Holds the faces detected in one frame and converts them to and from a packed float layout of 216
 * floats per face, a SerializableMap, and scaled or normalized arrays. Methods that return a new
 * result are static, while transform changes the contained faces in place. isTemp is carried
 * through copies and maps but not through the packed layout.
 */
package app.pose;

import android.graphics.RectF;

import com.weltetec.xt.detect.room.entities.SerializableMap;

import app.util.ArrayUtils;
import app.util.Assertions;
import app.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FaceResult {
    /**
     * Starts true for every new result; only the copy constructor and fromMap set it from another
     * source.
     */
    public boolean isTemp = true;
    public final int faceCount;
    public final FaceData[] faces;

    public FaceResult() {
        faceCount = 0;
        faces = new FaceData[0];
    }

    public FaceResult(int faceCount, FaceData[] faces) {
        Assertions.assertTrue(faces != null && faces.length == faceCount);
        this.faceCount = faceCount;
        this.faces = faces;
    }

    /**
     * Packed layout: packed[0] is the face count, then 216 floats per face, 4 for the rect and 106
     * (x, y) pairs; e.g. 2 faces give 433 floats. All confidences become 1.0.
     */
    public static FaceResult fromArray(float[] packed) {
        Assertions.assertTrueWithMessage(packed.length > 0, "人脸关键点数据为空");
        Assertions.assertTrueWithMessage(1 + 108 * 2 * (int) packed[0] == packed.length, "人脸关键点数据格式错误");
        int faceCount = (int) packed[0];
        FaceData[] faces = new FaceData[faceCount];
        for (int i = 0; i < faces.length; i++) {
            float[] landmarks = new float[2 * 106];
            float[] faceRect = new float[4];
            float[] confidences = new float[106];
            // Face i starts at 1 + 216 * i: the rect fills the first four floats and the landmarks
            // the next 212, so face 1 reads its rect from 217 and its landmarks from 221.
            System.arraycopy(packed, 108 * 2 * i + 5, landmarks, 0, 2 * 106);
            System.arraycopy(packed, 108 * 2 * i + 1, faceRect, 0, 4);
            Arrays.fill(confidences, 1.0f);

            faces[i] = new FaceData(1, landmarks, faceRect, confidences);
        }
        return new FaceResult(faceCount, faces);
    }

    public static FaceResult empty() {
        return new FaceResult(0, new FaceData[0]);
    }

    public static FaceResult removeEmptyFaces(FaceResult src) {
        FaceData[] temp = new FaceData[src.faceCount];
        int nonezeroCount = 0;
        List<FaceData> list = new ArrayList<>();
        for (int i = 0; i < temp.length; i++) {
            // Every face is converted to the 280-point type first, so the result holds new type-3
            // faces even when nothing is dropped.
            temp[i] = src.faces[i].convertToType3();
            if (!CollectionUtils.allNearZero(temp[i].landmarks)) {
                nonezeroCount++;
                list.add(temp[i]);
            }
        }
        FaceData[] noneZeroFaces = new FaceData[nonezeroCount];
        list.toArray(noneZeroFaces);
        return new FaceResult(noneZeroFaces.length, noneZeroFaces);
    }

    /**
     * 截取前n个人脸
     */
    public static FaceResult truncate(FaceResult src, int ignoreFaceCount) {
        // Keeps the first ignoreFaceCount faces and requires more faces than that, e.g. 3 faces
        // truncated to 2 keep faces 0 and 1. The FaceData objects are shared with src, not copied.
        Assertions.assertTrue(src.faceCount > ignoreFaceCount);
        int newFaceCount = Math.min(src.faceCount, ignoreFaceCount);
        FaceData[] newFaces = Arrays.copyOf(src.faces, newFaceCount);
        return new FaceResult(newFaceCount, newFaces);
    }

    public void transform(RectF rect) {
        if (faceCount <= 0) return;
        for (FaceData face : faces) {
            face.transform(rect);
        }
    }

    /**
     * 可获取人脸框, 关键点
     *
     * @return 获取失败返回false
     */
    public boolean getFace(int index, float[] points, float[] rect) {
        // Out-of-range indices fail the assertion and return false; either buffer may be null to
        // skip it.
        if (index < 0 || index >= faceCount) {
            Assertions.assertTrue(false);
            return false;
        }
        FaceData faceData = faces[index];
        if (rect != null) {
            Assertions.assertTrue(rect.length >= 4);
            System.arraycopy(faceData.faceRect, 0, rect, 0, 4);
        }
        if (points != null) {
            Assertions.assertTrue(points.length >= 106 * 2);
            // Only the first 106 points are copied, whatever the face type.
            System.arraycopy(faceData.landmarks, 0, points, 0, 2 * 106);
        }
        return true;
    }

    public float[] toArray() {
        float[] array = new float[1 + faceCount * 108 * 2];
        array[0] = faceCount;
        for (int i = 0; i < faces.length; i++) {
            FaceData face = faces[i];
            System.arraycopy(face.faceRect, 0, array, 108 * 2 * i + 1, 4);
            // Inverse of fromArray; faces with more than 106 points contribute only their first
            // 106.
            System.arraycopy(face.landmarks, 0, array, 108 * 2 * i + 5, 2 * 106);
        }
        return array;
    }

    public float[] scale(float scaleW, float scaleH) {
        float[] array = toArray();
        // Each face block starts at an odd index and has even length. So rect floats 0 and 2 and
        // every landmark x are scaled by scaleW, and rect floats 1 and 3 and every y by scaleH.
        for (int i = 1; i < array.length - 1; i += 2) {
            array[i] *= scaleW;
            array[i + 1] *= scaleH;
        }
        return array;
    }

    public float[] toNormalized() {
        float[] array = toArray();
        for (int i = 1; i < array.length - 1; i += 2) {
            // Maps 0..1 to -1..1 and flips y, e.g. (0.25, 0.25) becomes (-0.5, 0.5); the rect
            // floats are mapped the same way.
            array[i] = array[i] * 2 - 1;
            array[i + 1] = (1 - array[i + 1]) * 2 - 1;
        }
        return array;
    }

    public FaceResult(FaceResult faceResult) {
        this.faceCount = faceResult.faceCount;
        this.isTemp = faceResult.isTemp;
        if (faceResult.faces != null) {
            this.faces = new FaceData[faceResult.faces.length];
            for (int i = 0; i < faces.length; i++) {
                // Each face is deep-copied through the FaceData copy constructor, which asserts
                // that its arrays are present.
                this.faces[i] = new FaceData(faceResult.faces[i]);
            }
        } else {
            this.faces = null;
        }
    }

    public SerializableMap toMap() {
        SerializableMap map = new SerializableMap();
        map.putInt("faceCount", faceCount);
        map.putSerializableMapArray("faces", ArrayUtils.mapToArray(faces, SerializableMap.class, FaceData::toMap));
        map.put("isTemp", isTemp);
        return map;
    }

    public static FaceResult fromMap(SerializableMap map) {
        int faceCount = map.getInt("faceCount", 0);
        FaceData[] faces = ArrayUtils.mapToArray(map.getSerializableMapArray("faces"), FaceData.class, FaceData::fromMap);
        boolean isTemp = map.getBoolean("isTemp");
        // The constructor asserts that the stored face array length equals the stored faceCount.
        FaceResult faceResult = new FaceResult(faceCount, faces);
        faceResult.isTemp = isTemp;
        return faceResult;
    }

    @Override
    public String toString() {
        return "faceCount: " + faceCount + "\n" + Arrays.toString(faces);
    }
}
