package app.filter2;

import android.graphics.PointF;

/**
 * Straight lines through two points, as y = slope * x + intercept.
 */
public class LineUtil {

    public static class Line {
        public final PointF start;
        public final PointF end;
        public double slope;
        public double intercept;

        /** A vertical line (both points at one x) has no slope; slope and intercept stay 0. */
        public Line(PointF start, PointF end) {
            this.start = start;
            this.end = end;
            if (hasSlope()) {
                slope = (end.y - start.y) / (double) (end.x - start.x);
                intercept = start.y - slope * start.x;
            }
        }

        public boolean hasSlope() {
            return start.x != end.x;
        }
    }
}
