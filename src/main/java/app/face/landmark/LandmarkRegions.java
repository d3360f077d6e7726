/*
 * Maps five face regions to fixed lists of landmark indices, and turns a flat landmark array of
 * interleaved x,y pairs into bounding rectangles or PointGroup objects for those regions. Every
 * public path goes through getRegionIndices to pick the list for a region id, then reads each
 * listed point from the array. The bounds methods merge two regions into one rectangle and return
 * an empty RectF rather than null.
 */
package app.face.landmark;

import android.graphics.PointF;
import android.graphics.RectF;

import app.util.FaceRectUtils;
import app.pose.FaceData;
import app.gl.effect.points.PointGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LandmarkRegions {

    /**
     * Region ids accepted by getRegionIndices and stored in each PointGroup; any other value makes
     * the lookup methods return null.
     */
    private static final int REGION_BROW = 1;
    private static final int REGION_EYE = 2;
    private static final int REGION_MOUTH = 3;
    private static final int REGION_NOSE = 4;
    private static final int REGION_CONTOUR = 5;

    /**
     * Union of the brow and eye bounds: the smaller left and top and the larger right and bottom
     * of the two. The null branches are reached only when getRegionBounds gets an id without an
     * index list.
     */
    public static RectF getFirstPairBounds(FaceData pose) {
        float[] landmarks = pose.getLandmarks();
        RectF left = getRegionBounds(REGION_BROW, landmarks);
        RectF right = getRegionBounds(REGION_EYE, landmarks);
        if (left == null && right == null) {
            return new RectF();
        } else if (left == null) {
            return right;
        } else if (right == null) {
            return left;
        }
        return new RectF(Math.min(left.left, right.left), Math.min(left.top, right.top),
            Math.max(left.right, right.right), Math.max(left.bottom, right.bottom));
    }

    /**
     * Same union as getFirstPairBounds, for the mouth and nose regions.
     */
    public static RectF getSecondPairBounds(FaceData pose) {
        float[] landmarks = pose.getLandmarks();
        RectF left = getRegionBounds(REGION_MOUTH, landmarks);
        RectF right = getRegionBounds(REGION_NOSE, landmarks);
        if (left == null && right == null) {
            return new RectF();
        } else if (left == null) {
            return right;
        } else if (right == null) {
            return left;
        }
        return new RectF(Math.min(left.left, right.left), Math.min(left.top, right.top),
            Math.max(left.right, right.right), Math.max(left.bottom, right.bottom));
    }

    /**
     * Wraps the rectangle from FaceRectUtils.expandFaceRect, called with an expansion argument of
     * 0, in a new RectF.
     */
    public static RectF getExpandedFaceRect(FaceData pose) {
        return new RectF(FaceRectUtils.expandFaceRect(pose, 0.0f));
    }

    public static RectF getContourBounds(FaceData pose) {
        RectF rect = getRegionBounds(REGION_CONTOUR, pose.getLandmarks());
        return rect == null ? new RectF() : rect;
    }

    public static RectF getRegionBounds(int regionIndex, float[] landmarks) {
        // Starts inverted, with left and top at the largest int and right and bottom at its
        // negative, so the first point sets every edge. For points (10, 20) and (30, 5) the result
        // is left 10, top 5, right 30, bottom 20.
        RectF bound = new RectF(Integer.MAX_VALUE, Integer.MAX_VALUE, -Integer.MAX_VALUE, -Integer.MAX_VALUE);
        List<Integer> indices = getRegionIndices(regionIndex);
        if (indices == null) {
            return null;
        }
        for (int i = 0; i < indices.size(); i++) {
            // Landmark n sits at landmarks[2n] and landmarks[2n+1], so the array must reach the
            // highest listed index; for the contour that is 103, needing at least 208 floats.
            float pointX = landmarks[indices.get(i) * 2];
            float pointY = landmarks[indices.get(i) * 2 + 1];
            bound.left = Math.min(bound.left, pointX);
            bound.top = Math.min(bound.top, pointY);
            bound.right = Math.max(bound.right, pointX);
            bound.bottom = Math.max(bound.bottom, pointY);
        }
        return bound;
    }

    /**
     * Five groups in the order brow, eye, mouth, nose, contour; none is null because each id used
     * here has an index list.
     */
    public static List<PointGroup> getAllRegionPoints(FaceData pose) {
        float[] landmarks = pose.getLandmarks();
        List<PointGroup> list = new ArrayList<>();
        list.add(getRegion(REGION_BROW, landmarks));
        list.add(getRegion(REGION_EYE, landmarks));
        list.add(getRegion(REGION_MOUTH, landmarks));
        list.add(getRegion(REGION_NOSE, landmarks));
        list.add(getRegion(REGION_CONTOUR, landmarks));
        return list;
    }

    public static PointF getPoint(float[] landmarks, int index) {
        return FaceRectUtils.getPointAt(landmarks, index);
    }

    /**
     * One point per listed index, in list order, with the group tagged by the region id.
     */
    public static PointGroup getRegion(int regionIndex, float[] landmarks) {
        List<Integer> indices = getRegionIndices(regionIndex);
        if (indices == null) {
            return null;
        }
        PointF[] pointArray = new PointF[indices.size()];
        for (int i = 0; i < indices.size(); i++) {
            pointArray[i] = getPoint(landmarks, indices.get(i));
        }
        return new PointGroup(pointArray, regionIndex);
    }

    /**
     * Unknown ids fall through the switch and yield null.
     */
    public static List<Integer> getRegionIndices(int regionIndex) {
        List<Integer> indices = null;
        switch (regionIndex) {
        case REGION_BROW:
            indices = getBrowIndices();
            break;
        case REGION_EYE:
            indices = getEyeIndices();
            break;
        case REGION_MOUTH:
            indices = getMouthIndices();
            break;
        case REGION_NOSE:
            indices = getNoseIndices();
            break;
        case REGION_CONTOUR:
            indices = getContourIndices();
            break;
        }
        return indices;
    }

    /**
     * Each getter builds a new fixed-size list through Arrays.asList, so no two calls share one
     * and entries cannot be added or removed. Sizes are 4 for brow and eye, 9 for mouth and nose
     * and 18 for contour; LandmarkWarper requires its point groups to match them.
     */
    public static List<Integer> getBrowIndices() {
        return Arrays.asList(37, 33, 35, 65);
    }

    public static List<Integer> getMouthIndices() {
        return Arrays.asList(52, 53, 54, 55, 56, 57, 72, 73, 74);
    }

    public static List<Integer> getContourIndices() {
        return Arrays.asList(84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 97, 98, 99, 101, 102, 103);
    }

    public static List<Integer> getEyeIndices() {
        return Arrays.asList(38, 40, 42, 70);
    }

    public static List<Integer> getNoseIndices() {
        return Arrays.asList(58, 59, 60, 61, 62, 63, 75, 76, 77);
    }

}
