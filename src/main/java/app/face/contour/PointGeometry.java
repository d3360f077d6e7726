/*
 * Static 2D helpers on android PointF, with a few for the OpenCV Point, Rect and Size types. Many
 * repeat FloatGeometry formulas under other names. Most return a new object and leave their
 * arguments untouched. The line helpers build on each other: clamp finds the foot of the
 * perpendicular with projectOnto and then walks toward it with moveTowards, which uses lerp.
 */
package app.face.contour;

import android.graphics.PointF;
import android.graphics.RectF;

import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;

import static java.lang.Math.abs;
import static java.lang.Math.acos;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public class PointGeometry {

    public static float dot(PointF a, PointF b) {
        return (a.x * b.x) + (a.y * b.y);
    }

    /**
     * acos of the dot product of the two unit vectors gives an unsigned angle in 0..π; it does not
     * tell which way the turn goes.
     */
    public static float angleBetween(PointF p1, PointF p2) {
        return (float) acos(dot(normalizeVector(p1), normalizeVector(p2)));
    }

    public static PointF scalePointCopy(PointF vector, float scale) {
        PointF result = new PointF();
        result.x = vector.x * scale;
        result.y = vector.y * scale;
        return result;
    }

    public static PointF subtract(PointF p1, PointF p2) {
        PointF result = new PointF();
        result.x = p1.x - p2.x;
        result.y = p1.y - p2.y;
        return result;
    }

    public static Point subtractCvPoints(Point p1, Point p2) {
        return new Point(p1.x - p2.x, p1.y - p2.y);
    }

    public static PointF add(PointF p1, PointF p2) {
        PointF result = new PointF();
        result.x = p1.x + p2.x;
        result.y = p1.y + p2.y;
        return result;
    }

    public static PointF divideComponents(PointF p1, PointF p2) {
        PointF result = new PointF();
        result.x = p1.x / p2.x;
        result.y = p1.y / p2.y;
        return result;
    }

    public static PointF multiplyComponents(PointF p1, PointF p2) {
        PointF result = new PointF();
        result.x = p1.x * p2.x;
        result.y = p1.y * p2.y;
        return result;
    }

    /**
     * The magnitude is computed in double, so a zero vector gives NaN components.
     */
    public static PointF normalizeVector(PointF vector) {
        double magnitude = sqrt(pow(vector.x, 2) + pow(vector.y, 2));
        return new PointF((float) (vector.x / magnitude), (float) (vector.y / magnitude));
    }

    /**
     * Same computation as normalizeVector.
     */
    public static PointF unitVector(PointF vector) {
        double magnitude = sqrt(pow(vector.x, 2) + pow(vector.y, 2));
        return new PointF((float) (vector.x / magnitude), (float) (vector.y / magnitude));
    }

    /**
     * The OpenCV Rect is in int pixels; the right and bottom limits are x + width and y + height,
     * and both count as inside.
     */
    public static PointF clampPointToRect(PointF p, Rect rect) {
        float x = min(max(p.x, rect.x), rect.x + rect.width);
        float y = min(max(p.y, rect.y), rect.y + rect.height);
        return new PointF(x, y);
    }

    public static float clampValue(float value, float min, float max) {
        return min(max(value, min), max);
    }

    /**
     * The argument order here is (t, a, b), unlike lerpScalarAlt, which takes (a, b, t).
     */
    public static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    public static PointF lerp(PointF a, PointF b, float t) {
        PointF result = new PointF();
        result.x = a.x + (b.x - a.x) * t;
        result.y = a.y + (b.y - a.y) * t;
        return result;
    }

    public static PointF lerpPoints(PointF a, PointF b, float t) {
        return new PointF(
                a.x + (b.x - a.x) * t,
                a.y + (b.y - a.y) * t
        );
    }

    public static PointF lerpCoords(float ax, float ay, float bx, float by, float t) {
        PointF result = new PointF();
        result.x = ax + (bx - ax) * t;
        result.y = ay + (by - ay) * t;
        return result;
    }

    /**
     * Clamped to 0..1: min 0, max 4 and value 5 give 1.
     */
    public static float inverseLerp(float min, float max, float value) {
        return clampToRange((value - min) / (max - min), 0f, 1f);
    }

    /**
     * Same cross-product-over-length formula as FloatGeometry.pointToLineDistance: the distance of
     * p from the infinite line through the two points.
     */
    public static float pointLineDistance(PointF p, PointF lineP1, PointF lineP2) {
        return (float) (abs((lineP1.x - p.x) * (lineP2.y - p.y) - (lineP2.x - p.x) * (lineP1.y - p.y)) / sqrt(pow(lineP1.x - lineP2.x, 2) + pow(lineP1.y - lineP2.y, 2)));
    }

    /**
     * The multiplication is done in double, and 0.5 is exact in float, so nothing is lost.
     */
    public static Point cvMidpoint(Point p0, Point p1) {
        double x = 0.5f * (p0.x + p1.x);
        double y = 0.5f * (p0.y + p1.y);
        return new Point(x, y);
    }

    /**
     * The tolerance here is 1e-5 with a strict test, looser than FloatGeometry's 1e-6.
     */
    public static boolean notNearlyEqual(float v0, float v1) {
        return abs(v0 - v1) > 0.00001F;
    }

    public static float distanceXY(float x0, float y0, float x1, float y1) {
        float dx = x0 - x1;
        float dy = y0 - y1;
        return (float) sqrt(dx*dx + dy*dy);
    }

    public static float distance(PointF p0, PointF p1) {
        float dx = p0.x - p1.x;
        float dy = p0.y - p1.y;
        return (float) sqrt(dx*dx + dy*dy);
    }

    public static PointF perpendicular(PointF vector) {
        return new PointF(vector.y, -vector.x);
    }

    public static float clampToRange(float value, float min, float max) {
        return min(max(value, min), max);
    }

    public static float signedLineDistance(PointF a, PointF b, PointF p) {
        float distance = pointLineDistance(a, b, p);
        return distance * -orientation(a, b, p);
    }

    /**
     * Same formula as FloatGeometry.orientation: 1, −1 or 0 from the sign of (r − q) × (p − q).
     */
    public static int orientation(PointF p, PointF q, PointF r)
    {
        float val = (r.x - q.x) * (p.y - q.y) -
                        (r.y - q.y) * (p.x - q.x);

        if (val > 0)
            return 1;
        else if (val < 0)
            return -1;
        else
            return 0;
    }

    /**
     * Shifts p so that around is the origin, rotates it, and shifts it back. For example, p (2,0)
     * around (1,0) by π/2 gives (1,1).
     */
    public static PointF rotateAround(PointF p, PointF around, float angle) {
        return new PointF(
                (float) ((p.x - around.x) * cos(angle) - (p.y - around.y) * sin(angle) + around.x),
                (float) ((p.x - around.x) * sin(angle) + (p.y - around.y) * cos(angle) + around.y));
    }

    public static PointF divideScalar(PointF c, float v) {
        return new PointF(c.x / v, c.y / v);
    }

    public static PointF offsetPolar(PointF start, float angleRadians, float distance) {
        PointF result = new PointF();
        result.x = (float) (start.x + cos(angleRadians) * distance);
        result.y = (float) (start.y + sin(angleRadians) * distance);
        return result;
    }

    public static double cvMagnitude(Point p) {
        return sqrt(p.x*p.x + p.y*p.y);
    }

    /**
     * Scales b by (a·b)/(b·b), giving the component of a along b. For example, a (3,4) onto b
     * (2,0) gives 6/4 = 1.5, so the result is (3,0). A zero b divides by zero.
     */
    public static PointF projectOnto(PointF a, PointF b) {
        float alpha = dot(a, b) / dot(b, b);
        return scalePointCopy(b, alpha);
    }

    public static float directionAngle(PointF start, PointF end) {
        return (float) atan2(end.y - start.y, end.x - start.x);
    }

    /**
     * The two line points give only a direction; start need not lie on the line. The offset is
     * (−sin, cos) times the distance, so for a line heading along +x, start moves by +distance in
     * y. offsetLeftOfLine moves the opposite way.
     */
    public static PointF offsetRightOfLine(PointF start, PointF linePoint1, PointF linePoint2, float offsetDistance) {
        PointF result = new PointF();
        float angle = (float) atan2(linePoint2.y - linePoint1.y, linePoint2.x - linePoint1.x);
        result.x = start.x - offsetDistance * (float) sin(angle);
        result.y = start.y + offsetDistance * (float) cos(angle);
        return result;
    }

    public static PointF offsetLeftOfLine(PointF start, PointF linePoint1, PointF linePoint2, float offsetDistance) {
        PointF result = new PointF();
        float angle = (float) atan2(linePoint2.y - linePoint1.y, linePoint2.x - linePoint1.x);
        result.x = start.x + offsetDistance * (float) sin(angle);
        result.y = start.y - offsetDistance * (float) cos(angle);
        return result;
    }

    /**
     * Unlike FloatGeometry.moveTowardsDistance, this returns a new PointF even when the points
     * coincide; it also overshoots if distance exceeds the gap.
     */
    public static PointF moveTowards(PointF p0, PointF p1, float distance) {
        float d = distanceBetween(p0, p1);
        if (d == 0) {
            return new PointF(p0.x, p0.y);
        }
        return lerp(p0, p1, distance / d);
    }

    /**
     * Moves p straight toward the line through linePoint1 and linePoint2 by distance, stopping on
     * the line; a negative distance moves it away. A point on the line stays where it is.
     */
    public static PointF clamp(PointF p, PointF linePoint1, PointF linePoint2, float distance) {
        // The foot is linePoint1 plus the projection of (p − linePoint1) onto the line direction.
        // For example, p (0,5) with the line (0,0)-(10,0) gives the foot (0,0).
        PointF foot = add(linePoint1, projectOnto(subtract(p, linePoint1), subtract(linePoint2, linePoint1)));
        // Capping at the gap stops the move on the line. With the example above, distance 2 gives
        // (0,3), distance 9 stops at (0,0), and −2 gives (0,7).
        return moveTowards(p, foot, min(distance, distanceBetween(p, foot)));
    }

    public static float distanceBetween(PointF p0, PointF p1) {
        float dx = p0.x - p1.x;
        float dy = p0.y - p1.y;
        return (float) sqrt(dx*dx + dy*dy);
    }

    // Lerp
    public static float lerpScalarAlt(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Fits the source aspect ratio inside targetRect, touching either its width or its height. For
     * example, a 1920×1080 source (ratio 1.78) in a 400×400 target is too wide, so the result is
     * 400×225.
     */
    public static Size fitAspectSize(Size source, RectF targetRect) {
        float aspectRatio = (float) (source.width / source.height);
        boolean tooWide = aspectRatio > targetRect.width() / targetRect.height();
        if (tooWide) {
            return new Size(targetRect.width(), targetRect.width() / aspectRatio);
        } else {
            return new Size(targetRect.height() * aspectRatio, targetRect.height());
        }
    }

    public static PointF scaleByFactor(PointF vector, float scale) {
        return new PointF(vector.x * scale, vector.y * scale);
    }
}
