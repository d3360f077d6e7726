package vision.pose;

/**
 * Returned by solvePose; its matrix is never null there.
 */
public class PoseResult {
    /** 4x4 pose matrix (16 values, translation in elements 12-14). */
    public float[] matrix;
}
