/*
 * Warps the jaw region of an image on the GPU by building a ring mesh around the 25 jaw contour
 * landmarks and drawing it with moved vertices. drawWarp reads the landmarks, expression and
 * strength fields and builds seven concentric rings: two inside the contour, the contour itself,
 * and four outside. It triangulates them once and keeps the unmoved positions as texture
 * coordinates. It then shifts the middle rings along one landmark-derived direction with per-point
 * weights, converts the shifted vertices to clip space, copies the input into a new texture and
 * draws the warped triangles over that copy. The three fields must be set before drawWarp, and the
 * draw uses the attribute locations from fetchLocations.
 */
package app.face.shape;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.prilaren.jni.triangle.TriangleUtil;
import com.prilaren.jni.triangle.TriangulateIO;

import app.face.contour.PointGeometry;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.beauty.face2.GlShaderProgram;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JawWarpFilter extends GlShaderProgram {

    public JawWarpFilter() {
        super(app.gl.GlUtil.getTmpShaderString("1290f585063c416cdbcc3849ba19f4e5"), app.gl.GlUtil.getTmpShaderString("a619046b03b251bc4f409adaf1b2fc60"), true);
    }

    /**
     * Face landmarks as 106 interleaved x,y pairs in input pixel coordinates; drawWarp reads
     * indices 0 to 211 and divides them by the input size, so they must share the texture's pixel
     * space.
     */
    public float[] landmarks;
    /**
     * Only entries 0 and 1 are read: entry 0 raises one half of the contour's weights and lowers
     * the other, and its magnitude sets an overall scale; entry 1 reduces all weights as it grows
     * toward 1.
     */
    public float[] expression;
    /**
     * Multiplies the displacement length; at 0 every vertex stays at its texture position, so the
     * draw reproduces the input.
     */
    public float strength;

    /**
     * Mutates p itself, so every list holding the same PointF object sees the move.
     */
    public static void addPointInPlace(PointF p, PointF d) {
        p.x += d.x;
        p.y += d.y;
    }

    /**
     * The factor k/d + 1 for a point d away from center moves the point k units along the ray from
     * center through it, provided PointGeometry.lerp(a, b, t) is a + (b - a)·t. Example: d = 50
     * and k = -20 give factor 0.6, so the point lands 30 from center. A point lying on center
     * makes d zero and the factor infinite.
     */
    public static List<PointF> scalePointsAround(List<PointF> src, PointF center, float k) {
        List<PointF> dst = new ArrayList<>(src.size());
        for (int i = 0; i < src.size(); i++) {
            PointF p = src.get(i);

            float s = k / PointGeometry.distance(p, center) + 1f;
            dst.add(PointGeometry.lerp(center, p, s));
        }
        return dst;
    }

    /**
     * List.addAll adds the same PointF references, so later in-place moves made through the ring
     * lists also show up in the target list.
     */
    public static void appendAll(List<PointF> to, List<PointF> from) {
        to.addAll(from);
    }

    @Override
    public void fetchLocations() {
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
    }

    /**
     * Returns a new texture the size of input that holds the warped image, and only samples input.
     * It needs landmarks with at least 212 values and expression with at least 2, and it must run
     * with a current GL context because it creates a texture and binds this program.
     */
    public GlTexture drawWarp(TextureManager textureManager, GlTexture input) {
        PointF[] landmarks = new PointF[106];
        for (int i = 0; i < 106; i++) {
            landmarks[i] = new PointF(this.landmarks[i * 2], this.landmarks[i * 2 + 1]);
        }
        // Midpoint of landmarks 0 and 32, which is the common center for every ring offset.
        PointF cheekCenterPos = PointGeometry.divideScalar(PointGeometry.add(landmarks[0], landmarks[32]), 2f);
        float[] angles = expression;
        float inputW = input.width();
        float inputH = input.height();
        // Ring spacing r is 0.36 of the distance between landmarks 93 and 16; a distance of 200 px
        // gives r = 72 px.
        float influenceRadius = PointGeometry.distance(landmarks[93], landmarks[16]) * 0.36f;
        List<PointF> cheekPoints = new ArrayList<>();
        // Indices 4 through 28 give 25 points, matching the 25 weights in alphas and alphas2.
        // asList and subList are views, so these are the local landmark PointF objects themselves,
        // and the moves below change them.
        List<PointF> pl = Arrays.asList(landmarks).subList(4, 29);
        cheekPoints.addAll(pl);
        // Rings sit at offsets -2r, -r, 0, r, 2r, 3r and 4r from the contour, each holding 25
        // points in contour order.
        List<PointF> cheekPointsInner2 = scalePointsAround(cheekPoints, cheekCenterPos, -2 * influenceRadius);
        List<PointF> cheekPointsInner = scalePointsAround(cheekPoints, cheekCenterPos, -1 * influenceRadius);
        List<PointF> cheekPointsOuter1 = scalePointsAround(cheekPoints, cheekCenterPos, 1 * influenceRadius);
        List<PointF> cheekPointsOuter2 = scalePointsAround(cheekPoints, cheekCenterPos, 2 * influenceRadius);
        List<PointF> cheekPointsOuter3 = scalePointsAround(cheekPoints, cheekCenterPos, 3 * influenceRadius);
        List<PointF> cheekPointsOuter4 = scalePointsAround(cheekPoints, cheekCenterPos, 4 * influenceRadius);
        // Ring-major order puts point j of ring m at index 25·m + j, for 175 points in all; the
        // triangle indices refer to this layout in both passes.
        List<PointF> points = new ArrayList<>();
        appendAll(points, cheekPointsInner2);
        appendAll(points, cheekPointsInner);
        appendAll(points, cheekPoints);
        appendAll(points, cheekPointsOuter1);
        appendAll(points, cheekPointsOuter2);
        appendAll(points, cheekPointsOuter3);
        appendAll(points, cheekPointsOuter4);


        // input > tri mesh
        TriangulateIO in = new TriangulateIO();
        // Triangulated once from the unmoved points. The vertex pass later indexes points with the
        // same triangle indices, so this relies on the triangulation keeping the input order and
        // adding no points.
        in.numberofpoints = points.size();
        in.pointlist = new float[in.numberofpoints * 2];
        for (int i = 0; i < in.numberofpoints; i++) {
            in.pointlist[2 * i] = points.get(i).x;
            in.pointlist[2 * i + 1] = points.get(i).y;
        }
        TriangulateIO out = new TriangulateIO();
        TriangleUtil.triangulate(in, out);

        // allocate triangles, 2 vec2
        float[] triPoints = new float[out.numberoftriangles * 3 * 2];
        // fill in triPoints for in
        for (int i = 0; i < out.numberoftriangles; i++) {
            // triangle index
            int i1 = out.trianglelist[i * 3];
            int i2 = out.trianglelist[i * 3 + 1];
            int i3 = out.trianglelist[i * 3 + 2];

            // triangle vertex position2
            float p1x = out.pointlist[i1 * 2];
            float p1y = out.pointlist[i1 * 2 + 1];
            float p2x = out.pointlist[i2 * 2];
            float p2y = out.pointlist[i2 * 2 + 1];
            float p3x = out.pointlist[i3 * 2];
            float p3y = out.pointlist[i3 * 2 + 1];

            // Texture coordinates are the unmoved positions scaled to 0..1; x = 540 on a 1080-wide
            // input gives 0.5. The image content stays pinned to these while the vertices move,
            // and each triangle gets its own six floats.
            int base = i * 3 * 2;
            triPoints[base] = p1x / inputW;
            triPoints[base + 1] = p1y / inputH;
            triPoints[base + 2] = p2x / inputW;
            triPoints[base + 3] = p2y / inputH;
            triPoints[base + 4] = p3x / inputW;
            triPoints[base + 5] = p3y / inputH;
        }


        // Unit vector of the difference between landmarks 43 and 49, scaled to 0.88·r·strength to
        // form the full displacement.
        PointF pDown = PointGeometry.normalizeVector(PointGeometry.subtract(landmarks[43], landmarks[49]));
        PointF offset = PointGeometry.scaleByFactor(pDown, influenceRadius * 0.88f * strength);
        // Both scales only shrink the weights. mouthOpenScale runs from 0.4 to 1 with |angles[0]|
        // and reaches 1 at 0.6 or above. sideScale2 runs from 1 down to 0.2 as angles[1] goes from
        // 0 to 1 or beyond. Example: angles = {0.3, 0.5} gives 0.7 and 0.6.
        float mouthOpenAlpha = Math.min(1, Math.abs(angles[0]) / 0.6f);
        float mouthOpenScale = 0.4f + 0.6f * mouthOpenAlpha;
        float sideScale = Math.min(1f, Math.max(0, 1f - angles[1]));
        float sideScale2 = 0.2f + sideScale * 0.8f;
        // per-point weights along the jaw contour, shifted by the first expression angle
        float[] alphas = new float[25];
        // Base weights for the first 12 contour points, starting at 0 at the contour end; the
        // mirrored half reads the same table backward, so both end points get weight 0.
        float[] alphaConfigs = new float[]{0, 0.3f, 0.5f, 0.66f, 0.8f, 0.88f, 0.92f, 0.92f, 0.92f, 0.84f, 0.7f, 0.54f};
        int index = 0;
        float centerIndex = 5;
        float maxIndex = 12;
        for (int i = 0; i < maxIndex; i++) {
            float colorDistance = i - centerIndex;
            // a is 1 for i up to 5 and falls to (1/7)^0.3 ≈ 0.56 at i = 11. With angles[0] = 0.5,
            // i = 0 keeps factor 1 here (clamped) while the mirrored entry gets 1 - 1.2·0.5 = 0.4.
            float a = PointGeometry.clampToRange(1f - colorDistance / (maxIndex - centerIndex), 0f, 1f);
            a = (float) Math.pow(a, 0.3f);
            alphas[index++] = alphaConfigs[i] * PointGeometry.clampToRange(1f + 1.2f * angles[0] * a, 0f, 1f) * mouthOpenScale * sideScale2;
        }
        // Entry 12, the middle of the contour (landmark 16), gets a fixed 0.36 before the two
        // scales and has no angle term.
        alphas[index++] = 0.6f * 0.6f * mouthOpenScale * sideScale2;
        // Fills entries 13 to 24 from table index 11 down to 0, with the opposite sign on
        // angles[0].
        for (int i = (int) (maxIndex - 1); i >= 0; i--) {
            float colorDistance = i - centerIndex;
            float a = PointGeometry.clampToRange(1f - colorDistance / (maxIndex - centerIndex), 0f, 1f);
            a = (float) Math.pow(a, 0.3f);
            alphas[index++] = alphaConfigs[i] * PointGeometry.clampToRange(1f - 1.2f * angles[0] * a, 0f, 1f) * mouthOpenScale * sideScale2;
        }
        // Second weight set for the outer rings, built the same way with its own table and a
        // middle value of 0.58.
        float[] alphas2 = new float[25];
        float[] alphaConfigs2 = new float[]{0, 0.26f, 0.45f, 0.62f, 0.74f, 0.82f, 0.86f, 0.9f, 0.96f, 0.92f, 0.88f, 0.8f};
        index = 0;
        for (int i = 0; i < maxIndex; i++) {
            float colorDistance = i - centerIndex;
            float a = PointGeometry.clampToRange(1f - colorDistance / (maxIndex - centerIndex), 0f, 1f);
            a = (float) Math.pow(a, 0.3f);
            alphas2[index++] = alphaConfigs2[i] * PointGeometry.clampToRange(1 + 1.2f * angles[0] * a, 0f, 1f) * mouthOpenScale * sideScale2;
        }
        alphas2[index++] = 0.58f * mouthOpenScale * sideScale2;
        for (int i = (int) (maxIndex - 1); i >= 0; i--) {
            float colorDistance = i - centerIndex;
            float a = PointGeometry.clampToRange(1f - colorDistance / (maxIndex - centerIndex), 0f, 1f);
            a = (float) Math.pow(a, 0.3f);
            alphas2[index++] = alphaConfigs2[i] * PointGeometry.clampToRange(1f - 1.2f * angles[0] * a, 0f, 1f) * mouthOpenScale * sideScale2;
        }
        // move the rings around the jaw line along the downward direction
        for (int i = 0; i < cheekPointsInner.size(); i++) {
            addPointInPlace(cheekPointsInner.get(i), PointGeometry.scaleByFactor(offset, alphas[i] * 0.5f));
        }
        for (int i = 0; i < cheekPoints.size(); i++) {
            addPointInPlace(cheekPoints.get(i), PointGeometry.scaleByFactor(offset, alphas[i] * 1.2f));
        }
        for (int i = 0; i < cheekPointsOuter1.size(); i++) {
            addPointInPlace(cheekPointsOuter1.get(i), PointGeometry.scaleByFactor(offset, alphas2[i] * 1.6f));
        }
        for (int i = 0; i < cheekPointsOuter2.size(); i++) {
            addPointInPlace(cheekPointsOuter2.get(i), PointGeometry.scaleByFactor(offset, alphas2[i] * 2.0f));
        }
        for (int i = 0; i < cheekPointsOuter3.size(); i++) {
            addPointInPlace(cheekPointsOuter3.get(i), PointGeometry.scaleByFactor(offset, alphas2[i] * 1.6f));
        }

        // Rebuilt in the same ring order, so each triangle index still names the same point.
        points.clear();
        appendAll(points, cheekPointsInner2);
        appendAll(points, cheekPointsInner);
        appendAll(points, cheekPoints);
        appendAll(points, cheekPointsOuter1);
        appendAll(points, cheekPointsOuter2);
        appendAll(points, cheekPointsOuter3);
        appendAll(points, cheekPointsOuter4);


        // tri vert > NDC
        float[] triVertices = new float[out.numberoftriangles * 3 * 2];
        // Maps pixels to clip space with x / W · 2 - 1, so 0 becomes -1, W/2 becomes 0 and W
        // becomes 1.
        for (int i = 0; i < out.numberoftriangles; i++) {
            // triangle index
            int i1 = out.trianglelist[i * 3];
            int i2 = out.trianglelist[i * 3 + 1];
            int i3 = out.trianglelist[i * 3 + 2];

            // triangle vertex position2
            float p1x = points.get(i1).x;
            float p1y = points.get(i1).y;
            float p2x = points.get(i2).x;
            float p2y = points.get(i2).y;
            float p3x = points.get(i3).x;
            float p3y = points.get(i3).y;
            int base = i * 3 * 2;
            triVertices[base] = p1x / inputW * 2f - 1f;
            triVertices[base + 1] = p1y / inputH * 2f - 1f;
            triVertices[base + 2] = p2x / inputW * 2f - 1f;
            triVertices[base + 3] = p2y / inputH * 2f - 1f;
            triVertices[base + 4] = p3x / inputW * 2f - 1f;
            triVertices[base + 5] = p3y / inputH * 2f - 1f;
        }


        // Copies input into tmp first, so pixels outside the mesh keep their values; the warped
        // triangles are then drawn over that copy.
        GlTexture tmp = textureManager.createTextureSized(input.width(), input.height());
        PassthroughFilter passthrough = new PassthroughFilter();
        passthrough.input = input;
        passthrough.overlay = tmp;
        passthrough.render(textureManager);
        textureManager.bindOutput(tmp);

        // draw tri
        GLES20.glUseProgram(program);
        // Samples input rather than tmp, so the texture being drawn into is never read.
        bindTexture("inputImageTexture", input.textureId(), 0);
        // set vertex data
        vertexBuffer.position(0);
        // A stride of 8 bytes is two floats per vertex, and the arrays are passed as client-side
        // buffers.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, GlUtil.createFloatBuffer(triVertices));
        // set tex data
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, GlUtil.createFloatBuffer(triPoints));
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        // Non-indexed draw of three vertices per triangle, in the order they were written to
        // triVertices and triPoints.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, out.numberoftriangles * 3);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glUseProgram(0);

        // Ends rendering into tmp before it is returned.
        textureManager.unbindFramebuffer();

        return tmp;
    }
}
