/*
 * Runs one weighted blur draw through a shader program linked once in the constructor. It renders
 * a four-vertex strip into outputTexture, attached to the framebuffer the caller has bound, and
 * samples inputTexture on unit 0. The step, radius and weights fields are sent as uniforms.
 * GaussianBlurFilter sets these fields and calls draw twice per apply, once per axis.
 */
package gl.blur;

import android.opengl.GLES30;

import app.gl.GlUtil;
import app.gl.model.GlTexture;

/**
 * 加权模糊程序，按weights中的权重执行一遍模糊着色器
 * Weighted Blurring Program
 */
public class WeightedBlurProgram {
    public GlTexture inputTexture;
    public GlTexture outputTexture;
    public int radius;
    public float[] weights;
    public float stepX;
    public float stepY;
    public int programId;




    public WeightedBlurProgram() {
        this.programId = GlUtil.createProgram(
                GlUtil.getTmpShaderString("f06e30e8139e3b4b2959adb69515eb83"),
                GlUtil.getTmpShaderString("2a7978b7adf720c96777271a5e753aba"));
    }

    public void release() {
        GLES30.glDeleteProgram(this.programId);
        // Zeroing the id leaves no handle to the deleted program.
        this.programId = 0;
    }

    public void draw() {
        int width = outputTexture.getWidth();
        int height = outputTexture.getHeight();
        // The viewport follows the output size, so each output pixel gets one fragment.
        GLES30.glViewport(0,
                   0,
                   width,
                   height);

        int outputTarget = outputTexture.getTarget();
        int outputTextureId = outputTexture.getTextureId();
        // Attaches the output as colour attachment 0 of the framebuffer the caller bound, so the
        // draw lands in that texture.
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER,
                               GLES30.GL_COLOR_ATTACHMENT0,
                               outputTarget,
                               outputTextureId,
                               0);
        //清空缓冲区
        GLES30.glClearColor(0f, 0f, 0f, 0f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

        GLES30.glUseProgram(this.programId);
        int positionLocation = GLES30.glGetAttribLocation(this.programId,
                                                      "position");
        // Both attributes read two tightly packed floats per vertex from GlUtil's shared buffers.
        GLES30.glVertexAttribPointer(positionLocation, 2, GLES30.GL_FLOAT, false, 0, GlUtil.cubeVertexBuffer);
        GLES30.glEnableVertexAttribArray(positionLocation);

        int texCoordLocation = GLES30.glGetAttribLocation(this.programId,
                                                       "inputTextureCoordinate");
        GLES30.glVertexAttribPointer(texCoordLocation, 2, GLES30.GL_FLOAT, false, 0, GlUtil.textureCoordBuffer);
        GLES30.glEnableVertexAttribArray(texCoordLocation);

        int samplerLocation = GLES30.glGetUniformLocation(this.programId,
                                                         "inputImageTexture");
        // The sampler reads unit 0, which is why GL_TEXTURE0 is made active before the input is
        // bound.
        GLES30.glUniform1i(samplerLocation, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(inputTexture.getTarget(),
                      inputTexture.getTextureId());

        // These go to the GL_TEXTURE_2D binding of unit 0. Linear filtering interpolates at
        // fractional coordinates, and clamping reuses edge texels instead of wrapping.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,
                        GLES30.GL_TEXTURE_MIN_FILTER,
                        GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,
                        GLES30.GL_TEXTURE_MAG_FILTER,
                        GLES30.GL_LINEAR);
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D,
                        GLES30.GL_TEXTURE_WRAP_S,
                        GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D,
                        GLES30.GL_TEXTURE_WRAP_T,
                        GLES30.GL_CLAMP_TO_EDGE);


        // Uniform locations are looked up by name on each draw, and the caller zeroes one axis of
        // oneStep per pass.
        GLES30.glUniform2f(GLES30.glGetUniformLocation(programId, "oneStep"),
                    stepX,
                    stepY);
        GLES30.glUniform1i(GLES30.glGetUniformLocation(programId, "blurRadius"), radius);
        // The count is taken from GaussianBlurFilter.kernelWeights, so 33 floats are uploaded from
        // offset 0 and weights must hold at least that many. Entries past radius are uploaded as
        // well.
        GLES30.glUniform1fv(GLES30.glGetUniformLocation(programId, "weights"), GaussianBlurFilter.kernelWeights.length, weights, 0);
        // Four vertices as a triangle strip cover the quad given by GlUtil's buffers.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
    }

}
