/*
 * Holds one mesh's CPU-side data as NIO buffers built by GlUtil, with the counts MeshBuffers reads
 * when uploading. setData and setIndices keep each buffer and its count in step. The material is
 * created with the model and changed in place.
 */
package gl.scene;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.gl.GlUtil;

public class Model {
    public int id = -1;
    public String name;
    public final Map<?, Integer> attributes = new HashMap<>();
    public final List<?> children = new ArrayList<>();

    public int vertexCount;
    public FloatBuffer vertexBuffer;

    public int indexCount;
    public IntBuffer indexBuffer;
    /**
     * Separate from indexBuffer: setIndices neither reads nor fills this list.
     */
    public final List<Integer> indexList = new ArrayList<>();

    public int texCoordCount;
    /**
     * Defaults to 2 components, the size MeshBuffers uses for its texture coordinate pointer.
     */
    public int texCoordSize = 2;
    public FloatBuffer texCoordBuffer;

    public int normalCount;
    public FloatBuffer normalBuffer;

    public final Material material = new Material();

    public int getIndexCount() {
        return indexCount;
    }

    public IntBuffer getIndexBuffer() {
        return indexBuffer;
    }

    public Material getMaterial() {
        return material;
    }

    public FloatBuffer getTexCoordBuffer() {
        return texCoordBuffer;
    }

    public int getTexCoordCount() {
        return texCoordCount;
    }

    public FloatBuffer getNormalBuffer() {
        return normalBuffer;
    }

    public int getNormalCount() {
        return normalCount;
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public int getVertexCount() {
        return vertexCount;
    }

    /**
     * A null array throws before any field changes.
     */
    public void setIndices(int[] indices) {
        indexCount = indices.length;
        indexBuffer = GlUtil.toIntBuffer(indices);
    }

    /**
     * Counts are float totals, not vertex counts: 4 vertices of xyz give vertexCount 12. A null
     * vertices array throws before any field changes.
     */
    public void setData(float[] vertices, float[] texCoords, float[] normals) {
        vertexCount = vertices.length;
        texCoordCount = texCoords.length;
        normalCount = normals.length;

        vertexBuffer = GlUtil.toFloatBuffer(vertices);
        texCoordBuffer = GlUtil.toFloatBuffer(texCoords);
        normalBuffer = GlUtil.toFloatBuffer(normals);
    }

    public void setName(String name) {
        this.name = name;
    }
}
