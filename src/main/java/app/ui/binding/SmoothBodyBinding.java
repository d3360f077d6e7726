/*
 * Binds a ConstraintLayout root to a smoothing panel: a menu list, two seek bars and a parameter
 * label, with the root also exposed as contentLayout. bind casts the root first, then looks up the
 * four children by ID in order. It throws a NullPointerException naming the first one that is
 * missing.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public final class SmoothBodyBinding {
    public final ConstraintLayout rootView;

    /**
     * Same object as rootView whenever the holder comes from bind.
     */
    public final ConstraintLayout contentLayout;

    public final SmartRecyclerView rvSmoothBodyMenus;

    public final AdjustBubbleSeekBar sbDegree;

    public final AdjustBubbleSeekBar sbRadius;

    public final TextView tvParam;

    public SmoothBodyBinding(ConstraintLayout rootView,
            ConstraintLayout contentLayout,
            SmartRecyclerView rvSmoothBodyMenus, AdjustBubbleSeekBar sbDegree,
            AdjustBubbleSeekBar sbRadius, TextView tvParam) {
        this.rootView = rootView;
        this.contentLayout = contentLayout;
        this.rvSmoothBodyMenus = rvSmoothBodyMenus;
        this.sbDegree = sbDegree;
        this.sbRadius = sbRadius;
        this.tvParam = tvParam;
    }

    /**
     * The cast comes before any lookup, so a root that is not a ConstraintLayout fails with
     * ClassCastException even when every child exists. The four lookups are nested, each running
     * only if the one before it succeeded.
     */
    public static SmoothBodyBinding bind(View rootView) {
        int id;
        missingId: {
            // the root view also serves as the content layout
            ConstraintLayout contentLayout = (ConstraintLayout) rootView;
            // id is set ahead of each lookup, so a null result leaves it naming that view when the
            // break runs. For example, a missing sb_radius produces a message ending in
            // id/sb_radius.
            id = R.id.rv_smooth_body_menus;
            SmartRecyclerView rvSmoothBodyMenus = rootView.findViewById(R.id.rv_smooth_body_menus);
            if (rvSmoothBodyMenus != null) {
                id = R.id.sb_degree;
                AdjustBubbleSeekBar sbDegree = rootView.findViewById(R.id.sb_degree);
                if (sbDegree != null) {
                    id = R.id.sb_radius;
                    AdjustBubbleSeekBar sbRadius = rootView.findViewById(R.id.sb_radius);
                    if (sbRadius != null) {
                        id = R.id.tvParam;
                        TextView tvParam = rootView.findViewById(R.id.tvParam);
                        if (tvParam != null) {
                            // Casts the root a second time for the rootView argument, so rootView
                            // and contentLayout refer to the same layout.
                            return new SmoothBodyBinding((ConstraintLayout) rootView, contentLayout,
                                    rvSmoothBodyMenus, sbDegree, sbRadius, tvParam);
                        }
                    }
                }
            }
            break missingId;
        }
        // Reached only through the break, with id naming the first child that was not found.
        // getResourceName throws Resources.NotFoundException if that ID is unknown to these
        // resources.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
