// Stand-in for OpenCV's Android helper org.opencv.android.Utils (Debian's Java OpenCV has no Android part):
// the bitmap/Mat conversions the app calls, done through Bitmap.getPixels/setPixels. As in OpenCV, a Mat of
// 4 channels holds RGBA premultiplied by alpha unless the flag says otherwise.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        bitmapToMat(bmp, mat, false);
    }

    /** The bitmap's pixels into mat as an 8-bit RGBA Mat of the bitmap's size. */
    public static void bitmapToMat(Bitmap bmp, Mat mat, boolean unPremultiplyAlpha) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < px.length; i++) {
            int p = px[i], a = p >>> 24;
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            if (!unPremultiplyAlpha) {
                r = (r * a + 127) / 255;
                g = (g * a + 127) / 255;
                b = (b * a + 127) / 255;
            }
            rgba[4 * i] = (byte) r;
            rgba[4 * i + 1] = (byte) g;
            rgba[4 * i + 2] = (byte) b;
            rgba[4 * i + 3] = (byte) a;
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** An 8-bit gray, RGB or (premultiplied) RGBA Mat of the bitmap's size into the bitmap's pixels. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        if (mat.rows() != h || mat.cols() != w || mat.depth() != CvType.CV_8U) {
            throw new IllegalArgumentException("Mat " + mat + " does not match bitmap " + w + "x" + h);
        }
        int ch = mat.channels();
        byte[] b = new byte[w * h * ch];
        mat.get(0, 0, b);
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            int r = b[i * ch] & 0xff;
            int g = ch >= 3 ? b[i * ch + 1] & 0xff : r;
            int bl = ch >= 3 ? b[i * ch + 2] & 0xff : r;
            int a = ch == 4 ? b[i * ch + 3] & 0xff : 0xff;
            if (ch == 4 && a != 0 && a != 0xff) {
                r = Math.min(255, (r * 255 + a / 2) / a);
                g = Math.min(255, (g * 255 + a / 2) / a);
                bl = Math.min(255, (bl * 255 + a / 2) / a);
            }
            px[i] = (a << 24) | (r << 16) | (g << 8) | bl;
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }
}
