/*
 * Gives typed access to a ConstraintLayout-rooted layout with a choose-area container, a recycler
 * view, a bubble seek bar, a switch and two text views. bind resolves each child by id in field
 * order and constructs the binding only when every lookup succeeds. The first missing id ends the
 * search with a NullPointerException that names it. The root reaches callers twice, as rootView
 * and as clContainer.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;

public final class ResizeRemodeBinding {
    public final ConstraintLayout rootView;

    /**
     * Same object as rootView. bind fills it from the root itself, not from an id lookup.
     */
    public final ConstraintLayout clContainer;

    public final ConstraintLayout clResizeChooseArea;

    /**
     * Resolved from the rv_remode id, and sbRemode from sb_remode. These two ids use underscores
     * while the other children use camel case, so copy each id exactly from bind.
     */
    public final RecyclerView rvRemode;

    public final AdjustBubbleSeekBar sbRemode;

    public final SwitchCompat switchView;

    public final TextView tvArea;

    public final TextView tvPicture;

    public ResizeRemodeBinding(@NonNull ConstraintLayout rootView,
                               @NonNull ConstraintLayout clContainer,
                               @NonNull ConstraintLayout clResizeChooseArea,
                               @NonNull RecyclerView rvRemode,
                               @NonNull AdjustBubbleSeekBar sbRemode,
                               @NonNull SwitchCompat switchView,
                               @NonNull TextView tvArea,
                               @NonNull TextView tvPicture) {
        this.rootView = rootView;
        this.clContainer = clContainer;
        this.clResizeChooseArea = clResizeChooseArea;
        this.rvRemode = rvRemode;
        this.sbRemode = sbRemode;
        this.switchView = switchView;
        this.tvArea = tvArea;
        this.tvPicture = tvPicture;
    }

    @NonNull
    public static ResizeRemodeBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            // Cast before any lookup, so a root that is not a ConstraintLayout throws
            // ClassCastException even when a child id is also missing.
            ConstraintLayout clContainer = (ConstraintLayout) rootView;

            id = R.id.clResizeChooseArea;
            // Each assignment narrows the found view to the declared type. A view of another class
            // under the id throws ClassCastException instead of breaking out to the missing-id
            // message.
            ConstraintLayout clResizeChooseArea = rootView.findViewById(id);
            if (clResizeChooseArea == null) {
                break missingId;
            }

            id = R.id.rv_remode;
            RecyclerView rvRemode = rootView.findViewById(id);
            if (rvRemode == null) {
                break missingId;
            }

            id = R.id.sb_remode;
            AdjustBubbleSeekBar sbRemode = rootView.findViewById(id);
            if (sbRemode == null) {
                break missingId;
            }

            id = R.id.switchView;
            SwitchCompat switchView = rootView.findViewById(id);
            if (switchView == null) {
                break missingId;
            }

            id = R.id.tvArea;
            TextView tvArea = rootView.findViewById(id);
            if (tvArea == null) {
                break missingId;
            }

            id = R.id.tvPicture;
            TextView tvPicture = rootView.findViewById(id);
            if (tvPicture == null) {
                break missingId;
            }

            // The root is cast a second time here for rootView. Both casts yield the same instance
            // held by clContainer.
            return new ResizeRemodeBinding((ConstraintLayout) rootView, clContainer,
                    clResizeChooseArea, rvRemode, sbRemode, switchView, tvArea, tvPicture);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
