package app.beauty.pass;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import app.gl.model.Framebuffer;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;
import gl.mesh.MeshBuffers;

/**
 * Draws the 3D head (meshBuffers: position, texture coordinate and normal at locations 0, 1, 2)
 * posed by viewMatrix and projected by projMatrix into outputTexture, its normals as colours
 * (n * 0.5 + 0.5) on a clear background.
 */
public class FaceMeshRenderer {
    public static final String VERTEX_SHADER = "#version 300 es\n"
            + "layout(location = 0) in vec3 position;\n"
            + "layout(location = 2) in vec3 normal;\n"
            + "uniform mat4 mvp;\n"
            + "uniform mat4 view;\n"
            + "out vec3 vNormal;\n"
            + "void main() {\n"
            + "    gl_Position = mvp * vec4(position, 1.0);\n"
            + "    vNormal = normalize(mat3(view) * normal);\n"
            + "}";
    public static final String FRAGMENT_SHADER = "#version 300 es\n"
            + "precision mediump float;\n"
            + "in vec3 vNormal;\n"
            + "out vec4 color;\n"
            + "void main() {\n"
            + "    color = vec4(normalize(vNormal) * 0.5 + 0.5, 1.0);\n"
            + "}";

    public GlTexture outputTexture;
    public MeshBuffers meshBuffers;
    public float[] viewMatrix;
    public float[] projMatrix;
    public ShaderProgram program;
    public Framebuffer framebuffer;

    public void render() {
        if (program == null) {
            program = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            framebuffer = new Framebuffer();
        }
        float[] mvp = new float[16];
        Matrix.multiplyMM(mvp, 0, projMatrix, 0, viewMatrix, 0);
        framebuffer.attachColorTexture(outputTexture);
        GLES20.glViewport(0, 0, outputTexture.getWidth(), outputTexture.getHeight());
        GLES20.glClearColor(0.5f, 0.5f, 1f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        program.use();
        program.setUniformMatrix4fv("mvp", 1, false, mvp, 0);
        program.setUniformMatrix4fv("view", 1, false, viewMatrix, 0);
        for (int i = 0; meshBuffers != null && i < meshBuffers.getCount(); i++) {
            GLES30.glBindVertexArray(meshBuffers.getVaos()[i]);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, meshBuffers.vertexCounts[i], GLES20.GL_UNSIGNED_INT, 0);
        }
        GLES30.glBindVertexArray(0);
        framebuffer.unbind();
    }

    public void releaseProgram() {
        if (program != null) {
            program.release();
            framebuffer.delete();
            program = null;
            framebuffer = null;
        }
    }
}
