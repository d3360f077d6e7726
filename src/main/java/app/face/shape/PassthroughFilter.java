/*
 * Copies one texture into another by drawing it through a shader pair that transforms positions
 * and texture coordinates by two matrices and samples the input without change. Both input and
 * overlay must be set before render. render binds overlay as the output, draws, and unbinds.
 */
package app.face.shape;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public class PassthroughFilter extends GlShaderProgram {

    // fields
    public GlTexture input;

    public GlTexture overlay;

    public PassthroughFilter() {
        super(vsh, fsh, true);
    }

    /**
     * Copies the input texture into the overlay texture.
     */
    public void render(TextureManager textureManager) {
        // render issues no clear of its own, so it does not reset overlay before drawing into it.
        textureManager.bindOutput(overlay);
        GLES20.glUseProgram(this.program);
        bindTexture("inputImageTexture", this.input.getTextureId(), 0);
        super.draw();
        textureManager.unbindFramebuffer();
    }

    /**
     * Positions go through vertexMatrix and texture coordinates through textureMatrix; this class
     * never sets either uniform itself.
     */
    private static final String vsh =
            "precision highp float;\n" +
                    "attribute vec4 position;\n" +
                    "attribute vec2 aTextureCoord;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "uniform mat4 vertexMatrix;\n" +
                    "uniform mat4 textureMatrix;\n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = vertexMatrix * position;\n" +
                    "    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;" + "}";

    private static final String fsh =
            "precision highp float;\n" +
                    "varying vec2 textureCoordinate;" +
                    "uniform sampler2D inputImageTexture;" +
                    "void main()\n" +
                    "{\n" +
                    "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "}";
}
