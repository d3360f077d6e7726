/*
 * Copies a texture into a framebuffer this filter owns, stretching the full-screen quad past the
 * clip edges so the frame fills the target without distortion and the overflow is cropped.
 * renderAspectFit first rewrites the quad through updateAspectFitCoords, then creates the
 * framebuffer on first use, draws between its setup and restoreFramebuffer, and returns its
 * texture id. The framebuffer is kept across calls until release frees it along with the program.
 */
package app.sticker.face2;

import android.opengl.GLES20;

import app.gl.TextureFramebuffer;

public class AspectFitFilter extends ShaderProgram {
    public TextureFramebuffer frameBuffer;

    /**
     * The fragment shader only samples inputImageTexture, so the cropping comes entirely from the
     * vertex quad set in updateAspectFitCoords.
     */
    public AspectFitFilter() {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "attribute vec4 inputTextureCoordinate2;\n" +
                "\n" +
                "varying vec2 textureCoordinate;\n" +
                "\n" +
                "\n" +
                "varying vec2 textureCoordinate2;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                "}", "precision highp float;\n" +
                "\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "\n" +
                "\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "\n" +
                "    gl_FragColor = base;\n" +
                "}", true);
    }

    public int renderAspectFit(int textureId, int frameWidth, int frameHeight, int fboWidth, int fboHeight) {
        updateAspectFitCoords(frameWidth, frameHeight, fboWidth, fboHeight);
        // Created lazily and then reused, so every call draws into the same framebuffer object,
        // set up for the requested size each time.
        if (this.frameBuffer == null) {
            this.frameBuffer = new TextureFramebuffer();
        }
        this.frameBuffer.setup(fboWidth, fboHeight);
        GLES20.glViewport(0, 0, fboWidth, fboHeight);
        GLES20.glUseProgram(programId);
        bindTexture("inputImageTexture", textureId, 0);
        super.draw();
        this.frameBuffer.restoreFramebuffer();
        return this.frameBuffer.getTextureId();
    }

    // Scales the quad so the frame keeps its aspect ratio and covers the whole target.
    public void updateAspectFitCoords(int frameWidth, int frameHeight, int fboWidth, int fboHeight) {
        float aspect = (float) frameWidth / frameHeight;
        float width = fboWidth;
        float height = fboHeight;
        int scaledWidth;
        int scaledHeight;
        // Example: a 1920x1080 frame into a 1080x1080 target gives aspect 1.78 against 1.0, so
        // scaledWidth becomes 1920 and scaledHeight stays 1080; a narrower frame takes the other
        // branch and grows the height instead.
        if (aspect >= width / height) {
            scaledWidth = (int) (aspect * height);
            scaledHeight = fboHeight;
        } else {
            scaledHeight = (int) (width / aspect);
            scaledWidth = fboWidth;
        }
        // Overflow is half the excess size in clip units: with the numbers above (1920 - 1080) / 2
        // / 540 = 0.78, so the quad spans x from -1.78 to 1.78 while y stays -1 to 1.
        float overflowX = (scaledWidth - fboWidth) / 2.0f / (width / 2.0f);
        float left = -1.0f - overflowX;
        float overflowY = (scaledHeight - fboHeight) / 2.0f / (height / 2.0f);
        float bottom = -1.0f - overflowY;
        float right = overflowX + 1.0f;
        float top = overflowY + 1.0f;
        // The order top-left, top-right, bottom-right, bottom-left matches the default quad in
        // ShaderProgram, so the texture coordinates still line up.
        setVertexCoords(new float[]{left, top, right, top, right, bottom, left, bottom});
    }

    @Override
    public void release() {
        // Nulling the field lets a later renderAspectFit build a fresh framebuffer.
        TextureFramebuffer textureFramebuffer = this.frameBuffer;
        if (textureFramebuffer != null) {
            textureFramebuffer.release();
            this.frameBuffer = null;
        }
        super.release();
    }
}
