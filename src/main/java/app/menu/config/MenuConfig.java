/*
 * Builds the editor's menu lists out of MenuBean and its subclasses, and maps some menu ids to the
 * asset type each needs. Each entry carries an id (a MenuConst value or a FaceEnum ordinal), a
 * label looked up through resString, drawable ids and a short string tag. Some builders return a
 * new list and others append to a list the caller passes in; a few entries appear only when a
 * FeatureGate or DevicePerformance check passes. When the static menuSorts is set, the builders
 * that reorder (and fillMainMenus) look up an id array with findSubMenuIds, keyed by a parent id
 * and an idFrom value, and apply it with applyIdOrder. menuSorts must therefore be assigned before
 * the builders run, and App.appContext must be ready before any label is resolved.
 */
package app.menu.config;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.EnableMenuBean;
import com.weltetec.xt.bean.FaceMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.MenuSort;
import com.weltetec.xt.bean.MultiStateMenuBean;
import com.weltetec.xt.bean.PencilEraserMenuBean;
import com.weltetec.xt.bean.ThemeMenuBean;
import com.weltetec.xt.detect.facelandmark.FaceEnum;
import com.prilaren.gp_delivery.assets.AssetsType;
import com.weltetec.xt.model.MenuConst;

import app.beauty.menu.FeatureGate;
import app.config.DevicePerformance;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members. Its one piece of shared state is menuSorts, which every reordering
 * step reads; the rest of the class builds new objects on each call.
 */
public class MenuConfig {
    // Optional menu order overrides; no reordering happens while this is null.
    public static List<MenuSort> menuSorts;

    /**
     * Returns the asset type that a feature menu depends on, or null when the id needs none.
     * Callers must handle that null, because most menu ids fall through every branch. Three beauty
     * ids (even, blur, conceal) share SEGMENT, so they share whatever is loaded for that type.
     */
    public static AssetsType assetsTypeOf(int menuId) {
        if (menuId == MenuConst.MENU_BEAUTY_MOLE) {
            return AssetsType.MOLE_DETECT;
        } else if (menuId == MenuConst.MENU_BEAUTY_SKIN_TEXTURE) {
            return AssetsType.TEXTURE;
        } else if (menuId == MenuConst.MENU_BEAUTY_EVEN
                || menuId == MenuConst.MENU_BEAUTY_BLUR
                || menuId == MenuConst.MENU_BEAUTY_CONCEAL) {
            return AssetsType.SEGMENT;
        } else if (menuId == MenuConst.MENU_GRAIN) {
            return AssetsType.GRAIN;
        } else if (menuId == MenuConst.MENU_MANUAL_BEAUTY_TEXTURE) {
            return AssetsType.SKIN_TEXTURE;
        } else if (menuId == MenuConst.MENU_BEAUTY_CORRECTION) {
            return AssetsType.BEAUTY_CORRECTION;
        } else if (menuId == MenuConst.MENU_FACE_PLUMPNESS) {
            return AssetsType.FACE_PLUMP;
        } else if (menuId == MenuConst.MENU_MAKEUP_BRUSH) {
            return AssetsType.MAKEUP_BRUSH;
        }
        // Reached by any id not listed above, including every reshape id built from FaceEnum
        // ordinals.
        return null;
    }

    /**
     * Looks up the id order that menuSorts stores for one list. It returns null when menuSorts is
     * unset or when no entry has both this menuId and this idFrom. applyIdOrder treats that null
     * as "leave the order alone". For example, findSubMenuIds(MENU_STEREO, 0) returns the
     * subMenusId of the first MenuSort whose menuId is MENU_STEREO and whose idFrom is 0.
     */
    public static int[] findSubMenuIds(int menuId, int idFrom) {
        if (MenuConfig.menuSorts == null) {
            return null;
        }
        for (MenuSort sort : MenuConfig.menuSorts) {
            if (sort.menuId == menuId && sort.idFrom == idFrom) {
                // Returns the array held by the MenuSort itself. applyIdOrder only reads it.
                return sort.subMenusId;
            }
        }
        return null;
    }

    /**
     * Builds the automatic body-slimming list. It holds four waist entries, a divider, then the
     * chest, hip, belly, leg, neck, shoulder and arm entries. The tag "auto" repeats across
     * several entries, so tags are not unique within the list. Ids are what tell entries apart.
     * This list is never passed through applyIdOrder.
     */
    public static List<MenuBean> slimMenus() {
        // The constructor argument only sets the starting capacity. The list holds twenty entries
        // once the divider is counted, and ArrayList grows past the starting size as needed.
        List<MenuBean> list = new ArrayList<>(19);
        list.add(new MenuBean(MenuConst.MENU_AUTO_SLIM, resString(R.string.menu_slim_auto), R.drawable.xt_selector_slim_auto_menu, "auto"));
        list.add(new MenuBean(MenuConst.MENU_AUTO_SLIM1, resString(R.string.menu_slim_auto1), R.drawable.xt_selector_slim1_menu, "Waist1"));
        list.add(new MenuBean(MenuConst.MENU_AUTO_SLIM2, resString(R.string.menu_slim_auto2), R.drawable.xt_selector_slim2_menu, "Waist2"));
        list.add(new MenuBean(MenuConst.MENU_AUTO_SLIM3, resString(R.string.menu_slim_auto3), R.drawable.xt_selector_slim3_menu, "Waist3"));
        // A DivideMenuBean has no id, label or icon. If this list were ever reordered,
        // applyIdOrder would keep the divider at its original index, here index 4.
        list.add(new DivideMenuBean());
        list.add(new MenuBean(MenuConst.MENU_CHEST_AUTO, resString(R.string.menu_boob), R.drawable.xt_selector_chest_menu, "auto"));
        list.add(new MenuBean(MenuConst.MENU_BUTT_LIFT, resString(R.string.menu_hip), R.drawable.xt_selector_butt_munu_lift, "lift"));
        list.add(new MenuBean(MenuConst.MENU_BUTT_PLUMP, resString(R.string.hips_plump), R.drawable.xt_selector_butt_menu_plump, "plump"));
        list.add(new MenuBean(MenuConst.MENU_BELLY_AUTO, resString(R.string.menu_belly), R.drawable.xt_selector_belly_menu, "auto"));
        list.add(new MenuBean(MenuConst.MENU_LEGS_AUTO_STRETCH, resString(R.string.menu_longer_legs_auto), R.drawable.xt_selector_stretch_legs_auto_menu, "auto"));
        list.add(new MenuBean(MenuConst.MENU_LEGS_AUTO_SLIM, resString(R.string.menu_legs), R.drawable.xt_selector_slim_legs_auto_menu, "auto"));
        list.add(new MenuBean(MenuConst.MENU_LEGS_AUTO_STRAIGHT, resString(R.string.menu_straight), R.drawable.xt_selector_straight_legs_auto_menu, "auto"));
        list.add(new MenuBean(MenuConst.MENU_NECK_AUTO, resString(R.string.menu_shoulder_neck), R.drawable.xt_selector_neck_slim_menu, true, "neck"));
        list.add(new MenuBean(MenuConst.MENU_SHOULDER_AUTO, resString(R.string.menu_shoulder_shoulder), R.drawable.xt_selector_shoulder_menu, true, "shoulder"));
        list.add(new MenuBean(MenuConst.MENU_BROAD_AUTO, resString(R.string.menu_shoulder_broad), R.drawable.xt_selector_broad_menu, true, "broad"));
        list.add(new MenuBean(MenuConst.MENU_ARMS_ALL, resString(R.string.menu_arms_all), R.drawable.xt_selector_arms_all, true, "arms"));
        list.add(new MenuBean(MenuConst.MENU_ARMS_UPPER_LEFT, resString(R.string.menu_arms_upper_left), R.drawable.xt_selector_arms_upper_left, true, "upperL"));
        list.add(new MenuBean(MenuConst.MENU_ARMS_FORE_LEFT, resString(R.string.menu_arms_fore_left), R.drawable.xt_selector_arms_fore_left, true, "forearmL"));
        list.add(new MenuBean(MenuConst.MENU_ARMS_UPPER_RIGHT, resString(R.string.menu_arms_upper_right), R.drawable.xt_selector_arms_upper_right, true, "upperR"));
        list.add(new MenuBean(MenuConst.MENU_ARMS_FORE_RIGHT, resString(R.string.menu_arms_fore_right), R.drawable.xt_selector_arms_fore_right, true, "forearmR"));
        return list;
    }

    /**
     * Builds the manual counterparts of the slim list. The entries reuse the automatic list's
     * labels and icons but carry separate MENU_*_MANUAL ids, so any code keyed on the id treats
     * them as distinct features. No reordering is applied.
     */
    public static List<MenuBean> manualBodyMenus() {
        List<MenuBean> list = new ArrayList<>(8);
        list.add(new MenuBean(MenuConst.MENU_MANUAL_SLIM, resString(R.string.menu_slim_auto), R.drawable.xt_selector_slim_auto_menu, "manual"));
        list.add(new MenuBean(MenuConst.MENU_CHEST_MANUAL, resString(R.string.menu_boob), R.drawable.xt_selector_chest_menu, "manual"));
        list.add(new MenuBean(MenuConst.MENU_BUTT_LIFT_MANUAL, resString(R.string.menu_hip), R.drawable.xt_selector_butt_munu_lift, true, "mode"));
        list.add(new MenuBean(MenuConst.MENU_BUTT_PLUMP_MANUAL, resString(R.string.hips_plump), R.drawable.xt_selector_butt_menu_plump, true, "mode"));
        list.add(new MenuBean(MenuConst.MENU_BELLY_MANUAL, resString(R.string.menu_belly), R.drawable.xt_selector_belly_menu, true, "manual"));
        list.add(new MenuBean(MenuConst.MENU_LEGS_MANUAL_STRETCH, resString(R.string.menu_longer_legs_auto), R.drawable.xt_selector_stretch_legs_auto_menu, "manual"));
        list.add(new MenuBean(MenuConst.MENU_LEGS_MANUAL_SLIM, resString(R.string.menu_slim_legs), R.drawable.xt_selector_slim_legs_auto_menu, "manual"));
        list.add(new MenuBean(MenuConst.MENU_LEGS_MANUAL_STRAIGHT, resString(R.string.menu_straight), R.drawable.xt_selector_straight_legs_auto_menu, true, "manual"));
        return list;
    }

    /**
     * Builds the body category list used by fillMainMenus, both as the MENU_BODY submenu and as
     * part of allMenus. The magic entry is present only when FeatureGate.isPreviewSupported() is
     * true, so the positions of every later entry shift by one between devices. Code that depends
     * on positions rather than ids would break.
     */
    public static List<MenuBean> bodyMenus() {
        List<MenuBean> list = new ArrayList<>(8);
        list.add(new MenuBean(MenuConst.MENU_BODY_AUTO, resString(R.string.menu_reshape), R.drawable.xt_selector_menu_auto, "auto"));
        list.add(new MenuBean(MenuConst.MENU_REMODE, resString(R.string.menu_remold), R.drawable.xt_selector_menu_remole, "remode"));
        list.add(new MenuBean(MenuConst.MENU_BODY_MANUAL, resString(R.string.Manual), R.drawable.xt_selector_menu_manual, "manual"));
        // Inserted in the middle rather than appended, so on supported devices the entry sits
        // right after the manual entry and before free stretch.
        if (FeatureGate.isPreviewSupported()) {
            list.add(new MenuBean(MenuConst.MENU_BODY_MAGIC, resString(R.string.menu_magic), R.drawable.xt_selector_menu_body_magic, "body_magic"));
        }
        list.add(new MenuBean(MenuConst.MENU_FREE_STRETCH, resString(R.string.menu_free_stretch), R.drawable.xt_selector_menu_stretch, "stretch"));
        list.add(new MenuBean(MenuConst.MENU_SMOOTH_BODY, resString(R.string.menu_body_smooth), R.drawable.xt_selector_menu_smooth, "bdsmth"));
        list.add(new MenuBean(MenuConst.MENU_TATTOO, resString(R.string.menu_tattoo), R.drawable.xt_selector_menu_tattoo, "tattoo"));
        list.add(new MenuBean(MenuConst.MENU_ABS, resString(R.string.menu_abs), R.drawable.xt_selector_menu_abs, "abs"));
        list.add(new MenuBean(MenuConst.MENU_CLEAVAGE, resString(R.string.menu_cleavage), R.drawable.xt_selector_menu_cleavage, "cleavage"));
        list.add(new MenuBean(MenuConst.MENU_CLAVICLE, resString(R.string.menu_clavicle), R.drawable.xt_selector_menu_clavicle, "clavicle"));
        list.add(new MenuBean(MenuConst.MENU_PECTORALS, resString(R.string.menu_pectorals), R.drawable.xt_selector_menu_pectorals, "pectorals"));
        return list;
    }

    /**
     * Builds the editing tools list: crop, adjust, selective, enhance, blur, HSL, curve, split
     * tone and grain. It has nine entries, beyond the capacity hint of six. fillMainMenus hangs it
     * under MENU_EDIT and also copies it into allMenus. MENU_GRAIN here is one of the ids that
     * assetsTypeOf maps to an asset type.
     */
    public static List<MenuBean> editMenus() {
        List<MenuBean> list = new ArrayList<>(6);
        list.add(new MenuBean(MenuConst.MENU_CROP, resString(R.string.menu_crop), R.drawable.xt_selector_menu_crop, "crop"));
        list.add(new MenuBean(MenuConst.MENU_TONE, resString(R.string.menu_adjust), R.drawable.xt_selector_menu_tone, "edit"));
        list.add(new MenuBean(MenuConst.MENU_TONE_SELECTIVE, resString(R.string.menu_selective), R.drawable.xt_selector_menu_selective, "selective"));
        list.add(new MenuBean(MenuConst.MENU_ENHANCE, resString(R.string.menu_enhance), R.drawable.xt_selector_menu_enhance, "enhance"));
        list.add(new MenuBean(MenuConst.MENU_BLUR, resString(R.string.menu_blur), R.drawable.xt_selector_menu_blur, "blur"));
        list.add(new MenuBean(MenuConst.MENU_HSL, resString(R.string.menu_hsl), R.drawable.xt_selector_menu_hsl, "hsl"));
        list.add(new MenuBean(MenuConst.MENU_CURVE_TONE, resString(R.string.menu_curve_tone), R.drawable.xt_selector_menu_curve_tone, "curve_tone"));
        list.add(new MenuBean(MenuConst.MENU_SPLIT_TONE, resString(R.string.menu_split_tone), R.drawable.xt_selector_menu_split_tone, "splitTone"));
        list.add(new MenuBean(MenuConst.MENU_GRAIN, resString(R.string.menu_grain), R.drawable.xt_selector_menu_grain, "grain"));
        return list;
    }

    /**
     * Builds the two-entry eraser group. In this class it is used only by fillMainMenus, and only
     * when FeatureGate.isSimpleModeRequired() is true. Otherwise patch appears as a top-level menu
     * and remove does not appear at all.
     */
    public static List<MenuBean> eraserMenus() {
        List<MenuBean> list = new ArrayList<>(2);
        list.add(new MenuBean(MenuConst.MENU_PATCH, resString(R.string.menu_patch), R.drawable.xt_selector_menu_remove, "patch"));
        list.add(new MenuBean(MenuConst.MENU_REMOVE, resString(R.string.menu_remove), R.drawable.xt_selector_menu_tone, true, "remove"));
        return list;
    }

    /**
     * Builds the face retouching list that fillMainMenus places under MENU_FACE. When menuSorts is
     * set, applySortOrder later reorders it with the key (MENU_FACE, 0). It contains
     * MENU_MAKEUP_BRUSH and MENU_FACE_PLUMPNESS, which assetsTypeOf maps to asset types.
     */
    public static List<MenuBean> retouchMenus() {
        List<MenuBean> list = new ArrayList<>(6);
        list.add(new MenuBean(MenuConst.MENU_FACE_MAGIC, resString(R.string.menu_magic), R.drawable.xt_selector_menu_magic, "magic"));
        list.add(new MenuBean(MenuConst.MENU_COSMETIC, resString(R.string.cosmetic), R.drawable.xt_selector_menu_makeup, "cosmetic"));
        list.add(new MenuBean(MenuConst.MENU_BEAUTY, resString(R.string.menu_beauty), R.drawable.xt_selector_menu_beauty, "beauty"));
        list.add(new MenuBean(MenuConst.MENU_RETOUCH, resString(R.string.menu_faceretouch), R.drawable.xt_selector_menu_retouch, "faceretouch"));
        list.add(new MenuBean(MenuConst.MENU_SKIN_TONE, resString(R.string.menu_skin), R.drawable.xt_selector_menu_skin_tone, "skintone"));
        // The same MENU_REMODE id also appears in bodyMenus, so allMenus ends up with two entries
        // that share this id. A search by id over allMenus returns whichever comes first, and
        // fillMainMenus adds the body copy first.
        list.add(new MenuBean(MenuConst.MENU_REMODE, resString(R.string.menu_remold), R.drawable.xt_selector_menu_remole, "remode"));
        list.add(new MenuBean(MenuConst.MENU_MAKEUP_BRUSH, resString(R.string.menu_makeup_brush), R.drawable.xt_selector_menu_makeup_brush, "config/makeupbrush"));
        list.add(new MenuBean(MenuConst.MENU_HAIR, resString(R.string.Hair), R.drawable.xt_selector_menu_hair, "hair"));
        list.add(new MenuBean(MenuConst.MENU_STEREO, resString(R.string.menu_stereo), R.drawable.xt_selector_menu_stereo, "touchup"));
        list.add(new MenuBean(MenuConst.MENU_FACE_PLUMPNESS, resString(R.string.menu_face_plumpness), R.drawable.xt_selector_menu_face_plumpness, "plumpness"));
        list.add(new MenuBean(MenuConst.MENU_SIDE_FACE, resString(R.string.menu_side), R.drawable.xt_selector_menu_side, false, "side"));
        list.add(new MenuBean(MenuConst.MENU_SHRINK, resString(R.string.menu_shrink), R.drawable.xt_selector_menu_shrink, "shrink"));
        list.add(new MenuBean(MenuConst.MENU_BEAUTY_MANUAL, resString(R.string.menu_beauty_manual), R.drawable.edit_tab_btn_beauty_m, "manual"));
        return list;
    }

    /**
     * Needs App.appContext to be set. Every builder in this class calls this, so none of them can run
     * before that.
     */
    public static String resString(int resId) {
        // Context.getString throws Resources.NotFoundException for an id that is not a string
        // resource, so a wrong R.string constant fails here at build time.
        return App.appContext.getString(resId);
    }

    /**
     * Builds the color tab's tool list for addToneTabs. Each ThemeMenuBean takes two drawable ids
     * instead of one. This list gets no reordering from menuSorts.
     */
    public static List<MenuBean> colorToneMenus() {
        List<MenuBean> menus = new ArrayList<>();
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_VIBRANCE, resString(R.string.menu_tone_vibrance),
                R.drawable.xt_selector_tone_vibrance_menu, R.drawable.xt_selector_tone_vibrance_menu_light, "vibrance"));
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_SATURATION, resString(R.string.menu_tone_saturation),
                R.drawable.xt_selector_tone_saturation_menu, R.drawable.xt_selector_tone_saturation_menu_light, "saturation"));
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_TEMP, resString(R.string.menu_tone_temp),
                R.drawable.xt_selector_tone_temp_menu, R.drawable.xt_selector_tone_temp_menu_light, "temp"));
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_HUE, resString(R.string.menu_tone_hue),
                R.drawable.xt_selector_tone_hue_menu, R.drawable.xt_selector_tone_hue_menu_light, "hue"));
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_FADE, resString(R.string.menu_tone_fade),
                R.drawable.xt_selector_tone_fade_menu, R.drawable.xt_selector_tone_fade_menu_light, "fade"));
        return menus;
    }

    /**
     * Builds the detail tab's tool list for addToneTabs. It has four entries, or five when the
     * structure tool passes the performance check below.
     */
    public static List<MenuBean> detailToneMenus() {
        List<MenuBean> menus = new ArrayList<>();
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_CLARITY, resString(R.string.edit_clarity),
                R.drawable.xt_selector_tone_clarity_menu, R.drawable.xt_selector_tone_clarity_menu_light, "clarity"));
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_SHARPEN, resString(R.string.menu_tone_sharpen),
                R.drawable.xt_selector_tone_sharpen_menu, R.drawable.xt_selector_tone_sharpen_menu_light, "sharpen"));
        // Structure is offered only on tier-two or tier-three devices. Elsewhere the list goes
        // straight from sharpen to dispersion.
        if (DevicePerformance.isTierThree() || DevicePerformance.isTierTwo()) {
            menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_STRUCTURE, resString(R.string.menu_tone_structure),
                    R.drawable.xt_selector_tone_structure_menu, R.drawable.xt_selector_tone_structure_menu_light, "structure"));
        }
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_DISPERSION, resString(R.string.menu_tone_dispersion),
                R.drawable.xt_selector_tone_dispersion_menu, R.drawable.xt_selector_tone_dispersion_menu_light, "dispersion"));
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_VIGNETTE, resString(R.string.menu_tone_vignette),
                R.drawable.xt_selector_tone_vignette_menu, R.drawable.xt_selector_tone_vignette_menu_light, "vignette"));
        return menus;
    }

    /**
     * Builds the light tab's list of seven adjustments, from brightness through glow. addToneTabs
     * places it first, and nothing in this class reorders it.
     */
    public static List<MenuBean> lightToneMenus() {
        List<MenuBean> menus = new ArrayList<>();
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_BRIGHTNESS, resString(R.string.menu_tone_brightness),
                R.drawable.xt_selector_tone_brightness_menu, R.drawable.xt_selector_tone_brightness_menu_light, "brightness"));
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_CONTRAST, resString(R.string.menu_tone_contrast),
                R.drawable.xt_selector_tone_contrast_menu, R.drawable.xt_selector_tone_contrast_menu_light, "contrast"));
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_EXPOSURE, resString(R.string.menu_tone_exposure),
                R.drawable.xt_selector_tone_exposure_menu, R.drawable.xt_selector_tone_exposure_menu_light, "exposure"));
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_HIGHLIGHT, resString(R.string.menu_tone_highlight),
                R.drawable.xt_selector_tone_highlights_menu, R.drawable.xt_selector_tone_highlights_menu_light, "highlights"));
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_SHADOW, resString(R.string.menu_tone_shadows),
                R.drawable.xt_selector_tone_shadows_menu, R.drawable.xt_selector_tone_shadows_menu_light, "shadows"));
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_AMBIANCE, resString(R.string.menu_tone_ambiance),
                R.drawable.xt_selector_tone_ambiance_menu, R.drawable.xt_selector_tone_ambiance_menu_light, "ambiance"));
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_GLOW, resString(R.string.menu_tone_glow),
                R.drawable.xt_selector_tone_glow_menu, R.drawable.xt_selector_tone_glow_menu_light, "glow"));
        return menus;
    }

    /**
     * Appends the beauty tools to the caller's list without clearing it. Entries already in that
     * list stay and take part in the reordering at the end. Two tools depend on device checks:
     * reflector needs OpenGL ES 3 and blur needs FeatureGate.isTabletCapable(). The list can
     * therefore hold between seventeen and nineteen added entries. The mole entry is an
     * EnableMenuBean, which carries an extra drawable and a tip string id in addition to the usual
     * fields.
     */
    public static void addBeautyMenus(List<MenuBean> menus) {
        menus.add(new MenuBean(MenuConst.MENU_BEAUTY_SMOOTH, resString(R.string.menu_beauty_smooth), R.drawable.xt_selector_smooth_menu, "smooth"));
        menus.add(new MenuBean(MenuConst.MENU_BEAUTY_CONCEAL, resString(R.string.menu_beauty_conceal), R.drawable.xt_selector_conceal_menu, "conceal"));
        menus.add(new MenuBean(MenuConst.MENU_BEAUTY_EVEN, resString(R.string.menu_beauty_even), R.drawable.xt_selector_even_menu, "even"));
        menus.add(new MenuBean(MenuConst.MENU_BEAUTY_MATTE, resString(R.string.menu_beauty_matte), R.drawable.xt_selector_matte_menu, true, "matte"));
        menus.add(new MenuBean(MenuConst.MENU_BEAUTY_ACNE, resString(R.string.menu_beauty_acne), R.drawable.xt_selector_acne_menu, "acne"));
        menus.add(new MenuBean(MenuConst.MENU_BEAUTY_NASOLABIAL, resString(R.string.menu_beauty_nasolabial), R.drawable.xt_selector_nasolabial_menu, "nasolabial"));
        menus.add(new MenuBean(MenuConst.MENU_BEAUTY_EYEBAG, resString(R.string.menu_beauty_eyebag), R.drawable.xt_selector_eyebag_menu, "eyebag"));
        menus.add(new MenuBean(MenuConst.MENU_BEAUTY_LIPS_BRIGHTEN, resString(R.string.menu_beauty_lips_brighten), R.drawable.xt_selector_lips_brighten, "brightlips"));
        menus.add(new MenuBean(MenuConst.MENU_PRETTIFY_EYE_BRIGHTEN, resString(R.string.menu_prettify_eyes_brighten), R.drawable.xt_selector_eyes_brighten, "brighten"));
        menus.add(new EnableMenuBean(MenuConst.MENU_BEAUTY_MOLE, resString(R.string.menu_beauty_mole), R.drawable.xt_selector_menu_mole, false, "mole", R.drawable.edit_tab_btn_unmole, R.string.no_mole_tip));
        menus.add(new MenuBean(MenuConst.MENU_BEAUTY_ANTI_RED, resString(R.string.menu_beauty_anti_red), R.drawable.xt_selector_menu_anti_red, false, "antired"));
        menus.add(new MenuBean(MenuConst.MENU_BEAUTY_CORRECTION, resString(R.string.menu_beauty_correction), R.drawable.xt_selector_menu_correction, true, true, "correction"));
        menus.add(new MenuBean(MenuConst.MENU_BEAUTY_SKIN_TEXTURE, resString(R.string.menu_beauty_texture), R.drawable.xt_selector_texture_menu, true, "texture"));
        menus.add(new MenuBean(MenuConst.MENU_BEAUTY_HIGHLIGHT, resString(R.string.menu_hightlight), R.drawable.xt_selector_highlight_menu, true, "highlight"));
        menus.add(new MenuBean(MenuConst.MENU_TONE_BRIGHTNESS, resString(R.string.menu_tone_brightness), R.drawable.xt_selector_tone_brightness_menu, "brightness"));
        // Added only when the GL version check passes, so reflector never appears on GL 2 devices
        // even if a MenuSort lists its id. applyIdOrder skips ids that match no entry.
        if (DevicePerformance.isGlVersionAtLeast3()) {
            menus.add(new MenuBean(MenuConst.MENU_BEAUTY_REFLECTOR, resString(R.string.beauty_reflector), R.drawable.xt_selector_relight_background_menu, true, "reflector"));
        }
        menus.add(new MenuBean(MenuConst.MENU_BEAUTY_TEETH, resString(R.string.menu_beauty_teeth), R.drawable.xt_selector_teeth_menu, true, "teeth"));
        menus.add(new MenuBean(MenuConst.MENU_BEAUTY_TUNING, resString(R.string.menu_beauty_tuning), R.drawable.xt_selector_beauty_tuning, true, "tuning"));
        // Blur is added last, so unless a MenuSort lists its id, it keeps the final position after
        // reordering. This is the only place in this class that adds MENU_BEAUTY_BLUR, one of the
        // three ids assetsTypeOf maps to SEGMENT.
        if (FeatureGate.isTabletCapable()) {
            menus.add(new MenuBean(MenuConst.MENU_BEAUTY_BLUR, resString(R.string.menu_beauty_blur), R.drawable.xt_selector_beauty_blur, "blur"));
        }

        // Reorders the whole list passed in, not just the entries this method appended. The key is
        // (MENU_BEAUTY, 0).
        if (menuSorts != null) {
            applyIdOrder(menus, findSubMenuIds(MenuConst.MENU_BEAUTY, 0));
        }
    }

    /**
     * Appends the face-plumping tools: an automatic MultiStateMenuBean, a divider, then seven area
     * entries. No reordering is applied, so the divider always stays at the second position
     * relative to what this method appends.
     */
    public static void addFacePlumpMenus(List<MenuBean> menus) {
        menus.add(new MultiStateMenuBean(MenuConst.MENU_FACE_PLUMP_AUTO, resString(R.string.function_auto), R.drawable.xt_selector_face_plump_auto, false, "auto"));
        menus.add(new DivideMenuBean());
        menus.add(new MenuBean(MenuConst.MENU_FACE_PLUMP_CHEEKS, resString(R.string.menu_face_plump_cheek), R.drawable.xt_selector_face_temp, false, "cheek"));
        menus.add(new MenuBean(MenuConst.MENU_FACE_PLUMP_EYEBAGS, resString(R.string.menu_beauty_eyebag), R.drawable.xt_selector_eyebag_menu, false, "eyebags"));
        menus.add(new MenuBean(MenuConst.MENU_FACE_PLUMP_NASOLABIAL, resString(R.string.menu_beauty_nasolabial), R.drawable.xt_selector_nasolabial_menu, false, "nasolabial"));
        menus.add(new MenuBean(MenuConst.MENU_FACE_PLUMP_FOREHEAD, resString(R.string.menu_forehead), R.drawable.xt_selector_face_forehead, false, "forehead"));
        menus.add(new MenuBean(MenuConst.MENU_FACE_PLUMP_CORNER, resString(R.string.menu_face_plump_corner), R.drawable.xt_selector_face_plump_corner, false, "corner"));
        menus.add(new MenuBean(MenuConst.MENU_FACE_PLUMP_CHIN, resString(R.string.menu_face_chin), R.drawable.xt_selector_face_chin_menu, false, "chin"));
        menus.add(new MenuBean(MenuConst.MENU_FACE_PLUMP_NOSE, resString(R.string.menu_nose), R.drawable.xt_selector_nose_menu, false, "nose"));
    }

    /**
     * Appends five reshape groups to the caller's list: shape, face, nose, eyes and lips, then
     * eyebrows as a sixth. Each group is a MenuBean whose sub-list holds FaceMenuBean entries.
     * Every id in this method is a FaceEnum ordinal, not a MenuConst value. Reordering or
     * inserting FaceEnum constants changes these ids, and any stored MenuSort arrays would then
     * match different entries.
     */
    public static void addReshapeMenus(List<MenuBean> menus) {
        List<MenuBean> subMenus = new ArrayList<>(5);
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_SHAPE_NATURAL.ordinal(), resString(R.string.menu_shape_natural), R.drawable.xt_selector_shape_natural, "natural", false));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_SHAPE_OVAL.ordinal(), resString(R.string.menu_shape_oval), R.drawable.xt_selector_shape_oval, "oval", false));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal(), resString(R.string.menu_shape_rectangle), R.drawable.xt_selector_shape_rectangle, "rectangle", false));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_SHAPE_ROUND.ordinal(), resString(R.string.menu_shape_round), R.drawable.xt_selector_shape_round, true, true, "round", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal(), resString(R.string.menu_shape_jawline), R.drawable.xt_selector_shape_jawline, true, true, "jawline", true));
        // The group entry gets its children through the constructor. The reordering loop at the
        // end reads them back through menu.subMenuBeans.
        menus.add(new MenuBean(FaceEnum.RESHAPE_TYPE_SHAPE.ordinal(), resString(R.string.menu_shape), subMenus, "shape"));

        subMenus = new ArrayList<>(12);
        // 脸型
            subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_SHRINK_HEAD.ordinal(), resString(R.string.menu_shrink), R.drawable.xt_selector_shrink_menu, "shrink", false));

        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_SHAVE.ordinal(), resString(R.string.menu_face_width), R.drawable.xt_selector_face_width_menu, "width", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_JAWBONE.ordinal(), resString(R.string.menu_face_cheek), R.drawable.xt_selector_face_cheek_menu, "cheek", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_NARROW.ordinal(), resString(R.string.menu_face_jaw), R.drawable.xt_selector_face_jaw_menu, true, true, "jaw", false));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_CHIN.ordinal(), resString(R.string.menu_face_chin), R.drawable.xt_selector_face_chin_menu, true, true, "chin", false));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_TOP.ordinal(), resString(R.string.faceretouch_face_top), R.drawable.xt_selector_face_icon_top, "top", false, true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_CHEEKBONE.ordinal(), resString(R.string.menu_face_cheekbones), R.drawable.xt_selector_face_cheekbone, "cheekbone", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_V.ordinal(), resString(R.string.menu_face_v), R.drawable.xt_selector_face_v, "v", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_HAIRLINE.ordinal(), resString(R.string.menu_face_hairline), R.drawable.xt_selector_face_hairline, true, true, "hairline", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_FOREHEAD.ordinal(), resString(R.string.menu_forehead), R.drawable.xt_selector_face_forehead, true, true, "forehead", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_TEMPLE.ordinal(), resString(R.string.menu_face_temple), R.drawable.xt_selector_face_temp, "temp", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_SHARP.ordinal(), resString(R.string.menu_face_sharp), R.drawable.xt_selector_face_sharp, "sharp", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_SLIM.ordinal(), resString(R.string.menu_face_slim), R.drawable.xt_selector_face_slim, true, true, "slim", true));

            subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_UPPER_FACE.ordinal(), resString(R.string.face_upperface), R.drawable.selector_face_upperface, "upperface", false));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_MIDDLE_FACE.ordinal(), resString(R.string.face_middleface), R.drawable.selector_face_middleface, "middleface", false));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_LOWER_FACE.ordinal(), resString(R.string.face_lowerface), R.drawable.selector_face_lowerface, "lowerface", false));
        // This group collects the face sub-list, fifteen entries in all: head shrink, the face
        // contour tools, then the upper, middle and lower face zones.
        menus.add(new MenuBean(FaceEnum.RESHAPE_TYPE_FACE.ordinal(), resString(R.string.menu_face), subMenus, "face"));

        subMenus = new ArrayList<>(9);
        // 鼻型
            subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_SIZE.ordinal(), resString(R.string.menu_nose_size), R.drawable.xt_selector_nose_size_menu, "size", false));

        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_WIDTH.ordinal(), resString(R.string.menu_nose_width), R.drawable.xt_selector_nose_width_menu, "width", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_BRIDGE.ordinal(), resString(R.string.faceretouch_nose_bridge), R.drawable.xt_selector_nose_icon_bridge, "bridge", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_LENGTH.ordinal(), resString(R.string.menu_nose_height), R.drawable.xt_selector_nose_height_menu, "height", false));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_WIDE.ordinal(), resString(R.string.menu_nose_narrow), R.drawable.xt_selector_nose_narrow_menu, "narrow", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_TIP.ordinal(), resString(R.string.menu_nose_tip), R.drawable.xt_selector_nose_tip_menu, "tip", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_PHILTRUM.ordinal(), resString(R.string.menu_nose_philtrum), R.drawable.xt_selector_nose_philtrum_menu, true, true, "philtrum", false));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_NASION.ordinal(), resString(R.string.menu_nose_nasion), R.drawable.xt_selector_nose_nasion_menu, true, true, "nasion", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_POSITION.ordinal(), resString(R.string.faceretouch_nose_position), R.drawable.xt_selector_nose_icon_position, true, true, "position", true));
        menus.add(new MenuBean(FaceEnum.RESHAPE_TYPE_NOSE.ordinal(), resString(R.string.menu_nose), subMenus, "nose"));

        // 眼型
        subMenus = new ArrayList<>(12);
            subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_ENLARGE.ordinal(), resString(R.string.menu_eyes_size), R.drawable.xt_selector_eyes_size_menu, "size", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_WIDTH.ordinal(), resString(R.string.menu_eyes_width), R.drawable.xt_selector_eyes_width_menu, "width", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_HEIGHT.ordinal(), resString(R.string.menu_eyes_height), R.drawable.xt_selector_eyes_height_menu, "height", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_DISTANCE.ordinal(), resString(R.string.menu_eyes_distance), R.drawable.xt_selector_eyes_distance_menu, true, "distance", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_SMILEY.ordinal(), resString(R.string.faceretouch_eyes_smiley), R.drawable.xt_selector_eyes_icon_smileyeyes, "smiley", true, true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_ANGLE.ordinal(), resString(R.string.menu_eyes_angle), R.drawable.xt_selector_eyes_angle_menu, "angle", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_DROP.ordinal(), resString(R.string.menu_eyes_down), R.drawable.xt_selector_eyes_down_menu, true, "down", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_RISE.ordinal(), resString(R.string.menu_eyes_rise), R.drawable.xt_selector_eyes_rise_menu, "rise", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_PUPIL.ordinal(), resString(R.string.menu_eyes_pupil), R.drawable.xt_selector_eyes_pupil_menu, true, "pupil", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_INNER.ordinal(), resString(R.string.menu_eyes_inner), R.drawable.xt_selector_eyes_inner_menu, true, "inner", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_OUTER.ordinal(), resString(R.string.menu_eyes_outer), R.drawable.xt_selector_eyes_outer_menu, true, "outer", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_POSITION.ordinal(), resString(R.string.menu_eyes_position), R.drawable.xt_selector_eyes_position_menu, "position", true));
        menus.add(new MenuBean(FaceEnum.RESHAPE_TYPE_EYES.ordinal(), resString(R.string.menu_reshape_eyes), subMenus, "eyes"));

        // 唇型
        subMenus = new ArrayList<>(6);
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_LIPS_SIZE.ordinal(), resString(R.string.menu_lips_size), R.drawable.xt_selector_lips_size_menu, "size", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_LIPS_WIDTH.ordinal(), resString(R.string.menu_lips_width), R.drawable.xt_selector_lips_width_menu, "width", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_LIPS_HEIGHT.ordinal(), resString(R.string.menu_lips_height), R.drawable.xt_selector_lips_height_menu, "height", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_LIPS_SMILE.ordinal(), resString(R.string.menu_lips_smile), R.drawable.xt_selector_lips_smile_menu, true, "smile", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_LIPS_UPPER.ordinal(), resString(R.string.menu_lips_upper), R.drawable.xt_selector_lips_upper_menu, true, "upper", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_LIPS_LOWER.ordinal(), resString(R.string.menu_lips_lower), R.drawable.xt_selector_lips_lower_menu, true, "lower", true));
        menus.add(new MenuBean(FaceEnum.RESHAPE_TYPE_LIPS.ordinal(), resString(R.string.menu_lips), subMenus, "lips"));

        // 眉毛
        subMenus = new ArrayList<>(7);
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_THICK.ordinal(), resString(R.string.menu_eyebrows_thick), R.drawable.xt_selector_eyebrows_thick_menu, "thick", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_LIFT.ordinal(), resString(R.string.menu_eyebrows_lift), R.drawable.xt_selector_eyebrows_lift_menu, "lift", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_SHAPE.ordinal(), resString(R.string.menu_eyebrows_shape), R.drawable.xt_selector_eyebrows_shape_menu, "shape", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_TILT.ordinal(), resString(R.string.menu_eyebrows_tilt), R.drawable.xt_selector_eyebrows_tilt_menu, false, "tilt", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_RAISE.ordinal(), resString(R.string.menu_eyebrows_raise), R.drawable.xt_selector_eyebrows_raise_menu, true, "raise", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_LENGTH.ordinal(), resString(R.string.menu_eyebrows_length), R.drawable.xt_selector_eyebrows_length_menu, "length", true));
        subMenus.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_DISTANCE.ordinal(), resString(R.string.menu_eyebrows_distance), R.drawable.xt_selector_eyebrows_distance_menu, true, "distance", true));
        menus.add(new MenuBean(FaceEnum.RESHAPE_TYPE_EYEBROWS.ordinal(), resString(R.string.menu_eyebrows), subMenus, "eyebrows"));

        // Reordering happens in two levels. First, the group entries in the caller's list are
        // ordered by the key (MENU_RETOUCH, 0). Then each group's own children are ordered by the
        // key (group ordinal, 1). The idFrom of 1 keeps an ordinal lookup from matching a MenuSort
        // written for a MenuConst id that happens to have the same value.
        if (menuSorts != null) {
            applyIdOrder(menus, findSubMenuIds(MenuConst.MENU_RETOUCH, 0));
            // This loop walks every entry in the list, including ones the caller added before this
            // method. Any of those that carry sub-menus also get an idFrom-1 lookup under their
            // own id.
            for (MenuBean menu : menus) {
                List<? extends MenuBean> subMenuBeans = menu.subMenuBeans;
                if (subMenuBeans == null) {
                    continue;
                }
                // Calling with the wildcard-typed subMenuBeans compiles because applyIdOrder is
                // generic over T. Java captures the unknown element type, so the list is
                // rearranged without casts.
                applyIdOrder(subMenuBeans, findSubMenuIds(menu.id, 1));
            }
        }
    }

    /**
     * Fills two caller-supplied lists. allMenus receives the second-level entries from body,
     * retouch, edit and, in simple mode, eraser. mainMenus receives the top-level tabs. The body,
     * retouch and edit lists are built once and used in both places, so the same MenuBean objects
     * appear in both structures. Neither list is cleared first, so calling this twice duplicates
     * every entry.
     */
    public static void fillMainMenus(List<MenuBean> mainMenus, List<MenuBean> allMenus) {
        final List<MenuBean> bodyMenus = MenuConfig.bodyMenus();
        final List<MenuBean> retouchMenus = MenuConfig.retouchMenus();
        final List<MenuBean> editMenus = MenuConfig.editMenus();

        // addAll copies the entry references into allMenus in this order: body, retouch, edit.
        // Later reordering of a submenu list rearranges that list only. allMenus keeps the order
        // it has now.
        allMenus.addAll(bodyMenus);
        allMenus.addAll(retouchMenus);
        allMenus.addAll(editMenus);

        // Top-level order before any sorting: face, filter, edit, effects, AR sticker, then eraser
        // or patch, then body, then template when allowed. That is seven entries, or eight with
        // template. Filter, effects and AR sticker are built without a sub-list.
        mainMenus.add(new MenuBean(MenuConst.MENU_FACE, resString(R.string.menu_face), retouchMenus, "face"));
        mainMenus.add(new MenuBean(MenuConst.MENU_FILTER, resString(R.string.menu_filter), "filter"));
        mainMenus.add(new MenuBean(MenuConst.MENU_EDIT, resString(R.string.menu_edit), editMenus, "edit"));
        mainMenus.add(new MenuBean(MenuConst.MENU_EFFECT, resString(R.string.menu_effect), "effects"));
        mainMenus.add(new MenuBean(MenuConst.MENU_AR_STICKER, resString(R.string.menu_ar_sticker), "ar_sticker"));

        // In simple mode, patch and remove sit together under an eraser tab and are added to
        // allMenus. Otherwise only patch is shown, as a top-level entry, and allMenus gets no
        // eraser entries.
        if (FeatureGate.isSimpleModeRequired()) {
            final List<MenuBean> eraserMenus = MenuConfig.eraserMenus();
            allMenus.addAll(eraserMenus);
            mainMenus.add(new MenuBean(MenuConst.MENU_ERASER, resString(R.string.menu_eraser), eraserMenus, "eraser"));
        } else {
            mainMenus.add(new MenuBean(MenuConst.MENU_PATCH, resString(R.string.menu_patch), "patch"));
        }

        // Placed after the eraser or patch entry, so its index is six in either branch before
        // sorting.
        mainMenus.add(new MenuBean(MenuConst.MENU_BODY, resString(R.string.menu_body), bodyMenus, "body"));

        // Template is the only top-level entry that can be missing. With this check false and no
        // menuSorts, mainMenus ends with body.
        if (FeatureGate.isEffectsSafe()) {
            mainMenus.add(new MenuBean(MenuConst.MENU_TEMPLATE, resString(R.string.menu_template), "template"));
        }

        // Has an effect only when menuSorts is set. It runs after every top-level entry is added,
        // so all of them can be reordered together.
        applySortOrder(mainMenus);
    }

    /**
     * Appends the manual beauty brush tools. Most are PencilEraserMenuBean entries with three
     * drawable ids: the menu icon, a brush icon and a shared eraser icon. Acne is a plain MenuBean
     * with only one icon. No reordering is applied.
     */
    public static void addPencilEraserMenus(List<MenuBean> menus) {
        menus.add(new PencilEraserMenuBean(MenuConst.MENU_MANUAL_BEAUTY_SMOOTH, resString(R.string.menu_beauty_smooth), R.drawable.xt_selector_smooth_menu, R.drawable.xt_selector_manual_smooth_menu, R.drawable.xt_selector_manual_beauty_eraser, false, "smooth"));
        menus.add(new PencilEraserMenuBean(MenuConst.MENU_MANUAL_BEAUTY_EVEN, resString(R.string.menu_beauty_even), R.drawable.xt_selector_even_menu, R.drawable.xt_selector_manual_even_menu, R.drawable.xt_selector_manual_beauty_eraser, false, "even"));
        menus.add(new PencilEraserMenuBean(MenuConst.MENU_MANUAL_BEAUTY_TEXTURE, resString(R.string.menu_beauty_texture), R.drawable.xt_selector_texture_menu, R.drawable.xt_selector_manual_texture_menu, R.drawable.xt_selector_manual_beauty_eraser, true, "texture"));
        menus.add(new MenuBean(MenuConst.MENU_MANUAL_BEAUTY_ACNE, resString(R.string.menu_beauty_acne), R.drawable.xt_selector_acne_menu, false, "acne"));
        menus.add(new PencilEraserMenuBean(MenuConst.MENU_MANUAL_BEAUTY_WRINKLE, resString(R.string.menu_wrinkle), R.drawable.xt_selector_wrinkle_menu, R.drawable.xt_selector_manual_wrinkle_menu, R.drawable.xt_selector_manual_beauty_eraser, false, "wrinkle"));
        menus.add(new PencilEraserMenuBean(MenuConst.MENU_MANUAL_BEAUTY_TEETH, resString(R.string.menu_beauty_teeth), R.drawable.xt_selector_teeth_menu, R.drawable.xt_selector_manual_teeth_menu, R.drawable.xt_selector_manual_beauty_eraser, true, "teeth"));
        menus.add(new PencilEraserMenuBean(MenuConst.MENU_MANUAL_BEAUTY_BRIGHTEN_EYE, resString(R.string.menu_prettify_eyes_brighten), R.drawable.xt_selector_eyes_brighten, R.drawable.xt_selector_manual_brighten_eye_menu, R.drawable.xt_selector_manual_beauty_eraser, false, "brighten"));
        menus.add(new PencilEraserMenuBean(MenuConst.MENU_MANUAL_BEAUTY_MATTE, resString(R.string.menu_beauty_matte), R.drawable.xt_selector_matte_menu, R.drawable.xt_selector_manual_matte_menu, R.drawable.xt_selector_manual_beauty_eraser, true, "matte"));
        menus.add(new PencilEraserMenuBean(MenuConst.MENU_MANUAL_BEAUTY_HIGHLIGHT, resString(R.string.menu_hightlight), R.drawable.xt_selector_highlight_menu, R.drawable.xt_selector_manual_highlight_menu, R.drawable.xt_selector_manual_beauty_eraser, true, "highlight"));
    }


    /**
     * Appends the selective tone tools to the caller's list. The "large" entry comes first,
     * followed by seven adjustments that reuse the ids and icons of the light and color tab
     * entries. No reordering is applied.
     */
    public static void addToneMenus(List<MenuBean> menus) {
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_LARGE, resString(R.string.menu_tone_selective_large), R.drawable.xt_selector_tone_selective_large_menu, R.drawable.xt_selector_tone_selective_large_menu_light, "large"));

        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_BRIGHTNESS, resString(R.string.menu_tone_brightness), R.drawable.xt_selector_tone_brightness_menu, R.drawable.xt_selector_tone_brightness_menu_light, "brightness"));
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_CONTRAST, resString(R.string.menu_tone_contrast), R.drawable.xt_selector_tone_contrast_menu, R.drawable.xt_selector_tone_contrast_menu_light, "contrast"));
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_EXPOSURE, resString(R.string.menu_tone_exposure), R.drawable.xt_selector_tone_exposure_menu, R.drawable.xt_selector_tone_exposure_menu_light, "exposure"));
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_SATURATION, resString(R.string.menu_tone_saturation), R.drawable.xt_selector_tone_saturation_menu, R.drawable.xt_selector_tone_saturation_menu_light, "saturation"));
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_VIBRANCE, resString(R.string.menu_tone_vibrance), R.drawable.xt_selector_tone_vibrance_menu, R.drawable.xt_selector_tone_vibrance_menu_light, "vibrance"));
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_TEMP, resString(R.string.menu_tone_temp), R.drawable.xt_selector_tone_temp_menu, R.drawable.xt_selector_tone_temp_menu_light, "temp"));
        menus.add(new ThemeMenuBean(MenuConst.MENU_TONE_HUE, resString(R.string.menu_tone_hue), R.drawable.xt_selector_tone_hue_menu, R.drawable.xt_selector_tone_hue_menu_light, "hue"));
    }

    /**
     * Appends the touch-up tools: auto, a divider, then six facial areas. When menuSorts is set,
     * the whole list is reordered by the key (MENU_STEREO, 0).
     */
    public static void addTouchupMenus(List<MenuBean> menus) {
        menus.add(new MenuBean(MenuConst.MENU_STEREO_AUTO, resString(R.string.function_auto), R.drawable.xt_selector_touchup_auto_menu, false, "auto"));
        menus.add(new DivideMenuBean());
        menus.add(new MenuBean(MenuConst.MENU_STEREO_BROW, resString(R.string.menu_eyebrows), R.drawable.xt_selector_eyebrow_menu, false, "eyebrow"));
        menus.add(new MenuBean(MenuConst.MENU_STEREO_NOSE, resString(R.string.menu_nose), R.drawable.xt_selector_nose_menu, false, "nose"));
        menus.add(new MenuBean(MenuConst.MENU_STEREO_LIPS, resString(R.string.menu_lips), R.drawable.xt_selector_lips_menu, false, "lips"));
        menus.add(new MenuBean(MenuConst.MENU_STEREO_FOREHEAD, resString(R.string.menu_stereo_forehead), R.drawable.xt_selector_forehead_menu, false, "forehead"));
        menus.add(new MenuBean(MenuConst.MENU_STEREO_CHEEK, resString(R.string.menu_face_cheek), R.drawable.xt_selector_face_cheek_menu, false, "cheek"));
        menus.add(new MenuBean(MenuConst.MENU_STEREO_JAW, resString(R.string.menu_face_jaw), R.drawable.xt_selector_face_jaw_menu, false, "jaw"));

        // With the key's ids as {STEREO_NOSE, STEREO_AUTO}, the first pass gives [NOSE, AUTO]. The
        // divider, still at index 1, is inserted at 1, giving [NOSE, divider, AUTO]. Brow, lips,
        // forehead, cheek and jaw are then appended, so AUTO ends up after the divider.
        if (menuSorts != null) {
            applyIdOrder(menus, findSubMenuIds(MenuConst.MENU_STEREO, 0));
        }
    }

    /**
     * Appends three tab entries in the order light, color, detail. Each tab's children are
     * assigned straight to subMenuBeans rather than passed to the constructor. No reordering is
     * applied to the tabs or their children.
     */
    public static void addToneTabs(List<MenuBean> menus) {
        MenuBean menu;
        menu = new MenuBean(MenuConst.MENU_TONE_TAB_LIGHT, resString(R.string.menu_tone_tab_light), "light");
        menu.subMenuBeans = lightToneMenus();
        menus.add(menu);
        menu = new MenuBean(MenuConst.MENU_TONE_TAB_COLOR, resString(R.string.menu_tone_tab_color), "color");
        menu.subMenuBeans = colorToneMenus();
        menus.add(menu);
        menu = new MenuBean(MenuConst.MENU_TONE_TAB_DETAIL, resString(R.string.menu_tone_tab_detail), "detail");
        menu.subMenuBeans = detailToneMenus();
        menus.add(menu);
    }

    // Puts menus in the order of the given ids; unlisted menus follow, dividers keep their index.
    public static <T extends MenuBean> void applyIdOrder(List<T> menus, int[] ids) {
        // Either argument being null makes this a no-op, which is how a missing MenuSort key
        // leaves a list unchanged.
        if (menus == null || ids == null) {
            return;
        }

        // Pass one: for each id in array order, the first entry with that id is taken. Ids with no
        // matching entry are skipped. A repeated id takes the same entry twice.
        final List<T> sorted = new ArrayList<>(menus.size());
        for (int id : ids) {
            for (T bean : menus) {
                if (bean.id == id) {
                    sorted.add(bean);
                    break;
                }
            }
        }
        // Pass two: entries that were not taken are added in their original order. Dividers are
        // put back at their original index rather than at the end. Every element before index i is
        // already in sorted by this point, so when the entries are distinct, sorted holds at least
        // i items and the insert index is in range. Example: with [A(1), B(2), divider, C(3)] and
        // ids {3, 1}, pass one gives [C, A], B is appended, and the divider is inserted at 2, for
        // the result [C, A, divider, B].
        for (int i = 0; i < menus.size(); i++) {
            if (!sorted.contains(menus.get(i))) {
                // 分割线加到对应的index
                if (menus.get(i) instanceof DivideMenuBean) {
                    // Inserting moves every later entry already in sorted one place to the right.
                    // Fixing the divider's index is why it can end up between reordered items, as
                    // in the touch-up example.
                    sorted.add(i, menus.get(i));
                } else {
                    sorted.add(menus.get(i));
                }
            }
        }
        // The list is replaced only when the sizes match. If the ids name an entry twice, sorted
        // grows larger than menus and the original order is kept. When the sizes match, the list
        // is cleared and refilled in place, so any other holder of the same list object sees the
        // new order.
        if (sorted.size() == menus.size()) {
            menus.clear();
            menus.addAll(sorted);
        }
    }

    /**
     * Orders the top-level main menu, then the face and body submenus. It does nothing when
     * menuSorts is null. The keys are (0, 0) for the top level, then (MENU_FACE, 0) and
     * (MENU_BODY, 0). Filter, effects and other tabs get no submenu ordering here.
     */
    public static void applySortOrder(List<MenuBean> menus) {
        if (menuSorts == null) {
            return;
        }

        // Runs first, but it only changes entry positions. The face and body entries are found by
        // id afterward, so they are found wherever this step moved them.
        applyIdOrder(menus, findSubMenuIds(0, 0));

        MenuBean faceBean = null;
        MenuBean bodyBean = null;

        // Stops as soon as both entries are found. If an id appears twice, the first entry with
        // that id after top-level sorting is the one used.
        for (MenuBean menu : menus) {
            if (menu.id == MenuConst.MENU_FACE) {
                faceBean = menu;
            } else if (menu.id == MenuConst.MENU_BODY) {
                bodyBean = menu;
            }
            if (faceBean != null && bodyBean != null) {
                break;
            }
        }

        // When an entry has no sub-list, a null subMenuBeans makes applyIdOrder return without
        // changes. A missing face or body tab likewise skips its step.
        if (faceBean != null) {
            applyIdOrder(faceBean.subMenuBeans, findSubMenuIds(MenuConst.MENU_FACE, 0));
        }
        if (bodyBean != null) {
            applyIdOrder(bodyBean.subMenuBeans, findSubMenuIds(MenuConst.MENU_BODY, 0));
        }
    }
}
