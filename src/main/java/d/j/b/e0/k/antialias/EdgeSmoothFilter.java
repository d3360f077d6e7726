/*
 * Combines two textures in one draw: the image on unit 0 and the tangent pass output on unit 1,
 * both read by the edge smooth fragment shader with size as a uniform.
 * AntiAliasPipeline.edgeSmooth supplies the second texture from TangentFilter and draws the result
 * into slot 1.
 */
package d.j.b.e0.k.antialias;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class EdgeSmoothFilter extends GlShaderProgram {

    public EdgeSmoothFilter() {
        super(vsh, GlShaderProgram.resolveShaderPath("shader/antialias/", "edge_smooth_filter_fs.glsl"), true);
    }

    @Override
    public void release() {
        super.release();
    }

    public void renderPair(int texture, int texture2, int width, int height) {
        GLES20.glUseProgram(this.program);
        bindTexture("inputImageTexture", texture, 0);
        // Unit 1 keeps the second texture from replacing the image bound to unit 0; the shader
        // reads it as inputImageTexture2.
        bindTexture("inputImageTexture2", texture2, 1);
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
