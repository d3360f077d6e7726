/*
 * Turns one person's pose keypoints into a single vertical clip value and draws a texture through
 * a shader that receives it as the uniform clipY. The constructor loads both shader sources and
 * resolves locations. updateRatio or computeClipRatio then sets ratio from the points and a
 * progress value. draw uploads ratio and renders one four-vertex strip to the current target, and
 * release deletes the program.
 */
package app.filter.bodyshape;

import static android.opengl.GLES20.*;

import android.graphics.PointF;
import android.util.Log;
import app.gl.GlUtil;

public class PoseClipFilter {
    /**
     * Clip value uploaded as clipY on every draw; starts at 1 until updateRatio changes it.
     */
    public float ratio = 1;
    public int positionLocation;
    public int program;
    public int texCoordLocation;
    public int textureLocation;
    public int clipYLocation;

    public PoseClipFilter() {
        String vertexShader = GlUtil.getShaderString("tmp/f390d1415c13c0686a97956a71012341");
        String fragmentShader = GlUtil.getShaderString("tmp/e5e4bd5227dd0e9515d2e77e806f8525");
        initProgram(vertexShader, fragmentShader);
    }

    /**
     *
     * @param points points array from pose algorithm
     * @param index person index, values from 0 to n
     * @param w frame width
     * @param h frame height
     * @param progress 0.0 to 1.0
     */
    public static float computeClipRatio(float[] points, int index, int w, int h, float progress) {
        // Progress at or above 1 skips the pose math and returns 1 outright.
        if (progress >= 1f) {
            return 1f;
        } else {
            // Keypoints 5, 6, 11, 12, 13 and 14 of the chosen person; their y values are
            // multiplied by h below, so they are read as fractions of frame height.
            PointF rShoulder = pointAt(points, index, 5);
            PointF lShoulder = pointAt(points, index, 6);
            PointF rHip = pointAt(points, index, 11);
            PointF lHip = pointAt(points, index, 12);
            PointF rKnee = pointAt(points, index, 13);
            PointF lKnee = pointAt(points, index, 14);

            // Span from the higher shoulder to the lower hip in pixels, e.g. shoulders at 0.2,
            // hips at 0.5 and h = 1000 give 300.
            float clippedHeight = (Math.max(rHip.y, lHip.y) - Math.min(rShoulder.y, lShoulder.y)) * h;
            PointF foot = new PointF();
            foot.x = (rKnee.x + lKnee.x) / 2f;
            // foot.y stays in the points' own units, not pixels: hips at 0.5 and knees at 0.7 give
            // 0.5 * 0.7 + 0.7 * 0.3 = 0.56.
            foot.y = Math.min(rHip.y, lHip.y) * 0.7f + Math.max(rKnee.y, lKnee.y) * 0.3f;

            float headPaddingPixel = clippedHeight * 0.4f;
            float footPaddingPixel = clippedHeight * 1.2f;
            float fullHeightPixel = headPaddingPixel + footPaddingPixel;

            // offset climbs from -fullHeightPixel at progress 0 toward 0 as progress nears 1; with
            // a span of 300 the full height is 120 + 360 = 480, so progress 0.5 gives -240.
            float offset = progress * fullHeightPixel - fullHeightPixel;
            float footPadding;
            // With the numbers above, 0.56 + 360 < 1000, so footPadding = -240 + 1000 = 760 and
            // the method returns 1 - 0.76 = 0.24; progress 0 gives 0.48.
            if (foot.y + footPaddingPixel < h) {
                footPadding = offset + h;
            } else {
                // Reached when foot.y plus footPaddingPixel is at least h, e.g. span 900 and h
                // 1000 give paddings 360 and 1080 and offset -720 at progress 0.5, so headPadding
                // 468, factor 1080 / 252 ≈ 4.29, top ≈ -359.44, footPadding ≈ 233.2 + 108.56 ≈
                // 341.8 and a result near 0.658.
                float headPadding = headPaddingPixel + offset * -0.15f;
                float factor = footPaddingPixel / (offset * 1.15f + footPaddingPixel);
                float top = foot.y - headPaddingPixel;
                footPadding = (h - (headPaddingPixel + top)) / factor + (top + headPadding);
            }

            return 1f - footPadding / h;
        }
    }

    /**
     * Person 1, keypoint 5 reads points[44] and points[45]; an array too short for that person
     * throws ArrayIndexOutOfBoundsException.
     */
    public static PointF pointAt(float[] points, int index, int keypoint) {
        // 17 keypoints of (x, y) per person
        int i = index * 34 + keypoint * 2;
        return new PointF(points[i], points[i + 1]);
    }

    public void draw(int textureId) {
        // Clears the target to transparent black first, so only what this draw writes remains.
        glClearColor(0f, 0f, 0f, 0f);
        glClear(GL_COLOR_BUFFER_BIT);
        glUseProgram(program);

        glUniform1f(clipYLocation, ratio);

        // texture
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureId);
        glUniform1i(textureLocation, 0);

        // attributes
        glEnableVertexAttribArray(positionLocation);
        // Two floats per vertex with an 8-byte stride, taken from the shared buffers in GlUtil.
        glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 8, GlUtil.cubeVertexBuffer);
        glEnableVertexAttribArray(texCoordLocation);
        glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 8, GlUtil.textureCoordBuffer);

        // draw
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

        // Disables and unbinds what this draw set up, so the next GL user starts from unbound
        // state.
        glDisableVertexAttribArray(positionLocation);
        glDisableVertexAttribArray(texCoordLocation);
        glBindTexture(GL_TEXTURE_2D, 0);
        glUseProgram(0);

        // Logs one pending error code as a number; nothing is thrown.
        int error = glGetError();
        if (error != GL_NO_ERROR) {
            String errorMessage = "" + error;
            Log.e(PoseClipFilter.class.getSimpleName(), errorMessage);
        }
    }

    /**
     * Links through GlUtil, then looks up each location by name; a name the shaders lack yields
     * -1, and GL ignores uniform uploads to location -1.
     */
    public final void initProgram(String vs, String fs) {
        program = GlUtil.createProgram(vs, fs);
        positionLocation = glGetAttribLocation(program, "position");
        texCoordLocation = glGetAttribLocation(program, "texCoord");
        textureLocation = glGetUniformLocation(program, "inputImageTexture");
        clipYLocation = glGetUniformLocation(program, "clipY");
    }

    public void release() {
        // -1 marks a released program, so a second call does nothing.
        if (program != -1) {
            glDeleteProgram(program);
            program = -1;
        }
    }

    /**
     * Stores the result for the next draw.
     */
    public void updateRatio(float[] landmarks, int person, int width, int height, float progress) {
        ratio = computeClipRatio(landmarks, person, width, height, progress);
    }
}
