package app.ui.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

/**
 * Views of the filter panel: the filter list, its group tabs and the no-filter button. bind throws when one of them is missing.
 */
public final class FilterPanelBindingLayout {
    public final ConstraintLayout rootView;
    public final View btnFilterNone;
    public final ImageView ivFilterNone;
    public final SmartRecyclerView rvFilter;
    public final RecyclerView rvFilterTab;

    public FilterPanelBindingLayout(ConstraintLayout rootView, View btnFilterNone, ImageView ivFilterNone, SmartRecyclerView rvFilter, RecyclerView rvFilterTab) {
        this.rootView = rootView;
        this.btnFilterNone = btnFilterNone;
        this.ivFilterNone = ivFilterNone;
        this.rvFilter = rvFilter;
        this.rvFilterTab = rvFilterTab;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static FilterPanelBindingLayout bind(View rootView) {
        int id;
        missingId: {
            id = R.id.btn_filter_none;
            View btnFilterNone = rootView.findViewById(id);
            if (btnFilterNone == null) {
                break missingId;
            }
            id = R.id.iv_filter_none;
            ImageView ivFilterNone = rootView.findViewById(id);
            if (ivFilterNone == null) {
                break missingId;
            }
            id = R.id.rv_filter;
            SmartRecyclerView rvFilter = rootView.findViewById(id);
            if (rvFilter == null) {
                break missingId;
            }
            id = R.id.rv_filter_tab;
            RecyclerView rvFilterTab = rootView.findViewById(id);
            if (rvFilterTab == null) {
                break missingId;
            }
            return new FilterPanelBindingLayout((ConstraintLayout) rootView, btnFilterNone, ivFilterNone, rvFilter, rvFilterTab);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
