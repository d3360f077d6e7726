/*
 * Places animated spots along the outline of the segmentation mask. Each frame draws the mask into
 * lookup 0 at 320x320 and reads its pixels back into a bitmap. It dilates a copy with OpenCV and
 * traces its contour into pointData through SegmentModels. It thins the points and packs vertices,
 * each with a strength from one of four tables chosen by the time phase. It then draws the spots
 * at full size into lookup 0 and blends them with the source into lookup 1. Two bitmaps alternate
 * through swapBuffers, so the previous mask stays available for a perceptual-hash comparison that
 * decides whether cached vertices are reused.
 */
package app.effect.motion;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.weltetec.xt.effect.bean.EffectMotion;
import com.weltetec.xt.util.BitmapUtil;

import app.gpu.motion.AroundSpotFlowBlendFilter;
import app.gpu.motion.AroundSpotFlowFilter;
import effect.analysis.PerceptualHash;
import app.effect.pipeline.EffectPipeline;
import app.gl.TextureFramebuffer;
import app.util.SegmentModels;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Spots flowing along the outline of the mask.
 * Pipeline:
 * 1. Small viewport (320x320): draw the mask, read it back and dilate it
 * 2. Extract contour points from the dilated mask
 * 3. Sample spots along the contour, compute vertex data
 * 4. Render the spot pass at original resolution
 * 5. Blend the spots with the source
 */
public class DilateMotionRenderer extends MotionRenderBase {
    /**
     * Readback and contour work happen at this fixed size, whatever the output size.
     */
    private static final int WORK_W = 320;
    private static final int WORK_H = 320;

    public AroundSpotFlowFilter meshPass;
    public AroundSpotFlowBlendFilter meshBlendPass;
    /**
     * Holds this frame's mask pixels after readback; spareBuffer holds the previous frame's.
     */
    public Bitmap frameBuffer;
    public Bitmap spareBuffer;
    /**
     * Last list built by samplePoints, returned again while consecutive masks hash as similar.
     */
    public List<Float> cachedVertices;
    /**
     * 300 floats hold 150 x/y pairs, which samplePoints treats as 0..1 coordinates.
     */
    public float[] pointData = new float[300]; // contour output as x/y pairs
    public int workW = WORK_W;
    public int workH = WORK_H;

    public DilateMotionRenderer(EffectPipeline pipeline) {
        super(pipeline);
        meshPass = new AroundSpotFlowFilter();
        meshBlendPass = new AroundSpotFlowBlendFilter();
    }

    @Override
    public int renderFrame(int srcTex, int maskTex, EffectMotion motion, int width, int height) {
        // Step 1: Read pixels at small viewport to get the mask
        swapBuffers();
        TextureFramebuffer fb1 = context.getOrCreateLookup(0);
        // Lookup 0 is sized to 320x320 here and resized to full size again in step 4.
        bindTarget(workW, workH, fb1);
        context.getShowFilter().drawTexture(maskTex, null, null);

        // 4 bytes per RGBA pixel, so 320*320*4 = 409600 bytes, which matches the ARGB_8888 bitmap
        // that copyPixelsFromBuffer fills. A new direct buffer is allocated each frame.
        ByteBuffer readBuf = ByteBuffer.allocateDirect(workW * workH * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, workW, workH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, readBuf);
        frameBuffer.copyPixelsFromBuffer(readBuf);
        readBuf.clear();
        // The pixels are already copied, so the framebuffer can be restored and later reused at
        // full size.
        finishAndRead(fb1);

        // Step 2: Extract face contour
        extractContour(frameBuffer, 20, pointData);

        // Step 3: Compute phase & vertex data
        float cycle = paramValues[0];
        // The phase picks which strength table the vertices use.
        float phase = computePhase(motion.playTime, cycle);
        int EFFECT_SIZE = 50;
        // Spot size scales with output width and rect width, then integer halving forces it even:
        // width 1080 and rect[2] 240 give 54*0.75 = 40.5, which rounds to 41 and ends as 41/2*2 =
        // 40.
        int spotSize = Math.round(width / 1000f * EFFECT_SIZE * (motion.rect[2] / 320f)) / 2 * 2;
        List<Float> vertices = samplePoints(pointData, width, height, spotSize);
        float[] vertexData = buildVertexData(vertices, phase);

        // Step 4: Render the spot pass at original resolution -> TexPool[0]
        bindTarget(width, height, fb1);
        meshPass.renderPoints(srcTex, spotSize, vertexData);
        finishAndRead(fb1);

        // Step 5: Blend with the source -> TexPool[1]
        TextureFramebuffer fb2 = context.getOrCreateLookup(1);
        bindTarget(width, height, fb2);
        // Reads the spot layer from lookup 0 together with the source.
        meshBlendPass.render(srcTex, fb1.getTextureId());
        return finishAndRead(fb2);
    }

    @Override
    public void release() {
        super.release();
        if (meshPass != null) {
            meshPass.release();
            meshPass = null;
        }
        if (meshBlendPass != null) {
            meshBlendPass.release();
            meshBlendPass = null;
        }
        // Both work bitmaps are recycled and nulled, so the next frame would recreate them through
        // swapBuffers.
        if (spareBuffer != null) {
            BitmapUtil.recycleBitmap(spareBuffer);
            spareBuffer = null;
        }
        if (frameBuffer != null) {
            BitmapUtil.recycleBitmap(frameBuffer);
            frameBuffer = null;
        }
    }

    /**
     * Dilates a copy and recycles it after tracing; the input bitmap is left unchanged.
     */
    public final void extractContour(Bitmap bmp, float dilateRadius, float[] out) {
        // Dilate the bitmap, then trace its contour into out
        Bitmap dilated = dilateBitmap(bmp, dilateRadius);
        SegmentModels.getFaceContours(dilated, dilated.getWidth(), dilated.getHeight(), out);
        BitmapUtil.recycleBitmap(dilated);
    }

    /**
     * Dilate bitmap with a rectangular kernel of the given size
     */
    public final Bitmap dilateBitmap(Bitmap source, float radius) {
        // The output has the source's size and config, and matToBitmap writes into it.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        org.opencv.core.Mat mat = new org.opencv.core.Mat();
        org.opencv.android.Utils.bitmapToMat(source, mat);
        // The kernel is a radius-by-radius rectangle, so the 20 passed in step 2 gives a 20x20
        // pixel block.
        org.opencv.core.Mat kernel = org.opencv.imgproc.Imgproc.getStructuringElement(
                org.opencv.imgproc.Imgproc.MORPH_RECT,
                new org.opencv.core.Size(radius, radius));
        org.opencv.imgproc.Imgproc.dilate(mat, mat, kernel);
        org.opencv.android.Utils.matToBitmap(mat, result);
        // Mats hold native memory, so they are released explicitly.
        mat.release();
        kernel.release();
        return result;
    }

    public final List<Float> samplePoints(float[] contour, int w, int h, int spotSize) {
        // Compares this frame's mask with the previous one; a distance under 30 reuses the cached
        // list, but only once one exists.
        long diff = PerceptualHash.hammingDistance(frameBuffer, spareBuffer);
        // Reuse cached vertices for similar frames
        if (diff < 30 && this.cachedVertices != null) {
            return this.cachedVertices;
        }

        List<Float> pts = new ArrayList<>();
        // Only every fourth pair is considered (pair index divisible by 4). The bound stops before
        // the last pair, so 300 floats give candidate pairs 0, 4, ..., 148, which is 38 points.
        for (int i = 0; i < contour.length - 2; i += 2) {
            if (i / 2 % 4 == 0) {
                float x = contour[i];
                // Y is flipped.
                float y = 1.0f - contour[i + 1];
                // pts always holds whole pairs, so this means at least one kept point exists, and
                // the last two entries are its x and y.
                if (pts.size() >= 1) {
                    float lastX = pts.get(pts.size() - 2);
                    float lastY = pts.get(pts.size() - 1);
                    double dist2 = Math.pow((x - lastX) * w, 2) + Math.pow((y - lastY) * h, 2);
                    // Distances are in output pixels; a candidate nearer than 0.8 spot sizes to
                    // the last kept point is dropped, so a 54 px spot needs at least 43.2 px of
                    // spacing.
                    if (dist2 < Math.pow((double) spotSize * 0.8, 2)) continue;
                }
                pts.add(x);
                pts.add(y);
            }
        }
        // Stored so that similar following frames skip sampling.
        cachedVertices = pts;
        return pts;
    }

    /**
     * Each vertex becomes three floats: clip-space x and y, where v*2-1 maps 0 to -1 and 1 to 1,
     * and a strength looked up from the chosen table by point index.
     */
    public final float[] buildVertexData(List<Float> vertices, float phase) {
        float[] targetStrength;

        int targetFace;
        // Each quarter of the phase selects one table; the number paired with it is the modulus
        // for the lookup and must not exceed that table's length (FACE_0 holds exactly 62).
        if (phase < 0.25f) {
            targetStrength = FACE_0;
            targetFace = 62;
        } else if (phase < 0.5f) {
            targetStrength = FACE_1;
            targetFace = 85;
        } else if (phase < 0.75f) {
            targetStrength = FACE_2;
            targetFace = 63;
        } else {
            targetStrength = FACE_3;
            targetFace = 87;
        }

        // Two list entries make one vertex, so 38 points need 114 floats.
        float[] data = new float[vertices.size() / 2 * 3];
        for (int i = 0; i < vertices.size(); i += 2) {
            int idx = i / 2;
            data[idx * 3 + 0] = vertices.get(i) * 2f - 1f;
            data[idx * 3 + 1] = vertices.get(i + 1) * 2f - 1f;
            data[idx * 3 + 2] = targetStrength[idx % targetFace];
        }
        return data;
    }

    private static final float[] FACE_0 = {
            0.25f, 0.8f, 0.1f, 0.5f, 0.15f, 0.25f, 0.25f, 0.1f, 0.8f, 0.25f, 0.25f, 0.1f, 0.1f,
            0.25f, 0.25f, 0.1f, 0.25f, 0.1f, 0.25f, 0.25f, 0.8f, 0.5f, 0.1f, 0.25f, 0.1f, 0.25f,
            0.5f, 0.5f, 0.5f, 0.1f, 0.5f, 0.1f, 0.25f, 0.5f, 0.1f, 0.2f, 0.8f, 0.35f, 0.35f,
            0.1f, 0.25f, 0.15f, 0.25f, 0.15f, 0.5f, 0.1f, 0.1f,
            0.8f, 0.25f, 0.5f, 0.25f, 0.5f, 0.1f, 0.2f, 0.25f, 0.5f, 0.5f, 0.8f, 0.25f, 0.1f,
            0.25f, 0.5f
    };
    private static final float[] FACE_1 = {
            0.8f, 0.1f, 0.8f, 0.25f, 0.1f, 0.15f, 0.1f, 0.8f, 0.25f, 0.25f, 0.25f,
            0.25f, 0.8f, 0.1f, 0.1f, 0.1f, 0.25f, 0.8f, 0.8f, 0.8f,
            0.1f, 0.15f, 0.21f, 0.8f, 0.25f, 0.8f, 0.15f, 0.8f, 0.25f, 0.8f,
            0.1f, 0.25f, 0.1f, 0.8f, 0.1f, 0.2f, 0.8f, 0.25f, 0.1f, 0.8f,
            0.15f, 0.25f, 0.8f, 0.15f, 0.15f, 0.5f, 0.5f, 0.5f, 0.1f, 0.5f, 0.1f,
            0.8f, 0.15f, 0.25f, 0.8f, 0.15f, 0.25f, 0.15f, 0.15f, 0.25f, 0.25f, 0.25f, 0.8f,
            0.25f, 0.1f, 0.2f, 0.1f, 0.8f, 0.1f, 0.25f, 0.8f, 0.1f, 0.25f, 0.1f, 0.1f, 0.25f, 0.5f,
            0.1f, 0.25f, 0.5f, 0.25f, 0.1f, 0.8f, 0.1f, 0.8f
    };
    private static final float[] FACE_2 = {
            0.1f, 0.8f, 0.1f, 0.8f, 0.5f, 0.8f, 0.1f, 0.1f, 0.8f, 0.8f, 0.5f, 0.5f, 0.25f, 0.25f, 0.25f, 0.8f, 0.1f,
            0.25f, 0.1f, 0.8f, 0.1f, 0.8f, 0.1f, 0.25f, 0.25f, 0.8f, 0.25f, 0.8f, 0.25f, 0.8f, 0.25f, 0.25f, 0.1f, 0.5f,
            0.5f, 0.8f, 0.1f, 0.25f, 0.5f, 0.8f, 0.25f, 0.1f, 0.15f, 0.8f, 0.25f, 0.8f, 0.25f, 0.1f, 0.8f, 0.25f, 0.5f,
            0.25f, 0.5f, 0.2f, 0.2f, 0.1f, 0.5f, 0.5f, 0.8f, 0.25f, 0.1f, 0.25f,
            0.5f
    };
    private static final float[] FACE_3 = {
            0.8f, 0.1f, 0.8f, 0.25f, 0.15f, 0.1f, 0.1f, 0.1f, 0.8f, 0.25f, 0.25f, 0.25f, 0.8f, 0.1f, 0.15f, 0.35f, 0.1f, 0.8f,
            0.5f, 0.1f, 0.15f, 0.25f, 0.5f, 0.15f, 0.5f, 0.1f, 0.8f, 0.25f, 0.8f, 0.1f, 0.25f,
            0.1f, 0.1f, 0.5f, 0.1f, 0.2f, 0.8f, 0.35f, 0.1f, 0.8f, 0.25f, 0.8f, 0.25f, 0.8f, 0.1f, 0.1f, 0.5f,
            0.5f, 0.5f, 0.5f, 0.1f, 0.8f, 0.1f, 0.2f, 0.5f, 0.25f, 0.25f, 0.1f, 0.8f, 0.35f, 0.15f, 0.1f, 0.25f, 0.1f, 0.8f, 0.1f, 0.25f, 0.8f, 0.1f, 0.25f, 0.8f,
            0.1f, 0.25f,
            0.1f, 0.1f, 0.15f, 0.3f, 0.25f, 0.8f, 0.1f, 0.35f, 0.2f, 0.8f, 0.1f, 0.35f, 0.8f, 0.1f
    };

    /**
     * Converts microseconds to seconds and returns the position inside one cycle, clamped to
     * 0.01..1. For example, cycle 2 at 5.5 s gives 1.5/2 = 0.75, which selects FACE_3.
     */
    public final float computePhase(long playTime, float cycle) {
        float sec = playTime / 1_000_000f;
        return Math.max(Math.min((sec % cycle) / cycle, 1.0f), 0.01f);
    }

    /**
     * The first call creates only frameBuffer. The second creates spareBuffer and swaps, so
     * readback goes into the fresh bitmap while the old mask becomes spare. Later calls only swap.
     */
    public final void swapBuffers() {
        if (frameBuffer == null) {
            frameBuffer = Bitmap.createBitmap(workW, workH, Bitmap.Config.ARGB_8888);
        } else {
            if (spareBuffer == null) {
                spareBuffer = Bitmap.createBitmap(workW, workH, Bitmap.Config.ARGB_8888);
            }
            Bitmap tmp = spareBuffer;
            spareBuffer = frameBuffer;
            frameBuffer = tmp;
        }
    }
}
