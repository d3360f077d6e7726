/*
 * Binds a menu layout whose root is a ConstraintLayout. It holds seven children: an area
 * ConstraintLayout, four SmartRecyclerViews, a divider-like plain View and a ViewPager. The caller
 * inflates the layout and passes the root to bind. bind checks each id in a fixed order and passes
 * the found views to the constructor, which only stores them. A binding returned by bind therefore
 * has every field set. If any lookup fails, no binding is built and a NullPointerException naming
 * the first missing id is thrown.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public final class BeautyMenuLayoutBinding {
    @NonNull
    public final ConstraintLayout root;

    @NonNull
    public final ConstraintLayout areaLayout;

    @NonNull
    public final SmartRecyclerView beautyMenuList;

    @NonNull
    public final SmartRecyclerView beautyTabList;

    @NonNull
    public final SmartRecyclerView menuList;

    @NonNull
    public final SmartRecyclerView tabList;

    @NonNull
    public final View splitView;

    @NonNull
    public final ViewPager menuPager;

    public BeautyMenuLayoutBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout areaLayout, @NonNull SmartRecyclerView beautyMenuList,
            @NonNull SmartRecyclerView beautyTabList, @NonNull SmartRecyclerView menuList,
            @NonNull SmartRecyclerView tabList, @NonNull View splitView,
            @NonNull ViewPager menuPager) {
        this.root = rootView;
        this.areaLayout = areaLayout;
        this.beautyMenuList = beautyMenuList;
        this.beautyTabList = beautyTabList;
        this.menuList = menuList;
        this.tabList = tabList;
        this.splitView = splitView;
        this.menuPager = menuPager;
    }

    @NonNull
    public static BeautyMenuLayoutBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing view.
        int id;
        // The labelled block lets each failed lookup jump straight to the shared throw below, with
        // id still holding the last id tried. For example, if clArea and rv_beauty_menus are found
        // but rv_beauty_tab is not, the block exits with id equal to R.id.rv_beauty_tab, and only
        // that name is reported even if later views are missing too.
        missingId: {
            id = R.id.clArea;
            ConstraintLayout clArea = rootView.findViewById(id);
            if (clArea == null) {
                break missingId;
            }

            id = R.id.rv_beauty_menus;
            SmartRecyclerView rvBeautyMenus = rootView.findViewById(id);
            if (rvBeautyMenus == null) {
                break missingId;
            }

            id = R.id.rv_beauty_tab;
            SmartRecyclerView rvBeautyTab = rootView.findViewById(id);
            if (rvBeautyTab == null) {
                break missingId;
            }

            id = R.id.rvMenus;
            SmartRecyclerView rvMenus = rootView.findViewById(id);
            if (rvMenus == null) {
                break missingId;
            }

            id = R.id.rvTab;
            SmartRecyclerView rvTab = rootView.findViewById(id);
            if (rvTab == null) {
                break missingId;
            }

            id = R.id.splitView;
            // splitView is typed as a plain View, so any widget carrying this id passes the check.
            View splitView = rootView.findViewById(id);
            if (splitView == null) {
                break missingId;
            }

            id = R.id.vpMenus;
            ViewPager vpMenus = rootView.findViewById(id);
            if (vpMenus == null) {
                break missingId;
            }

            // The cast of the root to ConstraintLayout happens only after all seven lookups
            // succeed. A root of another type therefore fails with ClassCastException here, not
            // with the missing-view message.
            return new BeautyMenuLayoutBinding((ConstraintLayout) rootView, clArea, rvBeautyMenus,
                    rvBeautyTab, rvMenus, rvTab, splitView, vpMenus);
        }
        // The message names only the first missing id in lookup order.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
