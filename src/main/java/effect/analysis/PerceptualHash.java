/*
 * Compares two bitmaps by average hash and returns the number of differing bits, from 0 to 64.
 * Each bitmap is shrunk to 8×8 with bicubic interpolation and made grayscale. Each of its 64
 * pixels becomes 1 when at or above that image's integer mean and 0 otherwise.
 */
package effect.analysis;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class PerceptualHash {

public static int hammingDistance(Bitmap bm1, Bitmap bm2) {
    // 快速路径：如果两个bitmap引用相同，直接返回0
    if (bm1 == bm2) {
        return 0;
    }
    
    // 快速路径：如果任一bitmap为null，返回最大差异值
    if (bm1 == null || bm2 == null) {
        // 100 lies above the 64 maximum of a real distance, so a single missing bitmap counts as
        // more different than any real pair.
        return 100;
    }
    
    Mat imgMat1 = new Mat();
    Utils.bitmapToMat(bm1, imgMat1);
    Mat imgMat2 = new Mat();
    Utils.bitmapToMat(bm2, imgMat2);
    Mat matSrc1 = new Mat();
    Mat matSrc2 = new Mat();
    Imgproc.resize(imgMat1, matSrc1, new Size(8, 8), 0, 0, Imgproc.INTER_CUBIC);
    Imgproc.resize(imgMat2, matSrc2, new Size(8, 8), 0, 0, Imgproc.INTER_CUBIC);
    Imgproc.cvtColor(matSrc1, matSrc1, Imgproc.COLOR_BGR2GRAY);
    Imgproc.cvtColor(matSrc2, matSrc2, Imgproc.COLOR_BGR2GRAY);
    int width = 8;
    int height = 8;
    int[] pixels1 = new int[width*height];
    int[] pixels2 = new int[width*height];

    byte []pixels1B = new byte[(int) matSrc1.total()];
    matSrc1.get(0,0,pixels1B);
    byte []pixels2B = new byte[(int) matSrc2.total()];
    matSrc2.get(0,0,pixels2B);
    // The native Mats are freed once the 64 gray bytes are copied into Java arrays.
    imgMat1.release();
    imgMat2.release();
    matSrc1.release();
    matSrc2.release();
    int sum1 = 0;
    int sum2 = 0;

    // 读取缩放至8*8后的灰度值并求和
    for(int i=0;i<height;i++) {
        int base = i*width;
        for(int j=0;j<width;j++) {
            int index = base + j;
            // & 0xFF turns Java's signed byte into 0..255; without it, grays above 127 would be
            // negative.
            pixels1[index] = pixels1B[index] & 0xFF;
            pixels2[index] = pixels2B[index] & 0xFF;
            sum1 += pixels1[index];
            sum2 += pixels2[index];
        }
    }

    // 计算灰度平均值
    int avg1 = sum1/64;
    int avg2 = sum2/64;
    for(int i=0;i<64;i++) {
        pixels1[i] = pixels1[i]>=avg1?1:0;
        pixels2[i] = pixels2[i]>=avg2?1:0;
    }
    int distance = 0;
    for(int i=0;i<64;i++) {
        if(pixels1[i] != pixels2[i]){
            distance++;
        }
    }
    return distance;
}

}
