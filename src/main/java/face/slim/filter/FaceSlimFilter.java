/*
 * Warps a camera frame in up to two GPU passes: one driven by a contour of 22 landmarks for
 * slimming, and one driven by a second 22-landmark ring. setLandmarks must run first: it stores
 * the 280 landmark points, the frame size, a scale pair and an angle. applyFilter then builds a
 * 105-point mesh from each ring with addPs and the four frame corners, and draws it with drawWarp
 * into a fresh texture from renderContext. It uses a fixed triangle index list and a template
 * coordinate array. The shader program, mask textures and template buffers are created lazily on
 * first use and kept until release.
 */
package face.slim.filter;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Size;

import com.weltetec.xt.util.BitmapUtil;

import app.face.contour.FloatGeometry;
import app.face.contour.PointBuffers;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;
import app.gl.model.TextureManager;
import app.util.Assertions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class FaceSlimFilter {

    /**
     * Landmarks as x/y pairs, one slot per landmark; every slot stays null until setLandmarks
     * fills all 280.
     */
    public final PointF[] pointFS = new PointF[280];
    /**
     * Scale pair sent to the shader as scaleFactor; it stays (1, 1) until setLandmarks derives it
     * from the contour width.
     */
    public final PointF scaleFS = new PointF(1.0f, 1.0f);

    public float slimLevel;
    public float eyeLevel;
    /**
     * Angle from landmark 104 to landmark 105, set by setLandmarks and sent to the shader on every
     * pass.
     */
    public float radian;
    public ShaderProgram shaderProgram;
    /**
     * Supplies and binds the output texture of each pass; it must be set before applyFilter runs.
     */
    public TextureManager renderContext;
    public Size size;
    /**
     * Mask for the slim pass, loaded once from an asset; release recycles it and sets it back to
     * null.
     */
    public GlTexture mask1;
    /**
     * Direct copy of TEMPLATE_POSITIONS; the slim pass feeds it to the inputTextureCoordinate
     * attribute, not to position.
     */
    public FloatBuffer positionBuffer;
    public FloatBuffer coordBuffer;
    /**
     * Mask for the eye-level pass, handled the same way as mask1.
     */
    public GlTexture mask2;
    /**
     * Wraps DRAW_INDICES; release keeps it, along with the two float buffers.
     */
    public ShortBuffer indexBuffer;


    /**
     * Expands a 22-point closed ring in place into 101 points. Index 22 is the centroid,
     * 23+3i..25+3i are three points pushed outward from ring point i, and 89..100 are four
     * midpoint triplets. For example, ring point 10 owns indices 53, 54 and 55. The list must hold
     * exactly 22 points on entry, because the wrap arithmetic and the hard-coded indices below
     * assume it. type only selects the bisector argument order in computeControlPoint.
     */
    public final void addPs(List<PointF> ps, int type) {
        PointF center = new PointF(0.0f, 0.0f);
        for (int i = 0; i < ps.size(); i++) {
            PointF p = ps.get(i);
            center.x += p.x;
            center.y += p.y;
        }
        // An empty list would divide by zero here, but the index 11 read below needs at least 12
        // points anyway.
        center.x /= ps.size();
        center.y /= ps.size();

        // The centroid must land at index 22, the hub of the triangle fan in DRAW_INDICES.
        ps.add(center);

        final int midContourIndex = 11;
        // The step length is 17% of the span from ring point 0 to ring point 11. If that span is
        // 200 px, dis is 34.
        float dis = 0.17f * FloatGeometry.distanceBetween(ps.get(0), ps.get(midContourIndex));

        // Three points pushed outward from every contour point
        for (int i = 0; i <= 21; i++) {
            // Neighbours wrap around the closed ring, so point 0 pairs with 21 and 1, and point 21
            // pairs with 20 and 0.
            int pre = (i - 1 + 22) % 22;
            int next = (i + 1) % 22;
            PointF o = ps.get(i);
            PointF p0 = ps.get(pre);
            PointF p1 = ps.get(next);

            PointF dir;
            // At the ring ends 0 and 11, the direction bisects the two vectors arriving from the
            // neighbours, whatever type is passed. Every other point uses computeControlPoint.
            if (i == 0 || i == 11) {
                PointF dir0 = FloatGeometry.subtractPoints(o, p0);
                PointF dir1 = FloatGeometry.subtractPoints(o, p1);
                dir = FloatGeometry.wrappedAngleBisector(dir0, dir1);
            } else {
                dir = computeControlPoint(o, p0, p1, type);
            }

            float d = (i - midContourIndex);
            // Taking inverseLerp as the fraction of the 0..11 range, |i−11| gives 1 at i = 0,
            // 10/11 at i = 21 and 0 at i = 11. The step then grows from dis at point 11 to 1.5·dis
            // at point 0. With dis = 34, point 0 gets rings at 51, 102 and 153 px.
            float currentRatio = FloatGeometry.inverseLerp(0f, midContourIndex, Math.abs(d));
            float ratio = (1.0f + 0.5f * currentRatio) * dis;

            // Three points at one, two and three steps form the rings that the outer strips of
            // DRAW_INDICES stitch together.
            ps.add(FloatGeometry.addPoints(o, FloatGeometry.scalePoint(dir, ratio)));
            ps.add(FloatGeometry.addPoints(o, FloatGeometry.scalePoint(dir, ratio * 2.0f)));
            ps.add(FloatGeometry.addPoints(o, FloatGeometry.scalePoint(dir, ratio * 3.0f)));
        }

        // Same for the midpoints between neighbouring contour points
        {
            // The gap between ring points 0 and 1 gets its own triplet, at indices 89..91. Its
            // direction bisects the offsets to their first-ring points, 23 and 26. Its ratio
            // fraction is 10.5/11, so the step is about 1.48·dis.
            PointF p = FloatGeometry.lerpPoint(ps.get(0), ps.get(1), 0.5f);
            PointF p0 = ps.get(23);
            PointF p1 = ps.get(26);
            PointF dir = computeControlPoint(p, p0, p1, type);

            float currentRatio = FloatGeometry.inverseLerp(0f, 11.0f, Math.abs(0 - 10.5f));
            float deltaRatio1 = 0.5f;
            float ratio = (1.0f + deltaRatio1 * currentRatio) * dis;

            ps.add(FloatGeometry.addPoints(p, FloatGeometry.scalePoint(dir, ratio)));
            ps.add(FloatGeometry.addPoints(p, FloatGeometry.scalePoint(dir, ratio * 2.0f)));
            ps.add(FloatGeometry.addPoints(p, FloatGeometry.scalePoint(dir, ratio * 3.0f)));
        }

        {
            // Gap between ring points 10 and 11, using first-ring points 53 and 56. The triplet
            // lands at 92..94 with a fraction of 0.5/11, so the step is about 1.02·dis.
            PointF p = FloatGeometry.lerpPoint(ps.get(10), ps.get(11), 0.5f);
            PointF p0 = ps.get(53);
            PointF p1 = ps.get(56);
            PointF dir = computeControlPoint(p, p0, p1, type);

            float currentRatio = FloatGeometry.inverseLerp(0f, 11.0f, Math.abs(10 - 10.5f));
            float deltaRatio1 = 0.5f;
            float ratio = (1.0f + deltaRatio1 * currentRatio) * dis;

            ps.add(FloatGeometry.addPoints(p, FloatGeometry.scalePoint(dir, ratio)));
            ps.add(FloatGeometry.addPoints(p, FloatGeometry.scalePoint(dir, ratio * 2.0f)));
            ps.add(FloatGeometry.addPoints(p, FloatGeometry.scalePoint(dir, ratio * 3.0f)));
        }

        {
            // Gap between ring points 11 and 12, using first-ring points 56 and 59, giving indices
            // 95..97. The ratio is computed before the direction here, but nothing reads it in
            // between, so the order does not matter.
            PointF p = FloatGeometry.lerpPoint(ps.get(11), ps.get(12), 0.5f);
            float currentRatio = FloatGeometry.inverseLerp(0f, 11.0f, Math.abs(10 - 10.5f));
            float deltaRatio1 = 0.5f;
            float ratio = (1.0f + deltaRatio1 * currentRatio) * dis;
            PointF p0 = ps.get(56);
            PointF p1 = ps.get(59);
            PointF dir = computeControlPoint(p, p0, p1, type);

            ps.add(FloatGeometry.addPoints(p, FloatGeometry.scalePoint(dir, ratio)));
            ps.add(FloatGeometry.addPoints(p, FloatGeometry.scalePoint(dir, ratio * 2.0f)));
            ps.add(FloatGeometry.addPoints(p, FloatGeometry.scalePoint(dir, ratio * 3.0f)));
        }

        {
            // Gap between ring points 21 and 0, using first-ring points 86 and 23, giving indices
            // 98..100. Its fraction equals the first gap's, 10.5/11.
            PointF p = FloatGeometry.lerpPoint(ps.get(21), ps.get(0), 0.5f);
            PointF p0 = ps.get(86);
            PointF p1 = ps.get(23);
            PointF dir = computeControlPoint(p, p0, p1, type);

            float currentRatio = FloatGeometry.inverseLerp(0f, 11.0f, Math.abs(10.5f));
            float deltaRatio1 = 0.5f;
            float ratio = (1.0f + deltaRatio1 * currentRatio) * dis;

            ps.add(FloatGeometry.addPoints(p, FloatGeometry.scalePoint(dir, ratio)));
            ps.add(FloatGeometry.addPoints(p, FloatGeometry.scalePoint(dir, ratio * 2.0f)));
            ps.add(FloatGeometry.addPoints(p, FloatGeometry.scalePoint(dir, ratio * 3.0f)));
        }
    }

    /**
     * The corners are appended after addPs, at indices 101..104. DRAW_INDICES opens with the two
     * triangles (101,102,103) and (102,103,104), which cover the whole w×h frame.
     */
    public final List<PointF> buildCornerPoints(float w, float h) {
        List<PointF> result = new ArrayList<>();
        result.add(new PointF(0, 0));
        result.add(new PointF(w, 0));
        result.add(new PointF(0, h));
        result.add(new PointF(w, h));
        return result;
    }

    /**
     * Builds a unit direction from the offsets of the two samples relative to origin. Type 0
     * passes the sample1 offset first; any other type passes it second. The slim path uses 0 and
     * the eye-level path uses 1; that path also lists its landmarks in descending runs.
     */
    public final PointF computeControlPoint(PointF origin, PointF sample1, PointF sample2, int type) {
        if (type == 0) {
            PointF p1 = FloatGeometry.subtractPoints(sample1, origin);
            PointF p0 = FloatGeometry.subtractPoints(sample2, origin);
            return FloatGeometry.angleBisectorNormalized(p1, p0);
        } else {
            PointF p0 = FloatGeometry.subtractPoints(sample2, origin);
            PointF p1 = FloatGeometry.subtractPoints(sample1, origin);
            return FloatGeometry.angleBisectorNormalized(p0, p1);
        }
    }

    /**
     * The position is reset on every call, because glDrawElements reads from the buffer's current
     * position.
     */
    public final ShortBuffer getIndexBuffer() {
        if (indexBuffer == null) {
            indexBuffer = ShortBuffer.wrap(DRAW_INDICES);
        }
        indexBuffer.position(0);
        return indexBuffer;
    }

    /**
     * Renders one warp pass into whatever framebuffer is bound: vert goes to position, uv to
     * inputTextureCoordinate and mask to texture unit 1. The count passed to glDrawElements is the
     * index buffer's capacity, so every triangle in DRAW_INDICES is drawn.
     */
    public final void drawWarp(GlTexture oes, GlTexture mask, FloatBuffer vert, FloatBuffer uv, ShortBuffer index, float level) {
        initProgram();
        shaderProgram.use();

        // 清空画面
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // The target is cleared to transparent black first, so any pixel the mesh misses stays
        // empty rather than keeping stale content.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Source and mask use units 0 and 1, and intensity carries the pass's level.
        shaderProgram.setTexture("srcTexture", 0, oes.getTextureId());
        shaderProgram.setTexture("maskTexture", 1, mask.getTextureId());
        shaderProgram.setUniform1f("intensity", level);
        shaderProgram.setUniform1f("radian", radian);
        shaderProgram.setUniform2f("size", size.getWidth(), size.getHeight());
        shaderProgram.setUniform2f("scaleFactor", scaleFS.x, scaleFS.y);

        int posLocation = shaderProgram.getAttribLocation("position");
        // Each attribute takes two floats per vertex, tightly packed (stride 0). Both buffers must
        // therefore hold 105 pairs, in the same index order as the mesh.
        GLES20.glVertexAttribPointer(posLocation, 2, GLES20.GL_FLOAT, false, 0, vert);
        GLES20.glEnableVertexAttribArray(posLocation);

        int uvLocation = shaderProgram.getAttribLocation("inputTextureCoordinate");
        GLES20.glVertexAttribPointer(uvLocation, 2, GLES20.GL_FLOAT, false, 0, uv);
        GLES20.glEnableVertexAttribArray(uvLocation);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, index.capacity(), GLES20.GL_UNSIGNED_SHORT, index);
    }

    /**
     * The array ends with four zero pairs, which line up with the four corner points that close
     * the 105-vertex mesh.
     */
    public final FloatBuffer getTemplatePositionBuffer() {
        if (positionBuffer == null) {
            // GL reads vertex data from native memory, so the copy is direct, four bytes per
            // float, in native byte order.
            positionBuffer = ByteBuffer.allocateDirect(TEMPLATE_POSITIONS.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
                    .put(TEMPLATE_POSITIONS);
        }
        // put() leaves the position at the end, so without this rewind GL would read from past the
        // data.
        positionBuffer.position(0);
        return positionBuffer;
    }

    public final FloatBuffer getTemplateTexCoordBuffer() {
        if (coordBuffer == null) {
            coordBuffer = ByteBuffer.allocateDirect(TEMPLATE_TEX_COORDS.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
                    .put(TEMPLATE_TEX_COORDS);
        }
        coordBuffer.position(0);
        return coordBuffer;
    }

    public final void initProgram() {
        // The program is built once; it is rebuilt only after release clears it. drawWarp calls
        // this first, so the first draw pays the setup cost.
        if (shaderProgram != null) return;
        String vertex = GlUtil.getTmpShaderString("dead2caa836079352ad2fda475104f12");
        String fragment = GlUtil.getTmpShaderString("59a4132ac556ad91203e38243ba396be");
        shaderProgram = new ShaderProgram(vertex, fragment);
    }

    public final GlTexture getMaskTexture1() {
        if (mask1 == null) {
            Bitmap bmp = BitmapUtil.getBitmapFromAsset("e03b2f9cc41e38e125f6a5b590e95a6e");
            mask1 = new GlTexture(bmp);
            // The bitmap is recycled right after the GlTexture is constructed from it, so it is
            // only read during construction.
            BitmapUtil.recycleBitmap(bmp);
        }
        Assertions.requireNonNull(mask1);
        return mask1;
    }

    public final GlTexture getMaskTexture2() {
        if (mask2 == null) {
            Bitmap bmp = BitmapUtil.getBitmapFromAsset("163c8bf0980c1801ab443c822a00bb4d");
            mask2 = new GlTexture(bmp);
            BitmapUtil.recycleBitmap(bmp);
        }
        Assertions.requireNonNull(mask2);
        return mask2;
    }

    /**
     * The triangles are: the corner quad (101–104), a fan from the centroid 22 around ring points
     * 0..21, and two strips joining the ring to its first layer. Further strips then join each
     * layer to the next. Each strip runs through the midpoint triplets 89, 92, 95 and 98.
     */
    public static final short[] DRAW_INDICES = {
            101, 102, 103, 102, 103, 104, 22, 0, 1, 22, 1, 2, 22, 2, 3, 22, 3, 4, 22, 4, 5, 22, 5, 6, 22, 6, 7, 22,
            7, 8, 22, 8, 9, 22, 9, 10, 22, 10, 11, 22, 11, 12, 22, 12, 13, 22, 13, 14, 22, 14, 15, 22, 15, 16, 22,
            16, 17, 22, 17, 18, 22, 18, 19, 22, 19, 20, 22, 20, 21, 22, 21, 0, 23, 0, 89, 0, 89, 1, 89, 1, 26, 1,
            26, 2, 26, 2, 29, 2, 29, 3, 29, 3, 32, 3, 32, 4, 32, 4, 35, 4, 35, 5, 35, 5, 38, 5, 38, 6, 38, 6, 41,
            6, 41, 7, 41, 7, 44, 7, 44, 8, 44, 8, 47, 8, 47, 9, 47, 9, 50, 9, 50, 10, 50, 10, 53, 10, 53, 11, 53,
            11, 92, 11, 92, 56, 23, 0, 98, 0, 98, 21, 98, 21, 86, 21, 86, 20, 86, 20, 83, 20, 83, 19, 83, 19, 80,
            19, 80, 18, 80, 18, 77, 18, 77, 17, 77, 17, 74, 17, 74, 16, 74, 16, 71, 16, 71, 15, 71, 15, 68, 15,
            68, 14, 68, 14, 65, 14, 65, 13, 65, 13, 62, 13, 62, 12, 62, 12, 59, 12, 59, 11, 59, 11, 95, 11, 95,
            56, 23, 24, 89, 24, 89, 90, 24, 25, 90, 25, 90, 91, 89, 90, 26, 90, 26, 27, 90, 91, 27, 91, 27, 28,
            26, 27, 29, 27, 29, 30, 27, 28, 30, 28, 30, 31, 29, 30, 32, 30, 32, 33, 30, 31, 33, 31, 33, 34, 32,
            33, 35, 33, 35, 36, 33, 34, 36, 34, 36, 37, 35, 36, 38, 36, 38, 39, 36, 37, 39, 37, 39, 40, 38, 39,
            41, 39, 41, 42, 39, 40, 42, 40, 42, 43, 41, 42, 44, 42, 44, 45, 42, 43, 45, 43, 45, 46, 44, 45, 47,
            45, 47, 48, 45, 46, 48, 46, 48, 49, 47, 48, 50, 48, 50, 51, 48, 49, 51, 49, 51, 52, 50, 51, 53, 51,
            53, 54, 51, 52, 54, 52, 54, 55, 53, 54, 92, 54, 92, 93, 54, 55, 93, 55, 93, 94, 92, 93, 56, 93, 56,
            57, 93, 94, 57, 94, 57, 58, 56, 57, 95, 57, 95, 96, 57, 58, 96, 58, 96, 97, 95, 96, 59, 96, 59, 60,
            96, 97, 60, 97, 60, 61, 59, 60, 62, 60, 62, 63, 60, 61, 63, 61, 63, 64, 62, 63, 65, 63, 65, 66, 63,
            64, 66, 64, 66, 67, 65, 66, 68, 66, 68, 69, 66, 67, 69, 67, 69, 70, 68, 69, 71, 69, 71, 72, 69, 70,
            72, 70, 72, 73, 71, 72, 74, 72, 74, 75, 72, 73, 75, 73, 75, 76, 74, 75, 77, 75, 77, 78, 75, 76, 78,
            76, 78, 79, 77, 78, 80, 78, 80, 81, 78, 79, 81, 79, 81, 82, 80, 81, 83, 81, 83, 84, 81, 82, 84, 82,
            84, 85, 83, 84, 86, 84, 86, 87, 84, 85, 87, 85, 87, 88, 86, 87, 98, 87, 98, 99, 87, 88, 99, 88, 99,
            100, 98, 99, 23, 99, 23, 24, 99, 100, 24, 100, 24, 25
    };

    public static final float[] TEMPLATE_POSITIONS = {0.380711f, 0.487596f, 0.403786f, 0.459927f, 0.437066f, 0.422947f, 0.472140f, 0.398741f, 0.509964f, 0.388641f, 0.549151f, 0.388067f, 0.586123f, 0.396784f, 0.622379f, 0.415199f, 0.655335f, 0.441871f, 0.683394f, 0.480372f, 0.707438f, 0.529925f, 0.723733f, 0.566168f, 0.696831f, 0.569437f, 0.658794f, 0.574216f, 0.622653f, 0.579745f, 0.589020f, 0.588184f, 0.555562f, 0.594961f, 0.522278f, 0.594115f, 0.488626f, 0.587274f, 0.456840f, 0.573699f, 0.427379f, 0.548609f, 0.399786f, 0.513537f, 0.552227f, 0.504546f, 0.289864f, 0.483788f, 0.199017f, 0.479981f, 0.108170f, 0.476174f, 0.346095f, 0.371084f, 0.288403f, 0.282240f, 0.230711f, 0.193397f, 0.389832f, 0.328109f, 0.342598f, 0.233271f, 0.295364f, 0.138433f, 0.444769f, 0.294789f, 0.417398f, 0.190838f, 0.390027f, 0.086886f, 0.501646f, 0.282721f, 0.493328f, 0.176800f, 0.485010f, 0.070880f, 0.555468f, 0.285585f, 0.561786f, 0.183104f, 0.568103f, 0.080622f, 0.605922f, 0.301208f, 0.625721f, 0.205632f, 0.645520f, 0.110056f, 0.653834f, 0.329420f, 0.685289f, 0.243642f, 0.716744f, 0.157864f, 0.698237f, 0.370059f, 0.741139f, 0.298248f, 0.784041f, 0.226436f, 0.735098f, 0.425457f, 0.786803f, 0.370543f, 0.838507f, 0.315628f, 0.761206f, 0.485264f, 0.814975f, 0.440602f, 0.868744f, 0.395940f, 0.777759f, 0.602753f, 0.831785f, 0.639339f, 0.885811f, 0.675924f, 0.702677f, 0.653542f, 0.708523f, 0.737646f, 0.714369f, 0.821751f, 0.665663f, 0.661877f, 0.672532f, 0.749537f, 0.679401f, 0.837198f, 0.632951f, 0.670523f, 0.643249f, 0.761300f, 0.653547f, 0.852077f, 0.601022f, 0.682315f, 0.613023f, 0.776447f, 0.625025f, 0.870579f, 0.560455f, 0.693901f, 0.565349f, 0.792841f, 0.570242f, 0.891781f, 0.515716f, 0.696569f, 0.509155f, 0.799023f, 0.502593f, 0.901478f, 0.470367f, 0.690953f, 0.452108f, 0.794633f, 0.433849f, 0.898313f, 0.421705f, 0.673415f, 0.386571f, 0.773132f, 0.351437f, 0.872848f, 0.374695f, 0.638198f, 0.322012f, 0.727788f, 0.269328f, 0.817377f, 0.337902f, 0.597214f, 0.276018f, 0.680892f, 0.214134f, 0.764570f, 0.312799f, 0.418777f, 0.233349f, 0.363792f, 0.153899f, 0.308807f, 0.777190f, 0.539062f, 0.838794f, 0.530078f, 0.900398f, 0.521094f, 0.742212f, 0.638620f, 0.774141f, 0.709438f, 0.806071f, 0.780255f, 0.308165f, 0.548177f, 0.226080f, 0.595788f, 0.143996f, 0.643399f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    /**
     * Same layout as TEMPLATE_POSITIONS; the eye-level pass feeds it to inputTextureCoordinate.
     */
    public static final float[] TEMPLATE_TEX_COORDS = {0.616091f, 0.550824f, 0.592990f, 0.521814f, 0.559619f, 0.483071f, 0.524174f, 0.457892f, 0.485649f, 0.447809f, 0.445557f, 0.447714f, 0.407601f, 0.457001f, 0.370282f, 0.476178f, 0.336053f, 0.503764f, 0.306229f, 0.543379f, 0.280022f, 0.594245f, 0.262157f, 0.631434f, 0.289394f, 0.634426f, 0.327920f, 0.638861f, 0.364613f, 0.644308f, 0.398804f, 0.653050f, 0.432954f, 0.660230f, 0.467218f, 0.659622f, 0.502139f, 0.652966f, 0.535335f, 0.639335f, 0.566383f, 0.613644f, 0.595748f, 0.577543f, 0.439406f, 0.567687f, 0.708504f, 0.549443f, 0.800917f, 0.548062f, 0.893330f, 0.546681f, 0.653149f, 0.433247f, 0.713308f, 0.344680f, 0.773467f, 0.256113f, 0.608852f, 0.387727f, 0.658085f, 0.292383f, 0.707319f, 0.197039f, 0.552325f, 0.352345f, 0.580477f, 0.246798f, 0.608628f, 0.141250f, 0.493580f, 0.340037f, 0.501511f, 0.232266f, 0.509442f, 0.124495f, 0.438520f, 0.343581f, 0.431484f, 0.239448f, 0.424447f, 0.135315f, 0.387091f, 0.359960f, 0.366582f, 0.262919f, 0.346072f, 0.165877f, 0.338231f, 0.389002f, 0.306181f, 0.301826f, 0.274131f, 0.214651f, 0.292928f, 0.430223f, 0.249803f, 0.356681f, 0.206677f, 0.283140f, 0.254588f, 0.486016f, 0.202948f, 0.428652f, 0.151307f, 0.371288f, 0.226348f, 0.546763f, 0.172674f, 0.499281f, 0.119000f, 0.451799f, 0.206934f, 0.667865f, 0.151711f, 0.704295f, 0.096489f, 0.740726f, 0.283979f, 0.720006f, 0.278564f, 0.805587f, 0.273150f, 0.891167f, 0.321310f, 0.728045f, 0.314700f, 0.817228f, 0.308089f, 0.906412f, 0.354138f, 0.736610f, 0.343663f, 0.828912f, 0.333189f, 0.921214f, 0.386275f, 0.748688f, 0.373746f, 0.844327f, 0.361217f, 0.939965f, 0.427548f, 0.760792f, 0.422143f, 0.861355f, 0.416737f, 0.961918f, 0.473301f, 0.763862f, 0.479383f, 0.868101f, 0.485466f, 0.972341f, 0.519892f, 0.758636f, 0.537646f, 0.864306f, 0.555399f, 0.969976f, 0.570137f, 0.741295f, 0.604939f, 0.843255f, 0.639741f, 0.945216f, 0.618933f, 0.705787f, 0.671484f, 0.797929f, 0.724034f, 0.890072f, 0.657576f, 0.664042f, 0.719405f, 0.750541f, 0.781234f, 0.837040f, 0.686197f, 0.482710f, 0.767854f, 0.429102f, 0.849510f, 0.375493f, 0.208628f, 0.601748f, 0.146167f, 0.590657f, 0.083705f, 0.579565f, 0.243320f, 0.704945f, 0.210864f, 0.776961f, 0.178408f, 0.848976f, 0.688659f, 0.614754f, 0.771399f, 0.665325f, 0.854138f, 0.715895f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    /**
     * Frees the GL-side objects and nulls them, so a later call rebuilds them lazily. The three
     * CPU-side buffers are kept.
     */
    public void release() {
        if (shaderProgram != null) {
            shaderProgram.destroy();
            shaderProgram = null;
        }
        if (mask1 != null) {
            mask1.recycle();
            mask1 = null;
        }
        if (mask2 != null) {
            mask2.recycle();
            mask2 = null;
        }
    }

    /**
     * True when either level is outside the near-zero band, the same test applyFilter uses to
     * decide whether to run each pass.
     */
    public boolean isActive() {
        return !FloatGeometry.isNearZero(slimLevel) || !FloatGeometry.isNearZero(eyeLevel);
    }

    /**
     * Builds both landmark meshes up front, even for a pass that is skipped. The slim pass runs
     * first and the eye-level pass reads its output. The frame size comes from the input texture,
     * while the mesh uses the size stored by setLandmarks.
     */
    public GlTexture applyFilter(GlTexture inputTexture) {
        FloatBuffer faceBuffer = buildSlimVertices();
        FloatBuffer eyeBuffer = buildEyeVertices();
        FloatBuffer positionBuf = getTemplatePositionBuffer();
        FloatBuffer coordBuf = getTemplateTexCoordBuffer();
        ShortBuffer indexBuf = getIndexBuffer();
        int w = inputTexture.getWidth();
        int h = inputTexture.getHeight();
        // current always holds one reference of its own: first the retained input, then each new
        // output. The previous one is recycled once its pass has drawn from it, so the returned
        // texture carries exactly one reference for the caller.
        GlTexture current = inputTexture.retain();

        if (!FloatGeometry.isNearZero(slimLevel)) {
            GlTexture output = renderContext.createTextureSized(w, h);
            renderContext.bindOutput(output);
            drawWarp(current, getMaskTexture1(), faceBuffer, positionBuf, indexBuf, slimLevel);
            renderContext.unbindFramebuffer();
            current.recycle();
            current = output;
        }

        // With both levels near zero, no pass runs and the retained input itself is returned.
        if (!FloatGeometry.isNearZero(eyeLevel)) {
            GlTexture output = renderContext.createTextureSized(w, h);
            renderContext.bindOutput(output);
            drawWarp(current, getMaskTexture2(), eyeBuffer, coordBuf, indexBuf, eyeLevel);
            renderContext.unbindFramebuffer();
            current.recycle();
            current = output;
        }

        return current;
    }

    public final FloatBuffer buildSlimVertices() {
        List<PointF> points = new ArrayList<>();
        // Landmarks 132..153 inclusive form the 22-point ring. Ring positions 0 and 11 are
        // landmarks 132 and 143, the pair setLandmarks measures for scaleFS.
        for (int i = 132; i <= 153; i++) {
            points.add(pointFS[i]);
        }
        addPs(points, 0);
        // The corners use the landmark frame size, so they share the coordinate space of the
        // landmarks before conversion.
        points.addAll(buildCornerPoints(size.getWidth(), size.getHeight()));
        return PointBuffers.toBuffer(points, size.getWidth(), size.getHeight());
    }

    public final FloatBuffer buildEyeVertices() {
        List<PointF> points = new ArrayList<>();
        // Two descending runs, 165→154 then 175→166, make 22 points. Ring position 0 is landmark
        // 165 and position 11 is landmark 154.
        int[] eyeIndices = {165, 164, 163, 162, 161, 160, 159, 158, 157, 156, 155, 154, 175, 174, 173, 172, 171, 170, 169, 168, 167, 166};
        for (int idx : eyeIndices) {
            points.add(pointFS[idx]);
        }
        addPs(points, 1);
        points.addAll(buildCornerPoints(size.getWidth(), size.getHeight()));
        return PointBuffers.toBuffer(points, size.getWidth(), size.getHeight());
    }

    public void setRenderContext(TextureManager renderContext) {
        this.renderContext = renderContext;
    }

    public void setSlimLevel(float slimLevel) {
        this.slimLevel = slimLevel;
    }

    public void setEyeLevel(float eyeLevel) {
        this.eyeLevel = eyeLevel;
    }

    /**
     * Expects at least 560 floats of interleaved x/y values and a positive size. It must run
     * before applyFilter, because the meshes read pointFS and size.
     */
    public void setLandmarks(float[] data, Size size) {
        Assertions.assertTrue(data != null && data.length >= 280 * 2);
        Assertions.assertTrue(size != null && size.getWidth() > 0 && size.getHeight() > 0);
        this.size = size;
        for (int i = 0; i < 280; i++) {
            float x = data[i * 2];
            float y = data[i * 2 + 1];
            pointFS[i] = new PointF(x, y);
        }
        // The scale is 1.5 times the distance between landmarks 132 and 143. For a distance of 200
        // on a 1000×2000 frame, it gives 300, so scaleFS becomes (0.3, 0.15).
        float scale = 1.5f * FloatGeometry.distanceBetween(pointFS[132], pointFS[143]);
        scaleFS.set(scale / size.getWidth(), scale / size.getHeight());
        // Angle of the line from landmark 104 to landmark 105, sent to the shader as radian.
        radian = FloatGeometry.angleOfPoints(pointFS[104].x, pointFS[104].y, pointFS[105].x, pointFS[105].y);
    }
}
