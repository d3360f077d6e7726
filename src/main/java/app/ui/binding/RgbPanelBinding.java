/*
 * Holds the views of a panel built as four groups, b, g, r and rgb, each with a CardView
 * container, a title TextView and a background mask View. bind casts the root to ConstraintLayout
 * and looks up the twelve IDs in a fixed order. It throws at the first ID that is missing. The
 * root fills both rootView and containerLayout.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;

public final class RgbPanelBinding {
    @NonNull
    public final ConstraintLayout rootView;

    /**
     * Same object as rootView when built by bind, so changes through either field affect one
     * layout.
     */
    @NonNull
    public final ConstraintLayout containerLayout;

    @NonNull
    public final CardView cvBContainer;

    @NonNull
    public final CardView cvGContainer;

    @NonNull
    public final CardView cvRContainer;

    @NonNull
    public final CardView cvRgbContainer;

    @NonNull
    public final TextView tvBTitle;

    @NonNull
    public final TextView tvGTitle;

    @NonNull
    public final TextView tvRTitle;

    @NonNull
    public final TextView tvRgbTitle;

    @NonNull
    public final View vBBgMask;

    @NonNull
    public final View vGBgMask;

    @NonNull
    public final View vRBgMask;

    @NonNull
    public final View vRgbBgMask;

    /**
     * Stores the arguments unchecked. The order puts containers first, then titles, then masks,
     * each in the order b, g, r, rgb.
     */
    public RgbPanelBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout containerLayout, @NonNull CardView cvBContainer,
            @NonNull CardView cvGContainer, @NonNull CardView cvRContainer,
            @NonNull CardView cvRgbContainer, @NonNull TextView tvBTitle, @NonNull TextView tvGTitle,
            @NonNull TextView tvRTitle, @NonNull TextView tvRgbTitle, @NonNull View vBBgMask,
            @NonNull View vGBgMask, @NonNull View vRBgMask, @NonNull View vRgbBgMask) {
        this.rootView = rootView;
        this.containerLayout = containerLayout;
        this.cvBContainer = cvBContainer;
        this.cvGContainer = cvGContainer;
        this.cvRContainer = cvRContainer;
        this.cvRgbContainer = cvRgbContainer;
        this.tvBTitle = tvBTitle;
        this.tvGTitle = tvGTitle;
        this.tvRTitle = tvRTitle;
        this.tvRgbTitle = tvRgbTitle;
        this.vBBgMask = vBBgMask;
        this.vGBgMask = vGBgMask;
        this.vRBgMask = vRBgMask;
        this.vRgbBgMask = vRgbBgMask;
    }

    @NonNull
    public static RgbPanelBinding bind(@NonNull View rootView) {
        // Tracks the ID being looked up so the failure path can name it.
        int id;
        missingId: {
            // Casting the root comes first, so a root that is not a ConstraintLayout throws
            // ClassCastException before any ID is looked up.
            ConstraintLayout containerLayout = (ConstraintLayout) rootView;

            // Each lookup casts its result at assignment, so a view with this ID of the wrong
            // class throws ClassCastException instead of reaching the missing-ID path.
            id = R.id.cv_b_container;
            CardView cvBContainer = rootView.findViewById(id);
            if (cvBContainer == null) {
                break missingId;
            }

            id = R.id.cv_g_container;
            CardView cvGContainer = rootView.findViewById(id);
            if (cvGContainer == null) {
                break missingId;
            }

            id = R.id.cv_r_container;
            CardView cvRContainer = rootView.findViewById(id);
            if (cvRContainer == null) {
                break missingId;
            }

            id = R.id.cv_rgb_container;
            CardView cvRgbContainer = rootView.findViewById(id);
            if (cvRgbContainer == null) {
                break missingId;
            }

            id = R.id.tv_b_title;
            TextView tvBTitle = rootView.findViewById(id);
            if (tvBTitle == null) {
                break missingId;
            }

            id = R.id.tv_g_title;
            TextView tvGTitle = rootView.findViewById(id);
            if (tvGTitle == null) {
                break missingId;
            }

            id = R.id.tv_r_title;
            TextView tvRTitle = rootView.findViewById(id);
            if (tvRTitle == null) {
                break missingId;
            }

            id = R.id.tv_rgb_title;
            TextView tvRgbTitle = rootView.findViewById(id);
            if (tvRgbTitle == null) {
                break missingId;
            }

            // Mask views are typed as plain View, so their lookups check only that they are
            // present.
            id = R.id.v_b_bg_mask;
            View vBBgMask = rootView.findViewById(id);
            if (vBBgMask == null) {
                break missingId;
            }

            id = R.id.v_g_bg_mask;
            View vGBgMask = rootView.findViewById(id);
            if (vGBgMask == null) {
                break missingId;
            }

            id = R.id.v_r_bg_mask;
            View vRBgMask = rootView.findViewById(id);
            if (vRBgMask == null) {
                break missingId;
            }

            id = R.id.v_rgb_bg_mask;
            View vRgbBgMask = rootView.findViewById(id);
            if (vRgbBgMask == null) {
                break missingId;
            }

            // The root is cast a second time here for rootView; containerLayout was already cast
            // from it, so both fields refer to the same view.
            return new RgbPanelBinding((ConstraintLayout) rootView, containerLayout, cvBContainer,
                    cvGContainer, cvRContainer, cvRgbContainer, tvBTitle, tvGTitle, tvRTitle,
                    tvRgbTitle, vBBgMask, vGBgMask, vRBgMask, vRgbBgMask);
        }
        // Only reached through a break; getResourceName turns the failed numeric ID into its
        // package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
