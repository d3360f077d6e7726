/*
 * Stores a round's patch operations, each a pair of points with a radius, blur and alpha.
 * instanceCopy, the point setters and updatePatch all build new PointF objects, so those entries
 * do not share points with the caller. addPatchPoint stores a copy, and updatePatchInfo copies
 * each entry of the other round.
 */
package com.weltetec.xt.model.image;

import android.graphics.PointF;

import app.util.GeometryUtil;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class RoundPatchInfo extends  RoundBaseInfo{

    /**
     * Radius bounds in pixels, converted from dp when the class loads.
     */
    public static final float RADIUS_MIN = ScreenUtils.dpToPx(5.0f);
    public static final float RADIUS_MAX = ScreenUtils.dpToPx(35.0f);

    public final List<PatchPoint> patchPointList = new ArrayList<>();

    public static class PatchPoint {
        public PointF fromPoint;
        public PointF toPoint;
        public float radius;
        public float blur;
        public float alpha;

        public PatchPoint() {
            // The default radius is interpolated at 0.3 between RADIUS_MIN and RADIUS_MAX, with
            // blur 0.7 and full alpha.
            radius = GeometryUtil.lerp(0.3f, RADIUS_MIN, RADIUS_MAX);
            blur = 0.7f;
            alpha = 1f;
        }

        /**
         * Keeps the given point objects as they are, unlike setFromPoint and setToPoint, which
         * copy them.
         */
        public PatchPoint(PointF fromPoint, PointF toPoint) {
            this.fromPoint = fromPoint;
            this.toPoint = toPoint;
            radius = GeometryUtil.lerp(0.3f, RADIUS_MIN, RADIUS_MAX);
            blur = 0.7f;
            alpha = 1f;
        }

        /**
         * Both points must already be set, since each is read to build the copy.
         */
        public PatchPoint instanceCopy() {
            PatchPoint patchPoint = new PatchPoint();
            patchPoint.fromPoint = new PointF(fromPoint.x, fromPoint.y);
            patchPoint.toPoint = new PointF(toPoint.x, toPoint.y);
            patchPoint.blur = blur;
            patchPoint.alpha = alpha;
            patchPoint.radius = radius;
            return patchPoint;
        }

        public void setFromPoint(PointF fromPoint) {
            this.fromPoint = new PointF(fromPoint.x, fromPoint.y);
        }

        public void setToPoint(PointF toPoint) {
            this.toPoint = new PointF(toPoint.x, toPoint.y);
        }

        /**
         * Copies values into this entry instead of replacing it, so any holder of this object sees
         * the new values.
         */
        public void updatePatch(PatchPoint patchPoint) {
            fromPoint = new PointF(patchPoint.fromPoint.x, patchPoint.fromPoint.y);
            toPoint = new PointF(patchPoint.toPoint.x, patchPoint.toPoint.y);
            blur = patchPoint.blur;
            alpha = patchPoint.alpha;
            radius = patchPoint.radius;
        }
    }

    /**
     * Stores a copy, so later edits to the argument do not change the list.
     */
    public void addPatchPoint(PatchPoint patchPoint) {
        patchPointList.add(patchPoint.instanceCopy());
    }

    /**
     * Clears this list, then appends a copy of each of the other round's entries.
     */
    public void updatePatchInfo(RoundPatchInfo patchInfo) {
        patchPointList.clear();
        for (PatchPoint point : patchInfo.patchPointList) {
            patchPointList.add(point.instanceCopy());
        }
    }

    @Override
    public RoundPatchInfo instanceCopy() {
        RoundPatchInfo roundPatchInfo = new RoundPatchInfo(roundId);
        for (PatchPoint patchPoint : patchPointList) {
            roundPatchInfo.patchPointList.add(patchPoint.instanceCopy());
        }
        return roundPatchInfo;
    }

    @Deprecated
    public RoundPatchInfo() {}

    public RoundPatchInfo(int roundId) {
        super(roundId);
    }
}
