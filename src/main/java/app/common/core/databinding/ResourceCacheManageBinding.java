package app.common.core.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;

/**
 * Views of activity_resource_cache_manage: the title bar, the three age groups (old, mid, recent)
 * each with a header and a grid, and the bottom bar with select-all and the delete buttons.
 */
public final class ResourceCacheManageBinding {
    public final FrameLayout rootView;
    public final View titleBar;
    public final ImageView backButton;
    public final TextView titleText;
    public final LinearLayout contentArea;

    public final View oldHeader;
    public final ImageView oldGroupCheck;
    public final TextView oldGroupLabel;
    public final TextView oldSizeText;
    public final View oldExpandButton;
    public final ImageView oldArrow;
    public final RecyclerView oldList;

    public final View midHeader;
    public final ImageView midGroupCheck;
    public final TextView midGroupLabel;
    public final TextView midSizeText;
    public final View midExpandButton;
    public final ImageView midArrow;
    public final RecyclerView midList;

    public final View recentHeader;
    public final ImageView recentGroupCheck;
    public final TextView recentGroupLabel;
    public final TextView recentSizeText;
    public final View recentExpandButton;
    public final ImageView recentArrow;
    public final RecyclerView recentList;

    public final ImageView selectAllCheck;
    public final TextView selectAllText;
    public final TextView deleteSelectedButton;
    public final TextView deleteAllButton;

    private ResourceCacheManageBinding(FrameLayout rootView) {
        this.rootView = rootView;
        titleBar = find(rootView, R.id.title_bar);
        backButton = find(rootView, R.id.iv_cache_back);
        titleText = find(rootView, R.id.tv_cache_title);
        contentArea = find(rootView, R.id.ll_content_area);
        oldHeader = find(rootView, R.id.rl_old_header);
        oldGroupCheck = find(rootView, R.id.iv_old_check);
        oldGroupLabel = find(rootView, R.id.tv_old_label);
        oldSizeText = find(rootView, R.id.tv_old_size);
        oldExpandButton = find(rootView, R.id.fl_old_expand);
        oldArrow = find(rootView, R.id.iv_old_arrow);
        oldList = find(rootView, R.id.rv_old_list);
        midHeader = find(rootView, R.id.rl_mid_header);
        midGroupCheck = find(rootView, R.id.iv_mid_check);
        midGroupLabel = find(rootView, R.id.tv_mid_label);
        midSizeText = find(rootView, R.id.tv_mid_size);
        midExpandButton = find(rootView, R.id.fl_mid_expand);
        midArrow = find(rootView, R.id.iv_mid_arrow);
        midList = find(rootView, R.id.rv_mid_list);
        recentHeader = find(rootView, R.id.rl_recent_header);
        recentGroupCheck = find(rootView, R.id.iv_recent_check);
        recentGroupLabel = find(rootView, R.id.tv_recent_label);
        recentSizeText = find(rootView, R.id.tv_recent_size);
        recentExpandButton = find(rootView, R.id.fl_recent_expand);
        recentArrow = find(rootView, R.id.iv_recent_arrow);
        recentList = find(rootView, R.id.rv_recent_list);
        selectAllCheck = find(rootView, R.id.iv_select_all);
        selectAllText = find(rootView, R.id.tv_select_all);
        deleteSelectedButton = find(rootView, R.id.tv_delete_selected);
        deleteAllButton = find(rootView, R.id.tv_delete_all);
    }

    public static ResourceCacheManageBinding bind(View rootView) {
        return new ResourceCacheManageBinding((FrameLayout) rootView);
    }

    private static <T extends View> T find(View rootView, int id) {
        T view = rootView.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        return view;
    }

    public FrameLayout getRoot() {
        return rootView;
    }
}
