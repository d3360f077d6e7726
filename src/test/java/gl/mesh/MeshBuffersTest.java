package gl.mesh;

import static org.junit.Assert.assertSame;

import gl.scene.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The relight pass draws the uploaded head mesh by binding each model's vertex array.
 */
@RunWith(RobolectricTestRunner.class)
public class MeshBuffersTest {

    @Test
    public void getVaosHandsOutTheVertexArrays() {
        Model model = new Model();
        model.setData(new float[9], new float[6], new float[9]);
        model.setIndices(new int[] {0, 1, 2});
        MeshBuffers buffers = new MeshBuffers();
        buffers.upload(new Model[] {model}, 0, 1, 2);
        assertSame(buffers.vaos, buffers.getVaos());
    }
}
