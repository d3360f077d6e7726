package app.face.shape;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The side-face editor's jawline stage: the jaw contour is pulled toward the nose tip, most at the
 * chin, less on the side the face turns away from, and the outer rings hold the rest of the picture.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceMeshBlurFilterTest {
    static final int W = 400, H = 500;

    static float[] face() {
        float[] p = new float[212];
        for (int i = 0; i <= 32; i++) {
            double t = Math.PI * i / 32;
            p[2 * i] = 200 - 120 * (float) Math.cos(t);
            p[2 * i + 1] = 210 + 150 * (float) Math.sin(t);
        }
        p[92] = 200; // the nose tip, landmark 46
        p[93] = 255;
        return p;
    }

    /** How far the mesh moves the vertex drawn from landmark i (pixels). */
    static float moved(float[][] mesh, float[] p, int i) {
        for (int k = 0; k < mesh[1].length / 2; k++) {
            if (Math.abs(mesh[1][2 * k] * W - p[2 * i]) < 1e-2 && Math.abs(mesh[1][2 * k + 1] * H - p[2 * i + 1]) < 1e-2) {
                float x = (mesh[0][2 * k] + 1) / 2 * W, y = (mesh[0][2 * k + 1] + 1) / 2 * H;
                return (float) Math.hypot(x - p[2 * i], y - p[2 * i + 1]);
            }
        }
        throw new AssertionError("landmark " + i + " is not in the mesh");
    }

    @Test
    public void jawlinePullsTheChinMostAndTheTurnedAwaySideLess() {
        FaceMeshBlurFilter filter = new FaceMeshBlurFilter();
        filter.landmarks = face();
        filter.strength = 1f;
        filter.warpStrength = new float[]{0f, 0f, -1f};
        float[][] mesh = filter.buildMesh(W, H, 12);

        float chinToNose = 360 - 255;
        assertEquals("the chin moves 8% of its distance to the nose tip", 0.08f * chinToNose, moved(mesh, filter.landmarks, 16), 0.05f);
        assertEquals(moved(mesh, filter.landmarks, 8), moved(mesh, filter.landmarks, 24), 0.05f);

        filter.warpStrength = new float[]{1f, 0f, -1f};
        mesh = filter.buildMesh(W, H, 12);
        assertEquals("the far side keeps a fifth of the pull", 0.2f * moved(mesh, filter.landmarks, 8),
                moved(mesh, filter.landmarks, 24), 0.05f);
        filter.release();
    }
}
