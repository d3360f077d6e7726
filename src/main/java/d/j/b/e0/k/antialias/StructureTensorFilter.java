/*
 * Draws a texture through the structure tensor fragment shader into the bound framebuffer, setting
 * only the size uniform. It is the first of the two tensor passes in
 * AntiAliasPipeline.structureTensor, and its output in slot 0 becomes the radius pass's input.
 */
package d.j.b.e0.k.antialias;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class StructureTensorFilter extends GlShaderProgram {

    public StructureTensorFilter() {
        super(vsh, GlShaderProgram.resolveShaderPath("shader/antialias/", "structure_tensor_fs.glsl"), true);
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * This class sets no radius; RadiusStructureTensorFilter, a separate program built from the
     * same shader file, is the one that sets it.
     */
    public void render(int texture, int width, int height) {
        GLES20.glUseProgram(this.program);
        bindTexture("inputImageTexture", texture, 0);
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
