package com.weltetec.xt.detect.vnn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.duowan.vnnlib.VNN;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the VNN models by type: 0 finds faces and their 278 landmarks (into faceDetectionFrameData),
 * 10001 parses the given faces into masks (into imageArr), 15 segments the picture into a mask (into
 * imageArr), which apply draws over the canvas when one is given.
 */
public class VNNHelper {
    public static final int MODEL_FACE = 0;
    public static final int MODEL_SEGMENT = 15;
    public static final int MODEL_FACE_PARSER = 10001;

    public final Context context;
    public VNN.VNN_FaceFrameDataArr faceDetectionFrameData = new VNN.VNN_FaceFrameDataArr();
    public VNN.VNN_ImageArr imageArr = new VNN.VNN_ImageArr();
    private final Map<Integer, Integer> handles = new HashMap<>();

    public VNNHelper(Context context) {
        this.context = context;
    }

    /** Creates the model of this type once; later calls keep it. */
    public synchronized void createModels(int type) {
        if (!handles.containsKey(type)) {
            handles.put(type, VNN.createModel(type));
        }
    }

    /** Runs a model that was created; a type that was not created leaves the results as they were. */
    public synchronized void apply(int type, VNN.VNN_Image image, Canvas canvas) {
        Integer handle = handles.get(type);
        if (handle == null) {
            return;
        }
        if (type == MODEL_SEGMENT) {
            VNN.applySegment(handle, image, imageArr);
            if (canvas != null && imageArr.imgsNum > 0) {
                drawMask(imageArr.imgsArr[0], canvas);
            }
        } else {
            VNN.applyFace(handle, image, faceDetectionFrameData);
        }
    }

    public synchronized void applyFaceParser(int type, VNN.VNN_Image image, VNN.VNN_FaceFrameDataArr faces) {
        Integer handle = handles.get(type);
        if (handle != null) {
            VNN.applyFaceParser(handle, image, faces, imageArr);
        }
    }

    public synchronized void destroyVNN(int type) {
        Integer handle = handles.remove(type);
        if (handle != null) {
            VNN.destroyModel(handle);
        }
    }

    /** A gray mask, one byte a pixel, stretched over the whole canvas as opaque gray. */
    private static void drawMask(VNN.VNN_Image mask, Canvas canvas) {
        int[] pixels = new int[mask.width * mask.height];
        for (int i = 0; i < pixels.length; i++) {
            int v = mask.data[i] & 0xff;
            pixels[i] = 0xff000000 | (v << 16) | (v << 8) | v;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, mask.width, mask.height, Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        bitmap.recycle();
    }
}
