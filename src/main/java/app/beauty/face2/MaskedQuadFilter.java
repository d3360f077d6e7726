/*
 * Draws a textured indexed mesh with an optional second mask texture from a TextureHolder. The
 * setters inherited from QuadFilter are overridden to fill this class's own mask buffers, so the
 * setBuffers call in QuadFilter fills them too. draw needs all three mask buffers filled before it
 * runs. When a holder is set, its texture is bound to unit 1, its matrix goes to vnnRect and
 * hasVNNMask tells the shader whether the mask id is usable.
 */
package app.beauty.face2;

import android.opengl.GLES20;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import gl.blur.TextureHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class MaskedQuadFilter extends QuadFilter {
    public int sTexture2Location;
    public int vnnRectLocation;
    public int hasVnnMaskLocation;

    public TextureHolder maskFilter;
    public FloatBuffer maskPositionBuffer;
    public FloatBuffer maskTexCoordBuffer;
    public ShortBuffer maskIndexBuffer;

    public MaskedQuadFilter() {
        super(tmpPath("fc352ebb04f59b5453fe4b0e07e9c35f"),tmpPath("ef3d2e3c25f356121275d8049e073e2a"),true);

        // The three extra uniform locations are read once here and reused by every draw.
        sTexture2Location = GLES20.glGetUniformLocation(program, "sTexture2");
        vnnRectLocation = GLES20.glGetUniformLocation(program, "vnnRect");
        hasVnnMaskLocation = GLES20.glGetUniformLocation(program, "hasVNNMask");
    }

    public void setMaskFilter(TextureHolder holder) {
        maskFilter = holder;
    }

    @Override
    public void draw(int texture, float[] mvpMatrix) {
        if (mvpMatrix == null)
            mvpMatrix = GlUtil.identityMatrix;
        // The target is cleared to transparent black before each draw, so nothing from an earlier
        // frame stays outside the mesh.
        GLES20.glClearColor(0,0,0,0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);

        //img
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(textureLocation, 0);
        //mask
        boolean hasVnnMask = false;
        if (maskFilter != null) {
            // The holder's texture is read on each draw, so a changed mask shows up on the next
            // frame without calling setMaskFilter again.
            GlTexture maskTexture = maskFilter.getTexture();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture.getId());
            GLES20.glUniform1i(sTexture2Location, 1);
            // Count 1 with offset 0 sends only the first four floats of the holder's matrix as the
            // vec4 vnnRect.
            GLES20.glUniform4fv(vnnRectLocation,1,maskFilter.matrix,0);
            // The flag is 1 only when a holder is set and its texture id is above 0; without a
            // holder the shader always gets 0.
            hasVnnMask = maskTexture.getId() > 0;
            maskTexture.recycle();
        }
        GLES20.glUniform1i(hasVnnMaskLocation,hasVnnMask ? 1 : 0);
        //matrix
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, mvpMatrix, 0);
        // vertices, texture coordinates, indices
        GLES20.glEnableVertexAttribArray(meshPositionLocation);
        // The mask buffers are null until setPositionCoords, setTexCoords and setIndices have each
        // been called, so those calls must come before draw.
        GLES20.glVertexAttribPointer(meshPositionLocation, 2, GLES20.GL_FLOAT, false, 0, maskPositionBuffer);
        GLES20.glEnableVertexAttribArray(meshTexCoordLocation);
        GLES20.glVertexAttribPointer(meshTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, maskTexCoordBuffer);
        // The element count is the index buffer's capacity, which the setIndices below always
        // makes equal to the last array's length.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, maskIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, maskIndexBuffer);
        GLES20.glDisableVertexAttribArray(meshPositionLocation);
        GLES20.glDisableVertexAttribArray(meshTexCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    @Override
    public void setTexCoords(float[] texCoords) {
        // A new direct buffer is made only when the length changes; for example, 8 floats then 8
        // again reuse one 32-byte buffer. A null array throws here on its length.
        if (maskTexCoordBuffer == null || maskTexCoordBuffer.capacity() != texCoords.length)
            maskTexCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        maskTexCoordBuffer.clear();
        maskTexCoordBuffer.put(texCoords).position(0);
    }

    @Override
    public void setPositionCoords(float[] positionCoords) {
        if (maskPositionBuffer == null || maskPositionBuffer.capacity() != positionCoords.length)
            maskPositionBuffer = ByteBuffer.allocateDirect(positionCoords.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        maskPositionBuffer.clear();
        maskPositionBuffer.put(positionCoords).position(0);
    }

    @Override
    public void setIndices(short[] indices) {
        // Indices take 2 bytes each, for the GL_UNSIGNED_SHORT element type used in draw.
        if (maskIndexBuffer == null || maskIndexBuffer.capacity() != indices.length)
            maskIndexBuffer = ByteBuffer.allocateDirect(indices.length * 2)
                    .order(ByteOrder.nativeOrder())
                    .asShortBuffer();
        maskIndexBuffer.clear();
        maskIndexBuffer.put(indices).position(0);
    }

}
