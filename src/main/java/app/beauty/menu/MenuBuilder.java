/*
 * Fills caller-supplied lists with the menu entries for the beauty, retouch, makeup and tone
 * panels, as a tree of MenuBean objects in which a parent entry holds its child list. addMainMenus
 * builds the beauty and retouch child lists through addBeautyMenus and addFaceMenus, then appends
 * top-level entries gated on device RAM and FeatureGate; addToneMenus is a separate entry point
 * that fills a flat list. No state is kept between calls: each method only appends to the list it
 * is given, so calling one twice on the same list duplicates entries, and the order of the add
 * calls is the order the entries hold in the list. Every label goes through getString, so the
 * application context must be ready before any builder runs.
 */
package app.beauty.menu;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.bean.FaceMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.ThemeMenuBean;
import com.weltetec.xt.detect.facelandmark.FaceEnum;
import com.weltetec.xt.model.MenuConst;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.util.DeviceInfo;
import app.prefs.CameraStatusStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds menu tree structures for different modules (beauty, face, tone).
 */
public class MenuBuilder {

    /**
     * Resolves a string resource through the static App.appContext; if that field is still null
     * when a builder runs, the call throws NullPointerException, so these builders must run only
     * after the context is assigned. Every label in this class goes through here, so each label is
     * resolved once, when its entry is built, in whatever locale the context has at that moment.
     */
    public static String getString(int resId) {
        return App.appContext.getString(resId);
    }

    /**
     * Main menu section with sub-menus: takeBeauty, takeFace, takeMakeup.
     */
    public static void addMainMenus(List<MenuBean> menuBeanList) {
        // beauty
        List<MenuBean> takeBeauty = new ArrayList<>(11);
        // The 11 passed above is only an initial capacity hint; ArrayList grows as needed, and the
        // non-pro branch of addBeautyMenus can add up to twelve entries.
        addBeautyMenus(takeBeauty);

        // retouch
        List<MenuBean> takeFace = new ArrayList<>();
        // The retouch tree is built on every call even though the RAM check below may leave it
        // unattached, so its resource lookups are paid either way.
        addFaceMenus(takeFace);

        // Beauty is always the first top-level entry; its children are the list filled above, and
        // the trailing string is a tag kept apart from the localized label.
        menuBeanList.add(new MenuBean(MenuConst.MENU_BEAUTY, getString(R.string.cam_beauty), takeBeauty, "beauty"));
        // Gate on the total RAM DeviceInfo reports: a device reporting 2 gets the retouch entry,
        // while one reporting 1 does not, and its top level then holds only beauty and possibly
        // makeup.
        if (DeviceInfo.getTotalRamGb() >= 2) {
            // The retouch entry carries the six-group tree from addFaceMenus as its children, and
            // its tag face is the same string used by the face group inside that tree.
            menuBeanList.add(new MenuBean(MenuConst.MENU_RETOUCH, getString(R.string.cam_retouch), takeFace, "face"));
        }
        // makeup
        if (FeatureGate.isDisabled()) {
            // Makeup is added only when FeatureGate.isDisabled() returns true, and it gets a null
            // child list, so code walking this tree must handle a top-level entry with null
            // children as well as ones with a list.
            menuBeanList.add(new MenuBean(MenuConst.MENU_MAKEUP, getString(R.string.cam_makeup), null, "makeup"));
        }
    }

    /**
     * Beauty sub-menu.
     */
    public static void addBeautyMenus(List<MenuBean> target) {
        // The preset check picks between two separate hard-coded sequences; they share most
        // entries but differ in order and in gates, so a new beauty item has to be placed in both
        // branches if it should appear in both modes.
        if (CameraStatusStore.isProPreset()) {
            // Smoothing is unconditional in this branch; the fifth argument is false here, while
            // even, matte and highlight pass true, and the meaning of that flag lives in
            // ThemeMenuBean.
            target.add(new ThemeMenuBean(MenuConst.MENU_BEAUTY_SMOOTH, getString(R.string.cam_bt_smooth), R.drawable.xt_selector_smooth_menu, R.drawable.xt_selector_smooth_menu_light, false, "smooth"));
            // Even toning in this branch needs FeatureGate.canUseAdvancedMode(), whereas the other
            // branch adds it unconditionally.
            if (FeatureGate.canUseAdvancedMode()) {
                target.add(new ThemeMenuBean(MenuConst.MENU_BEAUTY_EVEN, getString(R.string.menu_beauty_even), R.drawable.xt_selector_even_menu, R.drawable.xt_selector_even_menu_light, true, "even"));
            }
            // Teeth directly follows even here, while in the other branch it comes after texture,
            // touch-up and tuning.
            target.add(new ThemeMenuBean(MenuConst.MENU_BEAUTY_TEETH, getString(R.string.cam_bt_teeth), R.drawable.xt_selector_teeth_menu, R.drawable.xt_selector_teeth_menu_light, false, "teeth"));
            // isVersionAboveTwo() is called again for each gated group rather than once, so the
            // groups agree only if that method returns the same value throughout one build.
            if (FeatureGate.isVersionAboveTwo()) {
                target.add(new ThemeMenuBean(MenuConst.MENU_BEAUTY_EYEBAG, getString(R.string.cam_bt_eyebag), R.drawable.xt_selector_eyebag_menu, R.drawable.xt_selector_eyebag_menu_light, false, "eyebag"));
            }
            target.add(new ThemeMenuBean(MenuConst.MENU_BEAUTY_NASOLABIAL, getString(R.string.cam_bt_nasolabial), R.drawable.xt_selector_nasolabial_menu, R.drawable.xt_selector_nasolabial_menu_light, false, "nasolabial"));
            // Here matte is added before highlight; the non-pro branch adds them in the reverse
            // order, so code working by position cannot assume one fixed index for either.
            if (FeatureGate.isVersionAboveTwo()) {
                target.add(new ThemeMenuBean(MenuConst.MENU_BEAUTY_MATTE, getString(R.string.cam_bt_matte), R.drawable.xt_selector_matte_menu, R.drawable.xt_selector_matte_menu_light, true, "matte"));
                target.add(new ThemeMenuBean(MenuConst.MENU_BEAUTY_HIGHLIGHT, getString(R.string.cam_bt_highlight), R.drawable.xt_selector_highlight_menu, R.drawable.xt_selector_highlight_menu_light, true, "highlight"));
            }
            // Lip brightening sits after the matte and highlight pair and before eye brightening
            // in this branch; in the other branch it comes last.
            if (FeatureGate.isVersionAboveTwo()) {
                target.add(new ThemeMenuBean(MenuConst.MENU_BEAUTY_LIPS_BRIGHTEN, getString(R.string.cam_bt_lips), R.drawable.xt_selector_lips_brighten, R.drawable.xt_selector_lips_brighten_light, false, "brightlips"));
            }
            target.add(new ThemeMenuBean(MenuConst.MENU_PRETTIFY_EYE_BRIGHTEN, getString(R.string.cam_bt_brighten), R.drawable.xt_selector_eyes_brighten, R.drawable.xt_selector_eyes_brighten_light, false, "brighten"));
            // Tuning is last in this branch and only behind the version gate; touch-up has no
            // counterpart in this branch, so it is added only outside the pro preset.
            if (FeatureGate.isVersionAboveTwo()) {
                target.add(new ThemeMenuBean(MenuConst.MENU_BEAUTY_TUNING, getString(R.string.cam_bt_tuning), R.drawable.xt_selector_beauty_tuning, R.drawable.xt_selector_beauty_tuning_light, false, "tuning"));
            }
        } else {
            // Without the pro preset the list has at least five entries (smooth, even, teeth,
            // nasolabial and eye brighten); with the texture asset present and the version gate
            // open it reaches twelve.
            target.add(new ThemeMenuBean(MenuConst.MENU_BEAUTY_SMOOTH, getString(R.string.cam_bt_smooth), R.drawable.xt_selector_smooth_menu, R.drawable.xt_selector_smooth_menu_light, false, "smooth"));
            target.add(new ThemeMenuBean(MenuConst.MENU_BEAUTY_EVEN, getString(R.string.menu_beauty_even), R.drawable.xt_selector_even_menu, R.drawable.xt_selector_even_menu_light, true, "even"));
            // Skin texture depends on whether the TEXTURE asset is already downloaded at the
            // moment of the call; this method does not add it later, so a download finishing
            // afterwards shows up only when the list is built again.
            if (AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.TEXTURE)) {
                target.add(new ThemeMenuBean(MenuConst.MENU_BEAUTY_SKIN_TEXTURE, getString(R.string.cam_bt_texture), R.drawable.xt_selector_texture_menu, R.drawable.xt_selector_texture_menu_light, false, "texture"));
            }
            // Touch-up and tuning share one version gate and are placed right after texture, ahead
            // of teeth, unlike the pro branch where tuning comes last.
            if (FeatureGate.isVersionAboveTwo()) {
                target.add(new ThemeMenuBean(MenuConst.MENU_BEAUTY_TOUCH_UP, getString(R.string.Touch_Up), R.drawable.xt_selector_menu_stereo, R.drawable.xt_selector_menu_stereo_light, false, "touchup"));
                target.add(new ThemeMenuBean(MenuConst.MENU_BEAUTY_TUNING, getString(R.string.cam_bt_tuning), R.drawable.xt_selector_beauty_tuning, R.drawable.xt_selector_beauty_tuning_light, false, "tuning"));
            }
            target.add(new ThemeMenuBean(MenuConst.MENU_BEAUTY_TEETH, getString(R.string.cam_bt_teeth), R.drawable.xt_selector_teeth_menu, R.drawable.xt_selector_teeth_menu_light, false, "teeth"));
            if (FeatureGate.isVersionAboveTwo()) {
                target.add(new ThemeMenuBean(MenuConst.MENU_BEAUTY_EYEBAG, getString(R.string.cam_bt_eyebag), R.drawable.xt_selector_eyebag_menu, R.drawable.xt_selector_eyebag_menu_light, false, "eyebag"));
            }
            // Nasolabial is unconditional in both branches.
            target.add(new ThemeMenuBean(MenuConst.MENU_BEAUTY_NASOLABIAL, getString(R.string.cam_bt_nasolabial), R.drawable.xt_selector_nasolabial_menu, R.drawable.xt_selector_nasolabial_menu_light, false, "nasolabial"));
            // Highlight comes before matte in this branch, the reverse of the pro branch, and both
            // pass true for the fifth argument in either branch.
            if (FeatureGate.isVersionAboveTwo()) {
                target.add(new ThemeMenuBean(MenuConst.MENU_BEAUTY_HIGHLIGHT, getString(R.string.cam_bt_highlight), R.drawable.xt_selector_highlight_menu, R.drawable.xt_selector_highlight_menu_light, true, "highlight"));
                target.add(new ThemeMenuBean(MenuConst.MENU_BEAUTY_MATTE, getString(R.string.cam_bt_matte), R.drawable.xt_selector_matte_menu, R.drawable.xt_selector_matte_menu_light, true, "matte"));
            }
            // Eye brightening is added unconditionally just before the gated lip brightening, the
            // reverse of the pro branch order.
            target.add(new ThemeMenuBean(MenuConst.MENU_PRETTIFY_EYE_BRIGHTEN, getString(R.string.cam_bt_brighten), R.drawable.xt_selector_eyes_brighten, R.drawable.xt_selector_eyes_brighten_light, false, "brighten"));
            if (FeatureGate.isVersionAboveTwo()) {
                target.add(new ThemeMenuBean(MenuConst.MENU_BEAUTY_LIPS_BRIGHTEN, getString(R.string.cam_bt_lips), R.drawable.xt_selector_lips_brighten, R.drawable.xt_selector_lips_brighten_light, false, "brightlips"));
            }
        }
    }

    /**
     * Face/retouch sub-menu: 脸型/脸/鼻子/眼睛/嘴巴/眉毛
     */
    public static void addFaceMenus(List<MenuBean> target) {
        // FACE SHAPE
        List<MenuBean> reshape_face_shape = new ArrayList<>(5);
        // Every FaceMenuBean id in this method except the automatic shrink entry is a FaceEnum
        // ordinal, so the ids depend on FaceEnum declaration order, and reordering or inserting
        // constants there changes the ids these entries carry.
        reshape_face_shape.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_SHAPE_NATURAL.ordinal(), getString(R.string.menu_shape_natural), R.drawable.xt_selector_shape_natural, R.drawable.xt_selector_shape_natural_light, false, "natural", false));
        reshape_face_shape.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_SHAPE_OVAL.ordinal(), getString(R.string.menu_shape_oval), R.drawable.xt_selector_shape_oval, R.drawable.xt_selector_shape_oval_light, false, "oval", false));
        reshape_face_shape.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal(), getString(R.string.menu_shape_rectangle), R.drawable.xt_selector_shape_rectangle, R.drawable.xt_selector_shape_rectangle_light, false, "rectangle", false));
        // Round and jawline pass true for the last argument while natural, oval and rectangle pass
        // false; the meaning of that flag lives in FaceMenuBean.
        reshape_face_shape.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_SHAPE_ROUND.ordinal(), getString(R.string.menu_shape_round), R.drawable.xt_selector_shape_round, R.drawable.xt_selector_shape_round_light, false, "round", true));
        reshape_face_shape.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal(), getString(R.string.menu_shape_jawline), R.drawable.xt_selector_shape_jawline, R.drawable.xt_selector_shape_jawline_light, false, "jawline", true));
        // The group entry uses the ThemeMenuBean overload that takes a child list, so the five
        // shape options become its children; the group id is also a FaceEnum ordinal, from the
        // same enum as its children.
        target.add(new ThemeMenuBean(FaceEnum.RESHAPE_TYPE_SHAPE.ordinal(), getString(R.string.cam_fc_shape), R.drawable.xt_selector_retouch_shape, R.drawable.xt_selector_retouch_shape_light, reshape_face_shape, false, "shape"));
        // FACE
        List<MenuBean> reshape_face = new ArrayList<>(12);
        // This first option takes its id from MenuConst.MENU_SHRINK_AUTO rather than a FaceEnum
        // ordinal, so ids inside this group come from two sources. The capacity of 12 above is
        // only a hint: thirteen entries are added and the list grows.
        reshape_face.add(new FaceMenuBean(MenuConst.MENU_SHRINK_AUTO, getString(R.string.menu_shrink), R.drawable.xt_selector_shrink2_menu, R.drawable.xt_selector_shrink2_menu_light, false, "shrink", true));
        reshape_face.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_SHAVE.ordinal(), getString(R.string.menu_face_width), R.drawable.xt_selector_face_width_menu, R.drawable.xt_selector_face_width_menu_light, false, "width", true));
        reshape_face.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_JAWBONE.ordinal(), getString(R.string.menu_face_cheek), R.drawable.xt_selector_face_cheek_menu, R.drawable.xt_selector_face_cheek_menu_light, false, "cheek", true));
        reshape_face.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_NARROW.ordinal(), getString(R.string.menu_face_jaw), R.drawable.xt_selector_face_jaw_menu, R.drawable.xt_selector_face_jaw_menu_light, false, "jaw", false));
        reshape_face.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_CHIN.ordinal(), getString(R.string.menu_face_chin), R.drawable.xt_selector_face_chin_menu, R.drawable.xt_selector_face_chin_menu_light, false, "chin", false));
        // The top entry uses the FaceMenuBean overload with one extra trailing boolean, set to
        // true; only this entry and the smiley-eyes entry use that overload in this method.
        reshape_face.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_TOP.ordinal(), getString(R.string.faceretouch_face_top), R.drawable.xt_selector_face_icon_top, R.drawable.xt_selector_face_icon_top_light, false, "top", true, true));
        reshape_face.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_CHEEKBONE.ordinal(), getString(R.string.menu_face_cheekbones), R.drawable.xt_selector_face_cheekbone, R.drawable.xt_selector_face_cheekbone_light, false, "cheekbone", true));
        reshape_face.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_V.ordinal(), getString(R.string.menu_face_v), R.drawable.xt_selector_face_v, R.drawable.xt_selector_face_v_light, false, "v", true));
        reshape_face.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_HAIRLINE.ordinal(), getString(R.string.menu_face_hairline), R.drawable.xt_selector_face_hairline, R.drawable.xt_selector_face_hairline_light, false, "hairline", true));
        reshape_face.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_FOREHEAD.ordinal(), getString(R.string.menu_forehead), R.drawable.xt_selector_face_forehead, R.drawable.xt_selector_face_forehead_light, false, "forehead", true));
        reshape_face.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_TEMPLE.ordinal(), getString(R.string.menu_face_temple), R.drawable.xt_selector_face_temp, R.drawable.xt_selector_face_temp_light, false, "temp", true));
        reshape_face.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_SHARP.ordinal(), getString(R.string.menu_face_sharp), R.drawable.xt_selector_face_sharp, R.drawable.xt_selector_face_sharp_light, false, "sharp", true));
        reshape_face.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_FACE_SLIM.ordinal(), getString(R.string.menu_face_slim), R.drawable.xt_selector_face_slim, R.drawable.xt_selector_face_slim_light, false, "slim", true));
        // Group tags are distinct at this level, while option tags such as width, size, height,
        // position and distance repeat across groups, so an option tag identifies an entry only
        // together with its parent group.
        target.add(new ThemeMenuBean(FaceEnum.RESHAPE_TYPE_FACE.ordinal(), getString(R.string.cam_fc_face), R.drawable.xt_selector_retouch_face, R.drawable.xt_selector_retouch_face_light, reshape_face, false, "face"));
        // NOSE
        List<MenuBean> reshape_face_nose = new ArrayList<>(9);
        // Nose options: nine entries, matching the capacity; size, height and philtrum pass false
        // for the last argument and the other six pass true.
        reshape_face_nose.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_SIZE.ordinal(), getString(R.string.menu_nose_size), R.drawable.xt_selector_nose_size_menu, R.drawable.xt_selector_nose_size_menu_light, false, "size", false));
        reshape_face_nose.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_WIDTH.ordinal(), getString(R.string.menu_nose_width), R.drawable.xt_selector_nose_width_menu, R.drawable.xt_selector_nose_width_menu_light, false, "width", true));
        reshape_face_nose.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_BRIDGE.ordinal(), getString(R.string.faceretouch_nose_bridge), R.drawable.xt_selector_nose_icon_bridge, R.drawable.xt_selector_nose_icon_bridge_light, false, "bridge", true));
        reshape_face_nose.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_LENGTH.ordinal(), getString(R.string.menu_nose_height), R.drawable.xt_selector_nose_height_menu, R.drawable.xt_selector_nose_height_menu_light, false, "height", false));
        reshape_face_nose.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_WIDE.ordinal(), getString(R.string.menu_nose_narrow), R.drawable.xt_selector_nose_narrow_menu, R.drawable.xt_selector_nose_narrow_menu_light, false, "narrow", true));
        reshape_face_nose.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_TIP.ordinal(), getString(R.string.menu_nose_tip), R.drawable.xt_selector_nose_tip_menu, R.drawable.xt_selector_nose_tip_menu_light, false, "tip", true));
        reshape_face_nose.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_PHILTRUM.ordinal(), getString(R.string.menu_nose_philtrum), R.drawable.xt_selector_nose_philtrum_menu, R.drawable.xt_selector_nose_philtrum_menu_light, false, "philtrum", false));
        reshape_face_nose.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_NASION.ordinal(), getString(R.string.menu_nose_nasion), R.drawable.xt_selector_nose_nasion_menu, R.drawable.xt_selector_nose_nasion_menu_light, false, "nasion", true));
        reshape_face_nose.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_NOSE_POSITION.ordinal(), getString(R.string.faceretouch_nose_position), R.drawable.xt_selector_nose_icon_position, R.drawable.xt_selector_nose_icon_position_light, false, "position", true));
        // The nose group is the third child of the target list, after shape and face, since groups
        // are appended in the order their child lists are finished.
        target.add(new ThemeMenuBean(FaceEnum.RESHAPE_TYPE_NOSE.ordinal(), getString(R.string.cam_fc_nose), R.drawable.xt_selector_retouch_nose, R.drawable.xt_selector_retouch_nose_light, reshape_face_nose, false, "nose"));
        // EYES
        List<MenuBean> reshape_face_eyes = new ArrayList<>(12);
        // Eye options: twelve entries, matching the capacity; every one passes true for its last
        // argument, and distance, pupil, inner and outer are the only ones passing true for the
        // fifth argument.
        reshape_face_eyes.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_ENLARGE.ordinal(), getString(R.string.menu_eyes_size), R.drawable.xt_selector_eyes_size_menu, R.drawable.xt_selector_eyes_size_menu_light, false, "size", true));
        reshape_face_eyes.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_WIDTH.ordinal(), getString(R.string.menu_eyes_width), R.drawable.xt_selector_eyes_width_menu, R.drawable.xt_selector_eyes_width_menu_light, false, "width", true));
        reshape_face_eyes.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_HEIGHT.ordinal(), getString(R.string.menu_eyes_height), R.drawable.xt_selector_eyes_height_menu, R.drawable.xt_selector_eyes_height_menu_light, false, "height", true));
        reshape_face_eyes.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_DISTANCE.ordinal(), getString(R.string.menu_eyes_distance), R.drawable.xt_selector_eyes_distance_menu, R.drawable.xt_selector_eyes_distance_menu_light, true, "distance", true));
        // Smiley eyes is the second entry built with the extra trailing boolean overload, after
        // the face top entry.
        reshape_face_eyes.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_SMILEY.ordinal(), getString(R.string.faceretouch_eyes_smiley), R.drawable.xt_selector_eyes_icon_smileyeyes, R.drawable.xt_selector_eyes_icon_smileyeyes_light, false, "smiley", true, true));
        reshape_face_eyes.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_ANGLE.ordinal(), getString(R.string.menu_eyes_angle), R.drawable.xt_selector_eyes_angle_menu, R.drawable.xt_selector_eyes_angle_menu_light, false, "angle", true));
        reshape_face_eyes.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_DROP.ordinal(), getString(R.string.menu_eyes_down), R.drawable.xt_selector_eyes_down_menu, R.drawable.xt_selector_eyes_down_menu_light, false, "down", true));
        reshape_face_eyes.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_RISE.ordinal(), getString(R.string.menu_eyes_rise), R.drawable.xt_selector_eyes_rise_menu, R.drawable.xt_selector_eyes_rise_menu_light, false, "rise", true));
        reshape_face_eyes.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_PUPIL.ordinal(), getString(R.string.menu_eyes_pupil), R.drawable.xt_selector_eyes_pupil_menu, R.drawable.xt_selector_eyes_pupil_menu_light, true, "pupil", true));
        reshape_face_eyes.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_INNER.ordinal(), getString(R.string.menu_eyes_inner), R.drawable.xt_selector_eyes_inner_menu, R.drawable.xt_selector_eyes_inner_menu_light, true, "inner", true));
        reshape_face_eyes.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_OUTER.ordinal(), getString(R.string.menu_eyes_outer), R.drawable.xt_selector_eyes_outer_menu, R.drawable.xt_selector_eyes_outer_menu_light, true, "outer", true));
        reshape_face_eyes.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYE_POSITION.ordinal(), getString(R.string.menu_eyes_position), R.drawable.xt_selector_eyes_position_menu, R.drawable.xt_selector_eyes_position_menu_light, false, "position", true));
        target.add(new ThemeMenuBean(FaceEnum.RESHAPE_TYPE_EYES.ordinal(), getString(R.string.cam_fc_eyes), R.drawable.xt_selector_retouch_eyes, R.drawable.xt_selector_retouch_eyes_light, reshape_face_eyes, false, "eyes"));
        // LIPS
        List<MenuBean> reshape_face_lips = new ArrayList<>(6);
        // Lip options: six entries; smile, upper and lower pass true for the fifth argument, while
        // size, width and height pass false.
        reshape_face_lips.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_LIPS_SIZE.ordinal(), getString(R.string.menu_lips_size), R.drawable.xt_selector_lips_size_menu, R.drawable.xt_selector_lips_size_menu_light, false, "size", true));
        reshape_face_lips.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_LIPS_WIDTH.ordinal(), getString(R.string.menu_lips_width), R.drawable.xt_selector_lips_width_menu, R.drawable.xt_selector_lips_width_menu_light, false, "width", true));
        reshape_face_lips.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_LIPS_HEIGHT.ordinal(), getString(R.string.menu_lips_height), R.drawable.xt_selector_lips_height_menu, R.drawable.xt_selector_lips_height_menu_light, false, "height", true));
        reshape_face_lips.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_LIPS_SMILE.ordinal(), getString(R.string.menu_lips_smile), R.drawable.xt_selector_lips_smile_menu, R.drawable.xt_selector_lips_smile_menu_light, true, "smile", true));
        reshape_face_lips.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_LIPS_UPPER.ordinal(), getString(R.string.menu_lips_upper), R.drawable.xt_selector_lips_upper_menu, R.drawable.xt_selector_lips_upper_menu_light, true, "upper", true));
        reshape_face_lips.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_LIPS_LOWER.ordinal(), getString(R.string.menu_lips_lower), R.drawable.xt_selector_lips_lower_menu, R.drawable.xt_selector_lips_lower_menu_light, true, "lower", true));
        target.add(new ThemeMenuBean(FaceEnum.RESHAPE_TYPE_LIPS.ordinal(), getString(R.string.cam_fc_lips), R.drawable.xt_selector_retouch_lips, R.drawable.xt_selector_retouch_lips_light, reshape_face_lips, false, "lips"));
        // EYEBROWS
        List<MenuBean> reshape_face_eyebrows = new ArrayList<>(7);
        // Eyebrow options: seven entries, with raise and distance the only ones passing true for
        // the fifth argument.
        reshape_face_eyebrows.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_THICK.ordinal(), getString(R.string.menu_eyebrows_thick), R.drawable.xt_selector_eyebrows_thick_menu, R.drawable.xt_selector_eyebrows_thick_menu_light, false, "thick", true));
        reshape_face_eyebrows.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_LIFT.ordinal(), getString(R.string.menu_eyebrows_lift), R.drawable.xt_selector_eyebrows_lift_menu, R.drawable.xt_selector_eyebrows_lift_menu_light, false, "lift", true));
        reshape_face_eyebrows.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_SHAPE.ordinal(), getString(R.string.menu_eyebrows_shape), R.drawable.xt_selector_eyebrows_shape_menu, R.drawable.xt_selector_eyebrows_shape_menu_light, false, "shape", true));
        reshape_face_eyebrows.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_TILT.ordinal(), getString(R.string.menu_eyebrows_tilt), R.drawable.xt_selector_eyebrows_tilt_menu, R.drawable.xt_selector_eyebrows_tilt_menu_light, false, "tilt", true));
        reshape_face_eyebrows.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_RAISE.ordinal(), getString(R.string.menu_eyebrows_raise), R.drawable.xt_selector_eyebrows_raise_menu, R.drawable.xt_selector_eyebrows_raise_menu_light, true, "raise", true));
        reshape_face_eyebrows.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_LENGTH.ordinal(), getString(R.string.menu_eyebrows_length), R.drawable.xt_selector_eyebrows_length_menu, R.drawable.xt_selector_eyebrows_length_menu_light, false, "length", true));
        reshape_face_eyebrows.add(new FaceMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROW_DISTANCE.ordinal(), getString(R.string.menu_eyebrows_distance), R.drawable.xt_selector_eyebrows_distance_menu, R.drawable.xt_selector_eyebrows_distance_menu_light, true, "distance", true));
        // Eyebrows is the last group, so each call appends exactly six group entries (shape, face,
        // nose, eyes, lips, eyebrows), each added only after its child list is complete.
        target.add(new ThemeMenuBean(FaceEnum.RESHAPE_TYPE_EYEBROWS.ordinal(), getString(R.string.cam_fc_eyebrows), R.drawable.xt_selector_retouch_eyebrows, R.drawable.xt_selector_retouch_eyebrows_light, reshape_face_eyebrows, false, "eyebrows"));
    }

    /**
     * Tone/color sub-menu: presets followed by the single adjustments.
     */
    public static void addToneMenus(List<MenuBean> target) {
        // Tone entries use the ThemeMenuBean overload with no boolean and no child list, so this
        // menu is a single flat level. The three presets pass the same drawable for both icon
        // arguments, whereas the adjustments below pass a separate light variant.
        target.add(new ThemeMenuBean(MenuConst.MENU_TONE_PRESET_VIVID, getString(R.string.menu_tone_preset_vivid), R.drawable.xt_selector_tone_preset_vivid, R.drawable.xt_selector_tone_preset_vivid, "clear"));
        target.add(new ThemeMenuBean(MenuConst.MENU_TONE_PRESET_SATURATION, getString(R.string.menu_tone_preset_saturation), R.drawable.xt_selector_tone_preset_saturation, R.drawable.xt_selector_tone_preset_saturation, "vivid"));
        target.add(new ThemeMenuBean(MenuConst.MENU_TONE_PRESET_EXPO, getString(R.string.menu_tone_preset_expo), R.drawable.xt_selector_tone_preset_expo, R.drawable.xt_selector_tone_preset_expo, "clear"));

        // This entry comes from the single-int constructor and sits between the presets and the
        // eleven adjustments: on an empty target the presets take indices 0 to 2, this entry 3,
        // and the adjustments 4 to 14, fifteen entries in all.
        target.add(new ThemeMenuBean(1));
        // Each adjustment passes a normal and a light drawable plus a tag, and its id comes from
        // MenuConst rather than FaceEnum.
        target.add(new ThemeMenuBean(MenuConst.MENU_TONE_BRIGHTNESS, getString(R.string.menu_tone_brightness), R.drawable.xt_selector_tone_brightness_menu, R.drawable.xt_selector_tone_brightness_menu_light, "brightness"));
        target.add(new ThemeMenuBean(MenuConst.MENU_TONE_EXPOSURE, getString(R.string.menu_tone_exposure), R.drawable.xt_selector_tone_exposure_menu, R.drawable.xt_selector_tone_exposure_menu_light, "exposure"));
        target.add(new ThemeMenuBean(MenuConst.MENU_TONE_HIGHLIGHT, getString(R.string.menu_tone_highlight), R.drawable.xt_selector_tone_highlights_menu, R.drawable.xt_selector_tone_highlights_menu_light, "highlights"));
        target.add(new ThemeMenuBean(MenuConst.MENU_TONE_SHADOW, getString(R.string.menu_tone_shadows), R.drawable.xt_selector_tone_shadows_menu, R.drawable.xt_selector_tone_shadows_menu_light, "shadows"));
        target.add(new ThemeMenuBean(MenuConst.MENU_TONE_CONTRAST, getString(R.string.menu_tone_contrast), R.drawable.xt_selector_tone_contrast_menu, R.drawable.xt_selector_tone_contrast_menu_light, "contrast"));
        target.add(new ThemeMenuBean(MenuConst.MENU_TONE_SATURATION, getString(R.string.menu_tone_saturation), R.drawable.xt_selector_tone_saturation_menu, R.drawable.xt_selector_tone_saturation_menu_light, "saturation"));
        target.add(new ThemeMenuBean(MenuConst.MENU_TONE_VIBRANCE, getString(R.string.menu_tone_vibrance), R.drawable.xt_selector_tone_vibrance_menu, R.drawable.xt_selector_tone_vibrance_menu_light, "vibrance"));
        target.add(new ThemeMenuBean(MenuConst.MENU_TONE_AMBIANCE, getString(R.string.menu_tone_ambiance), R.drawable.xt_selector_tone_ambiance_menu, R.drawable.xt_selector_tone_ambiance_menu_light, "ambiance"));
        target.add(new ThemeMenuBean(MenuConst.MENU_TONE_TEMP, getString(R.string.menu_tone_temp), R.drawable.xt_selector_tone_temp_menu, R.drawable.xt_selector_tone_temp_menu_light, "temp"));
        target.add(new ThemeMenuBean(MenuConst.MENU_TONE_HUE, getString(R.string.menu_tone_hue), R.drawable.xt_selector_tone_hue_menu, R.drawable.xt_selector_tone_hue_menu_light, "hue"));
        // Vignette closes the list. addMainMenus never calls addToneMenus, so tone entries appear
        // only in a list that a caller fills with this method directly.
        target.add(new ThemeMenuBean(MenuConst.MENU_TONE_VIGNETTE, getString(R.string.menu_tone_vignette), R.drawable.xt_selector_tone_vignette_menu, R.drawable.xt_selector_tone_vignette_menu_light, "vignette"));
    }
}
