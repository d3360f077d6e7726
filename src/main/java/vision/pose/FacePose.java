/*
 * Estimates head pose from face landmarks. Nine landmarks picked by one of two index sets are
 * scaled to pixels, matched in order to nine fixed 3D model points, and solved with OpenCV's
 * solvePnP using a pinhole camera built from the image size. The rotation and translation are
 * packed into a 4x4 float matrix with the Y and Z axes negated. If any exception occurs, a preset
 * matrix of the same layout is returned instead.
 */
package vision.pose;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Point3;

public class FacePose {

    /** Converts the normalized landmark at the given index to a pixel Point. */
    public static Point landmarkToPoint(float[] landmarks, int index, int w, int h) {
        // Landmarks are interleaved x,y pairs scaled by w and h; index 16 reads elements 32 and
        // 33, and x 0.5 at width 720 becomes 360.
        int i = index * 2;  // => x @ *2, y @ *2+1
        float x = landmarks[i] * w;
        float y = landmarks[i + 1] * h;
        return new Point(x, y);
    }

    /**
     * Solves the head pose from 9 face points; falls back to a fixed matrix on failure.
     * @param srcPoints 9 source face points in pixel coords
     */
    public static PoseResult solvePose(MatOfPoint2f srcPoints, int w, int h) {
        // This fallback is returned if any step below throws, and it already carries the Y/Z sign
        // flip of the solved matrix.
        float[] matrix = new float[]{
                1, 0, 0, 0,
                0, -1, 0, 0,
                0, 0, -1, 0,
                -0.653459f, -0.23804033f, -84.630554f, 1
        };
        try {
            // 3D model reference points
            Point3[] tri3D = new Point3[]{
                    new Point3(-4.739, -3.831, -8.575),
                    new Point3(-1.8, -3.511, -8.727),
                    new Point3(0, -4.201, -10.468),
                    new Point3(1.970, -3.532, -8.647),
                    new Point3(4.783, -3.879, -8.499),
                    new Point3(0, -0.406, -12.325),
                    new Point3(-2.445, 2.953, -9.064),
                    new Point3(2.602, 3.098, -9.034),
                    new Point3(0, 6.537, -9.241)
            };
            MatOfPoint3f objectPoints = new MatOfPoint3f(tri3D);

            // The focal length scales with image width, so width 720 gives about 1522.9 pixels,
            // and the principal point sits at the image centre.
            double focal = w / 0.47278;
            Mat cameraMatrix = new MatOfDouble(
                    focal, 0, w * 0.5,
                    0, focal, h * 0.5,
                    0, 0, 1
            ).reshape(0, 3);
            MatOfDouble distCoeffs = new MatOfDouble(0, 0, 0, 0);
            distCoeffs.reshape(0, 4);
            // These start values are overwritten by the first solve, since it runs without an
            // extrinsic guess.
            Mat rVec = new MatOfDouble(0, 0, 1).reshape(0, 3);
            Mat tVec = new MatOfDouble(0, 0, 60.0).reshape(0, 3);

            Calib3d.solvePnP(objectPoints, srcPoints, cameraMatrix, distCoeffs, rVec, tVec, false, 8);
            // The second solve starts from the first result because the extrinsic guess is true,
            // and it refines that result with the iterative method.
            Calib3d.solvePnP(objectPoints, srcPoints, cameraMatrix, distCoeffs, rVec, tVec, true, Calib3d.SOLVEPNP_ITERATIVE);

            float[] fT = new float[3];
            fT[0] = (float) tVec.get(0, 0)[0];
            fT[1] = (float) tVec.get(1, 0)[0];
            fT[2] = (float) tVec.get(2, 0)[0];

            Mat outR = new Mat();
            // Rodrigues turns the rotation vector into a 3x3 rotation matrix.
            Calib3d.Rodrigues(rVec, outR);

            // Read column-major, with translation in elements 12 to 14: each row of four here is
            // one column of R with rows 1 and 2 negated. The translation follows with Y and Z
            // negated, matching the fallback's diagonal. The assignment happens only after every
            // call above has succeeded.
            matrix = new float[]{
                    (float) outR.get(0, 0)[0], (float) -outR.get(1, 0)[0], (float) -outR.get(2, 0)[0], 0,
                    (float) outR.get(0, 1)[0], (float) -outR.get(1, 1)[0], (float) -outR.get(2, 1)[0], 0,
                    (float) outR.get(0, 2)[0], (float) -outR.get(1, 2)[0], (float) -outR.get(2, 2)[0], 0,
                    fT[0], -fT[1], -fT[2], 1
            };
        } catch (Exception e) {
            // fall through with the default matrix
        }

        PoseResult r = new PoseResult();
        r.matrix = matrix;
        return r;
    }

    /**
     * Landmark indices {52,55,43,58,61,46,84,90,16}.
     */
    public static PoseResult poseFromSetA(float[] lm, int w, int h) {
        Point[] pts = new Point[]{
                landmarkToPoint(lm, 52, w, h),
                landmarkToPoint(lm, 55, w, h),
                landmarkToPoint(lm, 43, w, h),
                landmarkToPoint(lm, 58, w, h),
                landmarkToPoint(lm, 61, w, h),
                landmarkToPoint(lm, 46, w, h),
                landmarkToPoint(lm, 84, w, h),
                landmarkToPoint(lm, 90, w, h),
                landmarkToPoint(lm, 16, w, h)
        };
        // The points follow the order of the 3D model points in solvePose. The highest index is
        // 90, so lm needs at least 182 floats.
        return solvePose(new MatOfPoint2f(pts), w, h);
    }

    /**
     * Landmark indices {66,70,51,74,78,54,82,88,16}.
     */
    public static PoseResult poseFromSetB(float[] lm, int w, int h) {
        Point[] pts = new Point[]{
                landmarkToPoint(lm, 66, w, h),
                landmarkToPoint(lm, 70, w, h),
                landmarkToPoint(lm, 51, w, h),
                landmarkToPoint(lm, 74, w, h),
                landmarkToPoint(lm, 78, w, h),
                landmarkToPoint(lm, 54, w, h),
                landmarkToPoint(lm, 82, w, h),
                landmarkToPoint(lm, 88, w, h),
                landmarkToPoint(lm, 16, w, h)
        };
        // Same order as set A but with other indices; the highest is 88, so lm needs at least 178
        // floats.
        return solvePose(new MatOfPoint2f(pts), w, h);
    }
}
