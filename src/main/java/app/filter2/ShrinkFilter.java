/*
 * Clears a viewport of the given size and draws a texture into it, using a quad whose vertices,
 * texture coordinates and optional index list can be replaced. Buffers are rebuilt from these
 * arrays on every draw, so a setter's change applies at the next draw with no further step. Any GL
 * error pending after the draw is logged, not thrown.
 */
package app.filter2;

import android.opengl.GLES20;
import android.util.Log;

import app.gl.GlUtil;

public class ShrinkFilter extends ShaderProgram {
    /**
     * Corners are in the order top-left, bottom-left, bottom-right, top-right, and texCoords match
     * each one.
     */
    public float[] vertices = { -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, -1.0f, 1.0f, 1.0f };
    public float[] texCoords = { 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f };
    public short[] indices;
    public int positionLocation;
    public int texCoordLocation;
    public int vertexMatrixLocation;
    public int textureLocation;
    public int texMatrixLocation;

    public ShrinkFilter() {
        super("iozhqsbc", "qryuvnak");
        // Looks up the attribute and uniform locations once, after super has set programId; draw
        // relies on them.
        fetchLocations();
    }

    public final void fetchLocations() {
        this.positionLocation = GLES20.glGetAttribLocation(programId, "position");
        this.texCoordLocation = GLES20.glGetAttribLocation(programId, "texCoord");
        this.vertexMatrixLocation = GLES20.glGetUniformLocation(programId, "vertexMatrix");
        this.textureLocation = GLES20.glGetUniformLocation(programId, "texture");
        this.texMatrixLocation = GLES20.glGetUniformLocation(programId, "texMatrix");
    }

    /**
     * null restores a copy of the shared default, so later edits to this.vertices leave
     * GlUtil.cubeVertices alone. A non-null array is kept by reference, so the caller's later
     * changes show at the next draw.
     */
    public void setVertices(float[] newVertices) {
        if (newVertices == null) {
            this.vertices = GlUtil.cubeVertices.clone();
        } else {
            this.vertices = newVertices;
        }
    }

    public void setIndices(short[] newIndices) {
        if (newIndices == null) {
            // The default lists vertices 0-1-2 and 1-2-3 as two separate triangles.
            this.indices = new short[] { 0, 1, 2, 1, 2, 3 };
        } else {
            this.indices = newIndices;
        }
    }

    public void setTexCoords(float[] newTexCoords) {
        if (newTexCoords == null) {
            this.texCoords = GlUtil.textureCoords.clone();
        } else {
            this.texCoords = newTexCoords;
        }
    }

    public void draw(int textureId, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(programId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(this.textureLocation, 0);
        // The texture and vertex matrices come from fixed GlUtil arrays, not from the caller.
        GLES20.glUniformMatrix4fv(this.texMatrixLocation, 1, false, GlUtil.colorMatrix, 0);
        GLES20.glUniformMatrix4fv(this.vertexMatrixLocation, 1, false, GlUtil.colorMatrixIdentity, 0);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 8, GlUtil.toFloatBuffer(this.vertices));
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, GlUtil.createFloatBuffer(this.texCoords));
        // indices start null, and setIndices never sets them back to null. After any call, drawing
        // always uses glDrawElements with unsigned shorts.
        if (this.indices != null) {
            // The count is the number of indices, not triangles, and each index must be below
            // vertices.length / 2.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.indices.length, GLES20.GL_UNSIGNED_SHORT, GlUtil.createShortBuffer(this.indices));
        } else {
            // Without indices, 8 floats (4 vertices) are drawn as a triangle fan, which
            // matches the default vertex order around the quad. Other lengths are drawn as
            // separate triangles.
            GLES20.glDrawArrays(this.vertices.length == 8 ? GLES20.GL_TRIANGLE_FAN : GLES20.GL_TRIANGLES, 0, this.vertices.length / 2);
        }
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        // glGetError returns one pending error flag, which may come from a call made before this
        // draw.
        int glGetError = GLES20.glGetError();
        if (glGetError != 0) {
            Log.e("ShrinkFilter", "error code=" + glGetError);
        }
    }
}
