/*
 * Reshapes legs by deriving 28 floats from six points (two hips, two knees, two ankles) and
 * drawing a full-screen quad that receives them together with a resolution and an intensity. The
 * points come either from a normalized body-landmark array (setFromPoints) or from manual control
 * positions (setFromControl). Both scale the points by width and height, so setSize must be called
 * first. computeLegParams flips y, derives per-leg widths, heights and horizontal extents for the
 * upper and lower leg, and writes them into legParams. drawLegs uploads the current legParams and
 * strength, so it must follow a compute call for new points to show.
 */
package app.filter.bodyshape;

import android.graphics.PointF;
import android.opengl.GLES20;

import app.filter2.ShaderProgram;
import app.gl.GlUtil;

import com.weltetec.xt.view.manual.StraightControlPos;

public class StraightLegShader extends ShaderProgram {

    public int width;
    public int height;

    public int textureMatrixLoc;
    public int vertexMatrixLoc;
    public int positionLoc;
    public int texCoordLoc;

    public int textureLoc;
    public int intensityLoc;
    public int resolutionLoc;
    public int straightLegLoc;

    /**
     * Layout: slots 0 to 13 describe the left leg and 14 to 27 the right. The right side swaps the
     * order of middle width and scale factor (16, 17 against 2, 3) and stores its two top widths
     * negated (20, 27).
     */
    public float[] legParams = new float[28];
    public float strength;

    public StraightLegShader() {
        super("kyzjxfha", "mvoisdng", "shader/body/");
        bindLocations();
    }

    /**
     * Locations come from the linked program built in the superclass; a name the shader does not
     * use gives -1.
     */
    public final void bindLocations() {
        positionLoc = GLES20.glGetAttribLocation(program, "position");
        texCoordLoc = GLES20.glGetAttribLocation(program, "texCoord");
        textureMatrixLoc = GLES20.glGetUniformLocation(program, "textureMatrix");
        vertexMatrixLoc = GLES20.glGetUniformLocation(program, "vertexMatrix");

        textureLoc = GLES20.glGetUniformLocation(program, "inputImageTexture");
        resolutionLoc = GLES20.glGetUniformLocation(program, "resolution");
        straightLegLoc = GLES20.glGetUniformLocation(program, "straight_leg_params");
        intensityLoc = GLES20.glGetUniformLocation(program, "intensity");
    }

    /**
     * The upload uses width and height from setSize and whatever legParams and strength were last
     * set.
     */
    public void drawLegs(final int inputTexId) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexId);
        GLES20.glUniform1i(textureLoc, 0);

        GLES20.glUniformMatrix4fv(textureMatrixLoc, 1, false, GlUtil.identityMatrix, 0);
        GLES20.glUniformMatrix4fv(vertexMatrixLoc, 1, false, GlUtil.identityMatrix, 0);
        GLES20.glUniform2f(resolutionLoc, width, height);
        GLES20.glUniform1f(intensityLoc, strength);
        GLES20.glUniform1fv(straightLegLoc, legParams.length, legParams, 0);

        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 2 * 4, GlUtil.cubeVertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 2 * 4, GlUtil.textureCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * With 17 x,y pairs per body, body 1 point 12 starts at 34 + 24 = 58 and reads slots 58 and
     * 59.
     */
    public PointF pointAt(float[] bodyPoints, int bodyIndex, int pointIndex) {
        // 每个人体 34 个浮点数
        int index = bodyIndex * 34 + pointIndex * 2;
        float x = bodyPoints[index] * width;
        float y = bodyPoints[index + 1] * height;
        return new PointF(x, y);
    }

    public final void computeLegParams(PointF lh, PointF rh, PointF lk, PointF rk, PointF la, PointF ra) {
        // x 方向不变，y 方向取反
        lh = new PointF(lh.x, height - lh.y);
        rh = new PointF(rh.x, height - rh.y);
        lk = new PointF(lk.x, height - lk.y);
        rk = new PointF(rk.x, height - rk.y);
        la = new PointF(la.x, height - la.y);
        ra = new PointF(ra.x, height - ra.y);

        /* left x,y */
        float paramLeftX = lk.x;
        float paramLeftY = lk.y;

        /* left upper leg top width height */
        float paramLeftUpLegTopWidth = Math.max(lh.x - paramLeftX, .0f) * 0.610909f;
        float paramLeftUpLegTopHalfHeight = Math.abs(lh.y - paramLeftY) * 0.5f;
        float paramLeftUpLegTopMinHeight = paramLeftUpLegTopWidth * 3.5f;
        float paramLeftUpLegTopHeight = Math.max(paramLeftUpLegTopHalfHeight, paramLeftUpLegTopMinHeight) * 0.45f * 2f;

        /* left upper leg middle width height */
        float paramLeftUpLegMiddleWidth = Math.abs(rk.x - paramLeftX) / 2f;
        float paramLeftUpLegHeight = Math.max(Math.abs(lh.y - paramLeftY), paramLeftUpLegTopMinHeight);
        float paramLeftUpLegMiddleHeight = paramLeftUpLegHeight * 0.538182f * 2f;

        // left bottom leg top height
        float paramLeftLegBottomHeight = la.y + (la.y - lh.y) * 0.1f;

        // left lower leg top width height
        float paramLeftLowerLegTopWidth = Math.max(lh.x - la.x, .0f) * 0.461818f;
        float paramLeftLowerLegTopHalfHeight = Math.abs(lh.y - paramLeftLegBottomHeight) * 0.5f;
        float paramLeftLowerLegTopMinHeight = paramLeftLowerLegTopWidth * 3.5f;
        float paramLeftLowerLegTopHeight = Math.max(paramLeftLowerLegTopHalfHeight, paramLeftLowerLegTopMinHeight) * 0.45f * 2f;

        // left lower leg middle and bottom width height
        float paramLeftLowerLegMiddleWidth = Math.abs(rk.x - la.x) / 2f;
        // The lower-leg height is 1.218182 times the vertical gap from knee to bottom edge, but
        // never less than 3.5 times the lower top width.
        float paramLeftLowerLegHeight = Math.max(Math.abs(lk.y - paramLeftLegBottomHeight) * 0.609091f * 2f, paramLeftLowerLegTopMinHeight);

        // Both candidate extents reach left of the knee and of the ankle, and the further-left one
        // is shared. Example: knee x 380 minus 90 gives 290, ankle x 370 minus 120 gives 250, so
        // 250 is kept, giving scale factors 130 and 120.
        float paramLeftUpMiddleLegX = paramLeftX - paramLeftUpLegTopHeight;
        float paramLeftLowerMiddleLegX = la.x - paramLeftLowerLegTopHeight;
        paramLeftUpMiddleLegX = Math.min(paramLeftUpMiddleLegX, paramLeftLowerMiddleLegX);

        float leftUpLegScaleFactor2 = paramLeftX - paramLeftUpMiddleLegX;
        float leftLowerLegScaleFactor = la.x - paramLeftUpMiddleLegX;

        // right x,y
        float paramRightX = rk.x;
        float paramRightY = rk.y;

        // right upper leg top width height
        float paramRightUpLegTopWidth = Math.max(paramRightX - rh.x, .0f) * 0.610909f;
        float paramRightUpLegTopHalfHeight = Math.abs(rh.y - paramRightY) * 0.5f;
        float paramRightUpLegTopMinHeight = paramRightUpLegTopWidth * 3.5f;
        float paramRightUpLegTopHeight = Math.max(paramRightUpLegTopHalfHeight, paramRightUpLegTopMinHeight) * 0.45f * 2f;

        // right upper leg middle  width height
        float paramRightUpLegMiddleWidth = Math.abs(lk.x - paramRightX) / 2f;
        float paramRightUpLegHeight = Math.max(Math.abs(rh.y - paramRightY), paramRightUpLegTopMinHeight);
        float paramRightUpLegMiddleHeight = 0.538182f * paramRightUpLegHeight * 2f;

        // right bottom leg top height
        float paramRightLegBottomHeight = ra.y + (ra.y - rh.y) * 0.1f;

        // right lower leg top width height
        float paramRightLowerLegTopWidth = Math.max(ra.x - rh.x, .0f) * 0.461818f;
        float paramRightLowerLegTopHalfHeight = Math.abs(rh.y - paramRightLegBottomHeight) * 0.5f;
        float paramRightLowerLegTopMinHeight = 3.5f * paramRightLowerLegTopWidth;
        float paramRightLowerLegTopHeight = Math.max(paramRightLowerLegTopHalfHeight, paramRightLowerLegTopMinHeight) * 0.45f * 2f;

        // right lower leg middle and bottom width height
        float paramRightLowerLegMiddleWidth = Math.abs(lk.x - ra.x) / 2f;
        float paramRightLowerLegHeight = Math.max(Math.abs(rk.y - paramRightLegBottomHeight) * 0.609091f * 2f, paramRightLowerLegTopMinHeight);
        float paramRightUpMiddleLegX = paramRightUpLegTopHeight + paramRightX;
        float paramRightLowerMiddleLegX = paramRightLowerLegTopHeight + ra.x;
        paramRightUpMiddleLegX = Math.max(paramRightUpMiddleLegX, paramRightLowerMiddleLegX);
        float rightUpLegScaleFactor2 = paramRightUpMiddleLegX - paramRightX;
        float rightLowerLegScaleFactor = paramRightUpMiddleLegX - ra.x;

        // lower bound for both upper leg top widths
        float boneLen = Math.abs(lk.x - rk.x) * 0.1f;

        if (paramLeftUpLegTopWidth < boneLen && paramRightUpLegTopWidth < boneLen) {
            paramLeftUpLegTopWidth = paramRightUpLegTopWidth = boneLen;
        }

        legParams[0] = paramLeftX;
        legParams[1] = paramLeftY;
        legParams[2] = leftUpLegScaleFactor2;
        legParams[3] = paramLeftUpLegMiddleWidth;
        legParams[4] = paramLeftUpLegHeight;
        legParams[5] = paramLeftUpLegMiddleHeight;
        legParams[6] = paramLeftUpLegTopWidth;
        legParams[7] = la.x;
        legParams[8] = paramLeftLegBottomHeight;
        legParams[9] = leftLowerLegScaleFactor;
        legParams[10] = paramLeftLowerLegMiddleWidth;
        legParams[11] = paramLeftLowerLegHeight;
        // Slots 11 and 12 receive the same lower-leg height, as do slots 25 and 26 on the right.
        legParams[12] = paramLeftLowerLegHeight;
        legParams[13] = paramLeftLowerLegTopWidth;
        legParams[14] = paramRightX;
        legParams[15] = paramRightY;
        legParams[16] = paramRightUpLegMiddleWidth;
        legParams[17] = rightUpLegScaleFactor2;
        legParams[18] = paramRightUpLegHeight;
        legParams[19] = paramRightUpLegMiddleHeight;
        legParams[20] = -paramRightUpLegTopWidth;
        legParams[21] = ra.x;
        legParams[22] = paramRightLegBottomHeight;
        legParams[23] = paramRightLowerLegMiddleWidth;
        legParams[24] = rightLowerLegScaleFactor;
        legParams[25] = paramRightLowerLegHeight;
        legParams[26] = paramRightLowerLegHeight;
        legParams[27] = -paramRightLowerLegTopWidth;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The value is stored only and is sent as the intensity uniform at the next drawLegs.
     */
    public void setStrength(float strength) {
        this.strength = strength;
    }

    /**
     * Landmark indices 12, 14 and 16 are used as the left hip, knee and ankle, and 11, 13 and 15
     * as the right.
     */
    public void setFromPoints(float[] bodyPoints, int bodyIndex) {
        PointF leftHip = pointAt(bodyPoints, bodyIndex, 12);
        PointF rightHip = pointAt(bodyPoints, bodyIndex, 11);
        PointF leftKnee = pointAt(bodyPoints, bodyIndex, 14);
        PointF rightKnee = pointAt(bodyPoints, bodyIndex, 13);
        PointF leftAnkle = pointAt(bodyPoints, bodyIndex, 16);
        PointF rightAnkle = pointAt(bodyPoints, bodyIndex, 15);
        computeLegParams(leftHip, rightHip, leftKnee, rightKnee, leftAnkle, rightAnkle);
    }

    /**
     * Control positions are treated as normalized and scaled by the current width and height
     * before the shared computation.
     */
    public void setFromControl(StraightControlPos ctrl) {
        PointF leftHip = new PointF(ctrl.getLeftHip().x * width, ctrl.getLeftHip().y * height);
        PointF rightHip = new PointF(ctrl.getRightHip().x * width, ctrl.getRightHip().y * height);
        PointF leftKnee = new PointF(ctrl.getLeftKnee().x * width, ctrl.getLeftKnee().y * height);
        PointF rightKnee = new PointF(ctrl.getRightKnee().x * width, ctrl.getRightKnee().y * height);
        PointF leftAnkle = new PointF(ctrl.getLeftAnkle().x * width, ctrl.getLeftAnkle().y * height);
        PointF rightAnkle = new PointF(ctrl.getRightAnkle().x * width, ctrl.getRightAnkle().y * height);
        computeLegParams(leftHip, rightHip, leftKnee, rightKnee, leftAnkle, rightAnkle);
    }
}
