/*
 * Reshapes and orders packed face arrays in place, where index 0 holds the face count and face i
 * fills a 216-float block starting at 1 + 216 × i. Other helpers rescale interleaved x/y pairs
 * between pixel, unit [0,1] and signed [-1,1] ranges, flipping y between the unit and signed
 * forms.
 */
package app.util;

import app.pose.FaceData;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 文件描述: 用于检查人脸的数组的工具类
 */

public class FaceArrayUtils {
    public static void divideAllPoints(float[] points, int width, int height) {
        divideFacePoints(points, 1, points.length - 1, width, height);
    }

    public static void divideFacePoints(float[] arrayToDivide, int pointPosStart, int len, int width, int height) {
        if (null == arrayToDivide) {
            return;
        }
        Assertions.assertTrue(len % 2 == 0);
        Assertions.assertTrue(arrayToDivide.length >= pointPosStart + len);
        // Pairs start at pointPosStart; x is divided by width and y by height, so (320, 240) over
        // 640×480 becomes (0.5, 0.5).
        for (int i = 0; i < len - 1; i += 2) {
            arrayToDivide[i + pointPosStart] /= width;
            arrayToDivide[i + 1 + pointPosStart] /= height;
        }
    }

    public static void toUnitRange(float[] points) {
        for (int i = 0; i < points.length / 2; i++) {
            points[i * 2] = (points[i * 2] + 1) / 2;
            // Signed y = 1 maps to 0 and y = -1 maps to 1; toSignedRange applies the inverse
            // mapping.
            points[i * 2 + 1] = 1 - (points[i * 2 + 1] + 1) / 2;
        }
    }

    public static void toSignedRange(float[] points) {
        for (int i = 0; i < points.length / 2; i++) {
            points[i * 2] = points[i * 2] * 2 - 1;
            points[i * 2 + 1] = 2 * (1 - points[i * 2 + 1]) - 1;
        }
    }

    /**
     * 全局—所有脸, 只保留最多个人脸
     */
    public static float[] truncateFaces(float[] allFacePoints, int maxFaces) {
        if (allFacePoints == null) {
            return null;
        }
        // Returns the same array, not a copy, when the count already fits; otherwise only the
        // first maxFaces blocks are kept.
        if (allFacePoints[0] <= maxFaces) {
            return allFacePoints;
        }
        float[] res = new float[maxFaces * 216 + 1];
        res[0] = maxFaces;
        System.arraycopy(allFacePoints, 1, res, 1, maxFaces * 216);
        return res;
    }

    /**
     * 全局—所有脸，实现脸按照x轴序排序
     */
    public static void sortFacesByX(float[] allFacePoints) {
        int num = (int) allFacePoints[0];
        if (num <= 1) {
            return;
        }
        // Block start offsets are sorted by each block's first float, then the array is rebuilt
        // from a clone so no block is overwritten before it has been moved.
        final Integer[] offset = new Integer[num];
        for (int i = 0; i < offset.length; i++) {
            offset[i] = 1 + 216 * i;
        }
        Arrays.sort(offset, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                int x1 = o1;
                int x2 = o2;
                return Float.compare(allFacePoints[x1], allFacePoints[x2]);
            }
        });
        float[] copy = allFacePoints.clone();

        for (int i = 0; i < offset.length; i++) {
            System.arraycopy(copy, offset[i], allFacePoints, 1 + 216 * i, 216);
        }
    }

    public static void sortFaceDataByX(FaceData[] faceDatas) {
        if (faceDatas == null) {
            return;
        }
        Arrays.sort(faceDatas, new Comparator<FaceData>() {
            @Override
            public int compare(FaceData o1, FaceData o2) {
                // Ascending by faceRect[0]; the array is reordered in place.
                return Float.compare(o1.faceRect[0], o2.faceRect[0]);
            }
        });
    }
}
