/*
 * Renders a GL texture into an offscreen framebuffer and reads it back as RGBA/RGB buffers or
 * bitmaps. The results feed multi-person pose inference, face landmarking of cropped face regions,
 * and skin, body and portrait segmentation. width/height hold the source frame size,
 * viewWidth/viewHeight the read-back size chosen by setViewport, and padX/padY the letterbox
 * fractions used when drawing into the square pose input. Construct (or initialize) first. The GL
 * methods need a current GL context on the calling thread, and release frees the renderer,
 * framebuffer and face model.
 */
package app.portrait.face;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Size;

import com.weltetec.xt.App;

import com.weltetec.xt.detect.body.multi.MultiPose4j;
import com.weltetec.xt.detect.vnn.VNNHelper;
import com.weltetec.xt.util.BitmapUtil;

import app.filter2.GlRenderer;
import app.gl.TextureFramebuffer;
import app.gl.GlUtil;
import app.gpu.filter.TextureRegionFilter;
import app.util.FaceRectUtils;
import app.util.SegmentModels;
import app.util.Assertions;
import app.detect.cache.DetectUtils;
import app.face.landmark2.FaceLibEngine;
import app.face.landmark2.FaceTracker;
import app.pose.multi.MultiPoseDetector;
import app.util.AppContextHolder;

import java.nio.ByteBuffer;

public class PoseDetector {
    /**
     * Size of the source frame in pixels; normalized rectangles are scaled by these values.
     */
    public int width, height;
    /**
     * Size of the frame-buffer read-back. It is changed by setViewport and by the region methods,
     * and later reads of the buffers rely on it.
     */
    public int viewWidth, viewHeight;
    public TextureFramebuffer surface;
    public GlRenderer renderer;
    /**
     * Fraction of the square pose input left as border on each side; at most one of the two is
     * nonzero after updatePadding.
     */
    public float padX, padY;

    public PoseDetector(int width, int height) {
        this.initialize(width, height);
    }

    /**
     * Calling this again resizes the detector but reuses an existing renderer and surface; resize
     * only sets fields, so it is safe to run before they exist.
     */
    public void initialize(int width, int height) {
        this.width = width;
        this.height = height;
        resize(width, height);
        updatePadding(width, height);

        if (surface == null) {
            surface = new TextureFramebuffer();
        }
        if (renderer == null) {
            renderer = new GlRenderer();
        }
    }

    /**
     * Each resource is nulled after freeing, so a second call does nothing. initialize recreates
     * the renderer and surface, and detectBodies recreates vnn on demand.
     */
    public void release() {
        if (vnn != null) {
            vnn.destroyVNN(VNNHelper.MODEL_FACE);
            vnn = null;
        }
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    public final void updatePadding(int width, int height) {
        padX = 0;
        padY = 0;
        // The longer side maps onto MultiPose4j.inputSize, so the shorter side gets equal borders.
        float scale = width > height ? (float) width / MultiPose4j.inputSize :
                (float) height / MultiPose4j.inputSize;
        // Example: 1280×720 gives padX = 560/1280/2 = 0.21875 of the input on each side. A square
        // frame leaves both at 0.
        if (width > height) {
            padX = (width - height) / scale / MultiPose4j.inputSize / 2f;
        } else {
            padY = (height - width) / scale / MultiPose4j.inputSize / 2f;
        }
    }

    /**
     * raw keeps the given size; otherwise DetectUtils.calcPreviewSize picks the read-back size
     * from it.
     */
    public final void setViewport(int width, int height, boolean raw) {
        if (raw) {
            viewWidth = width;
            viewHeight = height;
        } else {
            Size ps = DetectUtils.calcPreviewSize(width, height, 0);
            viewWidth = ps.getWidth();
            viewHeight = ps.getHeight();
        }
    }

    /**
     * Any exception is logged and yields null; the single-slot array only holds the result.
     */
    public final float[] infer(final ByteBuffer data) {
        final float[][] result = new float[1][1];
        try {
            result[0] = MultiPoseDetector.detectBody(data, MultiPose4j.inputSize, MultiPose4j.inputSize);
            return result[0];
        } catch (Exception e) {
            Assertions.logThrowable(e);
        }
        return null;
    }

    private void runInference(final float[][] result, final ByteBuffer data) {
        // The detector is loaded before and released after every inference, so no model stays
        // resident between calls.
        MultiPoseDetector.reloadDetector(App.appContext);
        result[0] = infer(data);
        MultiPoseDetector.release();
    }

    // runs the detection on its own thread and waits for it
    public final float[] inferOnThread(final ByteBuffer data) {
        // One-slot holder so the anonymous Runnable can hand its result back. join makes the call
        // blocking, and an interrupted join returns null.
        float[][] result = new float[1][1];
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    runInference(result, data);
                }
            });
            t.start();
            t.join();
            return result[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * faceBounds[0] is the face count. A null array or a count that is not positive, NaN included,
     * leaves faceBounds untouched.
     */
    public void detectBodies(int texId, float[] faceBounds) {
        try {
            if (faceBounds == null || !(faceBounds[0] > 0)) {
                return;
            }

            // The bounds are treated as normalized to the frame, since they are multiplied by
            // width and height below.
            RectF[] rts = FaceRectUtils.parseFaceBounds(faceBounds);
            int cnt = (int) faceBounds[0];

            // 568 floats per body; the last four hold the normalized crop box
            float[] bodies = new float[cnt * 568 + 1];
            bodies[0] = 0;

            int failedCount = 0;
            for (int i = 0; i < cnt && i < rts.length; i++) {
                RectF rt = rts[i];
                // The crop grows by 25% of the face width on each side, 80% of its height above
                // and 25% below. Example: face (0.4,0.3)–(0.6,0.5) in a 1000×1000 frame gives crop
                // (350,140)–(650,550).
                int l = (int) ((rt.left - 0.25f * rt.width()) * width);
                int t = (int) ((rt.top - 0.80f * rt.height()) * height);
                int r = (int) ((rt.right + 0.25f * rt.width()) * width);
                int b = (int) ((rt.bottom + 0.25f * rt.height()) * height);

                // Clamping right and bottom against left+1 and top+1 keeps the crop at least one
                // pixel wide and tall, except where the left or top edge is already at the frame's
                // edge.
                l = Math.min(width, Math.max(0, l));
                t = Math.min(height, Math.max(0, t));
                r = Math.min(width, Math.max(l + 1, r));
                b = Math.min(height, Math.max(t + 1, b));

                int w = r - l;
                int h = b - t;

                // The face model is created on the first face needing it, and not after release
                // has nulled the surface.
                if (vnn == null && surface != null) {
                    vnn = new VNNHelper(AppContextHolder.context);
                    vnn.createModels(VNNHelper.MODEL_FACE);
                }

                Bitmap keep = GlUtil.readBitmap(texId, l, t, w, h);
                float[] item = PortraitFaceUtil.detectFaceLandmarks(vnn, keep, true);

                if (item != null) {
                    // Failed faces are skipped without leaving gaps, so successful results are
                    // packed from slot 0 and bodies[0] counts them.
                    int entry = i - failedCount;
                    System.arraycopy(item, 0, bodies, entry * 568 + 1, item.length);
                    bodies[0]++;

                    // The crop box goes into the last four floats of the slot, written after the
                    // landmark copy, in left, top, right, bottom order normalized to the frame.
                    bodies[entry * 568 + 565] = (float) l / width;
                    bodies[entry * 568 + 566] = (float) t / height;
                    bodies[entry * 568 + 567] = (float) r / width;
                    bodies[entry * 568 + 568] = (float) b / height;
                } else {
                    failedCount++;
                }
            }
            // faceBounds is merged even when no face yielded landmarks, with bodies[0] = 0.
            FaceTracker.mergeFaces(bodies, faceBounds);
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Face model created lazily in detectBodies and destroyed in release.
     */
    public VNNHelper vnn;

    public final void resize(int width, int height) {
        setViewport(width, height, false);
    }

    /**
     * A null rect reads the whole frame. Otherwise the frame is drawn at full size, the rect is
     * cut out and uploaded as a temporary texture, and that texture is read at the rect's view
     * size.
     */
    public ByteBuffer readRegionBuffer(int texId, Rect rect, boolean viewport) {
        if (rect == null) {
            setViewport(width, height, viewport);
            return readFrameBuffer(texId);
        }

        renderer.configure(false, padY, padX);

        surface.setup(width, height);
        GLES20.glViewport(0, 0, width, height);

        renderer.draw(texId, GlUtil.VERTEX_MATRIX, GlUtil.TEXTURE_NO_ROTATION);
        Bitmap keep = GlUtil.readRgbaBitmap(rect.left, rect.top, rect.width(), rect.height());
        surface.restoreFramebuffer();

        int keepTexId = GlUtil.loadTexture(keep);
        BitmapUtil.recycleBitmap(keep);
        // This leaves viewWidth/viewHeight at the region's size, which callers must use when
        // interpreting the returned buffer.
        setViewport(rect.width(), rect.height(), viewport);
        ByteBuffer regionBuf = readFrameBuffer(keepTexId);
        GLES20.glDeleteTextures(1, new int[]{keepTexId}, 0);
        return regionBuf;
    }

    /**
     * The pixels are read back at viewWidth×viewHeight before restoreFramebuffer binds the
     * previous target again.
     */
    public ByteBuffer readFrameBuffer(int texId) {
        renderer.configure(false, padY, padX);

        surface.setup(viewWidth, viewHeight);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);

        renderer.draw(texId, GlUtil.IDENTITY_MATRIX, GlUtil.IDENTITY_MATRIX);
        ByteBuffer rgb = GlUtil.readPixelsDirect(0, 0, viewWidth, viewHeight);

        surface.restoreFramebuffer();
        return rgb;
    }

    public void readInto(int texId, Bitmap bitmap) {
        byte[] rgb = bufferToRgb(readFrameBuffer(texId));
        SegmentModels.segmentSkin(rgb, viewWidth, viewHeight, bitmap);
    }

    /**
     * Copies exactly viewWidth·viewHeight·4 bytes from the start; a smaller buffer makes
     * ByteBuffer.get throw BufferUnderflowException.
     */
    public byte[] bufferToRgba(ByteBuffer buf) {
        buf.position(0);
        byte[] rgb = new byte[viewWidth * viewHeight * 4];
        buf.get(rgb);
        return rgb;
    }

    /**
     * Keeps the first three bytes of each 4-byte pixel and drops the fourth. The buffer's capacity
     * sets the loop bound (a direct read-back buffer has no array on every VM). Pixels beyond
     * viewWidth*viewHeight are ignored.
     */
    public byte[] bufferToRgb(ByteBuffer buf) {
        // Reads use absolute indices, so the buffer's position is not advanced. If the buffer
        // holds fewer pixels than the view, the tail of the result stays zero.
        buf.position(0);
        byte[] rgb = new byte[viewWidth * viewHeight * 3];

        int ofs = 0;
        for (int i = 0; i < buf.capacity() / 4; i++) {
            if (i >= viewWidth * viewHeight) {
                continue;
            }
            short red = buf.get(4 * i + 0);
            red &= 0xff;
            short green = buf.get(4 * i + 1);
            green &= 0xff;
            short blue = buf.get(4 * i + 2);
            blue &= 0xff;

            rgb[ofs++] = (byte) (red & 0xff);
            rgb[ofs++] = (byte) (green & 0xff);
            rgb[ofs++] = (byte) (blue & 0xff);
        }
        return rgb;
    }

    public Bitmap renderToBitmap(int texId) {
        renderer.configure(false, padY, padX);

        surface.setup(viewWidth, viewHeight);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);

        renderer.draw(texId, GlUtil.IDENTITY_MATRIX, GlUtil.IDENTITY_MATRIX);
        Bitmap keep = GlUtil.readRgbaBitmapDirect(0, 0, viewWidth, viewHeight);
        surface.restoreFramebuffer();
        return keep;
    }

    /**
     * rect is normalized to the frame, and the read-back size comes from its scaled width and
     * height. A crop that rounds to zero pixels returns null.
     */
    public Bitmap renderRegion(int texId, RectF rect) {
        if (rect == null) {
            resize(width, height);
            return renderToBitmap(texId);
        }

        resize((int) (Math.abs(rect.width()) * width), (int) (Math.abs(rect.height()) * height));

        if (viewWidth <= 0 || viewHeight <= 0) {
            return null;
        }

        surface.setup(viewWidth, viewHeight);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);

        TextureRegionFilter filter = new TextureRegionFilter();
        float[] coords = new float[4];
        coords[0] = rect.left;
        // The y values are flipped, e.g. top 0.2 and bottom 0.6 become 0.8 and 0.4, while x is
        // passed through. This filter draws on its own without renderer.configure.
        coords[1] = 1 - rect.top;
        coords[2] = rect.right;
        coords[3] = 1 - rect.bottom;
        filter.setCoords(coords);
        filter.drawTexture(texId);
        filter.release();

        Bitmap keep = GlUtil.readRgbaBitmapDirect(0, 0, viewWidth, viewHeight);
        surface.restoreFramebuffer();
        return keep;
    }

    public Bitmap renderCropped(int texId, RectF rect) {
        // The crop bitmap is recycled once segmentation has produced its result.
        Bitmap keep = renderRegion(texId, rect);
        Bitmap bitmapSeg = SegmentModels.segmentPortrait(keep);
        BitmapUtil.recycleBitmap(keep);
        return bitmapSeg;
    }

    /**
     * Renders into the square INPUT_SIZE input, letterboxed: padX above and below (updatePadding
     * sets it for a wide frame), padY at the sides, as detectKeypoints reads them back.
     */
    public ByteBuffer renderToBuffer(int texId) {
        renderer.configure(true, padX, padY);

        surface.setup(MultiPose4j.inputSize, MultiPose4j.inputSize);
        GLES20.glViewport(0, 0, MultiPose4j.inputSize, MultiPose4j.inputSize);

        renderer.draw(texId, GlUtil.IDENTITY_MATRIX, GlUtil.IDENTITY_MATRIX);
        // Square RGBA read-back of MultiPose4j.inputSize per side, which is the input that infer
        // expects.
        ByteBuffer keep = GlUtil.readPixelsDirect(0, 0, MultiPose4j.inputSize, MultiPose4j.inputSize);
        surface.restoreFramebuffer();
        return keep;
    }

    /**
     * Crops rect from the unpadded full frame, uploads it, and letterboxes that crop into the pose
     * input.
     */
    public ByteBuffer captureRegion(int texId, Rect rect) {
        renderer.configure(true, 0, 0);

        surface.setup(width, height);
        GLES20.glViewport(0, 0, width, height);

        renderer.draw(texId, GlUtil.IDENTITY_MATRIX, GlUtil.IDENTITY_MATRIX);
        Bitmap keep = GlUtil.readRgbaBitmap(rect.left, rect.top, rect.width(), rect.height());
        surface.restoreFramebuffer();

        int keepId = GlUtil.loadTexture(keep);
        BitmapUtil.recycleBitmap(keep);

        // padX/padY now describe the crop, and later full-frame calls keep them until
        // updatePadding runs again.
        updatePadding(rect.width(), rect.height());
        ByteBuffer regionBuf = renderToBuffer(keepId);
        GLES20.glDeleteTextures(1, new int[]{keepId}, 0);
        return regionBuf;
    }

    public float[] detectPose(int texId) {
        return detectPoseInRegion(texId, null);
    }

    /**
     * The read-back runs before viewWidth and viewHeight are read as arguments, so the landmark
     * step sees the region-sized view.
     */
    public float[] detectPoseInRegion(int texId, Rect region) {
        return DetectUtils.sortFacesByX(DetectUtils.mapLandmarksToRect(
                FaceLibEngine.processFace(bufferToRgb(readRegionBuffer(texId, region, false)), viewWidth, viewHeight, 1),
                viewWidth, viewHeight, width, height, region));
    }

    /**
     * keypoints[0] is the body count, followed by 17 points per body as pairs at indices 2i−1 and
     * 2i. The output has the same layout mapped to frame-normalized coordinates, and unused tail
     * entries stay 0.
     */
    public float[] detectKeypoints(int texId, Rect region) {
        try {
            ByteBuffer buf = region == null ? renderToBuffer(texId) : captureRegion(texId, region);
            float[] keypoints = inferOnThread(buf);

            if (keypoints == null) {
                return null;
            }

            float[] points = new float[keypoints.length];
            points[0] = keypoints[0];
            if (region == null) {
                for (int i = 1; i <= keypoints[0] * 17.0F; i++) {
                    // The even slot is treated as vertical and paired with padX, the odd slot as
                    // horizontal with padY. Example: padX 0.21875 and a value at half the input
                    // give (0.5−0.21875)/0.5625 = 0.5.
                    points[i * 2] = (float) ((keypoints[i * 2] / MultiPose4j.inputSize - padX) / (1.0 - padX * 2));
                    points[i * 2 - 1] = (float) ((keypoints[i * 2 - 1] / MultiPose4j.inputSize - padY) / (1.0 - padY * 2));
                }
            } else {
                // scale turns input pixels back into crop pixels through the crop's longer side.
                // Example: a 400×200 crop at (100,50) with an odd-slot value at half the input
                // maps to 200+100 = 300, then divided by width.
                float scale = (float) (region.width() > region.height() ? region.width() : region.height()) / MultiPose4j.inputSize;
                for (int i = 1; i <= keypoints[0] * 17.0F; i++) {
                    points[i * 2] = ((keypoints[i * 2] - padX * MultiPose4j.inputSize) * scale + region.top) / height;
                    points[i * 2 - 1] = ((keypoints[i * 2 - 1] - padY * MultiPose4j.inputSize) * scale + region.left) / width;
                }
            }
            return points;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the frame at view size and passes RGBA or RGB to body segmentation into bitmap; face
     * contours are then drawn on that same bitmap from points.
     */
    public void drawPose(int texId, Bitmap bitmap, int[] indices, float[] points, boolean rgba) {
        ByteBuffer rgb = readFrameBuffer(texId);

        SegmentModels.segmentBodyAuto(rgba ? bufferToRgba(rgb) : bufferToRgb(rgb), viewWidth, viewHeight, bitmap, indices, rgba);
        SegmentModels.getFaceContours(bitmap, bitmap.getWidth(), bitmap.getHeight(), points);
    }
}
