/*
 * Float helpers for 2D layout and hit testing: tolerance-based comparisons, interpolation,
 * aspect-ratio fitting, rectangle mapping and scaling, point-in-path tests, and a scale search
 * that intersects a quad's edges with a rectangle's diagonals. computeMinScale and computeMaxScale
 * both rely on lineIntersection and distance, and read their eight-float arrays as four x,y
 * points. pathContains keeps its scratch bounds and regions in static fields, so overlapping calls
 * from several threads would share them.
 */
package app.util;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GeometryUtil {

    /**
     * t is not clamped: 0 gives v0, 1 gives v1, and values outside 0..1 extrapolate.
     */
    public static float lerp(float t, float v0, float v1) {
        return v0 + t * (v1 - v0);
    }

    public static float pointDistance(PointF p1, PointF p2) {
        float deltaX = p1.x - p2.x, deltaY = p1.y - p2.y;
        return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        float deltaX = x1 - x2, deltaY = y1 - y2;
        return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    /**
     * Angle of the vector from point 1 to point 2, in -180..180 degrees; with y growing downward,
     * as on screen, positive angles turn clockwise.
     */
    public static float angleDegrees(float x1, float y1, float x2, float y2) {
        return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }

    /**
     * Tolerance is 0.00001; a difference of exactly that amount counts as neither equal here nor
     * not-equal in isNotEqual.
     */
    public static boolean isEqual(float float1, float float2) {
        return Math.abs(float1 - float2) < 0.00001f;
    }

    public static boolean isNotEqual(float float1, float float2) {
        return Math.abs(float1 - float2) > 0.00001f;
    }

    /**
     * A null boxed value always counts as different.
     */
    public static boolean isDifferentFromBoxed(float f1, Float f2) {
        return f2 == null || Math.abs(f1 - f2) > 0.00001f;
    }

    public static boolean isBoxedDifferent(Float f2, float f1) {
        return f2 == null || Math.abs(f2 - f1) > 0.00001f;
    }

    /**
     * Two nulls, or equal boxed values, are not different; exactly one null is.
     */
    public static boolean isDifferentBoxed(Float p1, Float p2) {
        if (Objects.equals(p1, p2)) {
            return false;
        }
        if (p1 == null || p2 == null) {
            return true;
        }
        return Math.abs(p1 - p2) > 0.00001f;
    }

    /**
     * Unlike the methods above, a null value counts as not different.
     */
    public static boolean isDifferentNonNull(Float p1, float p2) {
        return p1 != null && Math.abs(p1 - p2) > 0.00001f;
    }

    /**
     * The float rectangle's edges are truncated toward zero when converted to int.
     */
    public static Rect fitToAspectRect(int w, int h, float aspectRatio) {
        RectF dstRect = computeFitRect(w, h, aspectRatio, 0f);
        return new Rect((int) dstRect.left, (int) dstRect.top, (int) dstRect.right, (int) dstRect.bottom);
    }

    public static RectF fitToAspectRectF(float w, float h, float aspectRatio) {
        return computeFitRect(w, h, aspectRatio, 0f);
    }

    /**
     * Largest centered rectangle of the given aspect ratio inside w x h; a ratio within error of
     * the target keeps the full area. For 1920x1080 and aspect 1, the ratio 1.78 is larger, so the
     * width becomes 1080 and left is (1920-1080)/2 = 420, giving (420,0,1500,1080).
     */
    public static RectF computeFitRect(float w, float h, float aspectRatio, float error) {
        float ratio = 1.0f * w / h;
        if (Math.abs(ratio - aspectRatio) <= error) {
            return new RectF(0, 0, w, h);
        } else if (ratio < aspectRatio) {
            float newHeight = w / aspectRatio;
            float top = (h - newHeight) / 2f;
            return new RectF(0, top, w, newHeight + top);
        } else if (ratio > aspectRatio) {
            float newWidth = h * aspectRatio;
            float left = (w - newWidth) / 2f;
            return new RectF(left, 0, newWidth + left, h);
        } else {
            return new RectF(0, 0, w, h);
        }
    }

    /**
     * Scratch objects reused by every pathContains call.
     */
    public static final RectF tempBounds = new RectF();
    public static final Region clipRegion = new Region();
    public static final Region pathRegion = new Region();

    /**
     * The path is rasterized into a region clipped to its own bounds, and x and y are truncated to
     * int before the test, so hits are only pixel-accurate.
     */
    public static boolean pathContains(Path path, float x, float y) {
        path.computeBounds(tempBounds, true);
        clipRegion.set((int) tempBounds.left, (int) tempBounds.top, (int) tempBounds.right, (int) tempBounds.bottom);
        pathRegion.setPath(path, clipRegion);
        return pathRegion.contains((int) x, (int) y);
    }

    /**
     * The eight floats are the quad's four x,y corners in drawing order; the rect counts as inside
     * only when all four of its corners fall in the quad's filled region.
     */
    public static boolean isQuadInsideRect(float[] vertices, RectF rect) {
        Path path = new Path();
        path.moveTo(vertices[0], vertices[1]);
        path.lineTo(vertices[2], vertices[3]);
        path.lineTo(vertices[4], vertices[5]);
        path.lineTo(vertices[6], vertices[7]);
        path.lineTo(vertices[0], vertices[1]);
        path.close();
        return pathContains(path, rect.left, rect.top) && pathContains(path, rect.right, rect.top) &&
                pathContains(path, rect.right, rect.bottom) && pathContains(path, rect.left, rect.bottom);
    }

    /**
     * Reads rect as an axis-aligned box with q0 and q1 on one horizontal edge, q2 opposite q0 and
     * q3 beside q0, then intersects both diagonals, extended as lines, with the four quad edges,
     * also as lines. Each hit gives the ratio of its distance from the box center to the matching
     * corner's distance; the smallest ratio of at least 1 is returned, or 1 when none qualifies.
     */
    public static float computeMinScale(float[] vertices, float[] rect) {
        float[] p0 = new float[]{vertices[0], vertices[1]};
        float[] p1 = new float[]{vertices[2], vertices[3]};
        float[] p2 = new float[]{vertices[4], vertices[5]};
        float[] p3 = new float[]{vertices[6], vertices[7]};

        float[] q0 = new float[]{rect[0], rect[1]};
        float[] q1 = new float[]{rect[2], rect[3]};
        float[] q2 = new float[]{rect[4], rect[5]};
        float[] q3 = new float[]{rect[6], rect[7]};

        List<float[]> intersections = new ArrayList<>();
        intersections.add(lineIntersection(q0, q2, p0, p1));
        intersections.add(lineIntersection(q0, q2, p1, p2));
        intersections.add(lineIntersection(q0, q2, p2, p3));
        intersections.add(lineIntersection(q0, q2, p3, p0));

        intersections.add(lineIntersection(q1, q3, p0, p1));
        intersections.add(lineIntersection(q1, q3, p1, p2));
        intersections.add(lineIntersection(q1, q3, p2, p3));
        intersections.add(lineIntersection(q1, q3, p3, p0));

        // Example: the box (0,0),(2,0),(2,2),(0,2) has center (1,1) and corner distance √2, so a
        // hit at (-1,-1) gives 2√2/√2 = 2.
        float xc = (q0[0] + q1[0]) / 2f;
        float yc = (q0[1] + q3[1]) / 2f;
        float[] center = new float[]{xc, yc};

        // only ratios of at least 1 are taken into account
        float minScale = Float.MAX_VALUE;
        for (float[] inter : intersections) {
            if (inter == null) {
                continue;
            }
            // Hits lying exactly on the center's vertical or horizontal line match no quadrant and
            // are ignored.
            if (inter[0] < xc && inter[1] < yc) {
                // 1象限
                float scale = GeometryUtil.distance(center[0], center[1], inter[0], inter[1]) / GeometryUtil.distance(q0[0], q0[1], center[0], center[1]);
                if (scale >= 1f) {
                    minScale = Math.min(minScale, scale);
                }
            } else if (inter[0] > xc && inter[1] < yc) {
                // 2象限
                float scale = GeometryUtil.distance(center[0], center[1], inter[0], inter[1]) / GeometryUtil.distance(q1[0], q1[1], center[0], center[1]);
                if (scale >= 1f) {
                    minScale = Math.min(minScale, scale);
                }
            } else if (inter[0] > xc && inter[1] > yc) {
                // 3象限
                float scale = GeometryUtil.distance(center[0], center[1], inter[0], inter[1]) / GeometryUtil.distance(q2[0], q2[1], center[0], center[1]);
                if (scale >= 1f) {
                    minScale = Math.min(minScale, scale);
                }
            } else if (inter[0] < xc && inter[1] > yc) {
                // 4象限
                float scale = GeometryUtil.distance(center[0], center[1], inter[0], inter[1]) / GeometryUtil.distance(q3[0], q3[1], center[0], center[1]);
                if (scale >= 1f) {
                    minScale = Math.min(minScale, scale);
                }
            }
        }

        // A value still at Float.MAX_VALUE means no ratio qualified.
        return minScale > Float.MAX_VALUE / 2 ? 1f : minScale;
    }

    /**
     * Uses the same intersections as computeMinScale, but keeps only hits inside the box and
     * inverts the ratio to corner distance over hit distance; the largest value is returned, or 1
     * if none is larger.
     */
    public static float computeMaxScale(float[] vertices, float[] rect) {
        float[] p0 = new float[]{vertices[0], vertices[1]};
        float[] p1 = new float[]{vertices[2], vertices[3]};
        float[] p2 = new float[]{vertices[4], vertices[5]};
        float[] p3 = new float[]{vertices[6], vertices[7]};

        float[] q0 = new float[]{rect[0], rect[1]};
        float[] q1 = new float[]{rect[2], rect[3]};
        float[] q2 = new float[]{rect[4], rect[5]};
        float[] q3 = new float[]{rect[6], rect[7]};

        List<float[]> intersections = new ArrayList<>();
        intersections.add(lineIntersection(q0, q2, p0, p1));
        intersections.add(lineIntersection(q0, q2, p1, p2));
        intersections.add(lineIntersection(q0, q2, p2, p3));
        intersections.add(lineIntersection(q0, q2, p3, p0));

        intersections.add(lineIntersection(q1, q3, p0, p1));
        intersections.add(lineIntersection(q1, q3, p1, p2));
        intersections.add(lineIntersection(q1, q3, p2, p3));
        intersections.add(lineIntersection(q1, q3, p3, p0));

        float xc = (q0[0] + q1[0]) / 2f;
        float yc = (q0[1] + q3[1]) / 2f;
        float[] center = new float[]{xc, yc};

        // only ratios of at least 1 are taken into account
        float maxScale = 1f;
        for (float[] inter : intersections) {
            if (inter == null) {
                continue;
            }
            // Bounds come from q0, q1 and q2; hits outside the box are dropped, while those on its
            // edges stay.
            if (inter[0] < q0[0] || inter[0] > q1[0] || inter[1] < q0[1] || inter[1] > q2[1]) {
                // 只保留在q0, q2围成的矩形内的交点
                continue;
            }
            // Example with the 0..2 box: a hit at (0.5,0.5) is √2/2 from the center, which gives
            // √2/(√2/2) = 2.
            if (inter[0] < xc && inter[1] < yc) {
                // 1象限
                float scale = GeometryUtil.distance(q0[0], q0[1], center[0], center[1]) / GeometryUtil.distance(center[0], center[1], inter[0], inter[1]);
                if (scale >= 1f) {
                    maxScale = Math.max(maxScale, scale);
                }
            } else if (inter[0] > xc && inter[1] < yc) {
                // 2象限
                float scale = GeometryUtil.distance(q1[0], q1[1], center[0], center[1]) / GeometryUtil.distance(center[0], center[1], inter[0], inter[1]);
                if (scale >= 1f) {
                    maxScale = Math.max(maxScale, scale);
                }
            } else if (inter[0] > xc && inter[1] > yc) {
                // 3象限
                float scale = GeometryUtil.distance(q2[0], q2[1], center[0], center[1]) / GeometryUtil.distance(center[0], center[1], inter[0], inter[1]);
                if (scale >= 1f) {
                    maxScale = Math.max(maxScale, scale);
                }
            } else if (inter[0] < xc && inter[1] > yc) {
                // 4象限
                float scale = GeometryUtil.distance(q3[0], q3[1], center[0], center[1]) / GeometryUtil.distance(center[0], center[1], inter[0], inter[1]);
                if (scale >= 1f) {
                    maxScale = Math.max(maxScale, scale);
                }
            }
        }
        return maxScale;
    }

    /**
     * Intersection of two infinite lines, each given by two points, or null when their direction
     * cross product is exactly zero (parallel or coincident lines), tested with exact float
     * equality. Example: (0,0)-(2,2) and (0,2)-(2,0) give k1 1, b1 0, k2 -1, b2 2, so x =
     * (2-0)/(1+1) = 1 and y = 1.
     */
    public static float[] lineIntersection(float[] l1p1, float[] l1p2, float[] l2p1, float[] l2p2) {
        float[] result = null;
        // 平行重合/平行不重合两种情况
        if (((l1p2[1] - l1p1[1]) * (l2p2[0] - l2p1[0])) == ((l2p2[1] - l2p1[1]) * (l1p2[0] - l1p1[0]))) {
            return null;
        } else if (l1p2[0] - l1p1[0] == 0) {//  第一条直线是铅垂线
            float k2 = (l2p2[1] - l2p1[1]) / (l2p2[0] - l2p1[0]);
            float b2 = l2p1[1] - k2 * l2p1[0];
            float x = l1p1[0];
            float y = k2 * x + b2;
            result = new float[]{x, y};
        } else if (l2p2[0] - l2p1[0] == 0) {// 第二条直线是铅垂线
            float k1 = (l1p2[1] - l1p1[1]) / (l1p2[0] - l1p1[0]);
            float b1 = l1p1[1] - k1 * l1p1[0];
            float x = l2p1[0];
            float y = k1 * x + b1;
            result = new float[]{x, y};
        } else {
            float k1 = (l1p2[1] - l1p1[1]) / (l1p2[0] - l1p1[0]);
            float b1 = l1p1[1] - k1 * l1p1[0];
            float k2 = (l2p2[1] - l2p1[1]) / (l2p2[0] - l2p1[0]);
            float b2 = l2p1[1] - k2 * l2p1[0];
            float x = (b2 - b1) / (k1 - k2);
            float y = k1 * x + b1;
            result = new float[]{x, y};
        }
        return result;
    }

    /**
     * relative holds fractions of the size: (0.5,0.25,1,1) on 200x100 gives (100,25,200,100),
     * truncated toward zero.
     */
    public static Rect scaleToRect(RectF relative, int width, int height) {
        return new Rect(
            (int) (relative.left * width),
            (int) (relative.top * height),
            (int) (relative.right * width),
            (int) (relative.bottom * height)
        );
    }

    /**
     * Maps core, given as fractions of outer, into outer's coordinates: core (0.25,0.25,0.75,0.75)
     * in outer (100,100,300,300) gives (150,150,250,250).
     */
    public static RectF mapRect(RectF core, RectF outer) {
        float cWidth = core.width() * outer.width();
        float cHeight = core.height() * outer.height();
        float cX = core.left * outer.width() + outer.left;
        float cY = core.top * outer.height() + outer.top;
        return new RectF(cX, cY, cWidth + cX, cHeight + cY);
    }

    /**
     * Throws when v0 > v1, but t itself is not clamped.
     */
    public static float lerpChecked(float t, float v0, float v1) {
        if (v0 > v1) {
            throw new IllegalArgumentException("min->" + v0 + " max->" + v1);
        }
        return v0 + t * (v1 - v0);
    }

    /**
     * Scales centerRect about its center, keeping its aspect ratio, then clips each edge to
     * fitRect, and the clip can change the ratio. Example: a 100x50 rect centered at (50,25)
     * scaled by 2 gives left -50 and top -25, and against fit (0,0,100,100) the result is
     * (0,0,100,75).
     */
    public static Rect clampCenteredRect(Rect centerRect, float scale, Rect fitRect) {
        float ratio = (float) centerRect.width() / centerRect.height();
        float w = centerRect.width() * scale;
        float h = w / ratio;

        final int left = (int) (centerRect.centerX() - w * 0.5f);
        final int top = (int) (centerRect.centerY() - h * 0.5f);

        return new Rect(
            Math.max(fitRect.left, left),
            Math.max(fitRect.top, top),
            Math.min(fitRect.right, (int) (left + w)),
            Math.min(fitRect.bottom, (int) (top + h))
        );
    }

    /**
     * Same centered scaling as clampCenteredRect, but in floats and without clipping.
     */
    public static RectF scaleAroundCenter(RectF rect, float scale) {
        float ratio = rect.width() / rect.height();
        float w = rect.width() * scale;
        float h = w / ratio;

        float left = rect.centerX() - w * 0.5f;
        float top = rect.centerY() - h * 0.5f;
        return new RectF(left, top, w + left, h + top);
    }

    /**
     * Reverse of lerp: 15 in 10..20 gives 0.5, values outside the range go below 0 or above 1, and
     * min equal to max divides by zero, giving infinity or NaN rather than an exception.
     */
    public static float inverseLerp(float v, float min, float max) {
        if (min > max) {
            throw new IllegalArgumentException("min->" + min + " max->" + max);
        }
        return (v - min) * 1f / (max - min);
    }
}
