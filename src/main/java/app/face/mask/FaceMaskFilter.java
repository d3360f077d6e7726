/*
 * Draws a source texture through two masks over a full-frame grid. applyFaceMask first renders the
 * FaceMesh triangles through a CropRectFilter into a 256 by 256 pool texture. It then draws the
 * source, that texture and the caller's mask with this program into a new texture of the requested
 * size. The grid is a fixed 256 by 256 vertex mesh over the unit square; its two buffer objects
 * are built on first use and reused until release. setFaceMesh and setPool must be called, and the
 * mesh must already have landmarks, before applyFaceMask runs.
 */
package app.face.mask;

import android.graphics.RectF;
import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class FaceMaskFilter extends GlShaderProgram {
    public FaceMesh faceMesh;
    public TextureManager pool;
    public CropRectFilter maskPass;

    public FaceMaskFilter() {
        super(
                tmpPath("c530b34ad2c7107103390d903ea203f1"),
                tmpPath("a5684004992ad9a264c7bff7e0cc5233"),
                true
        );

        // Creates the CropRectFilter that applyFaceMask uses for its first pass.
        ensureMaskPass();
    }

    public void setFaceMesh(FaceMesh faceMesh) {
        this.faceMesh = faceMesh;
    }

    public void setPool(TextureManager pool) {
        this.pool = pool;
    }

    @Override
    public void release() {
        super.release();
        if (maskPass != null) {
            maskPass.release();
            maskPass = null;
        }
        indexBuffer = null;
        meshTexCoordBuffer = null;
        // Ids go back to 0, so getIndexVbo and getTexCoordVbo would build the buffers again on a
        // later draw.
        if (texCoordVbo[0] > 0) {
            GLES20.glDeleteBuffers(1, texCoordVbo, 0);
            texCoordVbo[0] = 0;
        }
        if (indexVbo[0] > 0) {
            GLES20.glDeleteBuffers(1, indexVbo, 0);
            indexVbo[0] = 0;
        }
    }

    /**
     * Clears the bound framebuffer to transparent, then draws the grid with three textures:
     * texture on unit 0, mask2 on unit 1 as maskOffset, and mask on unit 2 as src2mask.
     */
    public final void drawMasked(GlTexture texture, GlTexture mask, GlTexture mask2, RectF faceRect) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);

        // faceRect is sent as left, top, width and height, not as right and bottom edges; the unit
        // rect gives 0, 0, 1, 1.
        float[] fr = new float[]{faceRect.left, faceRect.top, faceRect.width(), faceRect.height()};
        setUniform("faceRect", "4f", fr);

        bindTexture("srcTexture", texture.getTextureId(), 0);
        texture.applyOptions(GlTexture.TextureOptions.SOURCE);

        bindTexture("maskOffset", mask2.getTextureId(), 1);
        mask2.applyOptions(GlTexture.TextureOptions.MASK);

        bindTexture("src2mask", mask.getTextureId(), 2);
        mask.applyOptions(GlTexture.TextureOptions.MASK);

        // The grid's 0 to 1 coordinates serve directly as vertex positions; unbinding the array
        // buffer afterwards is allowed because the attribute pointer keeps the buffer it was set
        // from.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, getTexCoordVbo()[0]);
        final int aPositionHandle = GLES20.glGetAttribLocation(program, "position");
        GLES20.glVertexAttribPointer(aPositionHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(aPositionHandle);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // getIndexVbo must run before indexCount is read, because its first call is what sets the
        // count.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, getIndexVbo()[0]);
        // The grid has 65536 vertices, one more than a 16-bit index can address, hence 32-bit
        // indices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_INT, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glDisableVertexAttribArray(aPositionHandle);
        GLES20.glUseProgram(0);
    }

    public final int[] texCoordVbo = new int[]{0};
    public final int[] indexVbo = new int[]{0};
    public int indexCount;
    public FloatBuffer meshTexCoordBuffer;
    public IntBuffer indexBuffer;

    /**
     * Builds the triangle list once and caches the buffer id; later calls return the same array.
     */
    public final int[] getIndexVbo() {
        if (indexVbo[0] == 0) {
            int rowCount = 255;
            int columnCount = 255;

            // 255 by 255 cells lie between 256 by 256 vertices, with two triangles of three
            // indices per cell: 6 x 255 x 255 = 390150 indices.
            indexCount = 3 * 2 * rowCount * columnCount;
            int[] indexData = new int[indexCount];

            int index = 0;
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < columnCount; j++) {
                    // Vertex (row, column) sits at row x 256 + column; for cell i=0, j=0 the two
                    // triangles are 0, 1, 256 and 1, 256, 257.
                    int ind0 = i * (columnCount + 1) + j;
                    int ind1 = ind0 + 1;
                    int ind2 = (i + 1) * (columnCount + 1) + j;
                    int ind3 = ind2 + 1;

                    indexData[index++] = ind0;
                    indexData[index++] = ind1;
                    indexData[index++] = ind2;
                    indexData[index++] = ind1;
                    indexData[index++] = ind2;
                    indexData[index++] = ind3;
                }
            }

            indexBuffer = GlUtil.createIntBuffer(indexData);

            int[] tmp = new int[]{0};
            // The current element buffer binding is saved and restored, so building the buffer
            // leaves the caller's GL state as it was.
            GLES20.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, tmp, 0);
            GLES20.glGenBuffers(1, indexVbo, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexVbo[0]);
            // Four bytes per int index.
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexCount * 4, indexBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, tmp[0]);
        }
        return indexVbo;
    }

    public final int[] getTexCoordVbo() {
        if (texCoordVbo[0] == 0) {
            int rowCount = 256;
            int columnCount = 256;
            // A step of 1/255 makes the last of 256 vertices land exactly on 1.0.
            float texCoordMaxWidth0 = 1.0f / (float) (columnCount - 1);
            float texCoordMaxHeight0 = 1.0f / (float) (rowCount - 1);

            float[] texCoordData = new float[2 * (rowCount) * (columnCount)];

            for (int i = 0; i < columnCount; i++) {
                for (int j = 0; j < rowCount; j++) {
                    // Row i, column j goes to float offset 2 x (i x 256 + j), matching the
                    // numbering in getIndexVbo; for example i=1, j=2 is offset 516 and holds
                    // 2/255, 1/255.
                    int index = i * columnCount * 2 + j * 2;
                    texCoordData[index] = j * texCoordMaxWidth0;
                    texCoordData[index + 1] = i * texCoordMaxHeight0;
                }
            }

            meshTexCoordBuffer = GlUtil.createFloatBuffer(texCoordData);

            int[] tmp = new int[]{0};
            // Saves and restores the array buffer binding in the same way as getIndexVbo.
            GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, tmp, 0);
            GLES20.glGenBuffers(1, texCoordVbo, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordVbo[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texCoordData.length * 4, meshTexCoordBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, tmp[0]);
        }
        return texCoordVbo;
    }

    public final void ensureMaskPass() {
        if (maskPass == null) {
            maskPass = new CropRectFilter();
        }
    }

    /**
     * Returns a new width by height pool texture that the caller owns; the input is retained for
     * the call and released at the end, and the intermediate mask texture is released before
     * returning.
     */
    public GlTexture applyFaceMask(GlTexture texture, GlTexture maskTexture, int width, int height) {
        GlTexture src = texture.retain();
        RectF faceRect = new RectF(0f, 0f, 1f, 1f);

        // The first pass draws the FaceMesh's own buffers, so these getters upload its triangles,
        // positions and texture coordinates if they are not yet on the GPU.
        maskPass.setIndexBuffer(faceMesh.getIndexVbo()[0], faceMesh.indexCount);
        maskPass.setVertexBuffer(faceMesh.getPointVbo()[0]);
        maskPass.setTexCoordBuffer(faceMesh.getTexCoordVbo()[0]);
        // The mesh pass always renders into a 256 by 256 texture, whatever the output size.
        GlTexture texture2 = pool.createTextureSized(256, 256);
        pool.bindOutput(texture2);
        maskPass.drawCropped(faceRect);
        pool.unbindFramebuffer();

        GlTexture texture3 = pool.createTextureSized(width, height);
        pool.bindOutput(texture3);
        // texture2 fills the src2mask slot and maskTexture fills maskOffset.
        drawMasked(src, texture2, maskTexture, new RectF(0f, 0f, 1f, 1f));
        pool.unbindFramebuffer();

        src.release();
        texture2.release();
        return texture3;
    }
}
