package app.face.landmark;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import app.nativelib.NativeLibRegistry;
import app.pose.FaceData;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The makeup editor's landmark fitting: moving a region's points carries the nearby landmarks along
 * through liblucmls' moving-least-squares map, loaded by Lucmls itself.
 */
@RunWith(RobolectricTestRunner.class)
public class LandmarkWarperTest {

    @BeforeClass
    public static void loadOpenCv() {
        // as App.initNative loads it
        NativeLibRegistry.loadFeatureLibrary("opencv_java4");
    }

    @Test
    public void fitBrowsCarriesNearbyLandmarksWithTheBrows() {
        float[] points = new float[560];
        for (int i = 0; i < 280; i++) {
            points[2 * i] = 100 + 7 * (i % 20) + (i * 13 % 5);
            points[2 * i + 1] = 80 + 9 * (i / 20) + (i * 7 % 3);
        }
        float[] ones = new float[280];
        Arrays.fill(ones, 1f);
        FaceData source = new FaceData(3, points.clone(), new float[]{0, 0, 1, 1}, ones);
        FaceData pose = new FaceData(3, points.clone(), new float[]{0, 0, 1, 1}, ones.clone());
        LandmarkWarper warper = new LandmarkWarper();
        warper.setShapes(source, pose, new PointF(2f, 3f));

        // the brows move by a shear plus a shift: an affine map, which the fit carries over exactly
        List<Integer> brows = LandmarkRegions.getBrowIndices();
        PointF[] group = new PointF[brows.size()];
        for (int i = 0; i < group.length; i++) {
            float x = points[2 * brows.get(i)], y = points[2 * brows.get(i) + 1];
            group[i] = new PointF(x + 0.1f * y + 4, y - 3);
        }
        warper.fitBrows(group);

        float[] target = warper.getTargetPoints();
        for (int index = 0; index < 280; index++) {
            float x = points[2 * index], y = points[2 * index + 1];
            boolean carried = (index >= 33 && index <= 37) || (index >= 64 && index <= 67) || (index >= 106 && index <= 118);
            float ex = carried ? x + 0.1f * y + 4 : x, ey = carried ? y - 3 : y;
            assertEquals("x of landmark " + index, ex, target[2 * index], 0.05f);
            assertEquals("y of landmark " + index, ey, target[2 * index + 1], 0.05f);
        }
    }

    @Test
    public void fitMouthCarriesTheFirstContourLandmarksIntoTheTargetShape() {
        float[] points = new float[560];
        for (int i = 0; i < 280; i++) {
            points[2 * i] = 100 + 7 * (i % 20) + (i * 13 % 5);
            points[2 * i + 1] = 80 + 9 * (i / 20) + (i * 7 % 3);
        }
        float[] ones = new float[280];
        Arrays.fill(ones, 1f);
        LandmarkWarper warper = new LandmarkWarper();
        warper.setShapes(new FaceData(3, points.clone(), new float[]{0, 0, 1, 1}, ones),
                new FaceData(3, points.clone(), new float[]{0, 0, 1, 1}, ones.clone()), new PointF(2f, 3f));

        // the mouth moves by a shift, which the fit carries over to landmarks 0 to 19 as well
        List<Integer> mouth = LandmarkRegions.getMouthIndices();
        PointF[] group = new PointF[mouth.size()];
        for (int i = 0; i < group.length; i++) {
            group[i] = new PointF(points[2 * mouth.get(i)] + 5, points[2 * mouth.get(i) + 1] - 2);
        }
        warper.fitMouth(group);

        float[] target = warper.getTargetPoints();
        for (int index = 0; index < 20; index++) {
            assertEquals("x of landmark " + index, points[2 * index] + 5, target[2 * index], 0.05f);
            assertEquals("y of landmark " + index, points[2 * index + 1] - 2, target[2 * index + 1], 0.05f);
        }
    }
}
