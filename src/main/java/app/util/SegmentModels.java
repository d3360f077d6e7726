/*
 * Loads native segmentation and inpainting models on demand from asset files and runs them on
 * bitmaps or raw pixel buffers. Each model has a ready flag, a native handle that is -1 while
 * nothing is usable, and its own lock. Apply methods take the lock, load the model if it is not
 * ready, return early if the handle is still -1, and then call into SegmentHelper, so loading, use
 * and release of one model do not overlap. Different models use different locks and can run in
 * parallel. Release methods destroy the native model under the same lock and reset the flag and
 * handle, so the next use loads it again.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.weltetec.xt.util.BitmapUtil;
import com.prilaren.jni.PixelType;
import com.prilaren.jni.segment.SegmentHelper;
import com.prilaren.opencv.FaceMorph;

import app.delivery.AssetPaths;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class SegmentModels {

    /**
     * 肤色分割模型
     */
    public static volatile boolean skinModelReady;
    /**
     * volatile so that a read outside skinLock sees the latest value. The five other handles
     * follow the same pattern with their own locks.
     */
    public static volatile long skinModelHandle = -1;
    /**
     * Must be held around any native call using skinModelHandle, so a release cannot destroy the
     * model mid-call.
     */
    public static final Object skinLock = new Object();
    /**
     * 人像分割模型
     */
    public static volatile boolean portraitModelReady;
    public static volatile long portraitModelHandle = -1;
    public static final Object portraitLock = new Object();
    /**
     * 人像掐边分割模型
     */
    public static volatile boolean edgeModelReady;
    public static volatile long edgeModelHandle = -1;
    public static final Object edgeLock = new Object();
    /**
     * 毛发分割模型
     */
    public static volatile boolean hairModelReady;
    public static volatile long hairModelHandle = -1;
    public static final Object hairLock = new Object();
    /**
     * 人体分割模型
     */
    public static volatile boolean bodyModelReady;
    public static volatile long bodyModelHandle = -1;
    public static final Object bodyLock = new Object();

    /**
     * 图像修复模型
     */
    public static volatile boolean inpaintModelReady;
    public static volatile long inpaintModelHandle = -1;
    public static final Object inpaintLock = new Object();

    /**
     * 人脸轮廓检测
     */
    public static void getFaceContours(Bitmap image, int width, int height, float[] data) {
        // Takes no lock and no model handle. It passes the caller's bitmap and data array to
        // native code, tagged as RGBA.
        FaceMorph.nativeGetContours2(image, width, height, PixelType.PIXEL_RGBA.getId(), data);
    }

    /**
     * 按mask图片中白色区域的外接矩形裁剪出修复区域，修复后绘制回输出图片
     *
     * @param image 原始图片
     * @param mask  mask图片，尺寸不一定与原图相同
     * @param bmp   输出图片
     */
    public static void inpaintCrop(Bitmap image, Bitmap mask, Bitmap bmp) {
        // If any of the three bitmaps is invalid, this is a no-op and bmp is left untouched.
        if (!BitmapUtil.isBitmapValid(image) || !BitmapUtil.isBitmapValid(mask) || !BitmapUtil.isBitmapValid(bmp)) {
            return;
        }
        // Keeps the caller's mask so that the cleanup at the end recycles only a stretched copy.
        Bitmap mask0 = mask;
        // size may be different
        if (image.getHeight() != mask.getHeight() || image.getWidth() != mask.getWidth()) {
            // Stretches the mask to the image size so that the bounding box and crop coordinates
            // apply to both.
            mask = BitmapUtil.stretchBitmap(mask, image.getWidth(), image.getHeight(), false);
        }
        Mat mat = new Mat();
        Utils.bitmapToMat(mask, mat);
        // to gray
        if (mat.channels() > 1) {
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2GRAY);
        }
        // to bin
        Imgproc.threshold(mat, mat, 0, 255, Imgproc.THRESH_BINARY);
        // The threshold above maps every non-zero pixel to 255, so the box encloses every mask
        // pixel that is not pure black.
        Rect rect = Imgproc.boundingRect(mat);
        // Writes the binarized mask back into mask. When no stretch was needed, this is the
        // caller's own bitmap.
        Utils.matToBitmap(mat, mask);

        double xx = rect.x;
        double yy = rect.y;
        double ww = rect.width;
        double hh = rect.height;

        // 蒙版区域为空,无需修复
        if (ww == 0 || hh == 0) {
            // An all-black mask has an empty box. Returning here also skips copying image into
            // bmp.
            return;
        }

        // use 1024 if width or height greater than it
        double sideLength = 1024;
        // The window is at least min(1024, side) and at least twice the box, centred on the box.
        // For a 2000x1500 image with box (900, 700, 100, 80), w = h = 1024, x = 950 - 512 = 438
        // and y = 740 - 512 = 228. That fits, so the crop is (438, 228, 1024, 1024).
        double w0 = Math.min(sideLength, mask.getWidth()), w = Math.max(w0, ww * 2);
        double h0 = Math.min(sideLength, mask.getHeight()), h = Math.max(h0, hh * 2);
        // offset
        double x = xx + ww / 2 - w / 2;
        double y = yy + hh / 2 - h / 2;
        // over
        if (x + w > mask.getWidth()) {
            // A window past the right edge moves left to end at the edge. If that pushes x below
            // 0, the next check pins x to 0 and cuts w to the mask width. The same two steps
            // follow for y and h.
            x = mask.getWidth() - w;
        }
        if (x < 0) {
            x = 0;
            w = Math.min(w, mask.getWidth());
        }
        if (y + h > mask.getHeight()) {
            y = mask.getHeight() - h;
        }
        if (y < 0) {
            y = 0;
            h = Math.min(h, mask.getHeight());
        }

        // 根据裁剪区域大小计算GaussBlur的核大小(奇数)
        double k = Math.sqrt(ww * hh) / 512;
        // k cancels out, so radius equals round(21 * sqrt(w * h) / 1024). The 1024x1024 window
        // above gives radius 21 and a 43-pixel kernel; 2 * radius + 1 keeps the size odd.
        int radius = (int) Math.round(k * 21 / Math.sqrt(ww * hh) * Math.sqrt(w * h) / 2);
        int blurKernelSize = radius * 2 + 1;
        // This is the target rectangle for drawing the 512x512 result back, so the result is
        // scaled to the crop window size.
        android.graphics.Rect dstRect = new android.graphics.Rect((int) x, (int) y, (int) (x + w), (int) (y + h));

        // Image and mask are cut to the same window, then both are stretched to 512x512, the size
        // of the result bitmap created below.
        Bitmap imgForInpaint = Bitmap.createBitmap(image, (int) x, (int) y, (int) w, (int) h);
        Bitmap maskForInpaint = Bitmap.createBitmap(mask, (int) x, (int) y, (int) w, (int) h);
        // stretch
        imgForInpaint = BitmapUtil.stretchBitmap(imgForInpaint, 512, 512, image != imgForInpaint);
        maskForInpaint = BitmapUtil.stretchBitmap(maskForInpaint, 512, 512, true);
        // Gauss Blur
        Mat maskMat = new Mat();
        Utils.bitmapToMat(maskForInpaint, maskMat);
        // Blurring turns the hard 0/255 mask border into a gradient that spans the kernel width.
        Imgproc.GaussianBlur(maskMat, maskMat, new org.opencv.core.Size(blurKernelSize, blurKernelSize), 0);
        Utils.matToBitmap(maskMat, maskForInpaint);
        // inpaint
        Bitmap inpaintedCropBmp;
        // The model load and the native call share the lock with releaseInpaintModel, so the
        // handle cannot be destroyed mid-call.
        synchronized (inpaintLock) {
            if (!inpaintModelReady) {
                loadInpaintModel();
            }
            // The model file could not be read. The scaled crops are recycled, and bmp is left
            // untouched.
            if (inpaintModelHandle == -1L) {
                BitmapUtil.recycleBitmap(maskForInpaint);
                BitmapUtil.recycleBitmap(imgForInpaint);
                return;
            }
            inpaintedCropBmp = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);

            SegmentHelper.nativeApplyInpaintModel(
                    inpaintModelHandle,
                    imgForInpaint, imgForInpaint.getWidth(), imgForInpaint.getHeight(), PixelType.PIXEL_RGBA.getId(),
                    maskForInpaint, maskForInpaint.getWidth(), maskForInpaint.getHeight(), PixelType.PIXEL_RGBA.getId(),
                    inpaintedCropBmp, inpaintedCropBmp.getWidth(), inpaintedCropBmp.getHeight()
            );
        }

        Canvas canvas = new Canvas(bmp);
        // When bmp is a separate bitmap, the full image is copied in first so that pixels outside
        // the window match the input. When bmp is image, the patch is painted in place.
        if (bmp != image) {
            canvas.drawBitmap(image, 0, 0, null);
        }
        canvas.drawBitmap(inpaintedCropBmp,
                new android.graphics.Rect(0, 0, inpaintedCropBmp.getWidth(), inpaintedCropBmp.getHeight()), dstRect, null);

        // 释放资源
        if (mask0 != mask) {
            BitmapUtil.recycleBitmap(mask);
        }
        // Only bitmaps that differ from image and the caller's mask are recycled; those two stay
        // with the caller.
        BitmapUtil.recycleBitmap(inpaintedCropBmp);
        if (maskForInpaint != mask0) {
            BitmapUtil.recycleBitmap(maskForInpaint);
        }
        if (imgForInpaint != image) {
            BitmapUtil.recycleBitmap(imgForInpaint);
        }
    }

    /**
     * 图片修复
     */
    public static void releaseInpaintModel() {
        // A second call finds the flag false and does nothing.
        synchronized (inpaintLock) {
            if (inpaintModelReady) {
                inpaintModelReady = false;
                SegmentHelper.nativeDestroyInpaintModel(inpaintModelHandle);
                inpaintModelHandle = -1;
            }
        }
    }

    /**
     * 人像分割
     */
    public static Bitmap segmentPortrait(Bitmap bmp) {
        // The 640x640 result is created before any check, so callers get a blank bitmap rather
        // than null when the input is invalid or no model loads. The caller owns the returned
        // bitmap.
        Bitmap portraitMask = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        if (!BitmapUtil.isBitmapValid(bmp)) {
            return portraitMask;
        }
        synchronized (portraitLock) {
            if (!portraitModelReady) {
                loadPortraitModel();
            }
            if (portraitModelHandle == -1) {
                return portraitMask;
            }
            SegmentHelper.nativeApplySegModel2(
                    portraitModelHandle,
                    bmp, bmp.getWidth(), bmp.getHeight(), PixelType.PIXEL_RGBA.getId(),
                    portraitMask, portraitMask.getWidth(), portraitMask.getHeight(),
                    new int[0], false
            );
            return portraitMask;
        }
    }

    /**
     * 人像掐边分割
     */
    public static void segmentEdge(Bitmap bmp, Bitmap edgeMask) {
        // The result goes into the caller's edgeMask at that bitmap's size. If the model is
        // missing, edgeMask keeps its old contents.
        synchronized (edgeLock) {
            if (!edgeModelReady) {
                loadEdgeModel();
            }
            if (edgeModelHandle == -1) {
                return;
            }
            SegmentHelper.nativeApplySegModel2(
                    edgeModelHandle,
                    bmp, bmp.getWidth(), bmp.getHeight(), PixelType.PIXEL_RGBA.getId(),
                    edgeMask, edgeMask.getWidth(), edgeMask.getHeight(),
                    new int[0], false
            );
        }
    }

    /**
     * 释放模型
     */
    public static void releasePortraitModel() {
        synchronized (portraitLock) {
            if (portraitModelReady) {
                portraitModelReady = false;
                // An UnsatisfiedLinkError is logged, and the flag and handle are still reset. The
                // hair, body and skin release methods follow the same steps.
                try {
                    SegmentHelper.nativeDestroySegModel(portraitModelHandle);
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
                portraitModelHandle = -1;
            }
        }
    }

    public static void releaseEdgeModel() {
        synchronized (edgeLock) {
            if (edgeModelReady) {
                edgeModelReady = false;
                try {
                    SegmentHelper.nativeDestroySegModel(edgeModelHandle);
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
                edgeModelHandle = -1;
            }
        }
    }

    /**
     * Each release takes only its own lock, so this is not one atomic step across models; another
     * thread can load a model again in between.
     */
    public static void releaseAllModels() {
        releaseSkinModel();
        releasePortraitModel();
        releaseEdgeModel();
        releaseHairModel();
        releaseBodyModel();
        releaseInpaintModel();
    }

    public static void releaseHairModel() {
        synchronized (hairLock) {
            if (hairModelReady) {
                hairModelReady = false;
                try {
                    SegmentHelper.nativeDestroySegModel(hairModelHandle);
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
                hairModelHandle = -1;
            }
        }
    }

    public static void releaseBodyModel() {
        synchronized (bodyLock) {
            if (bodyModelReady) {
                bodyModelReady = false;
                try {
                    SegmentHelper.nativeDestroySegModel(bodyModelHandle);
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
                bodyModelHandle = -1;
            }
        }
    }

    public static void releaseSkinModel() {
        synchronized (skinLock) {
            if (skinModelReady) {
                skinModelReady = false;
                try {
                    SegmentHelper.nativeDestroySegModel(skinModelHandle);
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
                skinModelHandle = -1;
            }
        }
    }

    public static void loadPortraitModel() {
        // A null read leaves the flag false and the handle at -1, so the next apply call tries to
        // read the file again.
        byte[] model = FileLoader.instance.readBytes(
                AssetPaths.getAssetPath("segment/e4344118c49d2081.dat")
        );
        if (model == null) {
            return;
        }
        portraitModelHandle = SegmentHelper.nativeCreateSegModel(
                201, model
        );
        // The flag is set whatever handle the native code returns. Apply methods rely on their own
        // handle check before use.
        portraitModelReady = true;
    }

    public static void loadEdgeModel() {
        byte[] model = FileLoader.instance.readBytes(
                AssetPaths.getAssetPath("segment/5bf75466a1823585.dat")
        );
        if (model == null) {
            return;
        }
        edgeModelHandle = SegmentHelper.nativeCreateSegModel(
                201, model
        );
        edgeModelReady = true;
    }

    public static void loadBodyModel() {
        byte[] model = FileLoader.instance.readBytes(
                AssetPaths.getAssetPath("segment/f29ceb673b324607.dat")
        );
        if (model == null) {
            return;
        }
        bodyModelHandle = SegmentHelper.nativeCreateSegModel(
                201, model
        );
        bodyModelReady = true;
    }

    /**
     * A missing file leaves the ready flag false, so the next call tries to read the file again.
     * Once the model is loaded, inpaintCrop does not try loading again until the model is released.
     */
    public static void loadInpaintModel() {
        byte[] model = FileLoader.instance.readBytes(
                AssetPaths.getAssetPath("segment/cac36801c62e8f18.dat")
        );
        if (model == null) {
            return;
        }
        inpaintModelHandle = SegmentHelper.nativeCreateInpaintModel(
                301, model
        );
        inpaintModelReady = true;
    }

    public static void loadSkinModel() {
        byte[] model = FileLoader.instance.readBytes(
                AssetPaths.getAssetPath("skin/6afcc12aa499a0f7.dat")
        );
        if (model == null) {
            return;
        }
        // The skin model uses a different native constructor that takes an extra argument.
        skinModelHandle = SegmentHelper.nativeCreateSegModel2(
                202, model, 224
        );
        skinModelReady = true;
    }

    public static void segmentBody(byte[] bytes, int width, int height, Bitmap dstBitmap,
                                   int[] spots, PixelType pixelType, boolean flip) {
        if (!BitmapUtil.isBitmapValid(dstBitmap)) {
            return;
        }
        synchronized (bodyLock) {
            if (!bodyModelReady) {
                loadBodyModel();
            }
            if (bodyModelHandle == -1) {
                return;
            }
            // The input is a raw pixel buffer described by width, height and the caller's pixel
            // type. spots and flip pass straight to native code.
            SegmentHelper.nativeApplySegModel(
                    bodyModelHandle,
                    bytes, width, height, pixelType.getId(),
                    dstBitmap, dstBitmap.getWidth(), dstBitmap.getHeight(),
                    spots, flip
            );
        }
    }

    public static void segmentBodyAuto(byte[] bytes, int width, int height, Bitmap dstBitmap,
                                       int[] spots, boolean rgba) {
        if (!BitmapUtil.isBitmapValid(dstBitmap)) {
            return;
        }
        synchronized (bodyLock) {
            if (!bodyModelReady) {
                loadBodyModel();
            }
            if (bodyModelHandle == -1) {
                return;
            }
            // rgba chooses between BGRA and RGB input, and the same flag is also passed in the
            // position segmentBody uses for flip.
            SegmentHelper.nativeApplySegModel(
                    bodyModelHandle,
                    bytes, width, height, rgba ? PixelType.PIXEL_BGRA.getId() : PixelType.PIXEL_RGB.getId(),
                    dstBitmap, dstBitmap.getWidth(), dstBitmap.getHeight(),
                    spots, rgba
            );
        }
    }

    /**
     * RGB => RGBA
     */
    public static void segmentSkin(byte[] bytes, int width, int height, Bitmap dstBitmap) {
        if (!BitmapUtil.isBitmapValid(dstBitmap)) {
            return;
        }
        synchronized (skinLock) {
            if (!skinModelReady) {
                loadSkinModel();
            }
            if (skinModelHandle == -1) {
                return;
            }
            // Input is treated as packed RGB, with no spots and no flip, and the result goes into
            // dstBitmap.
            SegmentHelper.nativeApplySegModel(
                    skinModelHandle,
                    bytes, width, height, PixelType.PIXEL_RGB.getId(),
                    dstBitmap, dstBitmap.getWidth(), dstBitmap.getHeight(),
                    new int[0], false
            );
        }
    }

    public static void segmentSkinTyped(byte[] bytes, int width, int height, Bitmap dstBitmap,
                                        PixelType pixelType, boolean flip) {
        if (!BitmapUtil.isBitmapValid(dstBitmap)) {
            return;
        }
        synchronized (skinLock) {
            if (!skinModelReady) {
                loadSkinModel();
            }
            if (skinModelHandle == -1) {
                return;
            }
            // Same as segmentSkin, but the caller chooses the pixel format and flip.
            SegmentHelper.nativeApplySegModel(
                    skinModelHandle,
                    bytes, width, height, pixelType.getId(),
                    dstBitmap, dstBitmap.getWidth(), dstBitmap.getHeight(),
                    new int[0], flip
            );
        }
    }

}
