/*
 * Draws the output of the radius tensor pass through the s_tangent fragment shader into the bound
 * framebuffer. AntiAliasPipeline.tangent writes the result to slot 0, and EdgeSmoothFilter then
 * reads it as its second texture.
 */
package d.j.b.e0.k.antialias;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class TangentFilter extends GlShaderProgram {

    public TangentFilter() {
        super(vsh, GlShaderProgram.resolveShaderPath("shader/antialias/", "s_tangent_fs.glsl"), true);
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * Unlike the other antialias passes, this one uploads no size uniform, so the shader gets only
     * the texture on unit 0.
     */
    public void render(int texture) {
        GLES20.glUseProgram(this.program);
        bindTexture("inputImageTexture", texture, 0);
        super.draw();
    }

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
}
