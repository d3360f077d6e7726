/*
 * Holds final references to the camera screen's views, resolved once by bind from an already
 * inflated layout. bind looks up each required ID under the root in a fixed order and records the
 * current ID before every lookup. The first lookup that returns null leaves the labelled block and
 * ends in an exception naming that ID, so bind never builds a binding with a missing view. The IDs
 * come from the app's R class and from R classes of other modules. The root itself is cast rather
 * than looked up and fills two fields.
 */
package app.ui.binding;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.ShutterView;
import com.weltetec.xt.view.XConstraintLayout;
import com.weltetec.xt.view.camera.CameraAlbumView;
import com.weltetec.xt.view.camera.CameraModeView;

/**
 * The constructor accepts whatever it is given; bind is the path that checks every view exists.
 */
public final class CameraScreenBinding {
    /**
     * The layout's root, the same object passed to bind; bind also stores it in cameraLayout.
     */
    @NonNull
    public final XConstraintLayout rootView;

    @NonNull
    public final ConstraintLayout clBottomMenu;

    @NonNull
    public final ConstraintLayout clPanelBar;

    @NonNull
    public final ConstraintLayout clPreset;

    /**
     * bind fills this with the root, so cameraLayout and rootView refer to one view and any change
     * through either affects the same layout.
     */
    @NonNull
    public final XConstraintLayout cameraLayout;

    @NonNull
    public final ConstraintLayout clTopBar;

    @NonNull
    public final LinearLayout contentLayout;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final ImageView ivContrast;

    @NonNull
    public final ImageView ivFlash;

    @NonNull
    public final ImageView ivIcon;

    @NonNull
    public final ImageView ivMenuBurst;

    @NonNull
    public final ImageView ivMenuDirection;

    @NonNull
    public final ImageView ivMenuMore;

    @NonNull
    public final ImageView ivMenuRatio;

    @NonNull
    public final ImageView ivPanelHide;

    @NonNull
    public final LinearLayout llBottomBar;

    @NonNull
    public final RelativeLayout proBar;

    @NonNull
    public final SurfaceView svCamera;

    @NonNull
    public final TextView tvAdjustMenu;

    @NonNull
    public final TextView tvAlbumMenu;

    @NonNull
    public final TextView tvBeautyMenu;

    @NonNull
    public final TextView tvDebugInfo;

    @NonNull
    public final TextView tvFilterMenu;

    @NonNull
    public final TextView tvFocalLength;

    @NonNull
    public final TextView tvNatural;

    @NonNull
    public final TextView tvOriginal;

    @NonNull
    public final TextView tvPanelReset;

    @NonNull
    public final TextView tvShootShutter;

    @NonNull
    public final TextView tvStyleMenu;

    @NonNull
    public final TextView tvText;

    @NonNull
    public final TextView tvVideoDeleteMenu;

    @NonNull
    public final TextView tvVideoDuration;

    @NonNull
    public final TextView tvVideoSaveMenu;

    @NonNull
    public final CameraAlbumView viewAlbumMenu;

    @NonNull
    public final CameraModeView viewCameraMode;

    @NonNull
    public final View viewPanelSeparationPoint;

    @NonNull
    public final ShutterView viewShutter;

    /**
     * Typed as plain View, like viewPanelSeparationPoint, so any view class with this ID is
     * accepted.
     */
    @NonNull
    public final View viewShutterPlaceholder;

    public CameraScreenBinding(@NonNull XConstraintLayout rootView,
            @NonNull ConstraintLayout clBottomMenu, @NonNull ConstraintLayout clPanelBar,
            @NonNull ConstraintLayout clPreset, @NonNull XConstraintLayout cameraLayout,
            @NonNull ConstraintLayout clTopBar, @NonNull LinearLayout contentLayout,
            @NonNull ImageView ivBack, @NonNull ImageView ivContrast, @NonNull ImageView ivFlash,
            @NonNull ImageView ivIcon, @NonNull ImageView ivMenuBurst,
            @NonNull ImageView ivMenuDirection, @NonNull ImageView ivMenuMore,
            @NonNull ImageView ivMenuRatio, @NonNull ImageView ivPanelHide,
            @NonNull LinearLayout llBottomBar, @NonNull RelativeLayout proBar,
            @NonNull SurfaceView svCamera, @NonNull TextView tvAdjustMenu,
            @NonNull TextView tvAlbumMenu, @NonNull TextView tvBeautyMenu,
            @NonNull TextView tvDebugInfo, @NonNull TextView tvFilterMenu,
            @NonNull TextView tvFocalLength, @NonNull TextView tvNatural,
            @NonNull TextView tvOriginal, @NonNull TextView tvPanelReset,
            @NonNull TextView tvShootShutter, @NonNull TextView tvStyleMenu,
            @NonNull TextView tvText, @NonNull TextView tvVideoDeleteMenu,
            @NonNull TextView tvVideoDuration, @NonNull TextView tvVideoSaveMenu,
            @NonNull CameraAlbumView viewAlbumMenu, @NonNull CameraModeView viewCameraMode,
            @NonNull View viewPanelSeparationPoint, @NonNull ShutterView viewShutter,
            @NonNull View viewShutterPlaceholder) {
        this.rootView = rootView;
        this.clBottomMenu = clBottomMenu;
        this.clPanelBar = clPanelBar;
        this.clPreset = clPreset;
        this.cameraLayout = cameraLayout;
        this.clTopBar = clTopBar;
        this.contentLayout = contentLayout;
        this.ivBack = ivBack;
        this.ivContrast = ivContrast;
        this.ivFlash = ivFlash;
        this.ivIcon = ivIcon;
        this.ivMenuBurst = ivMenuBurst;
        this.ivMenuDirection = ivMenuDirection;
        this.ivMenuMore = ivMenuMore;
        this.ivMenuRatio = ivMenuRatio;
        this.ivPanelHide = ivPanelHide;
        this.llBottomBar = llBottomBar;
        this.proBar = proBar;
        this.svCamera = svCamera;
        this.tvAdjustMenu = tvAdjustMenu;
        this.tvAlbumMenu = tvAlbumMenu;
        this.tvBeautyMenu = tvBeautyMenu;
        this.tvDebugInfo = tvDebugInfo;
        this.tvFilterMenu = tvFilterMenu;
        this.tvFocalLength = tvFocalLength;
        this.tvNatural = tvNatural;
        this.tvOriginal = tvOriginal;
        this.tvPanelReset = tvPanelReset;
        this.tvShootShutter = tvShootShutter;
        this.tvStyleMenu = tvStyleMenu;
        this.tvText = tvText;
        this.tvVideoDeleteMenu = tvVideoDeleteMenu;
        this.tvVideoDuration = tvVideoDuration;
        this.tvVideoSaveMenu = tvVideoSaveMenu;
        this.viewAlbumMenu = viewAlbumMenu;
        this.viewCameraMode = viewCameraMode;
        this.viewPanelSeparationPoint = viewPanelSeparationPoint;
        this.viewShutter = viewShutter;
        this.viewShutterPlaceholder = viewShutterPlaceholder;
    }

    /**
     * Requires rootView to be an XConstraintLayout with every listed ID on itself or somewhere
     * beneath it, since findViewById searches the root and its descendants. Fails with
     * NullPointerException at the first missing ID, and with ClassCastException if a found view or
     * the root has another type.
     */
    @NonNull
    public static CameraScreenBinding bind(@NonNull View rootView) {
        // Holds the ID being looked up; after a break it still names the one that failed, which
        // the message after the block relies on.
        int id;
        // Breaking out of this labelled block skips the return and falls through to the throw, so
        // every lookup shares one failure path.
        missingId: {
            id = R.id.cl_bottom_menu;
            // findViewById is generic, so the cast to ConstraintLayout happens at this assignment;
            // a view with this ID of another type throws ClassCastException here instead of
            // reaching the missing-ID path.
            ConstraintLayout clBottomMenu = rootView.findViewById(id);
            if (clBottomMenu == null) {
                break missingId;
            }

            id = R.id.cl_panel_bar;
            ConstraintLayout clPanelBar = rootView.findViewById(id);
            if (clPanelBar == null) {
                break missingId;
            }

            id = R.id.clPreset;
            ConstraintLayout clPreset = rootView.findViewById(id);
            if (clPreset == null) {
                break missingId;
            }

            // The root is cast only after three lookups succeed, so a root of the wrong type that
            // also lacks cl_bottom_menu reports the missing ID rather than a ClassCastException.
            XConstraintLayout root = (XConstraintLayout) rootView;

            // This ID comes from another module's R class; the lookup still searches this same
            // tree, so the view must exist under this root with that module's ID.
            id = com.prilaren.album.R.id.clTopBar;
            ConstraintLayout clTopBar = rootView.findViewById(id);
            if (clTopBar == null) {
                break missingId;
            }

            id = R.id.contentView;
            LinearLayout contentLayout = rootView.findViewById(id);
            if (contentLayout == null) {
                break missingId;
            }

            // Also taken from another module's R class, as ll_bottom_bar is below.
            id = com.weltetec.moledetect.R.id.iv_back;
            ImageView ivBack = rootView.findViewById(id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.iv_contrast;
            ImageView ivContrast = rootView.findViewById(id);
            if (ivContrast == null) {
                break missingId;
            }

            id = R.id.ivFlash;
            ImageView ivFlash = rootView.findViewById(id);
            if (ivFlash == null) {
                break missingId;
            }

            id = R.id.iv_icon;
            ImageView ivIcon = rootView.findViewById(id);
            if (ivIcon == null) {
                break missingId;
            }

            id = R.id.iv_menu_burst;
            ImageView ivMenuBurst = rootView.findViewById(id);
            if (ivMenuBurst == null) {
                break missingId;
            }

            id = R.id.iv_menu_direction;
            ImageView ivMenuDirection = rootView.findViewById(id);
            if (ivMenuDirection == null) {
                break missingId;
            }

            id = R.id.iv_menu_more;
            ImageView ivMenuMore = rootView.findViewById(id);
            if (ivMenuMore == null) {
                break missingId;
            }

            id = R.id.iv_menu_ratio;
            ImageView ivMenuRatio = rootView.findViewById(id);
            if (ivMenuRatio == null) {
                break missingId;
            }

            id = R.id.iv_panel_hide;
            ImageView ivPanelHide = rootView.findViewById(id);
            if (ivPanelHide == null) {
                break missingId;
            }

            id = com.weltetec.moledetect.R.id.ll_bottom_bar;
            LinearLayout llBottomBar = rootView.findViewById(id);
            if (llBottomBar == null) {
                break missingId;
            }

            // Field proBar is filled from rl_pro_bar; field names and IDs need not match, so
            // renaming one does not rename the other.
            id = R.id.rl_pro_bar;
            RelativeLayout proBar = rootView.findViewById(id);
            if (proBar == null) {
                break missingId;
            }

            id = R.id.sv_camera;
            SurfaceView svCamera = rootView.findViewById(id);
            // Like every lookup here, this checks only that the view is present, not the state of
            // its surface.
            if (svCamera == null) {
                break missingId;
            }

            id = R.id.tv_adjust_menu;
            TextView tvAdjustMenu = rootView.findViewById(id);
            if (tvAdjustMenu == null) {
                break missingId;
            }

            id = R.id.tv_album_menu;
            TextView tvAlbumMenu = rootView.findViewById(id);
            if (tvAlbumMenu == null) {
                break missingId;
            }

            id = R.id.tv_beauty_menu;
            TextView tvBeautyMenu = rootView.findViewById(id);
            if (tvBeautyMenu == null) {
                break missingId;
            }

            // Required like any other view; a layout without tvDebugInfo makes bind throw.
            id = R.id.tvDebugInfo;
            TextView tvDebugInfo = rootView.findViewById(id);
            if (tvDebugInfo == null) {
                break missingId;
            }

            id = R.id.tv_filter_menu;
            TextView tvFilterMenu = rootView.findViewById(id);
            if (tvFilterMenu == null) {
                break missingId;
            }

            id = R.id.tv_focal_length;
            TextView tvFocalLength = rootView.findViewById(id);
            if (tvFocalLength == null) {
                break missingId;
            }

            id = R.id.tvNatural;
            TextView tvNatural = rootView.findViewById(id);
            if (tvNatural == null) {
                break missingId;
            }

            id = R.id.tvOriginal;
            TextView tvOriginal = rootView.findViewById(id);
            if (tvOriginal == null) {
                break missingId;
            }

            id = R.id.tv_panel_reset;
            TextView tvPanelReset = rootView.findViewById(id);
            if (tvPanelReset == null) {
                break missingId;
            }

            id = R.id.tv_shoot_shutter;
            TextView tvShootShutter = rootView.findViewById(id);
            if (tvShootShutter == null) {
                break missingId;
            }

            id = R.id.tv_style_menu;
            TextView tvStyleMenu = rootView.findViewById(id);
            if (tvStyleMenu == null) {
                break missingId;
            }

            id = R.id.tv_text;
            TextView tvText = rootView.findViewById(id);
            if (tvText == null) {
                break missingId;
            }

            id = R.id.tv_video_delete_menu;
            TextView tvVideoDeleteMenu = rootView.findViewById(id);
            if (tvVideoDeleteMenu == null) {
                break missingId;
            }

            id = R.id.tv_video_duration;
            TextView tvVideoDuration = rootView.findViewById(id);
            if (tvVideoDuration == null) {
                break missingId;
            }

            id = R.id.tv_video_save_menu;
            TextView tvVideoSaveMenu = rootView.findViewById(id);
            if (tvVideoSaveMenu == null) {
                break missingId;
            }

            // CameraAlbumView and CameraModeView are cast at assignment like the standard types,
            // so the layout must declare these classes or subclasses of them.
            id = R.id.view_album_menu;
            CameraAlbumView viewAlbumMenu = rootView.findViewById(id);
            if (viewAlbumMenu == null) {
                break missingId;
            }

            id = R.id.view_camera_mode;
            CameraModeView viewCameraMode = rootView.findViewById(id);
            if (viewCameraMode == null) {
                break missingId;
            }

            id = R.id.view_panel_separation_point;
            View viewPanelSeparationPoint = rootView.findViewById(id);
            if (viewPanelSeparationPoint == null) {
                break missingId;
            }

            id = R.id.view_shutter;
            ShutterView viewShutter = rootView.findViewById(id);
            if (viewShutter == null) {
                break missingId;
            }

            // Last required lookup; reaching the return below means every ID resolved.
            id = R.id.view_shutter_placeholder;
            View viewShutterPlaceholder = rootView.findViewById(id);
            if (viewShutterPlaceholder == null) {
                break missingId;
            }

            // Arguments follow the constructor order, with root passed first and fifth to fill
            // rootView and cameraLayout. Swapping two views of the same type here would still
            // compile and bind the wrong views.
            return new CameraScreenBinding(root, clBottomMenu, clPanelBar, clPreset,
                    root, clTopBar, contentLayout, ivBack, ivContrast, ivFlash, ivIcon,
                    ivMenuBurst, ivMenuDirection, ivMenuMore, ivMenuRatio, ivPanelHide,
                    llBottomBar, proBar, svCamera, tvAdjustMenu, tvAlbumMenu, tvBeautyMenu,
                    tvDebugInfo, tvFilterMenu, tvFocalLength, tvNatural, tvOriginal, tvPanelReset,
                    tvShootShutter, tvStyleMenu, tvText, tvVideoDeleteMenu, tvVideoDuration,
                    tvVideoSaveMenu, viewAlbumMenu, viewCameraMode, viewPanelSeparationPoint,
                    viewShutter, viewShutterPlaceholder);
        }
        // Reached only through a break. getResourceName turns the numeric ID into its
        // package:type/entry form, for example ending in id/sv_camera, and throws
        // Resources.NotFoundException if the resources do not know the ID.
        String missingId = rootView.getResources().getResourceName(id);
        // The failure surfaces as NullPointerException, so callers handling a missing view must
        // catch that type.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
