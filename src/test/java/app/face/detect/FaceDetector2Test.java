package app.face.detect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.prilaren.jni.cocohandle.CoCoHelper;
import com.prilaren.utils.EncryptShaderUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Photo face detection (FaceDetectManager's detector): FaceLibEngine loads libcocohandle under its
 * own name on first use, and a picture with no face gives the packed result {0}.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceDetector2Test {

    @Test
    public void loadsTheFaceLibraryAndReportsNoFaceAsAZeroCount() {
        EncryptShaderUtil.instance.init(ApplicationProvider.getApplicationContext());
        byte[] rgba = new byte[16 * 16 * 4];

        float[] faces = new FaceDetector2().detectFaces(rgba, 16, 16);

        assertTrue(CoCoHelper.loaded);
        assertArrayEquals(new float[]{0}, faces, 0f);
    }
}
