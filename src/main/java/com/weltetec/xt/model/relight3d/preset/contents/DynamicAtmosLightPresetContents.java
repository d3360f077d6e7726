/*
 * Drives an animated atmosphere light from a list of timed keyframes. keyframeAtTimestamp maps a
 * progress value to a time in the loop, then either returns a copy of the nearest end keyframe or
 * blends the two keyframes around that time. Blending runs down through scheme, light source and
 * direction helpers. Scalars and colors are blended linearly, while light directions are rotated
 * along the arc between them. The list must be sorted by ascending timestamp for the search and
 * blend to be correct.
 */
package com.weltetec.xt.model.relight3d.preset.contents;

import com.weltetec.xt.model.relight3d.atmoslight.AtmosphereLightScheme;
import com.weltetec.xt.model.relight3d.atmoslight.AtmosphereLightSource;
import com.weltetec.xt.model.relight3d.preset.RelightPresetContents;

import app.face.contour.FloatGeometry;
import app.util.Assertions;
import app.util.CollectionUtils;

import java.util.List;

public class DynamicAtmosLightPresetContents extends RelightPresetContents {
    public double duration;
    public double speed;

    public String meitongId;
    public float meitongOpacity;
    public float lightIntensityCoefficient;

    public List<DynamicAtmosLightKeyframe> keyframeArray;

    public DynamicAtmosLightPresetContents() {}

    /**
     * Blends two schemes with weight r on scheme2, so r = 0 gives scheme1's values and r = 1 gives
     * scheme2's.
     */
    private AtmosphereLightScheme interpolateAtmosLightScheme(AtmosphereLightScheme scheme1, AtmosphereLightScheme scheme2, double r) {
        double oneMinusR = 1 - r;

        AtmosphereLightScheme s = new AtmosphereLightScheme();

        // The blended scheme is always enabled, whatever the disabled flags of the inputs.
        s.disabled = false;
        s.softness = (float) (scheme1.softness * oneMinusR + scheme2.softness * r);

        s.leftLightSource = interpolateAtmosLightSource(scheme1.leftLightSource, scheme2.leftLightSource, r);
        s.rightLightSource = interpolateAtmosLightSource(scheme1.rightLightSource, scheme2.rightLightSource, r);

        return s;
    }

    /**
     * Intensity and color are blended linearly; the source faceLightDir values are not read, and
     * both directions are taken from the blended ambient direction.
     */
    private AtmosphereLightSource interpolateAtmosLightSource(AtmosphereLightSource source1, AtmosphereLightSource source2, double r) {
        double oneMinusR = 1 - r;

        float[] ambientLightDir1 = FloatGeometry.normalizeVector3(source1.ambientLightDir);
        float[] ambientLightDir2 = FloatGeometry.normalizeVector3(source2.ambientLightDir);
        // Both directions are normalized first because moveFromDir2Dir takes the dot product as a
        // cosine of unit vectors.
        float[] ambientLightDir = moveFromDir2Dir(ambientLightDir1, ambientLightDir2, (float) r);

        AtmosphereLightSource s = new AtmosphereLightSource();

        s.intensity = (float) (source1.intensity * oneMinusR + source2.intensity * r);
        s.color = FloatGeometry.addVector3(FloatGeometry.scaleVector3(source1.color, (float) oneMinusR), FloatGeometry.scaleVector3(source2.color, (float) r));

        s.ambientLightDir = ambientLightDir;
        // faceLightDir and ambientLightDir refer to the same array, so changing one in place
        // changes the other.
        s.faceLightDir = ambientLightDir;

        return s;
    }

    /**
     * Turns fromDir toward toDir by the fraction intensity of the angle between them, so 0 returns
     * fromDir and 1 returns toDir. For example, x and y axes at 0.5 have an angle of pi/2 and give
     * a rotation of pi/4 about their cross product.
     */
    private float[] moveFromDir2Dir(float[] fromDir, float[] toDir, float intensity) {
        float a = 1 - intensity;
        float cosine = FloatGeometry.dot3(fromDir, toDir);
        // Rounding can push the dot product of unit vectors slightly past 1 or -1, where Math.acos
        // returns NaN.
        cosine = FloatGeometry.clampFloat(cosine, -1, 1);
        float angle = (float) Math.acos(cosine);
        // Below 0.001 radians the cross product is nearly zero and normalizing it would not give a
        // usable axis.
        if (angle < 0.001) {
            // nearly parallel: blend linearly and renormalize
            float[] dir = FloatGeometry.addVector3(FloatGeometry.scaleVector3(fromDir, a), FloatGeometry.scaleVector3(toDir, intensity));
            return FloatGeometry.normalizeVector3(dir);
        } else {
            // The rotation axis is perpendicular to both directions, so rotating fromDir about it
            // keeps the result in their shared plane.
            float[] axis = FloatGeometry.normalizeVector3(FloatGeometry.crossProduct3(fromDir, toDir));
            float[] q = FloatGeometry.quaternionFromAxisAngle(angle * intensity, axis);
            return FloatGeometry.rotateVectorByQuat(q, fromDir);
        }
    }

    private DynamicAtmosLightKeyframe interpolateDynamicAtmosLightKeyframe(DynamicAtmosLightKeyframe kf1, DynamicAtmosLightKeyframe kf2, double r) {
        double oneMinusR = 1 - r;

        DynamicAtmosLightKeyframe kf = new DynamicAtmosLightKeyframe();

        // The timestamp is blended too, so with sorted keyframes the result lies at the requested
        // time between kf1 and kf2.
        kf.timestamp = kf1.timestamp * oneMinusR + kf2.timestamp * r;

        kf.opacity = (float) (kf1.opacity * oneMinusR + kf2.opacity * r);
        kf.scheme = interpolateAtmosLightScheme(kf1.scheme, kf2.scheme, r);

        return kf;
    }

    @Override
    public boolean hasEffect() {
        return true;
    }

    public DynamicAtmosLightKeyframe keyframeAtTimestamp(double progress) {
        // speed scales progress into time, and the remainder wraps it into one loop, for example
        // progress 5, speed 1 and duration 4 give time 1. A negative product gives a negative
        // remainder, which falls to the first keyframe. A duration of zero gives NaN, which
        // matches no comparison below and reaches the final assertion.
        double timestamp = progress * speed % duration;

        Assertions.assertTrue(keyframeArray.size() > 0);

        // Times at or before the first keyframe, and at or after the last, return a copy of that
        // keyframe, so callers never receive a stored keyframe.
        if (keyframeArray.get(0).timestamp >= timestamp) {
            return keyframeArray.get(0).instanceCopy();
        }

        if (keyframeArray.get(keyframeArray.size() - 1).timestamp <= timestamp) {
            return keyframeArray.get(keyframeArray.size() - 1).instanceCopy();
        }

        // Both ends are ruled out above, so for a sorted list this finds the first keyframe at or
        // after the time, whose previous keyframe lies strictly before it, and the divisor stays
        // positive.
        for (int i = 1; i < keyframeArray.size(); ++i) {
            if (keyframeArray.get(i).timestamp >= timestamp) {
                // r is the fractional position between the neighbours, for example keyframes at 2
                // and 4 with time 3 give r = 0.5.
                double r = (timestamp - keyframeArray.get(i - 1).timestamp) / (keyframeArray.get(i).timestamp - keyframeArray.get(i - 1).timestamp);
                return interpolateDynamicAtmosLightKeyframe(keyframeArray.get(i - 1), keyframeArray.get(i), r);
            }
        }

        // Reached only if no keyframe bounds the time, for example with an unsorted list or a NaN
        // time.
        Assertions.assertTrue(false);
        return null;
    }

    @Override
    public DynamicAtmosLightPresetContents instanceCopy() {
        DynamicAtmosLightPresetContents c = (DynamicAtmosLightPresetContents) super.instanceCopy();

        c.duration = this.duration;
        c.speed = this.speed;
        c.meitongId = this.meitongId;
        c.meitongOpacity = this.meitongOpacity;
        c.lightIntensityCoefficient = this.lightIntensityCoefficient;
        // The keyframe list is rebuilt by mapping each keyframe through its own instanceCopy.
        c.keyframeArray = CollectionUtils.map(this.keyframeArray, i -> i.instanceCopy());

        return c;
    }
}
