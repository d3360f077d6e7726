/*
 * Warps the jaw area by drawing a mesh in which one ring of points moves with two strengths, while
 * a second ring, landmark 43 and the image corners stay fixed. computeContour takes nine contour
 * landmarks, puts a center at the mean of four of them, and offsets each contour point by a small
 * distance into ring p1 and by a large distance into ring p3. strengthX shifts the first four p1
 * points and strengthY the last four, and the middle point and the center take their average.
 * updateBuffers uses intensity zero for texture coordinates and the strength-driven points for
 * vertex positions, and draw rebuilds and draws them on each call once setLandmarks has run.
 */
package app.face.mesh;

import android.graphics.PointF;
import android.util.Size;

import app.face.contour.FloatGeometry;
import app.face.contour.PointBuffers;
import app.gl.GlUtil;
import app.gl.model.ShaderProgram;
import app.util.Assertions;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;
import static android.opengl.GLES20.GL_FLOAT;
import static android.opengl.GLES20.GL_TRIANGLES;
import static android.opengl.GLES20.GL_UNSIGNED_SHORT;
import static android.opengl.GLES20.glClear;
import static android.opengl.GLES20.glClearColor;
import static android.opengl.GLES20.glDrawElements;
import static android.opengl.GLES20.glEnableVertexAttribArray;
import static android.opengl.GLES20.glVertexAttribPointer;

public class JawContourMesh {
    public float[] landmarks;
    public Size size;
    public ShaderProgram program;
    public FloatBuffer texCoordBuffer;
    public FloatBuffer vertexBuffer;
    public ShortBuffer indexBuffer;
    /**
     * Drives p1[0..3]. 0.5 means no shift, and updateBuffers maps the value to strengthX*2-1.
     */
    public float strengthX;
    /**
     * Drives p1[5..8] in the same way.
     */
    public float strengthY;


    public final void updateBuffers() {
        int width = size.getWidth();
        int height = size.getHeight();

        // The rest set feeds the texture coordinates so the warp can be measured against it.
        List<PointF> targetPoints = computeContour(0f, 0f);
        List<PointF> resultPoints = computeContour(strengthX * 2 - 1, strengthY * 2 - 1);

        texCoordBuffer = PointBuffers.toNormalizedBufferFlipped(targetPoints, width, height, true);
        vertexBuffer = PointBuffers.toSignedBuffer(resultPoints, width, height, true);
        indexBuffer = ShortBuffer.wrap(indices);
    }

    public void draw(int srcTexId) {
        initProgram();
        program.use();

        glClearColor(0f, 0f, 0f, 0f);
        glClear(GL_COLOR_BUFFER_BIT);

        program.setTexture("inputImageTexture", 0, srcTexId);

        // Rebuilt on each draw from the current landmarks and strengths.
        updateBuffers();
        int aPosition = program.getAttribLocation("position");
        glVertexAttribPointer(aPosition, 2, GL_FLOAT, false, 0, vertexBuffer);
        glEnableVertexAttribArray(aPosition);
        int aTextureCoordinate = program.getAttribLocation("inputTextureCoordinate");
        glVertexAttribPointer(aTextureCoordinate, 2, GL_FLOAT, false, 0, texCoordBuffer);
        glEnableVertexAttribArray(aTextureCoordinate);
        glDrawElements(GL_TRIANGLES, indexBuffer.capacity(), GL_UNSIGNED_SHORT, indexBuffer);
    }

    public final List<PointF> computeContour(float intensityX, float intensityY) {
        PointF neckUpperL = getPoint(43);
        PointF neckL = getPoint(80);
        PointF neckUpperAngleL = getPoint(82);
        PointF neckUpperR = getPoint(47);
        PointF neckUpperAngleR = getPoint(48);
        PointF jawV = getPoint(49);
        PointF jawP1 = getPoint(50);
        PointF jawP2 = getPoint(51);
        PointF neckR = getPoint(83);
        PointF neckLowerAngleL = getPoint(81);
        PointF noseTip = getPoint(86);
        PointF faceRect = getPoint(88);

        // Every radius below scales with this distance.
        float faceWidth = FloatGeometry.signedLineDistance(jawV, noseTip, faceRect);

        PointF[] pts = new PointF[]{
                neckL, neckUpperAngleL, neckUpperR, neckUpperAngleR,
                jawV, jawP1, jawP2, neckR, neckLowerAngleL};

        // The mean of landmarks 80, 82, 83 and 81.
        PointF center = new PointF(
                (neckL.x + neckUpperAngleL.x + neckR.x + neckLowerAngleL.x) / 4f,
                (neckL.y + neckUpperAngleL.y + neckR.y + neckLowerAngleL.y) / 4f);

        float pullOffset = 0.1f;
        // For example, faceWidth 200 gives offsets of 20 for p1 and 160 for p3.
        float pullRadius = pullOffset * faceWidth;
        float maxRadius = 0.8f * faceWidth;

        // Sized to match the nine entries of pts.
        PointF[] p1 = new PointF[9];
        PointF[] p3 = new PointF[9];


        // first and last point: move relative to the center
        p1[0] = FloatGeometry.moveTowardsDistance(pts[0], center, -pullRadius);
        p3[0] = FloatGeometry.moveTowardsDistance(pts[0], center, -maxRadius);
        p1[8] = FloatGeometry.moveTowardsDistance(pts[8], center, -pullRadius);
        p3[8] = FloatGeometry.moveTowardsDistance(pts[8], center, -maxRadius);

        // inner points: move along the bisector of the neighbour directions
        for (int i = 1; i < 8; i++) {
            // Inner points have two neighbours, so their offset runs opposite the bisector of the
            // directions to those neighbours and follows the local bend of the contour. The two
            // end points have only one neighbour, so they use center instead.
            PointF dir = blendDirection(pts[i], pts[i - 1], pts[i + 1]);
            p1[i] = FloatGeometry.addPoints(pts[i], FloatGeometry.scalePoint(dir, -pullRadius));
            p3[i] = FloatGeometry.addPoints(pts[i], FloatGeometry.scalePoint(dir, -maxRadius));

        }

        if (intensityX != 0 || intensityY != 0) {
            // For example, with a distance of 400 from center to landmark 43 and faceWidth 200,
            // the cap is min(30, 25) = 25, and intensityX 1 shifts by 25.
            float maxMoveRadius = Math.min(FloatGeometry.distanceBetween(center, neckUpperL) * 0.075f, faceWidth * 0.125f);

            PointF dirX = FloatGeometry.normalizePoint(FloatGeometry.subtractPoints(neckUpperL,center));
            PointF dirY = FloatGeometry.normalizePoint(FloatGeometry.subtractPoints(neckUpperL,center));
            PointF dxPoint = FloatGeometry.scalePoint(dirX, maxMoveRadius * intensityX);
            PointF dyPoint = FloatGeometry.scalePoint(dirY, maxMoveRadius * intensityY);
            // The center moves by the average of the two shifts. With intensityX 1 and intensityY
            // -1 the shifts cancel, so the center and p1[4] stay put.
            center= FloatGeometry.addPoints(center, FloatGeometry.lerpPoint(dxPoint,dyPoint,0.5f));

            // Only p1 moves; p3 and landmark 43 stay where the rest set has them and anchor the
            // stretch.
            for (int i = 0; i <= 3; i++) {
                p1[i] = FloatGeometry.addPoints(p1[i], dxPoint);
            }
            for (int i = 5; i < 9; i++) {
                p1[i] = FloatGeometry.addPoints(p1[i], dyPoint);
            }

            p1[4]=FloatGeometry.addPoints(p1[4],FloatGeometry.lerpPoint(dxPoint,dyPoint,0.5f));
        }

        // This order is the index layout: 0 is center, 1-9 are p1, 10-18 are p3, 19 is landmark 43
        // and 20-23 are the image corners.
        List<PointF> res = new ArrayList<>();
        res.add(center);
        res.addAll(Arrays.asList(p1));
        res.addAll(Arrays.asList(p3));
        res.add(neckUpperL);

        res.add(new PointF(0, 0));
        res.add(new PointF(size.getWidth(), 0));
        res.add(new PointF(0, size.getHeight()));
        res.add(new PointF(size.getWidth(), size.getHeight()));
        return res;
    }

    public final PointF blendDirection(PointF center, PointF p1, PointF p2) {
        // Both vectors run from the first argument to a neighbour, and the helper returns their
        // normalized bisector.
        PointF dir1 = FloatGeometry.subtractPoints(p1, center);
        PointF dir2 = FloatGeometry.subtractPoints(p2, center);
        return FloatGeometry.angleBisectorNormalized(dir1, dir2);
    }


    public final PointF getPoint(int index) {
        // index must be below landmarks.length / 2, which setLandmarks guarantees up to 105.
        float x = landmarks[index * 2];
        float y = landmarks[index * 2 + 1];
        return new PointF(x, y);
    }

    public boolean isWarping() {
        // Either strength away from 0.5 counts as warping.
        return !FloatGeometry.nearlyEqual(strengthX, 0.5f) ||
                !FloatGeometry.nearlyEqual(strengthY, 0.5f);
    }

    public final void initProgram() {
        if (program == null) {
            // Uses the same shader keys as FaceContourMesh.
            String vs = GlUtil.getTmpShaderString("257601bd86c57707cece17c4fa787061");
            String fs = GlUtil.getTmpShaderString("a229eac4a306ef400569389649fecfa3");
            program = new ShaderProgram(vs, fs);
        }
    }

    public void release() {
        // Nulling the field makes the next draw create a new program.
        if (program != null) {
            program.release();
            program = null;
        }
    }


    public void setLandmarks(float[] landmarks, Size size) {
        Assertions.assertTrue(landmarks != null && landmarks.length >= 106 * 2);
        Assertions.assertTrue(size != null && size.getWidth() > 0 && size.getHeight() > 0);
        // Keeps references only, with no copy of the landmark array.
        this.landmarks = landmarks;
        this.size = size;
    }

    public void setStrengthX(float strengthX) {
        this.strengthX = strengthX;
    }

    public void setStrengthY(float strengthY) {
        this.strengthY = strengthY;
    }

    /**
     * The first two triangles cover the image with corners 20-23. Then eight triangles fan from
     * center 0 over ring 1-9. The center moves in the vertex set but not in the texture set, so
     * the whole fan shifts.
     */
    public static final short[] indices = new short[]{
            20, 21, 22,
            21, 22, 23,

            0, 1, 2,
            0, 2, 3,
            0, 3, 4,
            0, 4, 5,
            0, 5, 6,
            0, 6, 7,
            0, 7, 8,
            0, 8, 9,


            // band between the inner points (1-9) and the outer points (10-18)
            10, 1, 11,
            1, 11, 2,
            11, 2, 12,
            2, 12, 3,
            12, 3, 13,
            3, 13, 4,
            13, 4, 14,
            4, 14, 5,
            5, 14, 6,
            14, 6, 15,
            6, 15, 7,
            15, 7, 16,
            7, 16, 8,
            16, 8, 17,
            8, 17, 9,
            17, 9, 18,

            // triangles around landmark 43 (index 19)
            19, 10, 1,
            19, 1, 0,
            19, 0, 9,
            19, 9, 18,


    };
}
