/*
 * Wraps the anti-alias box fragment shader from the shader/antialias folder in a program that
 * draws a texture into whatever framebuffer is currently bound, passing a size uniform.
 * AntiAliasPipeline runs it as the final pass of smooth, at twice the working size.
 */
package d.j.b.e0.k.antialias;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class AntiAliasBoxFilter extends GlShaderProgram {

    public AntiAliasBoxFilter() {
        super(vsh, GlShaderProgram.resolveShaderPath("shader/antialias/", "anti_alis_box_filter_fs.glsl"), true);
    }

    @Override
    public void release() {
        super.release();
    }

    public void render(int texture, int width, int height) {
        GLES20.glUseProgram(this.program);
        bindTexture("inputImageTexture", texture, 0);
        // size is the width and height the caller passes in; smooth passes doubled values here.
        setUniform("size", "2f", new float[]{(float) width, (float) height});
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
