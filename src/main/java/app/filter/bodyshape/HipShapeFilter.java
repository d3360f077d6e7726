/*
 * Turns body keypoints into per-person ellipse parameters and draws the input texture through a
 * shader that reads them as arrays. setup stores the pose and view size, then fills hipParams for
 * each person. The scale arrays are set separately, and draw uploads all three arrays with the
 * person count. Arrays hold at most five people, so person indices must stay within 0 to 4.
 */
package app.filter.bodyshape;

import android.graphics.PointF;
import android.opengl.GLES20;

import app.face.contour.FloatGeometry;
import app.gl.GlUtil;
import app.gl.model.ShaderProgram;
import app.pose.BodyKeypoints;

import java.util.Arrays;

public class HipShapeFilter {

    private static final String VERTEX_SHADER_ASSETS_NAME = "257601bd86c57707cece17c4fa787061";
    private static final String FRAGMENT_SHADER_ASSETS_NAME = "fc188e5ecb2145a8115c8c4cbb7620ab";
    public final ShaderProgram program = new ShaderProgram(
            GlUtil.getTmpShaderString(VERTEX_SHADER_ASSETS_NAME),
            GlUtil.getTmpShaderString(FRAGMENT_SHADER_ASSETS_NAME)
    );
    public BodyKeypoints pose;

    public int viewWidth;

    public int viewHeight;

    /**
     * Five floats per person for up to five people: center x, center y, width, height and angle.
     */
    public final float[] hipParams = new float[25];

    public final float[] hip1Scale = new float[5];
    /**
     * Two values per person, x then y.
     */
    public final float[] hip2Scale = new float[10];

    public void release() {
        program.destroy();
    }

    /**
     * Multiplies the point pose.getPoint returns in place, turning fractions into view pixels, so
     * setup must run before this.
     */
    public final PointF getScaledPoint(int person, int index) {
        PointF point = pose.getPoint(person, index);
        point.x *= viewWidth;
        point.y *= viewHeight;
        return point;
    }

    public void draw(int textureId) {
        program.use();
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        program.setTexture("inputImageTexture", 0, textureId);

        program.setUniform2f("resolution", viewWidth, viewHeight);
        // bodyCount tells the shader how many entries in the arrays are valid.
        program.setUniform1i("bodyCount", pose.pointCount);

        program.setUniform1fv("hip_params", hipParams);
        program.setUniform1fv("hip1_scale", hip1Scale);
        program.setUniform1fv("hip2_scale", hip2Scale);

        int glAttribPosition = program.getAttribLocation("position");
        int glUniformTexture = program.getAttribLocation("inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(glAttribPosition);
        GLES20.glEnableVertexAttribArray(glUniformTexture);
        GLES20.glVertexAttribPointer(glAttribPosition, 2, GLES20.GL_FLOAT, false, 8, GlUtil.cubeVertexBuffer);
        GLES20.glVertexAttribPointer(glUniformTexture, 2, GLES20.GL_FLOAT, false, 8, GlUtil.textureCoordBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(glAttribPosition);
        GLES20.glDisableVertexAttribArray(glUniformTexture);
    }

    /**
     * Example: keypoint 12 at (100,400) and keypoint 11 at (300,400) give a midpoint of (200,400),
     * hipDistance 200, width 780, height 580 and theta 0.
     */
    public final void computeHipParams(int person) {
        PointF left_hip = getScaledPoint(person, 12);
        PointF bottom_sternum = getScaledPoint(person, 11);
        PointF midpoint = FloatGeometry.lerpPoint(left_hip, bottom_sternum, 0.5f);

        PointF perp_vec_between_sternum_and_hip = FloatGeometry.subtractPoints(bottom_sternum, left_hip);
        // The center is moved off the midpoint along the perpendicular by 0.382 of the segment
        // length.
        PointF tangent_vec_between_sternum_and_hip = FloatGeometry.perpendicular(perp_vec_between_sternum_and_hip);
        PointF center_crotch = FloatGeometry.addPoints(
                midpoint,
                FloatGeometry.scalePoint(tangent_vec_between_sternum_and_hip, -0.382f)
        );

        // Only the horizontal gap is used, so a vertical segment yields zero width and height.
        float hipDistance = Math.abs(bottom_sternum.x - left_hip.x);

        float theta = (float) Math.atan2(bottom_sternum.y - left_hip.y, bottom_sternum.x - left_hip.x);

        // Five values per person: center x, center y, width, height, angle.
        hipParams[person * 5] = center_crotch.x;
        hipParams[person * 5 + 1] = center_crotch.y;
        hipParams[person * 5 + 2] = hipDistance * 3.9f;
        hipParams[person * 5 + 3] = hipDistance * 2.9f;
        hipParams[person * 5 + 4] = theta;
    }

    public void setup(BodyKeypoints pose, int viewWidth, int viewHeight) {
        this.pose = pose;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        // A pose with more than five people would index past hipParams and throw.
        for (int i = 0; i < pose.pointCount; i++) {
            this.computeHipParams(i);
        }
    }

    /**
     * Zero scales are restored for every person; the hip parameters are kept.
     */
    public void resetScales() {
        Arrays.fill(hip1Scale, 0);
        Arrays.fill(hip2Scale, 0);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for a person index of 5 or more.
     */
    public void setHip1Scale(float scale, int person) {
        hip1Scale[person] = scale;
    }

    public void setHip2Scale(float x, float y, int person) {
        hip2Scale[person * 2] = x;
        hip2Scale[person * 2 + 1] = y;
    }
}
