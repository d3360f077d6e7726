/*
 * Keeps one round's lift and plump body edits. Automatic effects sit one per person index in
 * separate lift and plump lists, and manually placed effects share one list in which each entry
 * carries its own mode. Callers either look an effect up by person index or let the get...ByIndex
 * methods create a zero-intensity default on first use. Manual effects are appended in order, so
 * the latest of each mode is found by scanning backwards. The has... queries count an effect only
 * when an intensity is away from zero, and instanceCopy deep-copies every list so a copied round
 * can be edited without touching this one.
 */
package com.weltetec.xt.model.image;

import app.face.contour.FloatGeometry;
import app.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class RoundButtInfo extends RoundBaseInfo {

    /**
     * These lists are final and are only appended to here. The getters hand out these same live
     * lists, so a caller's changes land in this round.
     */
    private final List<AutoEffect> autoLiftEffects = new ArrayList<>();
    private final List<AutoEffect> autoPlumpEffects = new ArrayList<>();
    private final List<ManualEffect> manualEffects = new ArrayList<>();

    @Deprecated
    public RoundButtInfo() {
    }

    public RoundButtInfo(int roundId) {
        super(roundId);
    }

    /**
     * Appends without checking for an entry with the same person index; the find and get methods
     * then return the earliest such entry.
     */
    public void addAutoLiftInfo(AutoEffect autoInfo) {
        autoLiftEffects.add(autoInfo);
    }

    public void addAutoPlumpInfo(AutoEffect autoInfo) {
        autoPlumpEffects.add(autoInfo);
    }

    public void addManualEffect(ManualEffect manualEffect) {
        manualEffects.add(manualEffect);
    }

    /**
     * Plain lookup that returns null when no lift entry has this person index, unlike
     * getAutoLiftEffectByIndex, which adds one.
     */
    public AutoEffect findAutoLiftInfo(int bodyIndex) {
        for (AutoEffect autoEffect : autoLiftEffects) {
            if (autoEffect.personIndex == bodyIndex) {
                return autoEffect;
            }
        }
        return null;
    }

    public AutoEffect findAutoPlumpInfo(int bodyIndex) {
        for (AutoEffect autoEffect : autoPlumpEffects) {
            if (autoEffect.personIndex == bodyIndex) {
                return autoEffect;
            }
        }
        return null;
    }

    /**
     * Returns the first lift entry for the person. If there is none, it creates a default lift
     * effect with both intensities 0, tags it with the index, appends it and returns it, so a
     * second call with the same index gets the same object.
     */
    public AutoEffect getAutoLiftEffectByIndex(int personIndex) {
        for (AutoEffect autoEffect : autoLiftEffects) {
            if (autoEffect.personIndex == personIndex) {
                return autoEffect;
            }
        }
        AutoEffect autoEffect = AutoEffect.makeDefaultAutoLiftEffect();
        autoEffect.personIndex = personIndex;
        autoLiftEffects.add(autoEffect);
        return autoEffect;
    }

    public List<AutoEffect> getAutoLiftEffects() {
        return autoLiftEffects;
    }

    /**
     * Same lookup-or-create as the lift version, but on the plump list and with a default whose
     * mode is MODE_PLUMP.
     */
    public AutoEffect getAutoPlumpEffectByIndex(int personIndex) {
        for (AutoEffect autoEffect : autoPlumpEffects) {
            if (autoEffect.personIndex == personIndex) {
                return autoEffect;
            }
        }
        AutoEffect autoEffect = AutoEffect.makeDefaultAutoPlumpEffect();
        autoEffect.personIndex = personIndex;
        autoPlumpEffects.add(autoEffect);
        return autoEffect;
    }

    public List<AutoEffect> getAutoPlumpEffects() {
        return autoPlumpEffects;
    }

    /**
     * Walks from the end so the most recently added lift-mode manual effect wins; returns null
     * when the list is empty or holds no lift entry.
     */
    public ManualEffect getLastManualLiftEffect() {
        for (int i = manualEffects.size() - 1; i >= 0; i--) {
            ManualEffect effect = manualEffects.get(i);
            if (effect.mode == Effect.MODE_LIFT) {
                return effect;
            }
        }
        return null;
    }

    public ManualEffect getLastManualPlumpEffect() {
        for (int i = manualEffects.size() - 1; i >= 0; i--) {
            ManualEffect effect = manualEffects.get(i);
            if (effect.mode == Effect.MODE_PLUMP) {
                return effect;
            }
        }
        return null;
    }

    public List<ManualEffect> getManualEffects() {
        return manualEffects;
    }

    /**
     * True when any automatic or manual effect of either mode has a non-zero intensity.
     */
    public boolean hasAnyEffect() {
        return hasAutoEffect() || hasManualEffect();
    }

    public boolean hasAutoEffect() {
        for (AutoEffect autoEffect : autoLiftEffects) {
            if (autoEffect.hasEffect()) {
                return true;
            }
        }
        for (AutoEffect autoEffect : autoPlumpEffects) {
            if (autoEffect.hasEffect()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Automatic lift entries need no mode check because they live in their own list; manual
     * entries must match MODE_LIFT and also carry intensity.
     */
    public boolean hasLiftEffect() {
        for (AutoEffect autoEffect : autoLiftEffects) {
            if (autoEffect.hasEffect()) {
                return true;
            }
        }
        for (ManualEffect effect : manualEffects) {
            if (effect.mode == Effect.MODE_LIFT && effect.hasEffect()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasManualEffect() {
        for (ManualEffect effect : manualEffects) {
            if (effect.hasEffect()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPlumpEffect() {
        for (AutoEffect autoEffect : autoPlumpEffects) {
            if (autoEffect.hasEffect()) {
                return true;
            }
        }
        for (ManualEffect effect : manualEffects) {
            if (effect.mode == Effect.MODE_PLUMP && effect.hasEffect()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each effect is cloned through its own instanceCopy, so the copy shares no effect objects
     * with this round.
     */
    @Override
    public RoundButtInfo instanceCopy() {
        RoundButtInfo instance = new RoundButtInfo(roundId);
        instance.autoLiftEffects.addAll(CollectionUtils.map(autoLiftEffects, AutoEffect::instanceCopy));
        instance.autoPlumpEffects.addAll(CollectionUtils.map(autoPlumpEffects, AutoEffect::instanceCopy));
        instance.manualEffects.addAll(CollectionUtils.map(manualEffects, ManualEffect::instanceCopy));
        return instance;
    }

    public static class AutoEffect extends Effect {
        /**
         * The lookup methods match this field against their bodyIndex or personIndex argument.
         */
        public int personIndex;

        public static AutoEffect makeDefaultAutoLiftEffect() {
            final AutoEffect autoEffect = new AutoEffect();
            autoEffect.mode = MODE_LIFT;
            return autoEffect;
        }

        public static AutoEffect makeDefaultAutoPlumpEffect() {
            final AutoEffect autoEffect = new AutoEffect();
            autoEffect.mode = MODE_PLUMP;
            return autoEffect;
        }

        @Override
        public AutoEffect instanceCopy() {
            AutoEffect instance = (AutoEffect) super.instanceCopy();
            instance.personIndex = personIndex;
            return instance;
        }
    }

    public static class ManualEffect extends Effect {
        /**
         * These five fields are copied one by one in instanceCopy, so a new field must be added
         * there too.
         */
        public float centerX;
        public float centerY;
        public float radian;
        public float width;
        public float height;

        /**
         * Starts at centre 0.5, 0.5 with no rotation. Width, height and both intensities stay 0,
         * so hasEffect is false until an intensity is set.
         */
        public static ManualEffect makeDefaultManualLiftEffect() {
            final ManualEffect effect = new ManualEffect();
            effect.mode = MODE_LIFT;
            effect.centerX = 0.5f;
            effect.centerY = 0.5f;
            effect.radian = 0f;
            return effect;
        }

        public static ManualEffect makeDefaultManualPlumpEffect() {
            final ManualEffect effect = new ManualEffect();
            effect.mode = MODE_PLUMP;
            effect.centerX = 0.5f;
            effect.centerY = 0.5f;
            effect.radian = 0f;
            return effect;
        }

        @Override
        public ManualEffect instanceCopy() {
            ManualEffect instance = (ManualEffect) super.instanceCopy();
            instance.centerX = centerX;
            instance.centerY = centerY;
            instance.radian = radian;
            instance.width = width;
            instance.height = height;
            return instance;
        }
    }

    /**
     * Base of both effect kinds: mode picks lift or plump, and the two intensities hold the left
     * and right strengths.
     */
    public static class Effect {
        public final static int MODE_LIFT = 0;
        public final static int MODE_PLUMP = 1;

        public int mode = MODE_LIFT;
        public float leftIntensity = 0f;
        public float rightIntensity = 0f;

        /**
         * Near-zero on both sides counts as no effect; for example, left 0 and right 0.3 gives
         * true, while both 0 gives false.
         */
        public boolean hasEffect() {
            return !FloatGeometry.isNearZero(leftIntensity) || !FloatGeometry.isNearZero(rightIntensity);
        }

        public Effect instanceCopy() {
            try {
                // newInstance builds the runtime class (AutoEffect or ManualEffect), which needs
                // an accessible no-argument constructor. This lets the subclass overrides cast the
                // result before adding their own fields.
                final Effect instance = (Effect) getClass().newInstance();
                instance.mode = mode;
                instance.leftIntensity = leftIntensity;
                instance.rightIntensity = rightIntensity;
                return instance;
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return null;
        }
    }
}
