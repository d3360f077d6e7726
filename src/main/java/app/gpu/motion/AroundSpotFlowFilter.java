/*
 * Draws a texture as a cloud of GL points, where the other filters draw a fullscreen quad.
 * renderPoints clears the current target to transparent and binds the texture and point size. It
 * feeds the caller's xyz array from client memory, draws one point per vertex, then resets the
 * attribute, texture and program state.
 */
package app.gpu.motion;

import android.opengl.GLES20;

import app.gl.GlUtil;
import app.sticker.face2.ShaderProgram;

public class AroundSpotFlowFilter extends ShaderProgram {

    public AroundSpotFlowFilter() {
        super(ShaderProgram.getShaderPath("shader/effect/motion/", "around_spot_flow_vs.glsl"),
                ShaderProgram.getShaderPath("shader/effect/motion/", "around_spot_flow_fs.glsl"), true);
    }

    public void renderPoints(int textureId, float pSize, float[] vertexs) {
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(programId);
        bindTexture("inputImageTexture", textureId, 0);

        setUniform("pSize", "1f", pSize);

        int positionHandler = GLES20.glGetAttribLocation(programId, "position");
        // A stride of 12 is three 4-byte floats, so the array must hold x, y, z triples.
        GLES20.glVertexAttribPointer(positionHandler, 3,  GLES20.GL_FLOAT, false,
                12, GlUtil.toFloatBuffer(vertexs));
        GLES20.glEnableVertexAttribArray(positionHandler);

        // Integer division drops a trailing partial triple, so 10 floats draw 3 points.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0,  vertexs.length/3);

        GLES20.glDisableVertexAttribArray(positionHandler);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }


}
