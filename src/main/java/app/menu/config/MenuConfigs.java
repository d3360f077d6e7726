/*
 * Builds the app's menu trees as lists of MenuBean entries, each with a localized label, an icon
 * selector, an id and a short tag string. buildMainMenus assembles the top-level list from the
 * per-section builders. The add… methods fill a list that the caller passes in, and the get…
 * methods return new lists. Some entries are added only when FeatureGate or DevicePerformance
 * checks pass. The static menuSorts table is shared by every builder: when it is set, entries are
 * reordered by the id sequences it holds, keyed by parent id and a level flag (idFrom). When it is
 * null, the order written in the code is the final order.
 */
package app.menu.config;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.FaceMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.MenuSort;
import com.weltetec.xt.bean.MultiStateMenuBean;
import com.weltetec.xt.bean.ThemeMenuBean;
import com.weltetec.xt.detect.facelandmark.FaceEnum;
import com.weltetec.xt.model.MenuConst;

import app.beauty.menu.FeatureGate;
import app.config.DevicePerformance;

import java.util.ArrayList;
import java.util.List;

/**
 * 菜单配置类
 */
public class MenuConfigs {

    /**
     * Sort table shared by every builder, assigned outside this class. Every reorder step here is
     * skipped while it is null, so it must be filled before the menus are built for any custom
     * order to take effect. Lists built earlier keep their code order.
     */
    public static List<MenuSort> menuSorts;

    /**
     * 查找指定菜单的子菜单排序
     */
    public static int[] findSubMenuIds(int id, int idFrom) {
        // A null table means no custom order exists at all. Callers get null, the same result as a
        // missing key, and sortMenusByIds treats that as "leave the list as it is".
        if (menuSorts == null) {
            return null;
        }

        // Linear scan keyed on the pair (menuId, idFrom). If the table holds two entries with the
        // same pair, the first one in list order wins and the later one is never read.
        for (MenuSort menuSort : menuSorts) {
            if (menuSort.menuId == id && menuSort.idFrom == idFrom) {
                // Returns the array object held by the MenuSort itself, not a copy. Writing into
                // the returned array changes the stored order for every later lookup.
                return menuSort.subMenusId;
            }
        }

        // Reached when no entry has this exact pair, for example a matching menuId stored under a
        // different idFrom.
        return null;
    }

    // ==================== 主菜单构建 ====================

    /**
     * 构建主菜单结构
     */
    public static void buildMainMenus(List<MenuBean> menuBeans, List<MenuBean> allSubMenus) {
        // 构建各个子菜单
        List<MenuBean> bodyMenuBeans = getBodyMainMenus();
        // Each section's child list is built first so it can be handed to its parent entry below.
        // The body list is built before face and edit, but that affects only the order in
        // allSubMenus.
        List<MenuBean> faceMenuBeans = getFaceMenus();
        List<MenuBean> editMenuBeans = getEditMenus();

        // allSubMenus receives the body, face and edit children in that order. The caller's list
        // keeps this build order because applySortOrder only reorders menuBeans and the child
        // lists held by the face and body entries.
        allSubMenus.addAll(bodyMenuBeans);
        allSubMenus.addAll(faceMenuBeans);
        allSubMenus.addAll(editMenuBeans);

        // 添加各个主菜单
        menuBeans.add(new MenuBean(MenuConst.MENU_FACE, getResString(R.string.menu_face), faceMenuBeans, "face"));
        // Filter has no child list, unlike face, edit and body. Effects and AR sticker below also
        // have none.
        menuBeans.add(new MenuBean(MenuConst.MENU_FILTER, getResString(R.string.menu_filter), "filter"));
        menuBeans.add(new MenuBean(MenuConst.MENU_EDIT, getResString(R.string.menu_edit), editMenuBeans, "edit"));

        // 按条件添加特效和AR贴纸菜单
        if (FeatureGate.isTierAtLeastTwo()) {
            // Effects and AR sticker are added together or not at all, depending on a single gate
            // check. Without the gate the top level has four entries (face, filter, edit, body),
            // and with it six.
            menuBeans.add(new MenuBean(MenuConst.MENU_EFFECT, getResString(R.string.menu_effect), "effects"));
            menuBeans.add(new MenuBean(MenuConst.MENU_AR_STICKER, getResString(R.string.menu_ar_sticker), "ar_sticker"));
        }

        // Body is added last in build order. Its final position comes only from the root sort
        // entry, if one exists.
        menuBeans.add(new MenuBean(MenuConst.MENU_BODY, getResString(R.string.menu_body), bodyMenuBeans, "body"));

        // 应用排序
        applySortOrder(menuBeans);
    }

    /**
     * 应用排序顺序
     */
    public static void applySortOrder(List<MenuBean> menuBeans) {
        // Without a sort table nothing is reordered, and the face and body child lists stay in
        // their build order too.
        if (menuSorts == null) return;

        // 所有菜单排序
        sortMenusByIds(menuBeans, findSubMenuIds(0, 0));

        // 人脸菜单子菜单排序
        MenuBean faceMenuBean = null;
        // 美体菜单子菜单排序
        MenuBean bodyMenuBean = null;

        // Finds the face and body parents after the root sort, so it searches the list in its new
        // order. Either parent may be missing if a caller passed a list without it.
        for (MenuBean menu : menuBeans) {
            if (menu.id == MenuConst.MENU_FACE) {
                faceMenuBean = menu;
            } else if (menu.id == MenuConst.MENU_BODY) {
                bodyMenuBean = menu;
            }

            // Stops as soon as both parents are found. If either is absent, the loop runs to the
            // end and the missing one stays null.
            if (faceMenuBean != null && bodyMenuBean != null) {
                break;
            }
        }

        // Face children are looked up under (MENU_FACE, 0). The edit entry's children are not
        // reordered here at all.
        if (faceMenuBean != null) {
            sortMenusByIds(faceMenuBean.subMenuBeans, findSubMenuIds(MenuConst.MENU_FACE, 0));
        }
        // Body children use (MENU_BODY, 0). A missing key returns null, and sortMenusByIds then
        // leaves the list unchanged.
        if (bodyMenuBean != null) {
            sortMenusByIds(bodyMenuBean.subMenuBeans, findSubMenuIds(MenuConst.MENU_BODY, 0));
        }
    }

    // ==================== 子菜单获取方法 ====================

    /**
     * 获取美体菜单
     */
    public static List<MenuBean> getBodyMainMenus() {
        // Holds three to five entries depending on two independent gates. Example: with neither
        // gate passing the list is auto, manual, stretch; with both it is auto, manual,
        // body_magic, stretch, bdsmth.
        List<MenuBean> menuBeans = new ArrayList<>(3);
        menuBeans.add(new MenuBean(MenuConst.MENU_BODY_AUTO, getResString(R.string.menu_reshape), R.drawable.xt_selector_menu_auto, "auto"));
        menuBeans.add(new MenuBean(MenuConst.MENU_BODY_MANUAL, getResString(R.string.Manual), R.drawable.xt_selector_menu_manual, "manual"));
        if (FeatureGate.isHighEndSupported()) {
            menuBeans.add(new MenuBean(MenuConst.MENU_BODY_MAGIC, getResString(R.string.menu_magic), R.drawable.xt_selector_menu_body_magic, "body_magic"));
        }
        menuBeans.add(new MenuBean(MenuConst.MENU_FREE_STRETCH, getResString(R.string.menu_free_stretch), R.drawable.xt_selector_menu_stretch, "stretch"));
        // This gate is separate from isHighEndSupported, so the smoothing entry can appear without
        // the magic entry and the other way round.
        if (FeatureGate.isVersionOverThree()) {
            menuBeans.add(new MenuBean(MenuConst.MENU_SMOOTH_BODY, getResString(R.string.menu_body_smooth), R.drawable.xt_selector_menu_smooth, "bdsmth"));
        }


        return menuBeans;
    }

    /**
     * 获取美体自动重塑子菜单
     */
    public static List<MenuBean> getBodyReshapeMenus() {
        // Fourteen entries in a fixed order, including one divider, with no gates and no menuSorts
        // pass. The tag strings repeat ("auto" appears five times), so only the ids tell these
        // entries apart.
        List<MenuBean> menuBeans = new ArrayList<>(15);
        menuBeans.add(new MenuBean(MenuConst.MENU_AUTO_SLIM, getResString(R.string.menu_slim_auto), R.drawable.xt_selector_slim_auto_menu, "auto"));
        menuBeans.add(new MenuBean(MenuConst.MENU_AUTO_SLIM1, getResString(R.string.menu_slim_auto1), R.drawable.xt_selector_slim1_menu, "Waist1"));
        menuBeans.add(new MenuBean(MenuConst.MENU_AUTO_SLIM2, getResString(R.string.menu_slim_auto2), R.drawable.xt_selector_slim2_menu, "Waist2"));
        menuBeans.add(new MenuBean(MenuConst.MENU_AUTO_SLIM3, getResString(R.string.menu_slim_auto3), R.drawable.xt_selector_slim3_menu, "Waist3"));
        // Separates the four slim presets from the body-part entries. Any sortMenusByIds call on
        // this list would keep the divider at its index unless the sort ids listed it.
        menuBeans.add(new DivideMenuBean());
        menuBeans.add(new MenuBean(MenuConst.MENU_CHEST_AUTO, getResString(R.string.menu_boob), R.drawable.xt_selector_chest_menu, "auto"));
        menuBeans.add(new MenuBean(MenuConst.MENU_BUTT_LIFT, getResString(R.string.menu_hip), R.drawable.xt_selector_butt_munu_lift, "lift"));
        menuBeans.add(new MenuBean(MenuConst.MENU_BUTT_PLUMP, getResString(R.string.hips_plump), R.drawable.xt_selector_butt_menu_plump, "plump"));
        menuBeans.add(new MenuBean(MenuConst.MENU_BELLY_AUTO, getResString(R.string.menu_belly), R.drawable.xt_selector_belly_menu, "auto"));
        menuBeans.add(new MenuBean(MenuConst.MENU_LEGS_AUTO_STRETCH, getResString(R.string.menu_longer_legs_auto), R.drawable.xt_selector_stretch_legs_auto_menu, "auto"));
        menuBeans.add(new MenuBean(MenuConst.MENU_LEGS_AUTO_SLIM, getResString(R.string.menu_legs), R.drawable.xt_selector_slim_legs_auto_menu, "auto"));
        // The last three entries use the constructor form with an extra boolean before the tag,
        // unlike the entries above them.
        menuBeans.add(new MenuBean(MenuConst.MENU_NECK_AUTO, getResString(R.string.menu_shoulder_neck), R.drawable.xt_selector_neck_slim_menu, true, "neck"));
        menuBeans.add(new MenuBean(MenuConst.MENU_SHOULDER_AUTO, getResString(R.string.menu_shoulder_shoulder), R.drawable.xt_selector_shoulder_menu, true, "shoulder"));
        menuBeans.add(new MenuBean(MenuConst.MENU_BROAD_AUTO, getResString(R.string.menu_shoulder_broad), R.drawable.xt_selector_broad_menu, true, "broad"));
        return menuBeans;
    }

    /**
     * 获取美体手动子菜单
     */
    public static List<MenuBean> getBodyManualMenus() {
        // Seven entries in fixed order, with no gates and no sort. The tags are not unique
        // ("manual" five times, "mode" twice), so entries must be told apart by id.
        List<MenuBean> menuBeans = new ArrayList<>(7);
        menuBeans.add(new MenuBean(MenuConst.MENU_MANUAL_SLIM, getResString(R.string.menu_slim_auto), R.drawable.xt_selector_slim_auto_menu, "manual"));
        menuBeans.add(new MenuBean(MenuConst.MENU_CHEST_MANUAL, getResString(R.string.menu_boob), R.drawable.xt_selector_chest_menu, "manual"));
        menuBeans.add(new MenuBean(MenuConst.MENU_BUTT_LIFT_MANUAL, getResString(R.string.menu_hip), R.drawable.xt_selector_butt_munu_lift, true, "mode"));
        menuBeans.add(new MenuBean(MenuConst.MENU_BUTT_PLUMP_MANUAL, getResString(R.string.hips_plump), R.drawable.xt_selector_butt_menu_plump, true, "mode"));
        menuBeans.add(new MenuBean(MenuConst.MENU_BELLY_MANUAL, getResString(R.string.menu_belly), R.drawable.xt_selector_belly_menu, true, "manual"));
        menuBeans.add(new MenuBean(MenuConst.MENU_LEGS_MANUAL_STRETCH, getResString(R.string.menu_longer_legs_auto), R.drawable.xt_selector_stretch_legs_auto_menu, "manual"));
        menuBeans.add(new MenuBean(MenuConst.MENU_LEGS_MANUAL_SLIM, getResString(R.string.menu_slim_legs), R.drawable.xt_selector_slim_legs_auto_menu, "manual"));
        return menuBeans;
    }

    /**
     * 获取人脸菜单
     */
    public static List<MenuBean> getFaceMenus() {
        // Eight entries in fixed order with no gates. The face children are reordered later only
        // through applySortOrder, under the key (MENU_FACE, 0).
        List<MenuBean> menuBeans = new ArrayList<>(6);
        menuBeans.add(new MenuBean(MenuConst.MENU_FACE_MAGIC, getResString(R.string.menu_magic), R.drawable.xt_selector_menu_magic, false, "magic"));
        menuBeans.add(new MenuBean(MenuConst.MENU_BEAUTY, getResString(R.string.menu_beauty), R.drawable.xt_selector_menu_beauty, "beauty"));
        menuBeans.add(new MenuBean(MenuConst.MENU_RETOUCH, getResString(R.string.menu_faceretouch), R.drawable.xt_selector_menu_retouch, "faceretouch"));
        menuBeans.add(new MenuBean(MenuConst.MENU_SKIN_TONE, getResString(R.string.menu_skin_tone), R.drawable.xt_selector_menu_skin_tone, false, "skin"));
        menuBeans.add(new MenuBean(MenuConst.MENU_STEREO, getResString(R.string.menu_stereo), R.drawable.xt_selector_menu_stereo, "touchup"));
        menuBeans.add(new MenuBean(MenuConst.MENU_FACE_PLUMPNESS, getResString(R.string.menu_face_plumpness), R.drawable.xt_selector_menu_face_plumpness, "plumpness"));
        menuBeans.add(new MenuBean(MenuConst.MENU_SLIM_FACE, getResString(R.string.manual_beauty_face), R.drawable.xt_selector_menu_manual, "slimface"));
        // This entry's id is a literal rather than a MenuConst constant, so any sort table that
        // orders it must list that same number.
        menuBeans.add(new MenuBean(1400, getResString(R.string.menu_shrink), R.drawable.xt_selector_menu_shrink, "shrink"));

        return menuBeans;
    }

    /**
     * 获取编辑菜单
     */
    public static List<MenuBean> getEditMenus() {
        // Five entries with no gates. applySortOrder never reorders this list, so the order here
        // is final.
        List<MenuBean> menuBeans = new ArrayList<>(6);
        menuBeans.add(new MenuBean(MenuConst.MENU_TONE, getResString(R.string.menu_adjust), R.drawable.xt_selector_menu_tone, "edit"));
        menuBeans.add(new MenuBean(MenuConst.MENU_HSL, getResString(R.string.menu_hsl), R.drawable.xt_selector_menu_hsl, "hsl"));
        menuBeans.add(new MenuBean(MenuConst.MENU_SPLIT_TONE, getResString(R.string.menu_split_tone), R.drawable.xt_selector_menu_split_tone, "splitTone"));
        menuBeans.add(new MenuBean(MenuConst.MENU_CURVE_TONE, getResString(R.string.menu_curve_tone), R.drawable.xt_selector_menu_curve_tone, "curve_tone"));
        menuBeans.add(new MenuBean(MenuConst.MENU_GRAIN, getResString(R.string.menu_grain), R.drawable.xt_selector_menu_grain, "grain"));

        return menuBeans;
    }

    /**
     * 获取人脸美化子菜单
     */
    public static void addSkinMenus(List<MenuBean> menuBeans) {
        // Appends to the caller's list rather than replacing it. Anything the list already holds
        // stays in front, unless the sort below moves it.
        menuBeans.add(new MenuBean(MenuConst.MENU_BEAUTY_SMOOTH, getResString(R.string.menu_beauty_smooth), R.drawable.xt_selector_smooth_menu, "smooth"));

        // The acne entry depends on this gate. Without it, anti-red directly follows smooth.
        if (FeatureGate.isDeviceSupported()) {
            menuBeans.add(new MenuBean(MenuConst.MENU_BEAUTY_ACNE, getResString(R.string.menu_beauty_acne), R.drawable.xt_selector_acne_menu, "acne"));
        }
        menuBeans.add(new MenuBean(MenuConst.MENU_BEAUTY_ANTI_RED, getResString(R.string.menu_beauty_anti_red), R.drawable.xt_selector_menu_anti_red, false, "antired"));

        // Correction is the only entry here built with two booleans before the tag.
        menuBeans.add(new MenuBean(MenuConst.MENU_BEAUTY_CORRECTION, getResString(R.string.menu_beauty_correction), R.drawable.xt_selector_menu_correction, true, true, "correction"));
        menuBeans.add(new MenuBean(MenuConst.MENU_BEAUTY_SKIN_TEXTURE, getResString(R.string.menu_beauty_texture), R.drawable.xt_selector_texture_menu, true, "texture"));
        menuBeans.add(new MenuBean(MenuConst.MENU_BEAUTY_TEETH, getResString(R.string.menu_beauty_teeth), R.drawable.xt_selector_teeth_menu, true, "teeth"));
        menuBeans.add(new MenuBean(MenuConst.MENU_BEAUTY_EYEBAG, getResString(R.string.menu_beauty_eyebag), R.drawable.xt_selector_eyebag_menu, "eyebag"));
        menuBeans.add(new MenuBean(MenuConst.MENU_BEAUTY_NASOLABIAL, getResString(R.string.menu_beauty_nasolabial), R.drawable.xt_selector_nasolabial_menu, "nasolabial"));
        menuBeans.add(new MenuBean(MenuConst.MENU_BEAUTY_MATTE, getResString(R.string.menu_matt), R.drawable.xt_selector_matte_menu, true, "matte"));
        menuBeans.add(new MenuBean(MenuConst.MENU_BEAUTY_HIGHLIGHT, getResString(R.string.menu_hightlight), R.drawable.xt_selector_highlight_menu, true, "highlight"));
        menuBeans.add(new MenuBean(MenuConst.MENU_BEAUTY_LIPS_BRIGHTEN, getResString(R.string.menu_beauty_lips_brighten), R.drawable.xt_selector_lips_brighten, "brightlips"));
        menuBeans.add(new MenuBean(MenuConst.MENU_PRETTIFY_EYE_BRIGHTEN, getResString(R.string.menu_prettify_eyes_brighten), R.drawable.xt_selector_eyes_brighten, "brighteye"));
        menuBeans.add(new MenuBean(MenuConst.MENU_BEAUTY_REFLECTOR, getResString(R.string.beauty_reflector), R.drawable.xt_selector_relight_background_menu, true, "reflector"));
        menuBeans.add(new MenuBean(MenuConst.MENU_BEAUTY_TUNING, getResString(R.string.menu_beauty_tuning), R.drawable.xt_selector_beauty_tuning, true, "tuning"));

        // Sorts the whole list passed in, including any entries the caller added before this call,
        // under the key (MENU_BEAUTY, 0).
        if (menuSorts != null) {
            sortMenusByIds(menuBeans, findSubMenuIds(MenuConst.MENU_BEAUTY, 0));
        }
    }

    /**
     * Nine entries: an auto entry, a divider, then seven face areas. Unlike the skin, reshape and
     * touch-up builders, this method applies no menuSorts order, so the order written here is
     * final.
     */
    public static void addFaceplumpMenus(List<MenuBean> menuBeans) {
        menuBeans.add(new MultiStateMenuBean(MenuConst.MENU_FACE_PLUMP_AUTO, getResString(R.string.function_auto), R.drawable.xt_selector_face_plump_auto, false, "auto"));
        // Sits between the auto entry and the individual areas.
        menuBeans.add(new DivideMenuBean());
        menuBeans.add(new MenuBean(MenuConst.MENU_FACE_PLUMP_CHEEKS, getResString(R.string.menu_face_plump_cheek), R.drawable.xt_selector_face_temp, false, "cheek"));
        menuBeans.add(new MenuBean(MenuConst.MENU_FACE_PLUMP_EYEBAGS, getResString(R.string.menu_beauty_eyebag), R.drawable.xt_selector_eyebag_menu, false, "eyebags"));
        menuBeans.add(new MenuBean(MenuConst.MENU_FACE_PLUMP_NASOLABIAL, getResString(R.string.menu_beauty_nasolabial), R.drawable.xt_selector_nasolabial_menu, false, "nasolabial"));
        menuBeans.add(new MenuBean(MenuConst.MENU_FACE_PLUMP_FOREHEAD, getResString(R.string.menu_forehead), R.drawable.xt_selector_face_forehead, false, "forehead"));
        menuBeans.add(new MenuBean(MenuConst.MENU_FACE_PLUMP_CORNER, getResString(R.string.menu_face_plump_corner), R.drawable.xt_selector_face_plump_corner, false, "corner"));
        menuBeans.add(new MenuBean(MenuConst.MENU_FACE_PLUMP_CHIN, getResString(R.string.menu_face_chin), R.drawable.xt_selector_face_chin_menu, false, "chin"));
        menuBeans.add(new MenuBean(MenuConst.MENU_FACE_PLUMP_NOSE, getResString(R.string.menu_nose), R.drawable.xt_selector_nose_menu, false, "nose"));
    }

    /**
     * 获取人脸重塑菜单
     */
    public static void addFaceReshapeMenus(List<MenuBean> menuBeans) {
        // 大分类
        // 脸型大菜单
        List<MenuBean> shapeBeans = new ArrayList<>(5);
        // Every reshape id is a FaceEnum ordinal, so it depends on the order in which the enum
        // constants are declared. Reordering or inserting constants changes these ids, and with
        // them which entries the stored sort arrays match.
        shapeBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_SHAPE_NATURAL.ordinal(), getResString(R.string.menu_shape_natural), R.drawable.xt_selector_shape_natural, "natural", false));
        shapeBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_SHAPE_OVAL.ordinal(), getResString(R.string.menu_shape_oval), R.drawable.xt_selector_shape_oval, "oval", false));
        shapeBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal(), getResString(R.string.menu_shape_rectangle), R.drawable.xt_selector_shape_rectangle, "rectangle", false));
        shapeBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_SHAPE_ROUND.ordinal(), getResString(R.string.menu_shape_round), R.drawable.xt_selector_shape_round, "round", true));
        shapeBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal(), getResString(R.string.menu_shape_jawline), R.drawable.xt_selector_shape_jawline, "jawline", true));
        // The category entry takes the shape list as its children. Categories are added in the
        // order shape, face, nose, eyes, lips, eyebrows before any sorting.
        menuBeans.add(new MenuBean(FaceEnum.RESHAPE_TYPE_SHAPE.ordinal(), getResString(R.string.menu_shape), shapeBeans, "shape"));
        // 脸大菜单
        List<MenuBean> faceBeans = new ArrayList<>(12);
        // The face category's list starts with capacity 12 but receives 13 entries. ArrayList
        // grows as needed, so the capacity is only a sizing hint.
        faceBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_SHRINK_HEAD.ordinal(), getResString(R.string.menu_shrink), R.drawable.xt_selector_shrink_menu, "shrink", false));
        faceBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_SHAVE.ordinal(), getResString(R.string.menu_face_width), R.drawable.xt_selector_face_width_menu, "width", true));
        faceBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_JAWBONE.ordinal(), getResString(R.string.menu_face_cheek), R.drawable.xt_selector_face_cheek_menu, "cheek", true));
        faceBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_NARROW.ordinal(), getResString(R.string.menu_face_jaw), R.drawable.xt_selector_face_jaw_menu, "jaw", false));
        faceBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_CHIN.ordinal(), getResString(R.string.menu_face_chin), R.drawable.xt_selector_face_chin_menu, "chin", false));
        // Face top is built with an extra trailing boolean, as is smiley in the eyes list.
        faceBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_TOP.ordinal(), getResString(R.string.faceretouch_face_top), R.drawable.xt_selector_face_icon_top, "top", false, true));
        faceBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_TEMPLE.ordinal(), getResString(R.string.menu_face_temple), R.drawable.xt_selector_face_temp, "temp", true));
        faceBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_CHEEKBONE.ordinal(), getResString(R.string.menu_face_cheekbones), R.drawable.xt_selector_face_cheekbone, "cheekbone", true));
        faceBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_V.ordinal(), getResString(R.string.menu_face_v), R.drawable.xt_selector_face_v, "v", true));
        faceBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_SHARP.ordinal(), getResString(R.string.menu_face_sharp), R.drawable.xt_selector_face_sharp, "sharp", true));
        faceBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_HAIRLINE.ordinal(), getResString(R.string.menu_face_hairline), R.drawable.xt_selector_face_hairline, "hairline", true));
        faceBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_FOREHEAD.ordinal(), getResString(R.string.menu_forehead), R.drawable.xt_selector_face_forehead, "forehead", true));
        faceBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_SLIM.ordinal(), getResString(R.string.menu_face_slim), R.drawable.xt_selector_face_slim, "slim", true));
        menuBeans.add(new MenuBean(FaceEnum.RESHAPE_TYPE_FACE.ordinal(), getResString(R.string.menu_face), faceBeans, "face"));
        // 鼻型大菜单
        List<MenuBean> noseBeans = new ArrayList<>(9);
        noseBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_SIZE.ordinal(), getResString(R.string.menu_nose_size), R.drawable.xt_selector_nose_size_menu, "size", false));
        noseBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_WIDTH.ordinal(), getResString(R.string.menu_nose_width), R.drawable.xt_selector_nose_width_menu, "width", true));
        noseBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_BRIDGE.ordinal(), getResString(R.string.faceretouch_nose_bridge), R.drawable.xt_selector_nose_icon_bridge, "bridge", true));
        noseBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_LENGTH.ordinal(), getResString(R.string.menu_nose_height), R.drawable.xt_selector_nose_height_menu, "height", false));
        noseBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_WIDE.ordinal(), getResString(R.string.menu_nose_narrow), R.drawable.xt_selector_nose_narrow_menu, "narrow", true));
        noseBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_NASION.ordinal(), getResString(R.string.menu_nose_nasion), R.drawable.xt_selector_nose_nasion_menu, "nasion", true));
        noseBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_TIP.ordinal(), getResString(R.string.menu_nose_tip), R.drawable.xt_selector_nose_tip_menu, "tip", true));
        noseBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_PHILTRUM.ordinal(), getResString(R.string.menu_nose_philtrum), R.drawable.xt_selector_nose_philtrum_menu, "philtrum", false));
        noseBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_POSITION.ordinal(), getResString(R.string.faceretouch_nose_position), R.drawable.xt_selector_nose_icon_position, "position", true));
        menuBeans.add(new MenuBean(FaceEnum.RESHAPE_TYPE_NOSE.ordinal(), getResString(R.string.menu_nose), noseBeans, "nose"));
        // 眼型大菜单
        List<MenuBean> eyeBeans = new ArrayList<>(12);
        eyeBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_ENLARGE.ordinal(), getResString(R.string.menu_eyes_size), R.drawable.xt_selector_eyes_size_menu, "size", true));
        eyeBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_WIDTH.ordinal(), getResString(R.string.menu_eyes_width), R.drawable.xt_selector_eyes_width_menu, "width", true));
        eyeBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_HEIGHT.ordinal(), getResString(R.string.menu_eyes_height), R.drawable.xt_selector_eyes_height_menu, "height", true));
        // Some eye entries use a constructor form with a boolean before the tag string as well as
        // the trailing one.
        eyeBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_DISTANCE.ordinal(), getResString(R.string.menu_eyes_distance), R.drawable.xt_selector_eyes_distance_menu, true, "distance", true));
        eyeBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_SMILEY.ordinal(), getResString(R.string.faceretouch_eyes_smiley), R.drawable.xt_selector_eyes_icon_smileyeyes, "smiley", true, true));
        eyeBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_ANGLE.ordinal(), getResString(R.string.menu_eyes_angle), R.drawable.xt_selector_eyes_angle_menu, "angle", true));
        eyeBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_DROP.ordinal(), getResString(R.string.menu_eyes_down), R.drawable.xt_selector_eyes_down_menu, true, "down", true));
        eyeBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_RISE.ordinal(), getResString(R.string.menu_eyes_rise), R.drawable.xt_selector_eyes_rise_menu, "rise", true));
        eyeBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_PUPIL.ordinal(), getResString(R.string.menu_eyes_pupil), R.drawable.xt_selector_eyes_pupil_menu, true, "pupil", true));
        eyeBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_INNER.ordinal(), getResString(R.string.menu_eyes_inner), R.drawable.xt_selector_eyes_inner_menu, true, "inner", true));
        eyeBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_OUTER.ordinal(), getResString(R.string.menu_eyes_outer), R.drawable.xt_selector_eyes_outer_menu, true, "outer", true));
        eyeBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_POSITION.ordinal(), getResString(R.string.menu_eyes_position), R.drawable.xt_selector_eyes_position_menu, "position", true));
        menuBeans.add(new MenuBean(FaceEnum.RESHAPE_TYPE_EYES.ordinal(), getResString(R.string.menu_reshape_eyes), eyeBeans, "eyes"));
        // 唇型大菜单
        List<MenuBean> lipsBeans = new ArrayList<>(6);
        lipsBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_LIPS_SIZE.ordinal(), getResString(R.string.menu_lips_size), R.drawable.xt_selector_lips_size_menu, "size", true));
        lipsBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_LIPS_WIDTH.ordinal(), getResString(R.string.menu_lips_width), R.drawable.xt_selector_lips_width_menu, "width", true));
        lipsBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_LIPS_HEIGHT.ordinal(), getResString(R.string.menu_lips_height), R.drawable.xt_selector_lips_height_menu, "height", true));
        lipsBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_LIPS_SMILE.ordinal(), getResString(R.string.menu_lips_smile), R.drawable.xt_selector_lips_smile_menu, true, "smile", true));
        lipsBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_LIPS_UPPER.ordinal(), getResString(R.string.menu_lips_upper), R.drawable.xt_selector_lips_upper_menu, true, "upper", true));
        lipsBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_LIPS_LOWER.ordinal(), getResString(R.string.menu_lips_lower), R.drawable.xt_selector_lips_lower_menu, true, "lower", true));
        // Lips is built into a local variable because, unlike the four categories above, it has
        // flags set on it before it is added.
        MenuBean lipsMenu = new MenuBean(FaceEnum.RESHAPE_TYPE_LIPS.ordinal(), getResString(R.string.menu_lips), lipsBeans, "lips");
        lipsMenu.pro = true;
        lipsMenu.developedCountryPro = true;
        // Runs only after both pro and developedCountryPro are set on the parent. Lips and
        // eyebrows are the only categories that set these fields or make this call.
        lipsMenu.updateSubMenusPro();
        menuBeans.add(lipsMenu);
        // 眉毛大菜单
        List<MenuBean> eyesBrowsBeans = new ArrayList<>(7);
        eyesBrowsBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_THICK.ordinal(), getResString(R.string.menu_eyebrows_thick), R.drawable.xt_selector_eyebrows_thick_menu, "thick", true));
        eyesBrowsBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_LIFT.ordinal(), getResString(R.string.menu_eyebrows_lift), R.drawable.xt_selector_eyebrows_lift_menu, "lift", true));
        eyesBrowsBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_SHAPE.ordinal(), getResString(R.string.menu_eyebrows_shape), R.drawable.xt_selector_eyebrows_shape_menu, "shape", true));
        eyesBrowsBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_TILT.ordinal(), getResString(R.string.menu_eyebrows_tilt), R.drawable.xt_selector_eyebrows_tilt_menu, false, "tilt", true));
        eyesBrowsBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_RAISE.ordinal(), getResString(R.string.menu_eyebrows_raise), R.drawable.xt_selector_eyebrows_raise_menu, true, "raise", true));
        eyesBrowsBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_DISTANCE.ordinal(), getResString(R.string.menu_eyebrows_distance), R.drawable.xt_selector_eyebrows_distance_menu, true, "distance", true));
        eyesBrowsBeans.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_LENGTH.ordinal(), getResString(R.string.menu_eyebrows_length), R.drawable.xt_selector_eyebrows_length_menu, "length", true));
        MenuBean eyesBrowsMenu = new MenuBean(FaceEnum.RESHAPE_TYPE_EYEBROWS.ordinal(), getResString(R.string.menu_eyebrows), eyesBrowsBeans, "eyebrows");
        eyesBrowsMenu.pro = true;
        eyesBrowsMenu.developedCountryPro = true;
        // Same sequence as for lips: set both flags, then call updateSubMenusPro, then add.
        eyesBrowsMenu.updateSubMenusPro();
        menuBeans.add(eyesBrowsMenu);

        // The category order is looked up under MENU_RETOUCH with idFrom 0. Each category's
        // children are then looked up under the category's own ordinal with idFrom 1, which keeps
        // them apart from top-level entries that might share the same number.
        if (menuSorts != null) {
            // 子菜单排序
            sortMenusByIds(menuBeans, findSubMenuIds(MenuConst.MENU_RETOUCH, 0));

            // Runs after the category sort, so it visits categories in their new order. The
            // visiting order does not affect the result, because each child list is sorted on its
            // own.
            for (MenuBean menuBean : menuBeans) {
                // Skips entries without children, which can be any entries the caller put in the
                // list before this method ran.
                if (menuBean.subMenuBeans == null) {
                    continue;
                }
                // Example: a table entry (ordinal of RESHAPE_TYPE_NOSE, 1) holding the tip, size
                // and width ordinals puts those three first in the nose list. The other six follow
                // in build order.
                sortMenusByIds(menuBean.subMenuBeans, findSubMenuIds(menuBean.id, 1));
            }
        }
    }

    /**
     * 获取修图子菜单
     */
    public static void addTouchupMenus(List<MenuBean> menuBeans) {
        // The auto entry comes first and is followed by a divider. The sort below then places the
        // named areas around that divider.
        menuBeans.add(new MenuBean(MenuConst.MENU_STEREO_AUTO, getResString(R.string.function_auto), R.drawable.xt_selector_touchup_auto_menu, false, "auto"));
        // If the sort ids leave this divider out, sortMenusByIds inserts it back at index 1, where
        // it is in this build order.
        menuBeans.add(new DivideMenuBean());
        menuBeans.add(new MenuBean(MenuConst.MENU_STEREO_BROW, getResString(R.string.menu_eyebrows), R.drawable.xt_selector_eyebrow_menu, false, "eyebrow"));
        menuBeans.add(new MenuBean(MenuConst.MENU_STEREO_NOSE, getResString(R.string.menu_nose), R.drawable.xt_selector_nose_menu, false, "nose"));
        menuBeans.add(new MenuBean(MenuConst.MENU_STEREO_LIPS, getResString(R.string.menu_lips), R.drawable.xt_selector_lips_menu, false, "lips"));
        menuBeans.add(new MenuBean(MenuConst.MENU_STEREO_FOREHEAD, getResString(R.string.menu_stereo_forehead), R.drawable.xt_selector_forehead_menu, false, "forehead"));
        menuBeans.add(new MenuBean(MenuConst.MENU_STEREO_CHEEK, getResString(R.string.menu_face_cheek), R.drawable.xt_selector_face_cheek_menu, false, "cheek"));
        menuBeans.add(new MenuBean(MenuConst.MENU_STEREO_JAW, getResString(R.string.menu_face_jaw), R.drawable.xt_selector_face_chin_menu, false, "jaw"));

        // Uses the key (MENU_STEREO, 0), which the face section also uses for its stereo entry.
        // The whole caller list is sorted, including anything added before this call.
        if (menuSorts != null) {
            sortMenusByIds(menuBeans, findSubMenuIds(MenuConst.MENU_STEREO, 0));
        }
    }

    // ==================== 调色子菜单 ====================

    /**
     * 添加调色Tab菜单
     */
    public static void addToneTabMenus(List<MenuBean> menuBeans) {
        // Each tab is built without children, and its child list is assigned directly afterward.
        // None of the three tab lists passes through menuSorts.
        MenuBean lightMenu = new MenuBean(MenuConst.MENU_TONE_TAB_LIGHT, getResString(R.string.menu_tone_tab_light), "light");
        // Assigns a freshly built list, so each call of this method gives the tab its own
        // children.
        lightMenu.subMenuBeans = getLightToneMenus();
        menuBeans.add(lightMenu);

        MenuBean colorMenu = new MenuBean(MenuConst.MENU_TONE_TAB_COLOR, getResString(R.string.menu_tone_tab_color), "color");
        colorMenu.subMenuBeans = getColorToneMenus();
        menuBeans.add(colorMenu);

        MenuBean detailMenu = new MenuBean(MenuConst.MENU_TONE_TAB_DETAIL, getResString(R.string.menu_tone_tab_detail), "detail");
        detailMenu.subMenuBeans = getDetailToneMenus();
        menuBeans.add(detailMenu);
    }

    /**
     * 获取光感调整子菜单
     */
    public static List<MenuBean> getLightToneMenus() {
        // Seven light entries, each built with two icon selectors, the second one being the
        // "_light" variant. No gates apply.
        List<MenuBean> menuBeans = new ArrayList<>();
        menuBeans.add(new ThemeMenuBean(MenuConst.MENU_TONE_BRIGHTNESS, getResString(R.string.menu_tone_brightness),
                R.drawable.xt_selector_tone_brightness_menu, R.drawable.xt_selector_tone_brightness_menu_light, "brightness"));
        menuBeans.add(new ThemeMenuBean(MenuConst.MENU_TONE_CONTRAST, getResString(R.string.menu_tone_contrast),
                R.drawable.xt_selector_tone_contrast_menu, R.drawable.xt_selector_tone_contrast_menu_light, "contrast"));
        menuBeans.add(new ThemeMenuBean(MenuConst.MENU_TONE_EXPOSURE, getResString(R.string.menu_tone_exposure),
                R.drawable.xt_selector_tone_exposure_menu, R.drawable.xt_selector_tone_exposure_menu_light, "exposure"));
        menuBeans.add(new ThemeMenuBean(MenuConst.MENU_TONE_HIGHLIGHT, getResString(R.string.menu_tone_highlight),
                R.drawable.xt_selector_tone_highlights_menu, R.drawable.xt_selector_tone_highlights_menu_light, "highlights"));
        menuBeans.add(new ThemeMenuBean(MenuConst.MENU_TONE_SHADOW, getResString(R.string.menu_tone_shadows),
                R.drawable.xt_selector_tone_shadows_menu, R.drawable.xt_selector_tone_shadows_menu_light, "shadows"));
        menuBeans.add(new ThemeMenuBean(MenuConst.MENU_TONE_AMBIANCE, getResString(R.string.menu_tone_ambiance),
                R.drawable.xt_selector_tone_ambiance_menu, R.drawable.xt_selector_tone_ambiance_menu_light, "ambiance"));
        menuBeans.add(new ThemeMenuBean(MenuConst.MENU_TONE_GLOW, getResString(R.string.menu_tone_glow),
                R.drawable.xt_selector_tone_glow_menu, R.drawable.xt_selector_tone_glow_menu_light, "glow"));
        return menuBeans;
    }

    /**
     * 获取颜色调整子菜单
     */
    public static List<MenuBean> getColorToneMenus() {
        // Five colour entries, built the same way as the light list.
        List<MenuBean> menuBeans = new ArrayList<>();
        menuBeans.add(new ThemeMenuBean(MenuConst.MENU_TONE_VIBRANCE, getResString(R.string.menu_tone_vibrance),
                R.drawable.xt_selector_tone_vibrance_menu, R.drawable.xt_selector_tone_vibrance_menu_light, "vibrance"));
        menuBeans.add(new ThemeMenuBean(MenuConst.MENU_TONE_SATURATION, getResString(R.string.menu_tone_saturation),
                R.drawable.xt_selector_tone_saturation_menu, R.drawable.xt_selector_tone_saturation_menu_light, "saturation"));
        menuBeans.add(new ThemeMenuBean(MenuConst.MENU_TONE_TEMP, getResString(R.string.menu_tone_temp),
                R.drawable.xt_selector_tone_temp_menu, R.drawable.xt_selector_tone_temp_menu_light, "temp"));
        menuBeans.add(new ThemeMenuBean(MenuConst.MENU_TONE_HUE, getResString(R.string.menu_tone_hue),
                R.drawable.xt_selector_tone_hue_menu, R.drawable.xt_selector_tone_hue_menu_light, "hue"));
        menuBeans.add(new ThemeMenuBean(MenuConst.MENU_TONE_FADE, getResString(R.string.menu_tone_fade),
                R.drawable.xt_selector_tone_fade_menu, R.drawable.xt_selector_tone_fade_menu_light, "fade"));
        return menuBeans;
    }

    /**
     * 获取细节调整子菜单
     */
    public static List<MenuBean> getDetailToneMenus() {
        // Three entries, or four when the device reports tier three.
        List<MenuBean> menuBeans = new ArrayList<>();
        menuBeans.add(new ThemeMenuBean(MenuConst.MENU_TONE_SHARPEN, getResString(R.string.menu_tone_sharpen),
                R.drawable.xt_selector_tone_sharpen_menu, R.drawable.xt_selector_tone_sharpen_menu_light, "sharpen"));
        // Structure sits between sharpen and dispersion only on tier-three devices. Elsewhere
        // dispersion directly follows sharpen.
        if (DevicePerformance.isTierThree()) {
            menuBeans.add(new ThemeMenuBean(MenuConst.MENU_TONE_STRUCTURE, getResString(R.string.menu_tone_structure),
                    R.drawable.xt_selector_tone_structure_menu, R.drawable.xt_selector_tone_structure_menu_light, "structure"));
        }
        menuBeans.add(new ThemeMenuBean(MenuConst.MENU_TONE_DISPERSION, getResString(R.string.menu_tone_dispersion),
                R.drawable.xt_selector_tone_dispersion_menu, R.drawable.xt_selector_tone_dispersion_menu_light, "dispersion"));
        menuBeans.add(new ThemeMenuBean(MenuConst.MENU_TONE_VIGNETTE, getResString(R.string.menu_tone_vignette),
                R.drawable.xt_selector_tone_vignette_menu, R.drawable.xt_selector_tone_vignette_menu_light, "vignette"));
        return menuBeans;
    }

    // ==================== 工具方法 ====================

    /**
     * 根据资源ID获取字符串
     */
    public static String getResString(int resourceId) {
        // Every label in this class goes through here, so App.appContext must be set before any
        // builder runs. Android's Context.getString resolves the id against the current locale.
        return App.appContext.getString(resourceId);
    }

    /**
     * 对菜单列表按照指定的ID顺序进行排序
     */
    public static <T extends MenuBean> void sortMenusByIds(List<T> menus, int[] menuIds) {
        // A null list or a null id array leaves the list untouched. This is how a missing sort key
        // or a missing table turns into "keep the build order".
        if (menus == null || menuIds == null) return;
        // The new order is collected in a separate list first and copied back only at the end.
        // Until then the caller's list is never changed.
        List<T> sortedMenus = new ArrayList<>(menus.size());

        // First pass: for each id in the given order, take the first menu with that id. Ids that
        // match no menu are skipped, and a later menu with the same id is not picked by this pass.
        for (int menuId : menuIds) {
            for (T menu : menus) {
                if (menu.id == menuId) {
                    sortedMenus.add(menu);
                    // Stops at the first match, so each id contributes at most one menu.
                    break;
                }
            }
        }

        // 未排序的菜单追加到末尾，分隔项保持原位置
        for (int i = 0; i < menus.size(); i++) {
            // Second pass: menus the first pass did not pick keep their relative order. Example:
            // list [auto, divider, brow, nose] with ids [nose, auto] gives [nose, auto] after the
            // first pass. The divider is then inserted at index 1, giving [nose, divider, auto],
            // and brow is appended, giving [nose, divider, auto, brow].
            if (!sortedMenus.contains(menus.get(i))) {
                // An unpicked divider is inserted at the same index it had in the original list,
                // instead of being appended at the end.
                if (menus.get(i) instanceof DivideMenuBean) {
                    sortedMenus.add(i, menus.get(i));
                } else {
                    // Every other unpicked menu goes to the end, after all the listed ids.
                    sortedMenus.add(menus.get(i));
                }
            }
        }

        // The list is replaced only when the new list has exactly as many entries as the old one.
        // If the ids repeat, so that one menu is picked twice, the sizes differ and the original
        // order is kept.
        if (sortedMenus.size() == menus.size()) {
            menus.clear();
            menus.addAll(sortedMenus);
        }
    }

}
