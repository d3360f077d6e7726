/*
 * Warps a face image with a mesh built around an axis through landmarks 43 and 46, which has a
 * side the code calls left and a side it calls right. computeContour builds 34 points: six on the
 * axis, an outer row and an inner row for each side, and the four image corners. Only four
 * inner-row points per side depend on intensity, with strengthX driving the left side and
 * strengthY the right. Every other point keeps its place and frames the distortion. updateBuffers
 * turns the rest set into texture coordinates and the strength-driven set into vertex positions,
 * and draw rebuilds both before drawing them with the index table. setLandmarks must run before
 * draw.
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

public class FaceContourMesh {
    public float[] landmarks;
    public Size size;
    public ShaderProgram program;
    public FloatBuffer texCoordBuffer;
    public FloatBuffer vertexBuffer;
    public ShortBuffer indexBuffer;
    /**
     * Drives the left side. 0.5 means no warp, and updateBuffers maps the value to strengthX*2-1.
     */
    public float strengthX;
    /**
     * Drives the right side in the same way. For example, 0.25 gives an intensity of -0.5.
     */
    public float strengthY;


    public final void updateBuffers() {
        int width = size.getWidth();
        int height = size.getHeight();

        List<PointF> targetPoints = computeContour(0f, 0f);
        // The rest set (both intensities 0) feeds the texture coordinates, and the mapped
        // strengths feed the vertex positions.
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

        // Unlike CheekContourMesh, no filtering options are passed when binding the source
        // texture.
        program.setTexture("inputImageTexture", 0, srcTexId);

        // Rebuilt on every draw, so setter changes take effect on the next frame.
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
        PointF p78 = getPoint(78);
        PointF p79 = getPoint(79);
        PointF p43 = getPoint(43);
        PointF p46 = getPoint(46);
        PointF p82 = getPoint(82);
        PointF p83 = getPoint(83);
        PointF p47 = getPoint(47);
        PointF p48 = getPoint(48);
        PointF p49 = getPoint(49);
        PointF p50 = getPoint(50);
        PointF p51 = getPoint(51);

        // The axis points sit at t = 1/3 and t = 2/3 from p43 to p46. The t = -1/3 point below is
        // extrapolated beyond p43, on the side away from p46.
        PointF p43_p46_0d333 = FloatGeometry.lerpPoint(p43, p46, 0.333333f);
        PointF p43_p46_0d666 = FloatGeometry.lerpPoint(p43, p46, 0.666667f);

        PointF p46_p43_0d333 = FloatGeometry.lerpPoint(p43, p46, -0.333333f);

        // The two calls order the line ends in opposite directions, so a positive value means p82
        // or p83 is on the side each branch below expects. A value of zero or less selects the
        // collapsed case.
        float leftSign = FloatGeometry.signedLineDistance(p82, p46, p43);
        float rightSign = FloatGeometry.signedLineDistance(p83, p43, p46);

        // The side farther from the axis gets factor 1, and the other side gets a proportional
        // factor. For example, leftSign 80 and rightSign 40 give factors 1 and 0.5, so intensityY
        // 1 moves the right side half as far. A side with a non-positive sign gets factor 0.
        float maxSign = Math.max(leftSign, rightSign);
        float leftIntensityFactor = Math.max(leftSign, 0) / maxSign;
        float rightIntensityFactor = Math.max(rightSign, 0) / maxSign;
        float leftIntensityX = intensityX * leftIntensityFactor;
        float rightIntensityY = intensityY * rightIntensityFactor;

        // when p82 is not on the expected side of the p43-p46 line, the left points collapse onto that line
        PointF leftChinDir;
        PointF leftNormal0d25;
        PointF leftNormal0d5;
        PointF leftNormal0d75;
        PointF leftNormal1p25;
        PointF leftL1;
        PointF leftL2;
        PointF leftL3;
        PointF leftEye0;
        PointF leftEye1;
        PointF leftCheekMid;
        // No point in this branch depends on intensity, so this side does not warp. p82 is
        // replaced by p46, so position 10 of the returned list carries p46.
        if (leftSign <= 0) {
            leftL1 = p43;
            leftNormal0d25 = leftL1;
            p82 = p46;
            leftEye0 = p82;
            leftNormal0d5 = p43_p46_0d333;
            leftL3 = leftNormal0d5;
            leftNormal0d75 = p43_p46_0d666;
            leftEye1 = leftNormal0d75;
            leftChinDir = p46_p43_0d333;
            leftL2 = leftChinDir;
            leftCheekMid = p49;
            leftNormal1p25 = leftCheekMid;
        } else {
            PointF midE8_E13 = p46_p43_0d333;
            PointF leftNoseTip = p78;
            // The distance of landmark 78 from the axis, clamped to 0 when 78 lies on the other
            // side. The right branch uses the opposite sign.
            float normalLength = Math.max(-FloatGeometry.signedLineDistance(leftNoseTip, p43, p46), 0);
            PointF leftDir = FloatGeometry.subtractPoints(midE8_E13, p43);
            // The axis direction is turned perpendicular and normalized, so leftChinDir lies
            // normalLength from the extrapolated axis point.
            leftDir = FloatGeometry.perpendicular(leftDir);
            leftDir = FloatGeometry.normalizePoint(leftDir);
            PointF leftNormal = FloatGeometry.scalePoint(leftDir, normalLength);
            leftChinDir = FloatGeometry.addPoints(midE8_E13, leftNormal);
            // outer points on the line from the offset point towards p82
            leftNormal0d25 = FloatGeometry.lerpPoint(leftChinDir, p82, 0.25f);
            leftNormal0d5 = FloatGeometry.lerpPoint(leftChinDir, p82, 0.5f);
            leftNormal0d75 = FloatGeometry.lerpPoint(leftChinDir, p82, 0.75f);
            // t = 1.25 extrapolates past p82.
            leftNormal1p25 = FloatGeometry.lerpPoint(leftChinDir, p82, 1.25f);

            // leftL2 does not depend on intensity: it sits 32% of the way from the extrapolated
            // axis point to leftChinDir.
            leftL2 = FloatGeometry.lerpPoint(p46_p43_0d333, leftChinDir, 0.32f);
            // These four points are the only ones on this side that move. For leftL1, intensity k
            // from -1 to 1 sets t between 0.46 and 0.22 towards leftNormal0d25, with 0.34 at rest,
            // so a positive k pulls the points towards the axis and a negative k pushes them
            // towards the outer row.
            leftL1 = FloatGeometry.lerpPoint(p43, leftNormal0d25, 0.34f - 0.12f * leftIntensityX);
            leftL3 = FloatGeometry.lerpPoint(p43_p46_0d333, leftNormal0d5, 0.36f - 0.12f * leftIntensityX);
            leftEye1 = FloatGeometry.lerpPoint(p43_p46_0d666, leftNormal0d75, 0.38f - 0.12f * leftIntensityX);
            leftEye0 = FloatGeometry.lerpPoint(p46, p82, 0.38f - 0.12f * leftIntensityX);
            // The midpoint of landmarks 47 and 48, which does not depend on intensity.
            leftCheekMid = FloatGeometry.lerpPoint(p47, p48, 0.5f);
        }

        // when p83 is not on the expected side of the p43-p46 line, the right points collapse onto that line
        PointF rightChinDir;
        PointF rightNormal0d25;
        PointF rightNormal0d5;
        PointF rightNormal0d75;
        PointF rightNormal1p25;
        PointF rightL1;
        PointF rightL2;
        PointF rightL3;
        PointF rightEye0;
        PointF rightEye1;
        PointF rightCheekMid;
        if (rightSign <= 0) {
            rightL1 = p43;
            rightNormal0d25 = rightL1;
            p83 = p46;
            rightEye0 = p83;
            rightNormal0d5 = p43_p46_0d333;
            rightL3 = rightNormal0d5;
            rightNormal0d75 = p43_p46_0d666;
            rightEye1 = rightNormal0d75;
            rightChinDir = p46_p43_0d333;
            rightL2 = rightChinDir;
            rightCheekMid = p49;
            rightNormal1p25 = rightCheekMid;
        } else {
            PointF midE8_E13 = p46_p43_0d333;
            PointF leftNoseTip = p79;
            // Here the signed distance is not negated, and the normal is scaled by -normalLength,
            // so rightChinDir is offset to the opposite side of the axis from leftChinDir.
            float normalLength = Math.max(FloatGeometry.signedLineDistance(leftNoseTip, p43, p46), 0);
            PointF leftDir = FloatGeometry.subtractPoints(midE8_E13, p43);
            leftDir = FloatGeometry.perpendicular(leftDir);
            leftDir = FloatGeometry.normalizePoint(leftDir);
            PointF rightNormal = FloatGeometry.scalePoint(leftDir, -normalLength);
            rightChinDir = FloatGeometry.addPoints(midE8_E13, rightNormal);
            // outer points on the line from the offset point towards p83
            rightNormal0d25 = FloatGeometry.lerpPoint(rightChinDir, p83, 0.25f);
            rightNormal0d5 = FloatGeometry.lerpPoint(rightChinDir, p83, 0.5f);
            rightNormal0d75 = FloatGeometry.lerpPoint(rightChinDir, p83, 0.75f);
            rightNormal1p25 = FloatGeometry.lerpPoint(rightChinDir, p83, 1.25f);

            // Uses the same fractions as the left side, driven by rightIntensityY.
            rightL2 = FloatGeometry.lerpPoint(p46_p43_0d333, rightChinDir, 0.32f);
            rightL1 = FloatGeometry.lerpPoint(p43, rightNormal0d25, 0.34f - 0.12f * rightIntensityY);
            rightL3 = FloatGeometry.lerpPoint(p43_p46_0d333, rightNormal0d5, 0.36f - 0.12f * rightIntensityY);
            rightEye1 = FloatGeometry.lerpPoint(p43_p46_0d666, rightNormal0d75, 0.38f - 0.12f * rightIntensityY);
            rightEye0 = FloatGeometry.lerpPoint(p46, p83, 0.38f - 0.12f * rightIntensityY);
            // The midpoint of landmarks 50 and 51.
            rightCheekMid = FloatGeometry.lerpPoint(p50, p51, 0.5f);
        }

        // This order is the index layout: 0-5 are the axis, 6-11 the left outer row, 12-17 the
        // left inner row, 18-23 the right outer row, 24-29 the right inner row and 30-33 the image
        // corners.
        return Arrays.asList(
                p46_p43_0d333, p43, p43_p46_0d333, p43_p46_0d666, p46, p49,
                leftChinDir, leftNormal0d25, leftNormal0d5, leftNormal0d75, p82, leftNormal1p25,
                leftL2, leftL1, leftL3, leftEye1, leftEye0, leftCheekMid,
                rightChinDir, rightNormal0d25, rightNormal0d5, rightNormal0d75, p83, rightNormal1p25,
                rightL2, rightL1, rightL3, rightEye1, rightEye0, rightCheekMid,
                new PointF(0, 0),
                new PointF(size.getWidth(), 0),
                new PointF(0, size.getHeight()),
                new PointF(size.getWidth(), size.getHeight()));
    }

    public final PointF getPoint(int index) {
        // Point index is read from entries 2*index and 2*index+1. setLandmarks guarantees 106
        // points, which covers every index used here.
        float x = landmarks[index * 2];
        float y = landmarks[index * 2 + 1];
        return new PointF(x, y);
    }

    public boolean isWarping() {
        // Either side away from 0.5 counts as warping.
        return !FloatGeometry.nearlyEqual(strengthX, 0.5f) ||
                !FloatGeometry.nearlyEqual(strengthY, 0.5f);
    }

    public final void initProgram() {
        if (program == null) {
            // Uses the same shader keys as JawContourMesh, with the fragment source compiled as
            // is.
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
     * The first two triangles cover the image with corners 30-33. Then four strips follow: axis
     * 0-5 with left inner 12-17, left inner with left outer 6-11, axis with right inner 24-29, and
     * right inner with right outer 18-23. Each row point pairs with the point at the same position
     * in the next row.
     */
    public static final short[] indices = new short[]{
            30, 31, 32,
            31, 32, 33,

            0, 1, 13,
            0, 13, 12,
            1, 13, 2,
            13, 2, 14,
            2, 14, 3,
            14, 3, 15,
            3, 15, 4,
            15, 4, 16,
            4, 16, 5,
            16, 5, 17,

            12, 6, 13,
            6, 13, 7,
            13, 7, 14,
            7, 14, 8,
            14, 8, 15,
            8, 15, 9,
            15, 9, 16,
            9, 16, 10,
            16, 10, 17,
            10, 17, 11,

            0, 1, 25,
            0, 25, 24,
            1, 25, 2,
            25, 2, 26,
            2, 26, 3,
            26, 3, 27,
            3, 27, 4,
            27, 4, 28,
            4, 28, 5,
            28, 5, 29,

            24, 18, 25,
            18, 25, 19,
            25, 19, 26,
            19, 26, 20,
            26, 20, 27,
            20, 27, 21,
            27, 21, 28,
            21, 28, 22,
            28, 22, 29,
            22, 29, 23,
    };
}
