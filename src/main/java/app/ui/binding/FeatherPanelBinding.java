/*
 * Binds an inflated panel's view tree to typed final fields. bind looks up nine required children
 * by ID beneath the given root and stops at the first lookup that returns null. When every child
 * is found, bind passes them all to the constructor. The root itself, cast to RelativeLayout,
 * fills both root and contentLayout. A missing child ends in a NullPointerException naming that
 * child's resource, so a caller gets either a fully filled binding or an exception.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;

/**
 * Every field is final and set once in the constructor, so a binding built by bind keeps pointing
 * at the same view objects for its whole life.
 */
public final class FeatherPanelBinding {
    /**
     * When built by bind, this is the same object as contentLayout, because both come from the one
     * root view.
     */
    @NonNull
    public final RelativeLayout root;

    @NonNull
    public final RelativeLayout contentLayout;

    @NonNull
    public final LinearLayout llFeather;

    @NonNull
    public final LinearLayout llOpacity;

    @NonNull
    public final LinearLayout llRange;

    @NonNull
    public final AdjustBubbleSeekBar sbFeather;

    @NonNull
    public final AdjustBubbleSeekBar sbOpacity;

    @NonNull
    public final AdjustBubbleSeekBar sbRange;

    @NonNull
    public final TextView tvFeather;

    @NonNull
    public final TextView tvOpacity;

    @NonNull
    public final TextView tvRange;

    public FeatherPanelBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout contentLayout,
            @NonNull LinearLayout llFeather, @NonNull LinearLayout llOpacity, @NonNull LinearLayout llRange,
            @NonNull AdjustBubbleSeekBar sbFeather, @NonNull AdjustBubbleSeekBar sbOpacity,
            @NonNull AdjustBubbleSeekBar sbRange, @NonNull TextView tvFeather,
            @NonNull TextView tvOpacity, @NonNull TextView tvRange) {
        this.root = rootView;
        this.contentLayout = contentLayout;
        this.llFeather = llFeather;
        this.llOpacity = llOpacity;
        this.llRange = llRange;
        this.sbFeather = sbFeather;
        this.sbOpacity = sbOpacity;
        this.sbRange = sbRange;
        this.tvFeather = tvFeather;
        this.tvOpacity = tvOpacity;
        this.tvRange = tvRange;
    }

    /**
     * Each findViewById call searches rootView and its descendants. Its generic result takes the
     * local variable's type, so a view of another class under a listed ID throws
     * ClassCastException at that assignment instead of taking the missing-view path.
     */
    @NonNull
    public static FeatherPanelBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The root must itself be a RelativeLayout; otherwise a ClassCastException is thrown
            // here, before any child lookup runs.
            RelativeLayout contentLayout = (RelativeLayout) rootView;

            // id is set before every lookup because the exit path reports whatever id holds; a
            // lookup added without this assignment would report the previous ID.
            id = R.id.ll_feather;
            LinearLayout llFeather = rootView.findViewById(id);
            // break leaves the labeled block and skips the return, so the first missing view stops
            // all later lookups.
            if (llFeather == null) {
                break missingId;
            }

            id = R.id.ll_opacity;
            LinearLayout llOpacity = rootView.findViewById(id);
            if (llOpacity == null) {
                break missingId;
            }

            id = R.id.ll_range;
            LinearLayout llRange = rootView.findViewById(id);
            if (llRange == null) {
                break missingId;
            }

            id = R.id.sb_feather;
            AdjustBubbleSeekBar sbFeather = rootView.findViewById(id);
            if (sbFeather == null) {
                break missingId;
            }

            id = R.id.sb_opacity;
            AdjustBubbleSeekBar sbOpacity = rootView.findViewById(id);
            if (sbOpacity == null) {
                break missingId;
            }

            id = R.id.sb_range;
            AdjustBubbleSeekBar sbRange = rootView.findViewById(id);
            if (sbRange == null) {
                break missingId;
            }

            id = R.id.tv_feather;
            TextView tvFeather = rootView.findViewById(id);
            if (tvFeather == null) {
                break missingId;
            }

            id = R.id.tv_opacity;
            TextView tvOpacity = rootView.findViewById(id);
            if (tvOpacity == null) {
                break missingId;
            }

            id = R.id.tv_range;
            TextView tvRange = rootView.findViewById(id);
            if (tvRange == null) {
                break missingId;
            }

            // Reached only when all nine lookups found a view.
            return new FeatherPanelBinding((RelativeLayout) rootView, contentLayout, llFeather, llOpacity, llRange,
                    sbFeather, sbOpacity, sbRange, tvFeather, tvOpacity, tvRange);
        }
        // id still holds the first absent ID in lookup order. For example, if tv_opacity and
        // tv_range are both absent, the message names tv_opacity's resource in package:type/entry
        // form, because the chain broke off before tv_range was looked up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
