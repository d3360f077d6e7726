/*
 * Evaluates one cubic segment built from four points and a tension, and moves along it by arc
 * length instead of by raw parameter. The constructor stores the points and runs
 * prepareCoefficients, which fills the position and velocity coefficients and the total arcLength.
 * pointAt and derivativeAt read those coefficients, arcLengthOf integrates the speed, and
 * pointAtLength joins both in a Newton search. Traced through, the segment runs from ctrl1 at t=0
 * to ctrl2 at t=1, while start and end only set the tangents.
 */
package app.face.contour;

import android.graphics.PointF;

public class ArcLengthCurve {
    /**
     * These are derived from the point fields, so after changing a point or the tension,
     * prepareCoefficients must run again.
     */
    public PointF cubicA;
    public PointF cubicB;
    public PointF cubicC;
    public PointF cubicD;
    public PointF ctrl1;
    public PointF ctrl2;
    public PointF derivA;
    public PointF derivB;
    public PointF derivC;
    public PointF end;
    public float tension;
    public PointF start;
    /**
     * Computed last in prepareCoefficients because arcLengthOf needs the derivative coefficients.
     */
    public float arcLength;

    public ArcLengthCurve(PointF start, PointF ctrl1, PointF ctrl2, PointF end, float tension) {
        this.start = start;
        this.ctrl1 = ctrl1;
        this.ctrl2 = ctrl2;
        this.end = end;
        this.tension = tension;
        prepareCoefficients();
    }

    /**
     * fraction is a share of the total length, so 0.5 gives the point halfway along the segment.
     */
    public static PointF arcPointAt(PointF start, PointF ctrl1, PointF ctrl2, PointF end, float tension, float fraction) {
        return new ArcLengthCurve(start, ctrl1, ctrl2, end, tension).pointAtLength(fraction);
    }

    public static PointF curvePointAt(PointF start, PointF ctrl1, PointF ctrl2, PointF end, float tension, float t) {
        return new ArcLengthCurve(start, ctrl1, ctrl2, end, tension).pointAt(t);
    }

    // Five-point Gauss-Legendre style quadrature of the curve speed over [0, t]
    public float arcLengthOf(float t) {
        // Nodes in [-1,1] map onto [0,t] by x·h + h with h = t/2, and the weights sum to 2, so a
        // constant speed v yields t·v.
        double halfInterval = t * 0.5;
        return (float) (halfInterval * (PointVectorOps.length(derivativeAt(0.0 * halfInterval + halfInterval)) * 0.568888888888
                + PointVectorOps.length(derivativeAt(-0.538469310105 * halfInterval + halfInterval)) * 0.478628670499
                + PointVectorOps.length(derivativeAt(0.538469310105 * halfInterval + halfInterval)) * 0.478628670499
                + PointVectorOps.length(derivativeAt(-0.906179845938 * halfInterval + halfInterval)) * 0.236926885056
                + PointVectorOps.length(derivativeAt(0.906179845938 * halfInterval + halfInterval)) * 0.236926885056));
    }

    public PointF derivativeAt(double t) {
        float tf = (float) t;
        float t2 = tf * tf;
        return new PointF(derivC.x + derivB.x * tf + derivA.x * t2, derivC.y + derivB.y * tf + derivA.y * t2);
    }

    // Newton iteration for the parameter at the given fraction of the total arc length
    public PointF pointAtLength(float t) {
        // The fraction doubles as the first guess for the parameter, and each step subtracts
        // (length so far − target) / speed.
        float targetLength = arcLength * t;
        double iterationConstant = 0.001;
        int maxIterations = 30;
        int iteration = 0;
        while (iteration < maxIterations) {
            float mult = PointVectorOps.length(derivativeAt(t));
            // The loop ends when the speed is 0.001 or less, or NaN, since dividing by it would
            // throw t far off; at most 30 steps run.
            if (!(mult > iterationConstant)) {
                break;
            }
            float possibleArcLength = arcLengthOf(t);
            t -= (possibleArcLength - targetLength) / mult;
            iteration++;
        }
        return pointAt(t);
    }

    public PointF pointAt(double t) {
        float tf = (float) t;
        float t2 = tf * tf;
        float t3 = tf * t2;
        return new PointF(cubicD.x + cubicC.x * tf + cubicB.x * t2 + cubicA.x * t3,
                cubicD.y + cubicC.y * tf + cubicB.y * t2 + cubicA.y * t3);
    }

    public void prepareCoefficients() {
        PointF start = this.start;
        PointF ctrl1 = this.ctrl1;
        PointF ctrl2 = this.ctrl2;
        PointF end = this.end;
        float tension = this.tension;
        // These are the tangents at t=0 and t=1, and a tension of 0.5 gives a Catmull-Rom segment.
        PointF startTangent = PointVectorOps.scaleVector(PointVectorOps.subtractVectors(ctrl2, start), tension);
        PointF endTangent = PointVectorOps.scaleVector(PointVectorOps.subtractVectors(end, ctrl1), tension);
        // With these A and B, the position at t=1 sums to ctrl2 and the velocity there, C + 2B +
        // 3A, sums to endTangent.
        this.cubicA = PointVectorOps.addVectors(
                PointVectorOps.addVectors(
                        PointVectorOps.subtractVectors(
                                PointVectorOps.scaleVector(ctrl1, 2.0f),
                                PointVectorOps.scaleVector(ctrl2, 2.0f)
                        ),
                        startTangent
                ),
                endTangent
        );
        PointF sum = PointVectorOps.addVectors(
                PointVectorOps.scaleVector(ctrl1, -3.0f),
                PointVectorOps.scaleVector(ctrl2, 3.0f)
        );
        PointF doubledStartTangent = PointVectorOps.scaleVector(startTangent, 2.0f);
        this.cubicB = PointVectorOps.subtractVectors(
                PointVectorOps.subtractVectors(sum, doubledStartTangent),
                endTangent
        );
        this.cubicC = startTangent;
        this.cubicD = ctrl1;
        this.derivA = PointVectorOps.scaleVector(this.cubicA, 3.0f);
        this.derivB = PointVectorOps.scaleVector(this.cubicB, 2.0f);
        this.derivC = this.cubicC;
        this.arcLength = arcLengthOf(1.0f);
    }
}
