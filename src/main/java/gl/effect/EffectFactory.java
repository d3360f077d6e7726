/*
 * Maps an effect key to a new Effect instance through a lazily created singleton factory.
 */
package gl.effect;

import app.editor.core.gl.effect.filter.composite.CompositeFilter;

public class EffectFactory {

    /**
     * The holder class is initialized only on the first getDefault call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        static final EffectFactory instance = new EffectFactory();
    }

    public static EffectFactory getDefault() {
        return InstanceHolder.instance;
    }

    private EffectFactory() {
    }

    /**
     * Returns a new instance on each call. An unrecognized key yields null, and a null key throws
     * because a string switch dereferences it.
     */
    public Effect createEffect(String filterKey) {
        Effect effect = null;
        switch (filterKey) {
            case "ae_edge_glow": {
                effect = new CompositeFilter();
                break;
            }
            case "ae_rgb_ghost": {
                effect = new RgbGhostEffect();
                break;
            }
            case "ae_rhythm_half_tone": {
                effect = new RhythmHalfToneEffect();
                break;
            }
        }
        return effect;
    }
}
