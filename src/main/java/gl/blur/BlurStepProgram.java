/*
 * Runs one blur draw: the input texture is sampled on unit 0, and a four-vertex strip is drawn
 * into the output texture, which is attached to the framebuffer the caller has bound. Callers set
 * the public fields before each draw. The program object is linked once in the constructor and is
 * kept until release.
 */
package gl.blur;

import static android.opengl.GLES20.*;

import app.gl.GlUtil;
import app.gl.model.GlTexture;

/**
 * 基础模糊程序，执行一遍模糊着色器
 * Basic Blurring Program
 */
public class BlurStepProgram {
    public       int          programId;
    public GlTexture inputTexture;
    public GlTexture outputTexture;
    public       int          radius;
    public       float        stepX;
    public       float        stepY;

    public BlurStepProgram() {
        // Both shader sources are fetched from GlUtil by key and linked here, and programId is the
        // handle every later draw uses.
        this.programId = GlUtil.createProgram(
                GlUtil.getTmpShaderString("ec6231dc27b40c6553ff69414b062b09"),
                GlUtil.getTmpShaderString("0d0fd4c03941766ee9a57175be6ff88b"));
    }

    public void release() {
        glDeleteProgram(this.programId);
        // Zeroing the id leaves no handle to the deleted program.
        this.programId = 0;
    }

    public void draw() {
        int width = outputTexture.getWidth();
        int height = outputTexture.getHeight();
        // The viewport follows the output size, not the input, so each output pixel gets one
        // fragment.
        glViewport(0,
                   0,
                   width,
                   height);

        int outputTarget = outputTexture.getTarget();
        int outputTextureId = outputTexture.getTextureId();
        // Attaches the output as colour attachment 0 of the framebuffer the caller bound, so the
        // draw renders into that texture.
        glFramebufferTexture2D(GL_FRAMEBUFFER,
                               GL_COLOR_ATTACHMENT0,
                               outputTarget,
                               outputTextureId,
                               0);
        //清空缓冲区
        glClearColor(0f, 0f, 0f, 0f);
        glClear(GL_COLOR_BUFFER_BIT);
        glUseProgram(this.programId);

        int positionLocation = glGetAttribLocation(this.programId,
                                                      "position");
        // Each vertex reads two tightly packed floats from GlUtil's shared buffers, and the
        // four-vertex strip at the end consumes them.
        glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 0, GlUtil.cubeVertexBuffer);
        glEnableVertexAttribArray(positionLocation);
        int texCoordLocation = glGetAttribLocation(this.programId,
                                                       "inputTextureCoordinate");
        glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 0, GlUtil.textureCoordBuffer);
        glEnableVertexAttribArray(texCoordLocation);

        int samplerLocation = glGetUniformLocation(this.programId,
                                                         "inputImageTexture");
        // The sampler reads unit 0, which is why GL_TEXTURE0 is made active before the input is
        // bound.
        glUniform1i(samplerLocation, 0);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(inputTexture.getTarget(),
                      inputTexture.getTextureId());
        // These settings go to the texture bound on GL_TEXTURE_2D of unit 0. Linear filtering
        // interpolates at fractional coordinates, and edge clamping makes samples past the border
        // reuse the edge texel instead of wrapping.
        glTexParameteri(GL_TEXTURE_2D,
                        GL_TEXTURE_MIN_FILTER,
                        GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D,
                        GL_TEXTURE_MAG_FILTER,
                        GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D,
                        GL_TEXTURE_WRAP_S,
                        GL_CLAMP_TO_EDGE);
        glTexParameterf(GL_TEXTURE_2D,
                        GL_TEXTURE_WRAP_T,
                        GL_CLAMP_TO_EDGE);


        // Uniform locations are looked up by name on each draw. oneStep carries the UV step per
        // axis, and the caller zeroes one axis per pass.
        glUniform2f(glGetUniformLocation(programId, "oneStep"),
                    stepX,
                    stepY);
        glUniform1i(glGetUniformLocation(programId, "blurRadius"), radius);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }

}
