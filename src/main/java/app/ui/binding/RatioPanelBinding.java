/*
 * Binds a small panel layout. bind casts the root to ConstraintLayout, looks up three child views
 * by ID, and returns a binding only if all three exist. The first absent child ends in a
 * NullPointerException naming its resource. root and contentLayout both hold the root itself.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public final class RatioPanelBinding {
    /**
     * After bind, this is the same object as contentLayout.
     */
    @NonNull
    public final ConstraintLayout root;

    @NonNull
    public final ConstraintLayout contentLayout;

    @NonNull
    public final ImageView ivRatioPanelArrow;

    @NonNull
    public final SmartRecyclerView rvRatioMenus;

    @NonNull
    public final View viewRatioPanelBg;

    public RatioPanelBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout contentLayout,
            @NonNull ImageView ivRatioPanelArrow, @NonNull SmartRecyclerView rvRatioMenus,
            @NonNull View viewRatioPanelBg) {
        this.root = rootView;
        this.contentLayout = contentLayout;
        this.ivRatioPanelArrow = ivRatioPanelArrow;
        this.rvRatioMenus = rvRatioMenus;
        this.viewRatioPanelBg = viewRatioPanelBg;
    }

    @NonNull
    public static RatioPanelBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The cast happens before any lookup, so a root of another type fails with
            // ClassCastException straight away.
            ConstraintLayout contentLayout = (ConstraintLayout) rootView;

            id = R.id.iv_ratio_panel_arrow;
            ImageView ivRatioPanelArrow = rootView.findViewById(id);
            if (ivRatioPanelArrow == null) {
                break missingId;
            }

            id = R.id.rv_ratio_menus;
            SmartRecyclerView rvRatioMenus = rootView.findViewById(id);
            if (rvRatioMenus == null) {
                break missingId;
            }

            id = R.id.view_ratio_panel_bg;
            View viewRatioPanelBg = rootView.findViewById(id);
            if (viewRatioPanelBg == null) {
                break missingId;
            }

            return new RatioPanelBinding((ConstraintLayout) rootView, contentLayout, ivRatioPanelArrow, rvRatioMenus,
                    viewRatioPanelBg);
        }
        // id names the first absent view; with rv_ratio_menus and view_ratio_panel_bg both
        // missing, only rv_ratio_menus is reported, since the lookup of view_ratio_panel_bg never
        // runs.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
