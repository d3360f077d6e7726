/*
 * Binds a settings layout whose root is a FrameLayout, exposing a menu recycler view, a plain View
 * and three SwitchCompat toggles. bind looks the five children up by id in declaration order. It
 * throws a NullPointerException naming the first one it cannot find and constructs the binding
 * only after all are present. The root FrameLayout is stored in both rootView and flContainer.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public final class SettingsMenuBinding {
    public final FrameLayout rootView;

    /**
     * Not found by id. It is the root cast to FrameLayout, so it and rootView are the same object.
     */
    public final FrameLayout flContainer;

    public final SmartRecyclerView rvSettingMenus;

    /**
     * Declared as a plain View, so any view class under the splitView id is accepted without a
     * narrowing cast.
     */
    public final View splitView;

    public final SwitchCompat switchCameraView;

    public final SwitchCompat switchStableView;

    /**
     * The three SwitchCompat fields are filled from distinct ids: switchCameraView,
     * switchStableView and switchView. Keep their argument order aligned with the constructor
     * parameters, because all three share one type and a swap would still compile.
     */
    public final SwitchCompat switchView;

    public SettingsMenuBinding(@NonNull FrameLayout rootView,
                               @NonNull FrameLayout flContainer,
                               @NonNull SmartRecyclerView rvSettingMenus,
                               @NonNull View splitView,
                               @NonNull SwitchCompat switchCameraView,
                               @NonNull SwitchCompat switchStableView,
                               @NonNull SwitchCompat switchView) {
        this.rootView = rootView;
        this.flContainer = flContainer;
        this.rvSettingMenus = rvSettingMenus;
        this.splitView = splitView;
        this.switchCameraView = switchCameraView;
        this.switchStableView = switchStableView;
        this.switchView = switchView;
    }

    @NonNull
    public static SettingsMenuBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            // The root cast comes first, so a root that is not a FrameLayout throws
            // ClassCastException before any id is checked.
            FrameLayout flContainer = (FrameLayout) rootView;

            id = R.id.rv_setting_menus;
            SmartRecyclerView rvSettingMenus = rootView.findViewById(id);
            if (rvSettingMenus == null) {
                break missingId;
            }

            id = R.id.splitView;
            View splitView = rootView.findViewById(id);
            if (splitView == null) {
                break missingId;
            }

            id = R.id.switchCameraView;
            SwitchCompat switchCameraView = rootView.findViewById(id);
            if (switchCameraView == null) {
                break missingId;
            }

            id = R.id.switchStableView;
            SwitchCompat switchStableView = rootView.findViewById(id);
            if (switchStableView == null) {
                break missingId;
            }

            id = R.id.switchView;
            SwitchCompat switchView = rootView.findViewById(id);
            if (switchView == null) {
                break missingId;
            }

            return new SettingsMenuBinding((FrameLayout) rootView, flContainer, rvSettingMenus,
                    splitView, switchCameraView, switchStableView, switchView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
