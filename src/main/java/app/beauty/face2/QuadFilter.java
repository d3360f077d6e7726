/*
 * Draws a texture through an indexed triangle mesh, by default a full-screen quad. Vertex
 * positions, texture coordinates and indices live in plain arrays and are copied into direct
 * buffers on every draw, so the setters or setBuffers can swap in a face mesh between frames.
 * setup reads the attribute and uniform locations that draw then uses. The default constructor
 * loads a built-in vertex and fragment shader pair.
 */
package app.beauty.face2;

import android.opengl.GLES20;

import app.face.contour.FaceAlignUtil;
import app.gl.GlUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class QuadFilter extends GlShaderProgram {
    public FloatBuffer meshTexCoordBuffer;
    public FloatBuffer positionBuffer;
    public ShortBuffer indexBuffer;
    public int meshPositionLocation;
    public int textureLocation;
    public int meshTexCoordLocation;
    public int matrixLocation;
    public float[] positionCoords;
    public float[] texCoords;
    public short[] indices;

    public QuadFilter(String vertex, String frag, boolean oesFlag) {
        super(vertex, frag, oesFlag);
        // Each vertex is an x, y pair in clip space, so the four corners span the whole viewport.
        positionCoords = new float[]{
                -1.0f, -1.0f,// 左下角
                1.0f, -1.0f, // 右下角
                -1.0f, 1.0f, // 左上角
                1.0f, 1.0f   // 右上角
        };
        // Texture coordinates line up with the positions by vertex, mapping the full 0 to 1 range
        // onto the quad.
        texCoords = new float[]{
                0.0f, 0.0f,
                1.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f
        };
        // Two triangles share the edge between vertices 1 and 2, so together they cover the quad.
        indices = new short[]{
                0, 1, 2,
                1, 2, 3
        };
        // Direct buffers in native order, sized at 4 bytes per float: 8 floats need 32 bytes, and
        // 6 shorts need 12.
        positionBuffer = ByteBuffer.allocateDirect(positionCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        meshTexCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        indexBuffer = ByteBuffer.allocateDirect(indices.length * 2)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
    }
    public QuadFilter() {
        this(tmpPath("16f7535593609764a3872403ad813f1a"),tmpPath("c98e3df330956bd54b01b28eb3649c9f"),true);
    }

    @Override
    public void setup(String vertex, String frag) {
        super.setup(vertex, frag);
        // These names must match the shader loaded by the constructor; a name the shader lacks
        // yields location -1.
        meshPositionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        meshTexCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");
        textureLocation = GLES20.glGetUniformLocation(program, "sTexture");
        matrixLocation = GLES20.glGetUniformLocation(program, "vertexMatrix");
    }

    public void draw(int texture,float[] mvpMatrix) {
        // A null matrix falls back to the identity matrix, leaving positions unchanged.
        if (mvpMatrix == null)
            mvpMatrix = GlUtil.identityMatrix;
        GLES20.glClearColor(0,0,0,0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(textureLocation, 0);

        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, mvpMatrix, 0);

        // Arrays are copied in on every draw, so a setter call between draws shows up without
        // extra steps.
        positionBuffer.clear();
        positionBuffer.put(positionCoords).position(0);
        GLES20.glEnableVertexAttribArray(meshPositionLocation);
        GLES20.glVertexAttribPointer(meshPositionLocation, 2, GLES20.GL_FLOAT, false, 0, positionBuffer);

        meshTexCoordBuffer.clear();
        meshTexCoordBuffer.put(texCoords).position(0);
        GLES20.glEnableVertexAttribArray(meshTexCoordLocation);
        GLES20.glVertexAttribPointer(meshTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, meshTexCoordBuffer);

        indexBuffer.clear();
        indexBuffer.put(indices).position(0);
        // The count comes from indices.length, so the index array decides how many vertices are
        // drawn.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        GLES20.glDisableVertexAttribArray(meshPositionLocation);
        GLES20.glDisableVertexAttribArray(meshTexCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glUseProgram(0);
    }

    public void setTexCoords(float[] texCoords) {
        // The buffer is reallocated only when the length differs; a null array skips this and is
        // stored as is.
        if (texCoords != null && texCoords.length != this.texCoords.length) {
            meshTexCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }
        this.texCoords = texCoords;
    }

    public void setPositionCoords(float[] positionCoords) {
        if (positionCoords != null && positionCoords.length != this.positionCoords.length) {
            positionBuffer = ByteBuffer.allocateDirect(positionCoords.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }
        this.positionCoords = positionCoords;
    }

    public void setIndices(short[] indices) {
        if (indices != null && indices.length != this.indices.length) {
            indexBuffer = ByteBuffer.allocateDirect(indices.length * 2)
                    .order(ByteOrder.nativeOrder())
                    .asShortBuffer();
        }
        this.indices = indices;
    }

    /**
     * Calls go through the overridable setters, so a subclass that overrides them gets the mesh in
     * its own buffers.
     */
    public void setBuffers(FaceAlignUtil.AlignResult alignResult) {

        setPositionCoords(alignResult.positionCoords);
        setTexCoords(alignResult.texCoords);
        setIndices(alignResult.indices);
    }
}
