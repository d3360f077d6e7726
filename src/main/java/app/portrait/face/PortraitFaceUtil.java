/*
 * Static helpers for portrait images: downsizing, smoothing a saved segment mask on the GPU, mole
 * detection, face landmark and contour extraction, and portrait segmentation that writes mask,
 * overlay and skin images to cache paths. The static width and height are set by init and cleared
 * by release. getContoursInRect, getOutlineInRect and segmentPortrait return null until init has
 * run with positive sizes. segmentPortrait builds a Portrait whose segmentPath is later read by
 * makeAntiAliasSegment. sharedBitmap is a scratch image that segmentPortrait reuses across calls
 * and release recycles.
 */
package app.portrait.face;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Size;

import com.duowan.vnnlib.VNN;
import com.weltetec.moledetect.DetectedObj;
import com.weltetec.moledetect.YOLOXDetector;
import com.weltetec.xt.App;
import com.weltetec.xt.bean.Portrait;
import com.weltetec.xt.detect.vnn.VNNHelper;
import com.weltetec.xt.util.BitmapUtil;

import app.face.contour.LandmarkGeometry;
import app.gl.GlUtil;
import d.j.b.e0.k.antialias.AntiAliasPipeline;
import app.util.SegmentModels;
import app.detect.PoseBitmapUtil;
import app.face.landmark2.FaceLibEngine;
import app.detect.cache.DetectCache;
import app.pose.multi.MultiPoseDetector;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PortraitFaceUtil {

    /**
     * Created at 320x320 by segmentPortrait when not valid, then reused; within one call it holds
     * the segment mask first and the skin image after readInto.
     */
    public static Bitmap sharedBitmap;
    /**
     * Detection size given to every PoseDetector built here; isSizeSet needs both this and height
     * above zero.
     */
    public static int width;
    public static int height;

    /**
     * 106 source landmark indices used by buildFaceArray to reorder points; 102 and 103 each
     * appear twice, and the largest index is 103, so 104 source points are enough to fill all 106
     * slots.
     */
    public static final int[] landmarkOrder = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
            24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37,
            42, 43, 44, 45, 46,
            51, 52, 53, 54,
            58, 59, 60, 61, 62,
            66, 67, 69, 70, 71, 73, 74, 75,
            77, 78, 79, 81,
            41, 40, 39, 38,
            50, 49, 48, 47, 68,
            72, 102, 76, 80, 103, 55, 65, 56, 64, 57, 63, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103
    };


    /**
     * Shrinks only when a side exceeds maxSize, making the longer side maxSize and keeping the
     * aspect; e.g. 4000x3000 with 1080 gives 1080x810, while 800x600 is returned unchanged.
     */
    public static Size fitSize(int w, int h, int maxSize) {
        final float aspect = w * 1.0f / h;
        if (w > maxSize || h > maxSize) {
            // Square inputs take the else branch, giving maxSize on both sides.
            if (w > h) {
                w = maxSize;
                h = (int) (maxSize / aspect);
            } else {
                h = maxSize;
                w = (int) (maxSize * aspect);
            }
        }
        return new Size(w, h);
    }

    public static boolean makeAntiAliasSegment(Portrait portrait, int imageW, int imageH) {
        if (portrait == null || TextUtils.isEmpty(portrait.segmentPath)) {
            return false;
        }
        // A portrait that already has a smoothed mask is reported as done without redoing the
        // work.
        if (!TextUtils.isEmpty(portrait.antiAliasSegmentPath)) {
            return true;
        }
        final Bitmap bitmap = BitmapUtil.decodeScaledBitmap(portrait.segmentPath);
        if (bitmap == null) {
            return false;
        }

        final String antiAliasSegmentPath = DetectCache.antiAliasSegmentPath();
        // The portrait's path is only set on success, so a failed attempt is retried on the next
        // call.
        boolean makeSuc = saveScaledSegment(bitmap, antiAliasSegmentPath, imageW, imageH);
        if (makeSuc) {
            portrait.antiAliasSegmentPath = antiAliasSegmentPath;
        }
        // The decoded mask is recycled on both outcomes, after saveScaledSegment has finished
        // reading it.
        BitmapUtil.recycleBitmap(bitmap);
        return makeSuc;
    }

    /**
     * Uploads the mask as a texture, smooths it at the fitted size (longer side at most 1080) with
     * strength 8.0, then reads the result back and saves it; any exception yields false.
     */
    public static boolean saveScaledSegment(Bitmap bitmap, String dstPath, int imageW, int imageH) {
        try {
            AntiAliasPipeline pipeline = new AntiAliasPipeline();
            final Size size = fitSize(imageW, imageH, 1080);
            final int texId = GlUtil.loadTexture(bitmap);
            final int resultTexId = pipeline.smooth(texId, size.getWidth(), size.getHeight(), 8.0f);
            // The readback region is twice the fitted size in each direction, e.g. 2160x1620 for a
            // 4000x3000 image.
            Bitmap result = GlUtil.readBitmap(resultTexId,
                    0, 0, size.getWidth() * 2, size.getHeight() * 2);
            pipeline.release();
            return BitmapUtil.saveBitmap(result, dstPath);
        } catch (Exception e) {
            return false;
        }
    }

    //=========================================== moles =====================================================

    public static DetectedObj[] detectMoles(Bitmap bitmap) {
        // Loads the detector on first use; a detection exception yields null rather than an empty
        // array.
        YOLOXDetector.loadIfNeed();
        try {
            return YOLOXDetector.detectMole(bitmap);
        } catch (Exception e) {
            return null;
        }
    }

    //=========================================== face =====================================================

    public static void expandRect(float[] rect, int offset) {
        // Grows a normalized face box in place at offset, mostly upward: vertical growth is based
        // on 0.375 of the box height, split 0.55 above and 0.1 below, and each side grows by 5.5%
        // of the width.
        float left = rect[offset];
        float top = rect[offset + 1];
        float right = rect[offset + 2];
        float bottom = rect[offset + 3];

        final float facePaddingScale = 0.11f;
        float _heightScale = 0.375f;

        //大头照计算出来的box长宽高需要扩展
        float heightOrig = (bottom - top) * _heightScale;

        // Example: box 0.2,0.2,0.6,0.6 has height 0.4, so heightOrig is 0.15, top rises by 0.0825
        // to 0.1175, bottom drops by 0.015 to 0.615, and each side moves out by 0.022.
        float heightNewTop = 0.55f * heightOrig;
        float heightNewBottom = 0.1f * heightOrig;
        float widthNew = (right - left) * facePaddingScale * 0.5f;
        // Clamping to 0..1 assumes the rectangle is in normalized coordinates.
        left = Math.max(left - widthNew, 0);
        right = Math.min(right + widthNew, 1.0f);
        top = Math.max(top - heightNewTop, 0);
        bottom = Math.min(bottom + heightNewBottom, 1.0f);
        rect[offset] = left;
        rect[offset + 1] = top;
        rect[offset + 2] = right;
        rect[offset + 3] = bottom;
    }

    public static float[] getContours(int texId) {
        return getContoursInRect(texId, null);
    }

    /**
     * Builds a PoseDetector at the init size for this one call and releases it after; getContours
     * passes a null rect here.
     */
    public static float[] getContoursInRect(int texId, Rect rect) {
        if (!isSizeSet()) {
            return null;
        }
        try {
            PoseDetector detector = new PoseDetector(width, height);
            float[] contours = detector.detectKeypoints(texId, rect);
            detector.release();
            return contours;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public static float[] getOutline(int texId) {
        return getOutlineInRect(texId, null);
    }

    /**
     * Same lifecycle as getContoursInRect, but the result comes from detectPoseInRegion.
     */
    public static float[] getOutlineInRect(int texId, Rect rect) {
        if (!isSizeSet()) {
            return null;
        }
        try {
            PoseDetector detector = new PoseDetector(width, height);
            float[] outline = detector.detectPoseInRegion(texId, rect);
            detector.release();
            return outline;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public static float[] detectSkin(Bitmap bitmap) {
        if (!BitmapUtil.isBitmapValid(bitmap)) {
            return null;
        }
        // Only ARGB_8888 is accepted, giving 4 bytes per pixel for the buffer size below.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("bitmap config must argb8888");
        }


        // Example: a 320x320 bitmap needs 409600 bytes.
        final int bytesLength = bitmap.getWidth() * bitmap.getHeight() * 4;

        // to byte
        ByteBuffer buffer = ByteBuffer.allocate(bytesLength);
        bitmap.copyPixelsToBuffer(buffer);
        byte[] bytes = new byte[bytesLength];
        ((Buffer) buffer).position(0);
        buffer.get(bytes);

        // The result comes from the body-point detector called with the same bitmap and 0.
        return PoseBitmapUtil.detectBodyPointsRecycle(bitmap, 0);
    }

    /**
     * Draws each face as a white shape on a mutable copy, so the input bitmap is left as it was.
     */
    public static Bitmap drawContours(Bitmap bitmap, float[] contours, int imageW, int imageH) {
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(copy);
        final Path path = new Path();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(5);
        // contours[0] holds the face count; face i's 212 point values start at 5 + i * 216.
        final float count = contours[0];
        // Scaling by imageW and then by 320/imageW cancels out, so points land on a 320-pixel grid
        // whatever the image size.
        final float wRatio = 320f / imageW;
        final float hRatio = 320f / imageH;
        for (int i = 0; i < count; i++) {
            path.reset();
            // per face: 4 rect values, then 106 points in normalized coords
            float[] info = new float[212];
            System.arraycopy(contours, 5 + i * (info.length + 4), info, 0, info.length);

            final int contourLen = info.length;
            for (int index = 0; index < contourLen; index += 2) {
                // Maps x from -1..1 to 0..320 and flips y; e.g. a point at 0, 0.5 becomes 160, 80.
                info[index] = (info[index] + 1) / 2 * imageW * wRatio;
                info[index + 1] = (-info[index + 1] + 1) / 2 * imageH * hRatio;
                // Only the first 33 points (even offsets 0 to 64) go into the outline; the first
                // one is both moved to and lined to.
                if (index <= 64) {
                    if (path.isEmpty()) {
                        path.moveTo(info[index], info[index + 1]);
                    }
                    path.lineTo(info[index], info[index + 1]);
                }
            }
            // toContour receives all 106 points after the loop has converted them to pixel
            // coordinates.
            float[] baseContour = LandmarkGeometry.toContour(info);
            // The derived contour is added in reverse order so the path returns to its start
            // before closing.
            for (int index = baseContour.length / 2 - 1; index >= 0; index--) {
                path.lineTo(baseContour[2 * index], baseContour[2 * index + 1]);
            }
            path.close();
            // The paint keeps Paint's default fill style, so the closed path is drawn as a filled
            // white area.
            canvas.drawPath(path, paint);
        }
        return copy;
    }

    public static boolean isSizeSet() {
        return width > 0 && height > 0;
    }

    /**
     * Models are loaded before the size is set, so isSizeSet only turns true after loading has
     * returned.
     */
    public static void init(int detectWidth, int detectHeight) {
        FaceLibEngine.loadModelsFromAssets();
        MultiPoseDetector.loadDetector(App.appContext);
        width = detectWidth;
        height = detectHeight;
    }

    /**
     * Zeroing the size makes the size-guarded methods return null until init is called again.
     */
    public static void release() {
        BitmapUtil.recycleBitmap(sharedBitmap);
        MultiPoseDetector.release();
        SegmentModels.releaseAllModels();
        width = 0;
        height = 0;
    }

    public static float[] buildFaceArray(VNN.VNN_FaceFrameData frameData) {
        // Fewer than 104 points cannot satisfy landmarkOrder, whose largest index is 103.
        if (frameData.faceLandmarksNum < 104) {
            return null;
        }

        // Layout: 106 reordered points (212 floats), then raw points 104 and up, then 4 rect
        // values; the +8 covers the two extra reordered points plus the rect.
        final float[] faceArr = new float[frameData.faceLandmarksNum * 2 + 8];

        for (int i = 0; i < 106; ++i) {
            int ldIndex = landmarkOrder[i];
            faceArr[i * 2] = frameData.faceLandmarks[ldIndex * 2];
            faceArr[i * 2 + 1] = frameData.faceLandmarks[ldIndex * 2 + 1];
        }
        if (frameData.faceLandmarksNum > 104) {
            // Point 104 goes to float 212, just after the 212 reordered floats, hence the +4
            // shift.
            for (int i = 104; i < frameData.faceLandmarksNum; ++i) {
                faceArr[i * 2 + 4] = frameData.faceLandmarks[i * 2];
                faceArr[i * 2 + 5] = frameData.faceLandmarks[i * 2 + 1];
            }
        }
        // With exactly 104 points the rect sits at floats 212 to 215.
        faceArr[frameData.faceLandmarksNum * 2 + 4] = frameData.faceRect[0];
        faceArr[frameData.faceLandmarksNum * 2 + 5] = frameData.faceRect[1];
        faceArr[frameData.faceLandmarksNum * 2 + 6] = frameData.faceRect[2];
        faceArr[frameData.faceLandmarksNum * 2 + 7] = frameData.faceRect[3];
        // The face rect is expanded in place, so callers get the padded box rather than the raw
        // one.
        expandRect(faceArr, frameData.faceLandmarksNum * 2 + 4);
        return faceArr;
    }

    //=========================================== segment =====================================================
    public static Portrait segmentPortrait(int imageTex) {
        // All three images must save for a Portrait to be returned; any exception yields null.
        if (!isSizeSet()) {
            return null;
        }
        try {
            final PoseDetector detector = new PoseDetector(width, height);
            if (!BitmapUtil.isBitmapValid(sharedBitmap)) {
                sharedBitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
            }
            final int[] segmentRect = new int[4];
            float[] contours = new float[300];
            // drawPose fills the shared bitmap with the mask and also fills segmentRect and the
            // 300-float contours buffer that the Portrait keeps.
            detector.drawPose(imageTex, sharedBitmap, segmentRect, contours, false);

            final String segmentPath = DetectCache.segmentPath();
            final String skinPath = DetectCache.skinPath();
            // The mask is saved before the shared bitmap is overwritten by readInto below.
            boolean savePortraitSuc = BitmapUtil.saveBitmap(sharedBitmap, segmentPath);

            final String mixedSegmentPath = DetectCache.mixedSegmentPath();
            float[] outlines = detector.detectPose(imageTex);
            detector.detectBodies(imageTex, outlines);
            // The overlay is drawn on a copy of the mask, so sharedBitmap still holds the mask
            // until readInto.
            Bitmap mixedBitmap = drawContours(sharedBitmap, outlines, detector.viewWidth, detector.viewHeight);
            boolean saveMixedSegmentSuc = BitmapUtil.saveBitmap(mixedBitmap, mixedSegmentPath);
            BitmapUtil.recycleBitmap(mixedBitmap);

            // Overwrites the shared bitmap with the result of readInto, which is saved to
            // skinPath.
            detector.readInto(imageTex, sharedBitmap);
            boolean saveSkinSuc = BitmapUtil.saveBitmap(sharedBitmap, skinPath);
            detector.release();

            if (savePortraitSuc && saveMixedSegmentSuc && saveSkinSuc) {
                Portrait portrait = new Portrait();
                portrait.segmentPath = segmentPath;
                portrait.segmentRect = segmentRect;
                portrait.skinPath = skinPath;
                portrait.contours = contours;
                portrait.mixedSegmentPath = mixedSegmentPath;
                return portrait;
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Runs the face model on the bitmap's RGBA bytes and returns buildFaceArray for the first
     * detected face only; returns null if there is no helper or no face.
     */
    public static float[] detectFaceLandmarks(VNNHelper vnnHelper, Bitmap bitmap, boolean recycle) {
        if (vnnHelper == null) {
            return null;
        }
        try {
            VNN.VNN_Image input = new VNN.VNN_Image();
            input.width = bitmap.getWidth();
            input.height = bitmap.getHeight();
            input.data = BitmapUtil.toRgbaBytes(bitmap);
            input.ori_fmt = 0L;
            input.pix_fmt = 6;
            input.mode_fmt = 1;
            vnnHelper.apply(VNNHelper.MODEL_FACE, input, null);

            final VNN.VNN_FaceFrameDataArr frameDataArr = vnnHelper.faceDetectionFrameData;
            // Recycling happens after apply, once the pixel bytes have been copied into input.
            if (recycle) {
                BitmapUtil.recycleBitmap(bitmap);
            }
            if (frameDataArr.facesNum == 0) {
                return null;
            }
            return buildFaceArray(frameDataArr.facesArr[0]);
        } catch (Error e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stretches the input to fill a 320x320 black canvas without keeping its aspect, runs the
     * segment model with that canvas, and returns the canvas bitmap.
     */
    public static Bitmap detectFaceOnCanvas(Bitmap bitmap, boolean recycle) {
        final int w = 320;
        final Bitmap canvasBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        canvasBitmap.eraseColor(0xff000000);
        final Canvas canvas = new Canvas(canvasBitmap);
        final Rect fromRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF toRectF = new RectF(0, 0, canvasBitmap.getWidth(), canvasBitmap.getHeight());
        canvas.drawBitmap(bitmap, fromRect, toRectF, null);

        try {
            // Each call builds its own helper and segment model and destroys the model after apply
            // returns.
            VNNHelper vnnHelper = new VNNHelper(App.appContext);
            vnnHelper.createModels(VNNHelper.MODEL_SEGMENT);
            final VNN.VNN_Image input = new VNN.VNN_Image();
            input.width = canvasBitmap.getWidth();
            input.height = canvasBitmap.getHeight();
            input.data = BitmapUtil.toRgbaBytes(canvasBitmap);
            input.ori_fmt = 0L;
            input.pix_fmt = 6;
            input.mode_fmt = 1;
            // The canvas is passed to apply, so the returned bitmap holds the scaled input plus
            // whatever that call draws.
            vnnHelper.apply(VNNHelper.MODEL_SEGMENT, input, canvas);
            if (recycle) {
                BitmapUtil.recycleBitmap(bitmap);
            }
            vnnHelper.destroyVNN(VNNHelper.MODEL_SEGMENT);
        } catch (Error e) {
            e.printStackTrace();
        }
        // The canvas bitmap is returned even when an Error was caught; in that case the input may
        // not have been recycled.
        return canvasBitmap;
    }
}
