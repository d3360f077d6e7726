/*
 * Crops each detected face out of a texture, saves every crop to a cache file and returns a
 * FrameResult that describes the crops. For each face, crop pads the normalized face rectangle and
 * renders that region through a PoseDetector sized to the texture. It then saves the bitmap under
 * a path chosen by face index and records the path, pixel size and padded rectangle in an
 * ObjectBox. After release sets the flag, crop returns null.
 */
package app.face.detect;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.weltetec.xt.util.BitmapUtil;

import app.detect.cache.DetectCache;
import app.pose.FaceResult;
import app.pose.FrameResult;
import app.pose.ObjectBox;
import app.portrait.face.PoseDetector;
import app.util.Assertions;
import app.util.RectFUtils;

public class FaceCropper {

    public volatile boolean released = false;


    /**
     * Returns null when released, when faceResult is null or has no faces, or when any step
     * throws; exceptions are logged, not rethrown.
     */
    public synchronized FrameResult crop(int texId, int texWidth, int texHeight, FaceResult faceResult) {
        if (released) {
            return null;
        }
        try {
            if (faceResult != null && faceResult.faceCount > 0) {
                int count = faceResult.faceCount;
                ObjectBox[] boxes = new ObjectBox[count];
                PoseDetector poseDetector = new PoseDetector(texWidth, texHeight);
                for (int i = 0; i < count; i++) {
                    RectF rect = RectFUtils.arrayToRectF(faceResult.faces[i].faceRect);
                    // Padding is a share of the face size: a quarter of the width on each side,
                    // half the height above and a fifth below, clamped to 0..1. Example: left 0.4
                    // and width 0.2 give l = 0.35.
                    float l = Math.max(0, rect.left - 0.25f * Math.abs(rect.width()));
                    float t = Math.max(0, rect.top - 0.5f * Math.abs(rect.height()));
                    float r = Math.min(1, rect.right + 0.25f * Math.abs(rect.width()));
                    float b = Math.min(1, rect.bottom + 0.2f * Math.abs(rect.height()));
                    // The rectangle handed to the renderer has its vertical values flipped (1 - t,
                    // 1 - b), while the box below keeps the unflipped values.
                    rect.set(l, 1 - t, r, 1 - b);

                    String imageFile = DetectCache.acneImageFile(i);
                    Bitmap crop = poseDetector.renderCropped(texId, rect);
                    BitmapUtil.saveBitmap(crop, imageFile);

                    ObjectBox box = new ObjectBox();
                    box.label = imageFile;
                    box.width = crop.getWidth();
                    box.height = crop.getHeight();
                    // Stored as x, y, width and height in the unflipped normalized coordinates.
                    box.rect = new float[]{l, t, r - l, b - t};
                    boxes[i] = box;
                    // The bitmap is needed only until it is saved and measured, so it is recycled
                    // inside the loop.
                    BitmapUtil.recycleBitmap(crop);
                }
                poseDetector.release();

                // result
                FrameResult frameResult = new FrameResult();
                frameResult.timestamp = 0;
                frameResult.count = count;
                frameResult.boxes = boxes;
                frameResult.faceResult = faceResult;
                return frameResult;
            }
        } catch (Exception e) {
            Assertions.logThrowable(e);
        }
        return null;
    }

    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;
    }
}
