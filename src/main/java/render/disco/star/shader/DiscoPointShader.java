/*
 * Draws the star sprite as one GL point per position in place of the base quad draw. setPositions
 * and setBrightnessValues copy arrays into direct float buffers that draw feeds in as per-vertex
 * attributes, so the brightness buffer needs one float for each x, y pair. draw clears the bound
 * target to transparent black, blends the points with GL_ONE and GL_ONE_MINUS_SRC_COLOR, and then
 * restores the blend state.
 */
package render.disco.star.shader;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class DiscoPointShader extends StarShader {

    // 顶点坐标数据，每个顶点 x,y 两个 float
    public FloatBuffer positionBuffer;
    // 顶点亮度数据
    public FloatBuffer brightnessBuffer;
    public float brightness = 0.3f;
    public float angle = 0.0f;
    public float[] brightnessValues = {1f, 1f, 1f, 1f};
    /**
     * Four default corner points, so the buffers hold valid data before renderStars supplies real
     * positions.
     */
    public float[] positions = {
            -1.0f,  1.0f,
            1.0f,  1.0f,
            -1.0f, -1.0f,
            1.0f, -1.0f};

    public int brightnessAttrib = GLES20.glGetAttribLocation(programId, "brightness");
    public int sizeLoc = GLES20.glGetUniformLocation(programId, "u_Size");
    public int scaleLoc = GLES20.glGetUniformLocation(programId, "scale");
    public int angleLoc = GLES20.glGetUniformLocation(programId, "angle");
    public DiscoPointShader() {
        super("tjh_pq_disco_point_vsh.glsl",
                "tjh_pq_disco_point_fsh.glsl");

        // 生成顶点缓冲
        setPositions(positions);
        setBrightnessValues(brightnessValues);
    }

    @Override
    public void setUniforms(int[] textures, int width, int height, float[] params) {
        super.setUniforms(textures, width, height, params);
        brightness = params[0];
        angle = params[1];
        // u_Size gets the target size in pixels, params[0] goes to scale and params[1] to angle,
        // so callers must pass at least two values.
        GLES20.glUniform2f(sizeLoc, (float) width, (float) height);
        GLES20.glUniform1f(scaleLoc, brightness);
        GLES20.glUniform1f(angleLoc, angle);
    }

    @Override
    public void draw(int[] textures, int width, int height, float[] params) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // 启用着色器程序
        GLES20.glUseProgram(programId);
        GLES20.glEnable(GLES20.GL_BLEND);
        // 设置源因子为 GL_ONE（表示源颜色的每个分量都乘以 1）
        // 设置目标因子为 GL_ONE_MINUS_SRC_COLOR（表示目标颜色的每个分量都乘以 1 减去源颜色的对应分量）
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
        // 设置 uniform
        setUniforms(textures, width, height, params);
        // 绑定纹理
        for (int i = 0; i < textures.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            // Samplers are named sTexture for unit 0 and u_Texture plus the index after that,
            // unlike in the base class; a name missing from the program returns -1 and is skipped.
            String texStr = i == 0 ? "sTexture" : "u_Texture" + i;
            int texLoc = GLES20.glGetUniformLocation(programId, texStr);
            if (texLoc >= 0) {
                GLES20.glUniform1i(texLoc, i);
            }
        }
        // 绑定顶点坐标
        GLES20.glEnableVertexAttribArray(posAttrib);
        // 每个顶点2个float，步长为0，顶点数据为positionBuffer
        GLES20.glVertexAttribPointer(posAttrib,  2, GLES20.GL_FLOAT, false, 0, positionBuffer);
        // 绑定顶点亮度
        GLES20.glEnableVertexAttribArray(brightnessAttrib);
        GLES20.glVertexAttribPointer(brightnessAttrib, 1, GLES20.GL_FLOAT, false, 0, brightnessBuffer);
        // 绘制点
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, positions.length / 2);
        // texCoordAttrib is never enabled here; disableAttrib skips any location of -1, which
        // glGetAttribLocation returns for absent names.
        disableAttrib(posAttrib);
        disableAttrib(texCoordAttrib);
        disableAttrib(brightnessAttrib);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // Restores the default blend factors and turns blending off, so later passes draw without
        // blending.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);

        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(0);
    }
    public final void disableAttrib(int attrib) {
        if (attrib >= 0) {
            GLES20.glDisableVertexAttribArray(attrib);
        }
    }

    /**
     * Replaces the buffer on every call, allocating length × 4 bytes; the position is reset to 0
     * so glVertexAttribPointer reads from the first value.
     */
    public void setBrightnessValues(float[] brightnessValues) {
        this.brightnessValues = brightnessValues;
        this.brightnessBuffer = ByteBuffer.allocateDirect(brightnessValues.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(this.brightnessValues);
        this.brightnessBuffer.position(0);
    }

    public void setPositions(float[] positions) {
        this.positions = positions;
        this.positionBuffer = ByteBuffer.allocateDirect(positions.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(this.positions);
        this.positionBuffer.position(0);
    }
}
