/*
 * Runs the same structure tensor fragment shader file as StructureTensorFilter but also uploads a
 * radius uniform. AntiAliasPipeline.structureTensor feeds it the first tensor pass's output from
 * slot 0 and writes the result to slot 1. When the call comes through smooth, the radius is above
 * 1.
 */
package d.j.b.e0.k.antialias;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class RadiusStructureTensorFilter extends GlShaderProgram {

    public RadiusStructureTensorFilter() {
        super(vsh, GlShaderProgram.resolveShaderPath("shader/antialias/", "structure_tensor_fs.glsl"), true);
    }

    @Override
    public void release() {
        super.release();
    }

    public void renderWithRadius(int texture, int width, int height, float radius) {
        GLES20.glUseProgram(this.program);
        bindTexture("inputImageTexture", texture, 0);
        setUniform("size", "2f", new float[]{(float) width, (float) height});
        // The radius is uploaded as given, with no clamping or checks.
        setUniform("radius", "1f", radius);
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
