/*
 * Runs a two-pass blur on a GL texture and returns the texture that holds the result. The no-arg
 * constructor builds a second instance with a different fragment shader in nextPass, plus two
 * framebuffers. blur draws the input through this program into passes[0], then feeds that texture
 * through nextPass into passes[1]. Both passes get the same sigma and a width-and-height uniform.
 * release frees the program, the second pass and both framebuffers.
 */
package app.filter2;

import android.opengl.GLES20;

import app.gl.GlUtil;
import app.gl.TextureFramebuffer;

import java.nio.FloatBuffer;

public class GaussianBlurFilter extends ShaderProgram {
    public TextureFramebuffer[] passes;
    /**
     * Field initializers run after the ShaderProgram constructor returns, so these lookups use the
     * programId it leaves set.
     */
    public int positionLocation = GLES20.glGetAttribLocation(programId, "aPosition");
    public int texCoordLocation = GLES20.glGetAttribLocation(programId, "aTextureCoord");
    public int inputTextureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
    public int sigmaLocation = GLES20.glGetUniformLocation(programId, "sigma");
    /**
     * Holds the last width and height sent as the size uniform; drawPass rebuilds it only when the
     * size changes.
     */
    public FloatBuffer sizeBuffer;
    public int sizeLocation = GLES20.glGetUniformLocation(programId, "size");
    public GaussianBlurFilter nextPass;
    public int viewWidth;
    public int viewHeight;

    public GaussianBlurFilter() {
        this("tfwvzurd");
        // Only this constructor creates nextPass and the framebuffers. An instance built with the
        // one-argument constructor has neither, so blur needs an instance made here.
        this.nextPass = new GaussianBlurFilter("tfwvzurc");
        ensurePasses();
    }

    public GaussianBlurFilter(String fragmentShader) {
        super("tfwvzurb", fragmentShader);
    }

    @Override
    public void release() {
        super.release();
        // The fields are set to null after release, so a second call skips the second pass and the
        // framebuffers.
        GaussianBlurFilter next = this.nextPass;
        if (next != null) {
            next.release();
            this.nextPass = null;
        }
        TextureFramebuffer[] framebuffers = this.passes;
        if (framebuffers != null) {
            for (TextureFramebuffer framebuffer : framebuffers) {
                framebuffer.release();
            }
            this.passes = null;
        }
    }

    public final void ensurePasses() {
        if (this.passes == null) {
            this.passes = new TextureFramebuffer[2];
            this.passes[0] = new TextureFramebuffer();
            this.passes[1] = new TextureFramebuffer();
        }
    }

    /**
     * Draws one full-screen pass of textureId into whatever framebuffer is bound, after setting
     * sigma and the size uniform. viewWidth and viewHeight start at 0, so sizeBuffer is only
     * created once a size other than 0 by 0 is passed.
     */
    public final void drawPass(int textureId, int width, int height, float sigma) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(programId);
        GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 0, GlUtil.cubeVertexBuffer);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, GlUtil.textureCoordBuffer);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        GLES20.glUniform1f(this.sigmaLocation, sigma);
        if (width != this.viewWidth || height != this.viewHeight) {
            this.viewWidth = width;
            this.viewHeight = height;
            this.sizeBuffer = FloatBuffer.wrap(new float[]{(float) width, (float) height});
        }
        // Rewinds the buffer so glUniform2fv reads both floats from the start.
        this.sizeBuffer.position(0);
        GLES20.glUniform2fv(this.sizeLocation, 1, this.sizeBuffer);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(this.inputTextureLocation, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Each framebuffer is set up at the call's size before it is drawn into. restoreFramebuffer
     * runs before its texture is read, so the second pass samples the finished first result. The
     * returned id comes from passes[1], which the next blur call draws into again.
     */
    public int blur(int textureId, int width, int height, float sigma) {
        this.passes[0].setup(width, height);
        GLES20.glViewport(0, 0, width, height);
        drawPass(textureId, width, height, sigma);
        this.passes[0].restoreFramebuffer();
        int firstPassTexture = this.passes[0].getTextureId();
        this.passes[1].setup(width, height);
        GLES20.glViewport(0, 0, width, height);
        this.nextPass.drawPass(firstPassTexture, width, height, sigma);
        this.passes[1].restoreFramebuffer();
        return this.passes[1].getTextureId();
    }
}
