/*
 * Converts one VNN face-detection frame into a FaceResult, one FaceData per detected face. For
 * each face it checks that there are exactly 278 landmarks and builds a 280-point buffer. The
 * first 106 points are picked through idxArr_vnn_106, and VNN points 104 to 277 are copied into
 * slots 106 to 279. It then takes the bounding box of all 280 points, widens it with
 * enlargeFaceRect and gives every point weight 1. The faces are sorted left to right by the left
 * edge of that box.
 */
package com.weltetec.xt.detect.vnn;

import com.duowan.vnnlib.VNN;

import app.util.Assertions;
import app.pose.FaceData;
import app.pose.FaceResult;

import java.util.Arrays;

public class VNNUtils {

    // Source VNN landmark index for each of the 106 target points
    public static final int[] idxArr_vnn_106 = new int[]{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,
            21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,42,43,44,45,46,51,52,53,54,58,59,60,61,62,66,67,69,70,71,
            73,74,75,77,78,79,81,41,40,39,38,50,49,48,47,68,72,102,76,80,103,55,65,56,64,57,63,82,83,84,85,86,87,
            88,89,90,91,92,93,94,95,96,97,98,99,100,101,102,103};

    /**
     * Grows a normalized {left, top, right, bottom} box in place, clamped to 0..1. Width grows
     * 11%, split evenly between the two sides. Height grows 37.5%, with 55% of that added above
     * and 10% below. Example: top 0.2 and bottom 0.6 give enlargeY 0.15, so top becomes 0.1175 and
     * bottom 0.615.
     */
    private static void enlargeFaceRect(float[] rect) {
        float left = rect[0];
        float top = rect[1];
        float right = rect[2];
        float bottom = rect[3];
        float distanceY = bottom - top;
        float enlargeY = distanceY * 0.375f;
        float distanceX = right - left;
        float enlargeX = distanceX * 0.11f;

        left = Math.max(left - enlargeX * 0.5f, 0f);
        right = Math.min(right + enlargeX * 0.5f, 1f);
        top = Math.max(top - enlargeY * 0.55f, 0f);
        bottom = Math.min(bottom + enlargeY * 0.1f, 1f);

        rect[0] = left;
        rect[1] = top;
        rect[2] = right;
        rect[3] = bottom;
    }

    public static FaceResult vnnArr2FaceArr(VNN.VNN_FaceFrameDataArr vnnArr) {
        int faceNum = vnnArr.facesNum;
        FaceData[] faceDataList = new FaceData[faceNum];
        for (int i = 0; i < faceNum; i++) {
            VNN.VNN_FaceFrameData vnnFace = vnnArr.facesArr[i];
            // A single face with another landmark count makes the whole call return null, and
            // faces already converted are dropped.
            if (vnnFace.faceLandmarksNum != 278) {
                Assertions.assertTrueWithMessage(false, "VNN检测异常，关键点数量不兼容");
                return null;
            }
            float[] vnnLandmarks = vnnFace.faceLandmarks;
            float[] landmarks = new float[280 * 2];
            for (int j = 0; j < 106; j++) {
                landmarks[j * 2    ] = vnnLandmarks[idxArr_vnn_106[j] * 2];
                landmarks[j * 2 + 1] = vnnLandmarks[idxArr_vnn_106[j] * 2 + 1];
            }
            // Remaining points from index 104 on are shifted by two points
            for (int j = 104; j < vnnFace.faceLandmarksNum; j++) {
                landmarks[j * 2 + 4] = vnnLandmarks[j * 2];
                landmarks[j * 2 + 5] = vnnLandmarks[j * 2 + 1];
            }

            // x2 and y2 start at 0 rather than at the lowest float, which is enough because the
            // coordinates are clamped to 0..1 later anyway.
            float x1 = Float.MAX_VALUE, x2 = 0, y1 = Float.MAX_VALUE, y2 = 0;
            for (int j = 0; j < 280; j++) {
                float x = landmarks[j * 2];
                float y = landmarks[j * 2 + 1];
                x1 = Math.min(x1, x);
                y1 = Math.min(y1, y);
                x2 = Math.max(x2, x);
                y2 = Math.max(y2, y);
            }

            float[] faceRect = {x1, y1, x2, y2};

            enlargeFaceRect(faceRect);

            float[] weights = new float[280];
            Arrays.fill(weights, 1);

            FaceData faceData = new FaceData(3, landmarks, faceRect, weights);
            faceDataList[i] = faceData;
        }
        // Sorts by the enlarged box's left x in ascending order. With zero faces, an empty array
        // is sorted and returned.
        Arrays.sort(faceDataList, (o1, o2) -> Float.compare(o1.faceRect[0], o2.faceRect[0]));
        return new FaceResult(faceNum, faceDataList);
    }
}
