/*
 * Binds a panel with a menu list and two seek bars, one single-sided and one marked bidirectional.
 * bind checks each required child of the given root by id and throws at the first that is absent.
 * The root fills both rootView and rootLayout.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public final class SideFaceBinding {
    @NonNull
    public final ConstraintLayout rootView;

    /**
     * Same object as rootView; bind passes the cast root into both slots.
     */
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final SmartRecyclerView rvSideFaceMenus;

    @NonNull
    public final AdjustBubbleSeekBar sbSideFace;

    @NonNull
    public final AdjustBubbleSeekBar sbSideFaceBidirectional;

    public SideFaceBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout rootLayout, @NonNull SmartRecyclerView rvSideFaceMenus,
            @NonNull AdjustBubbleSeekBar sbSideFace,
            @NonNull AdjustBubbleSeekBar sbSideFaceBidirectional) {
        this.rootView = rootView;
        this.rootLayout = rootLayout;
        this.rvSideFaceMenus = rvSideFaceMenus;
        this.sbSideFace = sbSideFace;
        this.sbSideFaceBidirectional = sbSideFaceBidirectional;
    }

    /**
     * Searches the children in the order below, keeping the current id so that a break reports the
     * first view that was not found.
     */
    @NonNull
    public static SideFaceBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // This cast runs before any lookup, so a root that is not a ConstraintLayout throws
            // ClassCastException before any id is checked.
            ConstraintLayout rootLayout = (ConstraintLayout) rootView;

            id = R.id.rv_side_face_menus;
            SmartRecyclerView rvSideFaceMenus = rootView.findViewById(id);
            if (rvSideFaceMenus == null) {
                break missingId;
            }

            id = R.id.sb_side_face;
            AdjustBubbleSeekBar sbSideFace = rootView.findViewById(id);
            if (sbSideFace == null) {
                break missingId;
            }

            id = R.id.sb_side_face_bidirectional;
            AdjustBubbleSeekBar sbSideFaceBidirectional = rootView.findViewById(id);
            if (sbSideFaceBidirectional == null) {
                break missingId;
            }

            // sbSideFace and sbSideFaceBidirectional share a type, so their order must match the
            // constructor, or the fields would swap without a compile error.
            return new SideFaceBinding((ConstraintLayout) rootView, rootLayout, rvSideFaceMenus,
                    sbSideFace, sbSideFaceBidirectional);
        }
        // Reached only through a break; the message names the id saved in id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
