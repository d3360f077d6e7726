/*
 * Holds one target's butt edit: two whole-body effects, one lift and one plump, plus an ordered
 * list of manual effects that each add a center, rotation and size. The getters create default
 * auto effects on demand. The has… queries read the fields directly and count an effect only if
 * either side's intensity is not near zero, so an effect that exists but has zero intensity counts
 * as no edit. Copies go deep, and each effect is rebuilt through its own instanceCopy.
 */
package com.weltetec.xt.model.video;

import app.face.contour.FloatGeometry;
import app.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class ButtsEditInfo extends BaseEditInfo {
    /**
     * Insertion order matters, because the getLastManual… lookups scan from the end and return the
     * most recently added effect of a mode. The list object itself is never replaced: copyFrom
     * clears and refills it, and getManualEffects hands out this same live list.
     */
    private final List<ManualEffect> manualEffects = new ArrayList<>();
    /**
     * Null means "never set". The getters replace null with a default, while the has… queries
     * treat null as no effect and leave it null.
     */
    private AutoEffect autoLiftEffect;
    private AutoEffect autoPlumpEffect;

    // mutator
    public void addManualEffect(ManualEffect effect) {
        manualEffects.add(effect);
    }

    // status
    public void copyFrom(ButtsEditInfo another) {
        // Each effect is replaced by an independent copy, so later edits to `another` do not reach
        // this instance, and the reverse holds too.
        this.autoLiftEffect = another.autoLiftEffect == null ? null : another.autoLiftEffect.instanceCopy();
        this.autoPlumpEffect = another.autoPlumpEffect == null ? null : another.autoPlumpEffect.instanceCopy();
        // Clearing first makes this a replacement rather than an append, so the result has exactly
        // the other info's manual effects.
        this.manualEffects.clear();
        this.manualEffects.addAll(CollectionUtils.map(another.manualEffects, ManualEffect::instanceCopy));
    }

    // access
    public AutoEffect getAutoLiftEffect() {
        // The default effect is stored, so later calls return the same object and callers can
        // change its intensities in place. A default has zero intensities, so hasAutoEffect stays
        // false until one is set.
        if (autoLiftEffect == null) autoLiftEffect = AutoEffect.makeDefaultAutoLiftEffect();
        return autoLiftEffect;
    }

    public AutoEffect getAutoPlumpEffect() {
        if (autoPlumpEffect == null) autoPlumpEffect = AutoEffect.makeDefaultAutoPlumpEffect();
        return autoPlumpEffect;
    }

    public ManualEffect getLastManualLiftEffect() {
        // The scan runs backward, so with effects [lift A, plump B, lift C] this returns C. It
        // returns null only when no lift effect exists at all, and it ignores intensity.
        for (int i = manualEffects.size() - 1; i >= 0; i--) {
            ManualEffect manualEffect = manualEffects.get(i);
            if (manualEffect.mode == Effect.MODE_LIFT) {
                return manualEffect;
            }
        }
        return null;
    }

    public ManualEffect getLastManualPlumpEffect() {
        // Same backward scan as the lift lookup, matching MODE_PLUMP instead.
        for (int i = manualEffects.size() - 1; i >= 0; i--) {
            ManualEffect manualEffect = manualEffects.get(i);
            if (manualEffect.mode == Effect.MODE_PLUMP) {
                return manualEffect;
            }
        }
        return null;
    }

    public List<ManualEffect> getManualEffects() {
        return manualEffects;
    }

    // query
    public boolean hasAnyEffect() {
        if (hasAutoEffect()) {
            return true;
        }
        return hasManualEffect();
    }

    public boolean hasAutoEffect() {
        // Reads the fields rather than calling the getters, so asking this question never creates
        // a default effect.
        if (autoLiftEffect != null && autoLiftEffect.hasEffect()) return true;
        return autoPlumpEffect != null && autoPlumpEffect.hasEffect();
    }

    public boolean hasLiftEffect() {
        // True if either source, auto or manual, carries a non-zero lift. Manual effects in plump
        // mode are skipped even when they are strong.
        if (autoLiftEffect != null && autoLiftEffect.hasEffect()) {
            return true;
        }
        for (ManualEffect manualEffect : manualEffects) {
            if (manualEffect.mode == Effect.MODE_LIFT && manualEffect.hasEffect()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasManualEffect() {
        for (ManualEffect manualEffect : manualEffects) {
            if (manualEffect.hasEffect()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasManualLiftEffect() {
        for (ManualEffect manualEffect : manualEffects) {
            if (manualEffect.mode == Effect.MODE_LIFT && manualEffect.hasEffect()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasManualPlumpEffect() {
        for (ManualEffect manualEffect : manualEffects) {
            if (manualEffect.mode == Effect.MODE_PLUMP && manualEffect.hasEffect()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPlumpEffect() {
        if (autoPlumpEffect != null && autoPlumpEffect.hasEffect()) {
            return true;
        }
        for (ManualEffect manualEffect : manualEffects) {
            if (manualEffect.mode == Effect.MODE_PLUMP && manualEffect.hasEffect()) {
                return true;
            }
        }
        return false;
    }

    public void setAutoLiftEffect(AutoEffect autoLiftEffect) {
        this.autoLiftEffect = autoLiftEffect;
    }

    public void setAutoPlumpEffect(AutoEffect autoPlumpEffect) {
        this.autoPlumpEffect = autoPlumpEffect;
    }

    @Override
    public ButtsEditInfo instanceCopy() {
        // Builds a fresh instance and carries over targetIndex, then deep-copies each effect so
        // the copy shares no mutable effect objects with this one.
        ButtsEditInfo copied = new ButtsEditInfo();
        copied.targetIndex = targetIndex;
        copied.autoLiftEffect = this.autoLiftEffect == null ? null : this.autoLiftEffect.instanceCopy();
        copied.autoPlumpEffect = this.autoPlumpEffect == null ? null : this.autoPlumpEffect.instanceCopy();
        copied.manualEffects.addAll(CollectionUtils.map(this.manualEffects, ManualEffect::instanceCopy));
        return copied;
    }

    @SuppressWarnings("WeakerAccess")
    public static class Effect {
        public static final int MODE_LIFT = 0;
        public static final int MODE_PLUMP = 1;
        public int mode = MODE_LIFT;
        public float leftIntensity = 0f;
        public float rightIntensity = 0f;

        public boolean hasEffect() {
            // Either side is enough. For example, left 0 and right 0.3 gives true, while both near
            // zero gives false.
            return !FloatGeometry.isNearZero(leftIntensity) || !FloatGeometry.isNearZero(rightIntensity);
        }

        public Effect instanceCopy() {
            try {
                // getClass().newInstance() creates the runtime subclass, so copying a ManualEffect
                // yields a ManualEffect and its override can cast and add its own fields. This
                // needs an accessible no-argument constructor on every subclass.
                Effect copied = this.getClass().newInstance();
                copied.mode = this.mode;
                copied.leftIntensity = this.leftIntensity;
                copied.rightIntensity = this.rightIntensity;
                return copied;
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class AutoEffect extends Effect {
        public static AutoEffect makeDefaultAutoLiftEffect() {
            AutoEffect autoEffect = new AutoEffect();
            autoEffect.mode = Effect.MODE_LIFT;
            return autoEffect;
        }

        public static AutoEffect makeDefaultAutoPlumpEffect() {
            AutoEffect autoEffect = new AutoEffect();
            autoEffect.mode = Effect.MODE_PLUMP;
            return autoEffect;
        }

        @Override
        public AutoEffect instanceCopy() {
            // The cast holds because the base copy creates the same runtime class as this object.
            return (AutoEffect) super.instanceCopy();
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class ManualEffect extends Effect {
        /**
         * The factories below set the center to (0.5, 0.5) with zero rotation and both intensities
         * at 0. width and height are left at 0 there.
         */
        public float centerX;
        public float centerY;
        public float radian;
        public float width, height;

        public static ManualEffect makeDefaultManualLiftEffect() {
            ManualEffect manualEffect = new ManualEffect();
            manualEffect.mode = MODE_LIFT;
            manualEffect.centerX = 0.5f;
            manualEffect.centerY = 0.5f;
            manualEffect.radian = 0f;
            return manualEffect;
        }

        public static ManualEffect makeDefaultManualPlumpEffect() {
            ManualEffect manualEffect = new ManualEffect();
            manualEffect.mode = MODE_PLUMP;
            manualEffect.centerX = 0.5f;
            manualEffect.centerY = 0.5f;
            manualEffect.radian = 0f;
            return manualEffect;
        }

        @Override
        public ManualEffect instanceCopy() {
            // The base copy has already set mode and both intensities. This override adds only the
            // geometry fields.
            ManualEffect copied = (ManualEffect) super.instanceCopy();
            copied.centerX = this.centerX;
            copied.centerY = this.centerY;
            copied.radian = this.radian;
            copied.width = this.width;
            copied.height = this.height;
            return copied;
        }
    }
}
