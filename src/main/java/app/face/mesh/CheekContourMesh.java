/*
 * Warps a face image on the GPU by drawing a triangle mesh that takes its texture coordinates from
 * landmark-derived points at rest and its vertex positions from the same points displaced by
 * strengthX. setLandmarks must run before draw, because updateBuffers reads size and
 * computeContour reads the landmark array. draw builds the shader program if needed, rebuilds all
 * three buffers from the current landmarks and strength, and issues one indexed draw. release
 * drops the program, and the next draw compiles it again. The outer ring and the four image
 * corners are the same in both point sets, so the distortion stays inside the outer ring.
 */
package app.face.mesh;

import android.graphics.PointF;
import android.util.Size;

import com.weltetec.xt.model.image.FaceReshape;

import app.face.contour.FloatGeometry;
import app.face.contour.PointBuffers;
import app.face.contour.PointGeometry;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;
import app.util.Assertions;
import app.util.GeometryUtil;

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

public class CheekContourMesh {
    /**
     * Interleaved x,y pairs, so point i sits at entries 2i and 2i+1. They share a coordinate space
     * with size, because computeContour builds the corner points from size in the same list.
     */
    public float[] landmarks;
    public Size size;
    public ShaderProgram program;
    public FloatBuffer texCoordBuffer;
    public FloatBuffer vertexBuffer;
    public ShortBuffer indexBuffer;
    /**
     * 0.5 means no warp (see isWarping). updateBuffers maps the value linearly to an intensity of
     * strengthX*2-1, so 0 gives -1, 0.75 gives 0.5 and 1 gives 1.
     */
    public float strengthX;


    public final void updateBuffers() {
        int width = size.getWidth();
        int height = size.getHeight();

        // Intensity 0 skips the displacement block in computeContour, so these are the rest
        // positions. Each vertex therefore samples the image where its point sits before the warp.
        List<PointF> targetPoints = computeContour(0f);
        List<PointF> resultPoints = computeContour(strengthX * 2 - 1f);

        texCoordBuffer = PointBuffers.toNormalizedBufferFlipped(targetPoints, width, height, true);
        vertexBuffer = PointBuffers.toSignedBuffer(resultPoints, width, height, true);
        // Wraps the shared static table on every call. Its values are positions in the list that
        // computeContour returns.
        indexBuffer = ShortBuffer.wrap(indices);
    }

    public void draw(int srcTexId) {
        // program.use needs a program, and initProgram only creates one when the field is null.
        initProgram();
        program.use();

        glClearColor(0f, 0f, 0f, 0f);
        glClear(GL_COLOR_BUFFER_BIT);

        program.setTextureWithOptions("inputImageTexture", 0, srcTexId, GlTexture.TextureOptions.LINEAR);

        // The buffers are rebuilt on every draw, so changes made through setLandmarks or
        // setStrengthX show up on the next frame with no other call.
        updateBuffers();
        int aPosition = program.getAttribLocation("position");
        glVertexAttribPointer(aPosition, 2, GL_FLOAT, false, 0, vertexBuffer);
        glEnableVertexAttribArray(aPosition);
        int aTextureCoordinate = program.getAttribLocation("inputTextureCoordinate");
        glVertexAttribPointer(aTextureCoordinate, 2, GL_FLOAT, false, 0, texCoordBuffer);
        glEnableVertexAttribArray(aTextureCoordinate);
        // The buffers are client-side arrays that are read at this call. The count is the length
        // of the index table, three entries per triangle.
        glDrawElements(GL_TRIANGLES, indexBuffer.capacity(), GL_UNSIGNED_SHORT, indexBuffer);
    }

    public final List<PointF> computeContour(float intensityX) {
        PointF neckUpperL = getPoint(43);
        PointF neckUpperAngleL = getPoint(44);
        PointF neckL = getPoint(80);
        PointF neckUpperAngleL2 = getPoint(82);

        PointF neckUpperR = getPoint(47);
        PointF neckUpperAngleR = getPoint(48);
        PointF jawV = getPoint(49);
        PointF jawP1 = getPoint(50);
        PointF jawP2 = getPoint(51);
        PointF neckR = getPoint(83);
        PointF neckLowerAngleL = getPoint(81);
        PointF noseTip = getPoint(86);
        PointF faceRect = getPoint(88);

        final float nfake = 0.3f;
        // The two end points lie 30% of the way from landmark 43 towards 80 and towards 81. They
        // close the contour near landmark 43.
        PointF leftNoseFake = PointGeometry.lerpPoints(neckUpperL, neckL, nfake);
        PointF rightNoseFake = PointGeometry.lerpPoints(neckUpperL, neckLowerAngleL, nfake);

        // Every offset below scales with this landmark distance, so the warp grows and shrinks
        // with the face in the image.
        float magnitude = PointGeometry.signedLineDistance(jawV, noseTip, faceRect);
        float closed = 0.1f;
        float open = 1.0f;

        PointF[] pts = new PointF[]{
                leftNoseFake, neckL, neckUpperAngleL2, neckUpperR, neckUpperAngleR, jawV,
                jawP1, jawP2, neckR, neckLowerAngleL, rightNoseFake};

        PointF center = getPoint(45);

        int n = pts.length;

        PointF[] p1 = new PointF[n];
        PointF[] p3 = new PointF[n];
        float m1 = magnitude * closed;
        float m3 = magnitude * open;

        // Each contour point gets a ring point p1 and a ring point p3, both offset along its line
        // to center by a negative distance. p1 uses a tenth of magnitude and p3 all of it: with
        // magnitude 100, the distances are 10 and 100.
        for (int i = 0; i < n; i++) {
            p1[i] = PointGeometry.moveTowards(pts[i], center, -m1);
            p3[i] = PointGeometry.moveTowards(pts[i], center, -m3);
        }

        PointF extraP1 = PointGeometry.moveTowards(neckUpperAngleL, center, -m1);
        PointF extraP3 = PointGeometry.moveTowards(neckUpperAngleL, center, -m3);


        // At zero intensity p1 keeps the positions computed above, which gives the rest set used
        // for texture coordinates.
        if (intensityX != 0) {
            // Caps the shift. For example, with 200 from center to landmark 43 and magnitude 100,
            // the cap is min(30, 25) = 25, and intensity 0.5 moves each p1 point by 12.5.
            float maxMoveRadius = Math.min(GeometryUtil.pointDistance(center, neckUpperL) * 0.15f, magnitude * 0.25f);
            for (int i = 0; i < n; i++) {
                // Only p1 moves, along the unit direction from its p3 partner, and a negative
                // intensity moves it the other way. p3 stays fixed, so the band triangles between
                // the rings take up the stretch.
                PointF dir = PointGeometry.normalizeVector(PointGeometry.subtract(p1[i], p3[i]));
                PointF delta = PointGeometry.scalePointCopy(dir, maxMoveRadius * intensityX);
                p1[i] = PointGeometry.add(p1[i], delta);
            }

            PointF extraDir = PointGeometry.normalizeVector(PointGeometry.subtract(extraP1, extraP3));
            PointF extraDelta = PointGeometry.scalePointCopy(extraDir, maxMoveRadius * intensityX);
            extraP1 = PointGeometry.add(extraP1, extraDelta);
        }

        // This order is the index layout: 0 is center, 1-11 are p1, 12-22 are p3, 23 is extraP1,
        // 24 is extraP3 and 25-28 are the image corners. The indices table depends on it.
        List<PointF> res = new ArrayList<>();
        res.add(center);
        res.addAll(Arrays.asList(p1));
        res.addAll(Arrays.asList(p3));
        res.add(extraP1);
        res.add(extraP3);
        res.addAll(Arrays.asList(
                new PointF(0, 0), new PointF(size.getWidth(), 0),
                new PointF(0, size.getHeight()), new PointF(size.getWidth(), size.getHeight())
        ));
        return res;
    }

    /**
     * index must be below landmarks.length / 2. setLandmarks asserts at least 106 points, so
     * indices up to 105 are in range, and the highest used here is 88.
     */
    public final PointF getPoint(int index) {
        float x = landmarks[index * 2];
        float y = landmarks[index * 2 + 1];
        return new PointF(x, y);
    }

    public boolean isWarping() {
        // Strength 0.5 maps to intensity 0, where the drawn points equal the texture points.
        return !FloatGeometry.nearlyEqual(strengthX, 0.5f);
    }

    public final void initProgram() {
        if (program == null) {
            // The fragment source goes through a formatting helper before compiling, which the
            // other two meshes here do not do.
            String vs = GlUtil.getTmpShaderString("209ec3fffd540c936b38e11be9162e7c");
            String fs = GlUtil.getTmpShaderString("e07938ff85921af0b7a45ffda4561adf");
            program = new ShaderProgram(vs, FaceReshape.formatShader(fs));
        }
    }

    public void release() {
        // Clearing the field lets a later draw build a fresh program through initProgram.
        if (program != null) {
            program.release();
            program = null;
        }
    }


    public void setLandmarks(float[] landmarks, Size size) {
        Assertions.assertTrue(landmarks != null && landmarks.length >= 106 * 2);
        Assertions.assertTrue(size != null && size.getWidth() > 0 && size.getHeight() > 0);
        // Stores the caller's array reference, so later writes to that array reach the next draw.
        this.landmarks = landmarks;
        this.size = size;
    }

    public void setStrengthX(float strengthX) {
        this.strengthX = strengthX;
    }

    /**
     * The first two triangles cover the whole image with corners 25-28, which are the same in both
     * point sets, so the rest of the image is drawn unchanged. The next ten fan from center 0 over
     * ring 1-11, and the last two join extraP3 (24) to the ends of the outer ring.
     */
    public static final short[] indices = new short[]{
            25, 26, 27,
            26, 27, 28,

            0, 1, 2,
            0, 2, 3,
            0, 3, 4,
            0, 4, 5,
            0, 5, 6,
            0, 6, 7,
            0, 7, 8,
            0, 8, 9,
            0, 9, 10,
            0, 10, 11,


            // band between the inner points (1-11) and the outer points (12-22)
            12, 1, 13,
            1, 13, 2,
            13, 2, 14,
            2, 14, 3,
            14, 3, 15,
            3, 15, 4,
            15, 4, 16,
            4, 16, 5,
            16, 5, 17,
            5, 17, 6,
            6, 17, 7,
            17, 7, 18,
            7, 18, 8,
            18, 8, 19,
            8, 19, 9,
            19, 9, 20,
            9, 20, 10,
            20, 10, 21,
            10, 21, 11,
            21, 11, 22,

            // triangles around the extra inner point (index 23)
            23, 12, 1,
            23, 1, 0,
            23, 0, 11,
            23, 11, 22,


            24, 12, 23,
            24, 22, 23,


    };
}
