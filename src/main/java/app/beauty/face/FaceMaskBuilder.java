/*
 * Builds a blurred face mask texture from facial landmark points in an image of the given pixel
 * size. The constructor compares the distances on each side of the face to get two side ratios
 * between 0 and 1. It builds a pixel-space mesh from the landmarks plus points pushed outward from
 * a centre point, and records a padded face rectangle normalized to the image. Texture coordinates
 * and triangle indices come from static buffers that are built once and shared by all instances.
 * getMaskTexture renders the mesh into a 128×128 texture, blurs it, flips it when mirrored and
 * caches the result. setTexturePool must be called first, because every texture is taken from that
 * pool.
 */
package app.beauty.face;

import android.graphics.PointF;
import android.opengl.GLES20;

import app.face.contour.LandmarkGeometry;
import app.face.contour.FloatGeometry;
import app.face.contour.PointBuffers;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import gl.blur.GaussianBlurFilter;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;
import app.gl.model.TextureManager;
import app.util.AssetUtil;
import app.util.Assertions;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class FaceMaskBuilder {
    public final int width;
    public final int height;
    public final boolean mirrored;

    /**
     * At least 106 entries are read. Indices 0–49 are used directly in the geometry.
     */
    public final PointF[] landmarks;
    /**
     * Each side's distance divided by the larger of the two, clamped to [0, 1]. The wider side
     * therefore gets 1.
     */
    public final float leftRatio;
    public final float rightRatio;
    /**
     * Laid out as {x, y, width, height} and normalized by the image size.
     */
    public float[] faceRect;
    public GlTexture maskTexture;
    public TextureManager texturePool;
    public ShowFilter frameRenderer;
    public final FloatBuffer vertexBuffer;
    public final FloatBuffer texCoordBuffer;
    public final ShortBuffer drawIndexBuffer;
    /**
     * Shared across instances and filled once, together with outlineRect, by buildOutlineBuffer.
     */
    public static FloatBuffer outlineBuffer;
    public static float[] outlineRect;
    public static ShortBuffer indexBuffer;

    public FaceMaskBuilder(PointF[] landmarks, int width, int height, boolean mirrored) {
        this.landmarks = landmarks;
        this.width = width;
        this.height = height;
        this.mirrored = mirrored;
        // Measures point 46 against the line through points 0 and 4, and then against the line
        // through points 28 and 32.
        float leftWidth = FloatGeometry.signedLineDistance(landmarks[46], landmarks[0], landmarks[4]);
        float rightWidth = FloatGeometry.signedLineDistance(landmarks[46], landmarks[28], landmarks[32]);
        float maxWidth = Math.max(leftWidth, rightWidth);
        // For example, distances of 40 and 80 give ratios of 0.5 and 1.0. A negative distance
        // clamps to 0.
        leftRatio = FloatGeometry.clampFloat(leftWidth / maxWidth, 0.0F, 1.0F);
        rightRatio = FloatGeometry.clampFloat(rightWidth / maxWidth, 0.0F, 1.0F);
        // Must run before renderFaceMask, because it also sets faceRect.
        vertexBuffer = buildVertexBuffer();
        texCoordBuffer = buildOutlineBuffer();
        drawIndexBuffer = buildIndexBuffer();
    }

    /**
     * Returns an empty list after logging on any failure, so callers never see an exception here.
     */
    public static List<PointF> parseEncodedPoints(String encoded) {
        try {
            return parsePoints(AssetUtil.loadTmpShaderString(encoded));
        } catch (Exception exception) {
            Assertions.logThrowable(exception);
            return new ArrayList<>();
        }
    }

    /**
     * Expects "x,y" items separated by ';'. Items without a comma are skipped, so
     * "0.1,0.2;;0.3,0.4" yields two points. One unparsable number empties the whole result.
     */
    public static List<PointF> parsePoints(String payload) {
        try {
            String[] items = payload.split(";");
            List<PointF> points = new ArrayList<>();
            for (String item : items) {
                if (item.contains(",")) {
                    String[] parts = item.split(",");
                    points.add(new PointF(Float.parseFloat(parts[0]), Float.parseFloat(parts[1])));
                }
            }
            return points;
        } catch (Exception exception) {
            Assertions.logThrowable(exception);
            return new ArrayList<>();
        }
    }

    public final FloatBuffer buildVertexBuffer() {
        List<PointF> points = buildContourPoints();
        FloatBuffer buffer = PointBuffers.toBuffer(points, width, height);
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = 0.0F;
        float bottom = 0.0F;
        // When toContour supplies 13 points (indices 106–118, which the loop in buildContourPoints
        // reads back), indices 119–164 are the 46 pushed-out points. The centre point at 165 is
        // left out of this box.
        for (int i = 119; i <= 164; i++) {
            PointF point = points.get(i);
            left = Math.min(left, point.x);
            top = Math.min(top, point.y);
            right = Math.max(right, point.x);
            bottom = Math.max(bottom, point.y);
        }
        float width = right - left;
        float height = bottom - top;
        // Padding is 10% of the longer side. A 200×300 box at (100,50) becomes (70,20,260,360). In
        // a 720×1280 image that normalizes to about (0.097,0.016,0.361,0.281).
        float padding = Math.max(width, height) * 0.10F;
        float[] rect = new float[]{left - padding, top - padding, width + padding * 2.0F, height + padding * 2.0F};
        FloatGeometry.roundValues(rect);
        // The local width and height are the box size. this.width and this.height are the image
        // size.
        rect[0] = rect[0] / (float) this.width;
        rect[1] = rect[1] / (float) this.height;
        rect[2] = rect[2] / (float) this.width;
        rect[3] = rect[3] / (float) this.height;
        faceRect = rect;
        return buffer;
    }

    public void release() {
        if (maskTexture != null) {
            maskTexture.release();
            maskTexture = null;
        }
    }

    /**
     * Runs a two-pass Gaussian blur (radius 5, sigma 5, one-texel steps) through a temporary
     * texture, which is released afterwards. The source stays with the caller, and the caller owns
     * the returned texture.
     */
    public final GlTexture smoothTexture(GlTexture source) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        GlTexture middle = texturePool.createTextureSized(sourceWidth, sourceHeight);
        GlTexture output = texturePool.createTextureSized(sourceWidth, sourceHeight);
        GaussianBlurFilter blurFilter = new GaussianBlurFilter();
        blurFilter.inputTexture = source;
        blurFilter.middleTexture = middle;
        blurFilter.outputTexture = output;
        blurFilter.radius = 5;
        blurFilter.sigma = 5.0F;
        blurFilter.stepX = 1.0F / sourceWidth;
        blurFilter.stepY = 1.0F / sourceHeight;
        blurFilter.apply();
        blurFilter.release();
        middle.release();
        return output;
    }

    public final ShortBuffer buildIndexBuffer() {
        if (indexBuffer == null) {
            // Thirty-nine triangles. The highest index, 165, means both the contour list and the
            // outline point list need at least 166 points.
            short[] indices = new short[]{37, 52, 34, 52, 37, 78, 52, 121, 34, 121, 52, 123, 34, 121, 119, 78, 37, 38, 52, 165, 125, 165, 52, 78, 41, 159, 161, 159, 41, 38, 165, 78, 79, 79, 78, 38, 141, 165, 143, 165, 141, 139, 133, 165, 135, 165, 133, 131, 79, 61, 165, 61, 79, 38, 165, 61, 145, 165, 131, 129, 38, 157, 159, 157, 38, 37, 37, 34, 157, 41, 161, 163, 41, 163, 151, 61, 38, 41, 61, 41, 149, 34, 119, 153, 123, 52, 125, 125, 165, 127, 127, 165, 129, 135, 165, 137, 137, 165, 139, 143, 165, 145, 145, 61, 147, 147, 61, 149, 149, 41, 151, 157, 34, 155, 155, 34, 153};
            indexBuffer = ShortBuffer.wrap(indices);
        }
        return indexBuffer;
    }

    public final FloatBuffer buildOutlineBuffer() {
        if (outlineBuffer == null) {
            // Decoded once per process. On failure the list is empty and the buffer holds no
            // points.
            List<PointF> points = parseEncodedPoints("e12d6ec585f9f866be0a88e4054cc611");
            // Built with unit width and height, unlike the pixel-sized vertex buffer.
            outlineBuffer = PointBuffers.toBuffer(points, 1.0F, 1.0F);
            float left = Float.MAX_VALUE;
            float top = Float.MAX_VALUE;
            float right = 0.0F;
            float bottom = 0.0F;
            for (int i = 0; i < points.size(); i++) {
                PointF point = points.get(i);
                left = Math.min(left, point.x);
                top = Math.min(top, point.y);
                right = Math.max(right, point.x);
                bottom = Math.max(bottom, point.y);
            }
            // Unpadded bounds in the same {x, y, width, height} layout as faceRect. They are
            // passed to the mask shader alongside it.
            outlineRect = new float[]{left, top, right - left, bottom - top};
        }
        return outlineBuffer;
    }

    /**
     * 构造面部轮廓点
     */
    public final List<PointF> buildContourPoints() {
        // The first 106 entries are the landmark objects themselves, not copies.
        List<PointF> points = new ArrayList<>();
        // The landmarks flattened into 106 x,y pairs for toContour.
        float[] contour = new float[212];
        for (int i = 0; i < 106; i++) {
            points.add(landmarks[i]);
            contour[i * 2] = landmarks[i].x;
            contour[i * 2 + 1] = landmarks[i].y;
        }

        float[] outerPoints = LandmarkGeometry.toContour(contour);
        // A stride of 6 floats keeps every third x,y pair.
        for (int i = 0; i < outerPoints.length; i += 6) {
            points.add(new PointF(outerPoints[i], outerPoints[i + 1]));
        }

        // The centre that the pushed-out points are measured from. It is appended last.
        PointF head = FloatGeometry.lerpPoint(landmarks[43], landmarks[49], 0.5F);
        for (int i = 0; i <= 32; i++) {
            // If lerpPoint returns a + (b − a)·t, a factor of 1.25 moves each point a quarter
            // further out. For example, centre (100,100) and point (180,100) give (200,100).
            points.add(FloatGeometry.lerpPoint(head, landmarks[i], 1.25F));
        }
        for (int i = 106; i <= 118; i++) {
            points.add(FloatGeometry.lerpPoint(head, points.get(i), 1.25F));
        }
        points.add(head);
        return points;
    }

    public float[] getFaceRect() {
        // Returns a copy, so callers cannot change the cached rectangle.
        if (!mirrored) return faceRect.clone();
        float[] clone = faceRect.clone();
        // Mirrors the rectangle vertically. For example, y 0.2 with height 0.3 becomes 0.5.
        clone[1] = 1.0F - (clone[1] + clone[3]);
        return clone;
    }

    public GlTexture getMaskTexture() {
        // Built only once. Later calls reuse the cached texture.
        if (maskTexture == null) {
            GlTexture texture = renderFaceMask();
            GlTexture smoothed = smoothTexture(texture);
            texture.release();
            // The flip uses ShowFilter's flipYMatrix, so the texture lines up with the flipped
            // rectangle from getFaceRect.
            if (mirrored) {
                GlTexture flipped = texturePool.createTextureSized(smoothed.getWidth(), smoothed.getHeight());
                if (frameRenderer == null) frameRenderer = new ShowFilter();
                texturePool.bindOutput(flipped);
                frameRenderer.draw(smoothed.getId(), GlUtil.flipYMatrix, null);
                texturePool.unbindFramebuffer();
                smoothed.release();
                smoothed = flipped;
            }
            maskTexture = smoothed;
        }
        // Each call hands out a retained reference for the caller to release. The builder frees
        // its own reference in release or releaseAll.
        return maskTexture.retain();
    }

    /**
     * Unlike release(), this also frees the renderer used for mirroring.
     */
    public void releaseAll() {
        if (maskTexture != null) {
            maskTexture.release();
            maskTexture = null;
        }
        if (frameRenderer != null) {
            frameRenderer.release();
            frameRenderer = null;
        }
    }

    public final GlTexture renderFaceMask() {
        float left;
        float right;
        int orientation;
        // The narrower side picks the branch, and equal ratios take the else branch. If
        // inverseLerp(a,b,v) is (v−a)/(b−a), leftRatio 0.1 gives left 0.4·0.5 = 0.2 and right
        // 0.7·0.833 ≈ 0.583.
        if (leftRatio < rightRatio) {
            left = 0.4F * FloatGeometry.inverseLerp(0.2F, 0.0F, leftRatio);
            right = 0.7F * FloatGeometry.inverseLerp(0.6F, 0.0F, leftRatio);
            orientation = 1;
        } else {
            right = 1.0F - 0.4F * FloatGeometry.inverseLerp(0.2F, 0.0F, rightRatio);
            left = 1.0F - 0.7F * FloatGeometry.inverseLerp(0.6F, 0.0F, rightRatio);
            orientation = -1;
        }
        // The output is a fixed 128×128 regardless of the image size, and the program is created
        // and released on each call.
        GlTexture output = texturePool.createTextureSized(128, 128);
        texturePool.bindOutput(output);
        String vertexShader = GlUtil.getTmpShaderString("01d318da57a1d298da2501ebef182c2b");
        String fragmentShader = GlUtil.getTmpShaderString("98869edef22774dbf7f3b57a400382c8");
        ShaderProgram program = new ShaderProgram(vertexShader, fragmentShader);
        program.use();
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        program.setUniform4fv("faceRect", 1, faceRect, 0);
        program.setUniform4fv("maskRect", 1, outlineRect, 0);
        program.setUniform1f("left", left);
        program.setUniform1f("right", right);
        program.setUniform1i("ori", orientation);
        ((Buffer) vertexBuffer).position(0);
        int position = program.getAttribLocation("position");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        ((Buffer) texCoordBuffer).position(0);
        int texCoord = program.getAttribLocation("inputTextureCoordinate");
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        ((Buffer) drawIndexBuffer).position(0);
        // Draws the static triangle list over the per-instance vertex positions.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, drawIndexBuffer);
        program.release();
        texturePool.unbindFramebuffer();
        return output;
    }

    /**
     * Must be set before getMaskTexture, because every texture allocation and framebuffer bind
     * goes through this pool.
     */
    public void setTexturePool(TextureManager texturePool) {
        this.texturePool = texturePool;
    }
}
