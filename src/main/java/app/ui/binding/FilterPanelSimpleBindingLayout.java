package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

/**
 * Views of the camera filter panel. bind throws when one of them is missing.
 */
public final class FilterPanelSimpleBindingLayout {
    public final ConstraintLayout rootView;
    public final ConstraintLayout clContent;
    public final ImageView ivNone;
    public final RelativeLayout rlNone;
    public final SmartRecyclerView rvFilter;
    public final RecyclerView rvGroup;

    public FilterPanelSimpleBindingLayout(ConstraintLayout rootView, ConstraintLayout clContent, ImageView ivNone, RelativeLayout rlNone, SmartRecyclerView rvFilter, RecyclerView rvGroup) {
        this.rootView = rootView;
        this.clContent = clContent;
        this.ivNone = ivNone;
        this.rlNone = rlNone;
        this.rvFilter = rvFilter;
        this.rvGroup = rvGroup;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static FilterPanelSimpleBindingLayout bind(View rootView) {
        int id;
        missingId: {
            id = R.id.cl_content;
            ConstraintLayout clContent = rootView.findViewById(id);
            if (clContent == null) {
                break missingId;
            }
            id = R.id.iv_none;
            ImageView ivNone = rootView.findViewById(id);
            if (ivNone == null) {
                break missingId;
            }
            id = R.id.rl_none;
            RelativeLayout rlNone = rootView.findViewById(id);
            if (rlNone == null) {
                break missingId;
            }
            id = R.id.rv_filter;
            SmartRecyclerView rvFilter = rootView.findViewById(id);
            if (rvFilter == null) {
                break missingId;
            }
            id = R.id.rv_group;
            RecyclerView rvGroup = rootView.findViewById(id);
            if (rvGroup == null) {
                break missingId;
            }
            return new FilterPanelSimpleBindingLayout((ConstraintLayout) rootView, clContent, ivNone, rlNone, rvFilter, rvGroup);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
