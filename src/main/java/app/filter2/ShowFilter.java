/*
 * Draws a texture onto a quad with given vertex and texture matrices, optionally clearing first
 * and blending with premultiplied alpha. The quad's positions and texture coordinates live in
 * float buffers made once in the constructor. The set methods overwrite those buffers in place, so
 * changes last across draws until set again. draw, drawTexture and drawWithFlags all go through
 * drawWithOptions and differ only in the clear and blend flags.
 */
package app.filter2;

import android.opengl.GLES20;

import app.gl.GlUtil;

import java.nio.FloatBuffer;

public class ShowFilter extends ShaderProgram {
    /**
     * Corners are in triangle-strip order: bottom-left, bottom-right, top-left, top-right. The
     * texture coordinates below match them one to one.
     */
    public float[] quadVertices = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
    };
    public float[] quadTexCoords = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
    };
    /**
     * These run after the ShaderProgram constructor, so programId is already set.
     */
    public int positionLocation = GLES20.glGetAttribLocation(programId, "position");
    public FloatBuffer positionBuffer;
    public int texCoordLocation = GLES20.glGetAttribLocation(programId, "texCoord");
    public FloatBuffer texCoordBuffer;
    public int texMatrixLocation = GLES20.glGetUniformLocation(programId, "texMatrix");
    public int vertexMatrixLocation = GLES20.glGetUniformLocation(programId, "vertexMatrix");
    public int textureLocation = GLES20.glGetUniformLocation(programId, "texture");
    public float[] clearColor = { 0.0f, 0.0f, 0.0f, 0.0f };

    public ShowFilter() {
        super("wveamhxp", "paetjfmr");
        positionBuffer = GlUtil.toFloatBuffer(this.quadVertices);
        texCoordBuffer = GlUtil.toFloatBuffer(this.quadTexCoords);
    }

    public void draw(int textureId, float[] vertexMatrix, float[] texMatrix) {
        drawWithOptions(textureId, vertexMatrix, texMatrix, true, false);
    }

    public void drawWithOptions(int textureId, float[] vertexMatrix, float[] texMatrix, boolean clear, boolean blend) {
        // A null matrix falls back to the shared identity matrix, so callers may pass null for no
        // transform.
        float[] texTransform = texMatrix == null ? GlUtil.identityMatrix : texMatrix;
        float[] vertexTransform = vertexMatrix == null ? GlUtil.identityMatrix : vertexMatrix;
        if (clear) {
            GLES20.glClearColor(this.clearColor[0], this.clearColor[1], this.clearColor[2], this.clearColor[3]);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        GLES20.glUseProgram(programId);
        if (blend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            // GL_ONE as the source factor expects colours already multiplied by alpha. Blending is
            // switched off again after the draw so later drawing is unaffected.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(this.textureLocation, 0);
        GLES20.glUniformMatrix4fv(this.texMatrixLocation, 1, false, texTransform, 0);
        GLES20.glUniformMatrix4fv(this.vertexMatrixLocation, 1, false, vertexTransform, 0);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        // A stride of 8 bytes is two floats per vertex, tightly packed.
        GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 8, this.positionBuffer);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, this.texCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (blend) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        GLES20.glUseProgram(0);
        // glGetError reports errors raised during this draw or left pending from earlier calls.
        GlUtil.checkGlError("ShowFilter");
    }

    /**
     * Draws without clearing the target first, over what is there.
     */
    public void drawTexture(int textureId, float[] vertexMatrix, float[] texMatrix) {
        drawWithOptions(textureId, vertexMatrix, texMatrix, false, false);
    }

    public void drawWithFlags(int textureId, float[] vertexMatrix, float[] texMatrix, boolean clear, boolean blend) {
        drawWithOptions(textureId, vertexMatrix, texMatrix, clear, blend);
    }

    /**
     * Clears the bound target to the clear colour.
     */
    public void clear() {
        GLES20.glClearColor(this.clearColor[0], this.clearColor[1], this.clearColor[2], this.clearColor[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Clears the target before a draw that may not cover it, such as a positioned quad.
     */
    public void prepare() {
        clear();
    }

    public void setVertices(float[] positions) {
        setPositions(positions);
    }

    public void setFramePositions(float[] positions) {
        setPositions(positions);
    }

    /**
     * Restores the full-screen quad after setVertices or setFramePositions moved it.
     */
    public void resetPositions() {
        setPositions(this.quadVertices);
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        // The new array takes effect at the next clear or clearing draw.
        this.clearColor = new float[] { red, green, blue, alpha };
    }

    public void setTexCoords(float[] coords) {
        if (coords != null && coords.length >= this.quadTexCoords.length) {
            this.quadTexCoords = coords;
            System.arraycopy(coords, 0, coords, 0, coords.length);
            // put writes as many elements of coords as the buffer has room for. Arrays shorter
            // than 8 are ignored.
            this.texCoordBuffer.position(0);
            this.texCoordBuffer.put(coords, 0, Math.min(coords.length, this.texCoordBuffer.remaining()));
            this.texCoordBuffer.position(0);
        }
    }

    /**
     * Replaces the buffer that draws read from, and later setTexCoords calls write into this new
     * buffer.
     */
    public void setTexCoordBuffer(FloatBuffer buffer) {
        this.texCoordBuffer = buffer;
    }

    /**
     * Arrays shorter than 8 floats are ignored, and longer ones are cut to the buffer's room; only
     * the first four vertices are drawn. The buffer is rewound afterwards because
     * glVertexAttribPointer reads from its current position.
     */
    public void setPositions(float[] positions) {
        if (positions != null && positions.length >= this.quadVertices.length) {
            this.positionBuffer.position(0);
            this.positionBuffer.put(positions, 0, Math.min(positions.length, this.positionBuffer.remaining()));
            this.positionBuffer.position(0);
        }
    }
}
