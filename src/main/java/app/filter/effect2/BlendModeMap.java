/*
 * Maps blend-mode names to raw fragment-shader resource ids, such as the id BlendFilter's
 * constructor takes.
 */
package app.filter.effect2;

import com.cherisher.face.beauty.editor.R;

import java.util.HashMap;
import java.util.Map;

public class BlendModeMap {

    /**
     * Sixteen names, filled once when the class loads.
     */
    public static final Map<String, Integer> BLEND_RES_IDS = new HashMap<>();

    static {
        BLEND_RES_IDS.put("normal", R.raw.blend_normal_fs);
        BLEND_RES_IDS.put("colordodge", R.raw.blend_colordodge_fs);
        BLEND_RES_IDS.put("hard_light", R.raw.blend_hardlight_fs);
        BLEND_RES_IDS.put("screen", R.raw.blend_screen_fs);
        BLEND_RES_IDS.put("lighten", R.raw.blend_lighten_fs);
        BLEND_RES_IDS.put("multiply", R.raw.blend_multiply_fs);
        BLEND_RES_IDS.put("overlay", R.raw.blend_overlay_fs);
        BLEND_RES_IDS.put("linear_dodge", R.raw.blend_lineardodge_fs);
        BLEND_RES_IDS.put("soft_light", R.raw.blend_softlight_fs);
        BLEND_RES_IDS.put("lighter_color", R.raw.blend_lightercolor_fs);
        BLEND_RES_IDS.put("dark_color", R.raw.blend_darkcolor_fs);
        BLEND_RES_IDS.put("color_burn", R.raw.blend_colorburn_fs);
        BLEND_RES_IDS.put("divide", R.raw.blend_divide_fs);
        BLEND_RES_IDS.put("darken", R.raw.blend_darken_fs);
        BLEND_RES_IDS.put("linear_burn", R.raw.blend_linearburn_fs);
        // soft_light_2 points to a different shader resource from soft_light.
        BLEND_RES_IDS.put("soft_light_2", R.raw.blend_softlight_fs_2);
    }

    /**
     * Unknown names, and null, since HashMap accepts a null key, fall back to the screen shader;
     * "difference", for example, returns the same id as "screen".
     */
    public static Integer getBlendResId(String blendModeKey) {
        Integer blendResId = BLEND_RES_IDS.get(blendModeKey);
        if (blendResId == null) {
            return R.raw.blend_screen_fs;
        }
        return blendResId;
    }

}
