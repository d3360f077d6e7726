/*
 * Computes the same pose-driven clip as PoseClipFilter but stores the complementary value, and
 * draws with its own fragment shader that receives 1 - ratio as clipY. updateRatio recomputes
 * ratio from one person's points and a progress value. draw uploads it and renders one four-vertex
 * strip, and release deletes the program. The vertex shader path matches PoseClipFilter's.
 */
package app.filter.bodyshape;

import static android.opengl.GLES20.*;

import android.graphics.PointF;
import android.util.Log;
import app.gl.GlUtil;

public class PoseInverseClipFilter {
    public int program;
    public int positionLocation;
    public int texCoordLocation;
    public int textureLocation;

    public int clipYLocation;
    /**
     * Starts at 1, so clipY is 0 until updateRatio runs.
     */
    public float ratio = 1;

    public PoseInverseClipFilter() {
        String vertexShader = GlUtil.getShaderString("tmp/f390d1415c13c0686a97956a71012341");
        String fragmentShader = GlUtil.getShaderString("tmp/90d95ae545a08e6eb14f2db69acef159");

        initProgram(vertexShader, fragmentShader);
    }

    public void draw(int textureId) {
        glClearColor(0f, 0f, 0f, 0f);
        glClear(GL_COLOR_BUFFER_BIT);
        glUseProgram(program);

        // Subtracting here undoes the complement stored by updateRatio: below full progress clipY
        // equals 1 - footPadding / h, the same value PoseClipFilter uploads. At progress 1 or more
        // ratio is 1 and clipY is 0, where PoseClipFilter sends 1.
        glUniform1f(clipYLocation, 1 - ratio);

        // texture
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureId);
        glUniform1i(textureLocation, 0);

        // attributes
        glEnableVertexAttribArray(positionLocation);
        // Two floats per vertex, 8-byte stride, from GlUtil's shared buffers.
        glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 8, GlUtil.cubeVertexBuffer);
        glEnableVertexAttribArray(texCoordLocation);
        glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 8, GlUtil.textureCoordBuffer);

        // draw
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

        glDisableVertexAttribArray(positionLocation);
        glDisableVertexAttribArray(texCoordLocation);
        glBindTexture(GL_TEXTURE_2D, 0);
        glUseProgram(0);

        // Logs a pending GL error code without throwing.
        int error = glGetError();
        if (error != GL_NO_ERROR) {
            String errorMessage = "" + error;
            Log.e(PoseInverseClipFilter.class.getSimpleName(), errorMessage);
        }
    }

    /**
     * Same layout as PoseClipFilter.pointAt, 34 floats per person and two per keypoint: person 0,
     * keypoint 11 reads points[22] and points[23].
     */
    public final PointF pointAt(float[] points, int index, int keypoint) {
        // 17 keypoints of (x, y) per person
        int i = index * 34 + keypoint * 2;
        return new PointF(points[i], points[i + 1]);
    }

    /**
     * Resolves locations by name after linking; names absent from the shaders give -1.
     */
    public final void initProgram(String vs, String fs) {
        program = GlUtil.createProgram(vs, fs);
        positionLocation = glGetAttribLocation(program, "position");
        texCoordLocation = glGetAttribLocation(program, "texCoord");
        textureLocation = glGetUniformLocation(program, "inputImageTexture");
        clipYLocation = glGetUniformLocation(program, "clipY");
    }

    public void release() {
        // The -1 guard keeps a repeated release from deleting twice.
        if (program != -1) {
            glDeleteProgram(program);
            program = -1;
        }
    }

    public void updateRatio(float[] points, int index, int w, int h, float progress) {
        /*
         * @param points points array from pose algorithm
         * @param index person index, values from 0 to n
         * @param w frame width
         * @param h frame height
         * @param progress 0.0 to 1.0
         */

        if (progress >= 1f) {
            // At full progress the value is set straight to 1.
            ratio = 1f;
        } else {
            PointF rShoulder = pointAt(points, index, 5);
            PointF lShoulder = pointAt(points, index, 6);
            PointF rHip = pointAt(points, index, 11);
            PointF lHip = pointAt(points, index, 12);
            PointF rKnee = pointAt(points, index, 13);
            PointF lKnee = pointAt(points, index, 14);

            // Shoulder-to-hip span in pixels, e.g. (0.5 - 0.2) * 1000 = 300.
            float clippedHeight = (Math.max(rHip.y, lHip.y) - Math.min(rShoulder.y, lShoulder.y)) * h;
            PointF foot = new PointF();
            foot.x = (rKnee.x + lKnee.x) / 2f;
            foot.y = Math.min(rHip.y, lHip.y) * 0.7f + Math.max(rKnee.y, lKnee.y) * 0.3f;

            float headPaddingPixel = clippedHeight * 0.4f;
            float footPaddingPixel = clippedHeight * 1.2f;
            float fullHeightPixel = headPaddingPixel + footPaddingPixel;

            float offset = progress * fullHeightPixel - fullHeightPixel;
            float footPadding;
            // With that span, h = 1000 and progress 0.5, the paddings are 120 and 360 and offset
            // is -240; foot.y is in point units, so this branch is taken and footPadding is 760.
            if (foot.y + footPaddingPixel < h) {
                footPadding = offset + h;
            } else {
                float headPadding = headPaddingPixel + offset * -0.15f;
                float factor = footPaddingPixel / (offset * 1.15f + footPaddingPixel);
                float top = foot.y - headPaddingPixel;
                footPadding = (h - (headPaddingPixel + top)) / factor + (top + headPadding);
            }

            // Stored without subtracting from 1, e.g. 760 / 1000 = 0.76, so draw sends 0.24.
            ratio = footPadding / h;
        }
    }
}
