/*
 * Uploads an array of Models to GPU memory, giving each model one vertex array object plus
 * separate position, texture-coordinate, normal and index buffers, held in parallel arrays indexed
 * by model position. upload wires each VAO to the given shader attribute locations, so a draw can
 * bind vaos[i] and issue an indexed draw of vertexCounts[i] elements. release deletes the GL names
 * and nulls the arrays.
 */
package gl.mesh;

import android.opengl.GLES30;

import gl.scene.Model;

public class MeshBuffers {

    public int count;
    public int[] vaos;
    /**
     * Per model, the number of indices, not vertices; upload fills it from getIndexCount.
     */
    public int[] vertexCounts;
    public int[] vertexBuffers;
    public int[] texCoordBuffers;
    public int[] normalBuffers;
    public int[] indexBuffers;

    public int[] getVaos() {
        return vaos;
    }

    public int getCount() {
        return count;
    }

    public int[] getVertexBuffers() {
        return vertexBuffers;
    }

    public int[] getIndexBuffers() {
        return indexBuffers;
    }

    /**
     * count is used as the length for every array, so it must still match them; count and
     * vertexCounts are left as they are.
     */
    public void release() {
        if (null != vaos) {
            GLES30.glDeleteVertexArrays(count, vaos, 0);
            vaos = null;
        }
        if (null != vertexBuffers) {
            GLES30.glDeleteBuffers(count, vertexBuffers, 0);
            vertexBuffers = null;
        }
        if (null != texCoordBuffers) {
            GLES30.glDeleteBuffers(count, texCoordBuffers, 0);
            texCoordBuffers = null;
        }
        if (null != normalBuffers) {
            GLES30.glDeleteBuffers(count, normalBuffers, 0);
            normalBuffers = null;
        }
        if (null != indexBuffers) {
            GLES30.glDeleteBuffers(count, indexBuffers, 0);
            indexBuffers = null;
        }
    }

    /**
     * Needs a current GL context. A null or empty array only sets count to 0 and leaves the arrays
     * from any earlier upload in place.
     */
    public void upload(Model[] models, int locPosition, int locTexCoord, int locNormal) {
        if (models != null && models.length > 0) {
            count = models.length;
            vaos = new int[count];
            vertexBuffers = new int[count];
            texCoordBuffers = new int[count];
            normalBuffers = new int[count];
            indexBuffers = new int[count];
            vertexCounts = new int[count];

            GLES30.glGenVertexArrays(count, vaos, 0);
            GLES30.glGenBuffers(count, vertexBuffers, 0);
            GLES30.glGenBuffers(count, texCoordBuffers, 0);
            GLES30.glGenBuffers(count, normalBuffers, 0);
            GLES30.glGenBuffers(count, indexBuffers, 0);

            for (int i = 0; i < models.length; i++) {
                Model model = models[i];
                vertexCounts[i] = model.getIndexCount();

                GLES30.glBindVertexArray(vaos[i]);
                {
                    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBuffers[i]);
                    // Model counts are float or int totals, so byte sizes are count times 4: 8
                    // positions of 3 floats give 24 floats, 96 bytes, read with a 12-byte stride.
                    GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, model.getVertexCount() * 4, model.getVertexBuffer(), GLES30.GL_STATIC_DRAW);
                    GLES30.glEnableVertexAttribArray(locPosition);
                    // With the array buffer bound, this pointer call stores that buffer in the
                    // VAO, so unbinding it later does not detach the attribute.
                    GLES30.glVertexAttribPointer(locPosition, 3, GLES30.GL_FLOAT, false, 12, 0);

                    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, texCoordBuffers[i]);
                    GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, model.getTexCoordCount() * 4, model.getTexCoordBuffer(), GLES30.GL_STATIC_DRAW);
                    GLES30.glEnableVertexAttribArray(locTexCoord);
                    GLES30.glVertexAttribPointer(locTexCoord, 2, GLES30.GL_FLOAT, false, 8, 0);

                    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, normalBuffers[i]);
                    GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, model.getNormalCount() * 4, model.getNormalBuffer(), GLES30.GL_STATIC_DRAW);
                    GLES30.glEnableVertexAttribArray(locNormal);
                    GLES30.glVertexAttribPointer(locNormal, 3, GLES30.GL_FLOAT, false, 12, 0);

                    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);

                    GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, indexBuffers[i]);
                    // Indices are 4-byte ints, so 36 indices take 144 bytes, and draws must use
                    // GL_UNSIGNED_INT.
                    GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, model.getIndexCount() * 4, model.getIndexBuffer(), GLES30.GL_STATIC_DRAW);
                }
                // Unbind so later buffer calls cannot alter this model's VAO. The element buffer is
                // unbound only after it, since the VAO records that binding for its indexed draws.
                GLES30.glBindVertexArray(0);
                GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);
            }
        } else {
            count = 0;
        }
    }

}
