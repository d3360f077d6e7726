/*
 * Holds per-sticker fitting values in parallel maps keyed by sticker name, filled once by the
 * constructor from a fixed table. putEntry writes one entry across six maps at once, and the typed
 * getters read them through getOrDefault, so an unknown name yields 0, 0.0 or an empty array
 * instead of null.
 */
package app.render.filter.sticker;

import android.graphics.PointF;

import java.util.HashMap;
import java.util.Map;

public class StickerFitConfig {
    /**
     * Holds the offset argument of putEntry; its keys are what containsSlot and the duplicate
     * check in putEntry test. As with the other maps, only the reference is final, so callers can
     * still change contents through these public fields.
     */
    public final Map<String, Integer> slotMap = new HashMap<>();
    public final Map<String, Integer> flagMap = new HashMap<>();
    public final Map<String, Integer[]> arrayMap = new HashMap<>();
    public final Map<String, Integer> srcMap = new HashMap<>();
    public final Map<String, Integer> dstMap = new HashMap<>();
    public final Map<String, Float> scaleMap = new HashMap<>();
    public final Map<String, Float> offsetMap = new HashMap<>();
    public final Map<String, Float> weightMap = new HashMap<>();
    public final Map<String, PointF> pointMap = new HashMap<>();

    public StickerFitConfig() {
        initTables();
    }

    /**
     * Returns the default both when the key is absent and when it maps to null, so callers never
     * get null for a non-null default.
     */
    public static <T> T getOrDefault(Map<String, T> map, String key, T defaultValue) {
        if (!map.containsKey(key)) {
            return defaultValue;
        }
        T value = map.get(key);
        return value == null ? defaultValue : value;
    }

    public boolean containsSlot(String stickerName) {
        return slotMap.containsKey(stickerName);
    }

    /**
     * Allocates a new empty array on each miss; a hit returns the stored array itself, so changing
     * it changes the table.
     */
    public Integer[] getArray(String name) {
        return getOrDefault(arrayMap, name, new Integer[]{});
    }

    public int getDst(String name) {
        return lookupInt(name, dstMap);
    }

    /**
     * Returns the offset given to putEntry, which is 0 for every entry in initTables.
     */
    public int getSlot(String stickerName) {
        return lookupInt(stickerName, slotMap);
    }

    public final int lookupInt(String key, Map<String, Integer> map) {
        return getOrDefault(map, key, 0);
    }

    public int getFlag(String name) {
        return lookupInt(name, flagMap);
    }

    /**
     * Returns 0.0 for unknown names; every entry in initTables stores a positive scale.
     */
    public float getScale(String name) {
        return getOrDefault(scaleMap, name, 0.0f);
    }

    public int getSrc(String name) {
        return lookupInt(name, srcMap);
    }

    /**
     * Arguments are name, slots, src, dst, flags, offset, scale. The second "54_1" call is
     * dropped, leaving slots {16}, flags 0 and scale 13.75, and the final three calls repeat
     * earlier names and change nothing.
     */
    public final void initTables() {
        putEntry("21", new Integer[]{44}, 104, 105, 32, 0, 4.5454545f);
        putEntry("54_1", new Integer[]{16}, 104, 105, 0, 0, 13.75f);
        putEntry("54_3", new Integer[]{16}, 104, 105, 32, 0, 4.5f);
        putEntry("152_1", new Integer[]{55, 78}, 104, 105, 32, 0, 5.5f);
        putEntry("131_1", new Integer[]{35, 40}, 104, 105, 32, 0, 4.75f);
        putEntry("131_2", new Integer[]{45}, 104, 105, 32, 0, 2.5f);
        putEntry("54_1", new Integer[]{45}, 104, 105, 32, 0, 2.5f);
        putEntry("152_2", new Integer[]{45}, 104, 105, 32, 0, 2.25f);
        putEntry("151_7", new Integer[]{44, 46}, 104, 105, 32, 0, 2.025f);
        putEntry("126_1", new Integer[]{44}, 104, 105, 32, 0, 4.0f);
        putEntry("126_3", new Integer[]{45}, 104, 105, 32, 0, 2.5f);
        putEntry("146_1", new Integer[]{45, 46}, 104, 105, 32, 0, 2.25f);
        putEntry("146_5", new Integer[]{45, 46}, 104, 105, 32, 0, 2.25f);
        putEntry("heart_1_1", new Integer[]{44}, 32, 0, 32, 0, 1.75f);
        putEntry("heart_1_2", new Integer[]{44, 45}, 3, 29, 32, 0, 1.0f);
        putEntry("heart_3_2", new Integer[]{46}, 32, 0, 32, 0, 1.7f);
        putEntry("halloween_01_2", new Integer[]{44, 45}, 32, 0, 32, 0, 0.9f);
        putEntry("devil_1", new Integer[]{16}, 105, 104, 0, 0, 15.0f);
        putEntry("devil_3", new Integer[]{35, 40}, 105, 104, 32, 0, 2.75f);
        putEntry("devil_4", new Integer[]{43, 44}, 105, 104, 32, 0, 1.875f);
        putEntry("devil_5", new Integer[]{45}, 105, 104, 32, 0, 1.875f);
        putEntry("joker_5", new Integer[]{73, 76}, 105, 104, 32, 0, 1.75f);
        putEntry("joker_1", new Integer[]{73, 76}, 105, 104, 32, 0, 1.875f);
        putEntry("joker_2", new Integer[]{45, 46}, 105, 104, 32, 0, 0.425f);
        putEntry("crown_1_1", new Integer[]{35, 40}, 0, 32, 32, 0, 2.0f);
        putEntry("crown_1_2", new Integer[]{44, 45, 46}, 4, 28, 32, 0, 1.5f);
        putEntry("crown_2_1", new Integer[]{35, 40}, 0, 32, 32, 0, 2.0f);
        putEntry("crown_2_2", new Integer[]{44, 45, 46}, 4, 28, 32, 0, 0.8f);
        putEntry("crown_2_3", new Integer[]{44, 45, 46}, 53, 60, 32, 0, 1.2f);
        putEntry("crown_3_1", new Integer[]{35, 40}, 0, 32, 32, 0, 2.0f);
        putEntry("crown_3_2", new Integer[]{45, 44, 46}, 5, 27, 32, 0, 1.3f);
        putEntry("crown_4_1", new Integer[]{35, 40}, 0, 32, 32, 0, 1.8f);
        putEntry("crown_4_2", new Integer[]{45, 44, 46}, 5, 27, 32, 0, 1.3f);
        putEntry("worldcup_1_01", new Integer[]{45}, 32, 0, 32, 0, 2.5f);
        putEntry("xmas_2", new Integer[]{32, 0}, 32, 0, 32, 0, 2.0f);
        putEntry("heart_1_1", new Integer[]{44}, 32, 0, 32, 0, 1.75f);
        putEntry("heart_1_2", new Integer[]{44, 45}, 3, 29, 32, 0, 1.0f);
        putEntry("heart_3_2", new Integer[]{46}, 32, 0, 32, 0, 1.7f);
    }

    // the first entry registered for a name wins
    public final void putEntry(String stickerName, Integer[] slots, int src, int dst, int flags, int offset, float scale) {
        // Checking slotMap alone is enough because all six maps are written together below.
        if (this.slotMap.containsKey(stickerName)) {
            return;
        }
        this.slotMap.put(stickerName, Integer.valueOf(offset));
        this.flagMap.put(stickerName, Integer.valueOf(flags));
        this.arrayMap.put(stickerName, slots);
        this.srcMap.put(stickerName, Integer.valueOf(src));
        this.dstMap.put(stickerName, Integer.valueOf(dst));
        this.scaleMap.put(stickerName, Float.valueOf(scale));
    }
}
