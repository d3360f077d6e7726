/*
 * Binds a RelativeLayout-rooted screen with a top bar, a back icon, two tab labels and a
 * ViewPager. bind resolves the children by id in order and stops with a NullPointerException
 * naming the first absent id. It passes the root in both the rootView and tabBarLayout positions.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.cherisher.face.beauty.editor.R;

public final class TabPagerBinding {
    public final RelativeLayout rootView;

    public final FrameLayout flTopBar;

    /**
     * Found under the iv_back id. The constructor and bind call it ivBack.
     */
    public final ImageView backIcon;

    /**
     * Filled with the root itself, so tabBarLayout and rootView always refer to the same
     * RelativeLayout.
     */
    public final RelativeLayout tabBarLayout;

    public final TextView cleanTabText;

    public final TextView resourceTabText;

    public final ViewPager viewPager;

    public TabPagerBinding(@NonNull RelativeLayout rootView,
                           @NonNull FrameLayout flTopBar,
                           @NonNull ImageView ivBack,
                           @NonNull RelativeLayout relativeLayout,
                           @NonNull TextView tvTabClean,
                           @NonNull TextView tvTabResource,
                           @NonNull ViewPager vpContainer) {
        this.rootView = rootView;
        this.flTopBar = flTopBar;
        this.backIcon = ivBack;
        this.tabBarLayout = relativeLayout;
        this.cleanTabText = tvTabClean;
        this.resourceTabText = tvTabResource;
        this.viewPager = vpContainer;
    }

    @NonNull
    public static TabPagerBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.fl_top_bar;
            FrameLayout flTopBar = rootView.findViewById(id);
            if (flTopBar == null) {
                break missingId;
            }

            // Unlike the other lookups, this id comes from com.weltetec.moledetect.R. The back button
            // in this layout must carry that iv_back id, or the lookup fails.
            id = com.weltetec.moledetect.R.id.iv_back;
            ImageView ivBack = rootView.findViewById(id);
            if (ivBack == null) {
                break missingId;
            }

            // The root is cast only after fl_top_bar and iv_back are found, so a missing one of
            // those reports its id even if the root has the wrong type. If both exist and the root
            // is not a RelativeLayout, ClassCastException is thrown here before the tab ids are
            // checked.
            RelativeLayout relativeLayout = (RelativeLayout) rootView;

            id = R.id.tv_tab_clean;
            TextView tvTabClean = rootView.findViewById(id);
            if (tvTabClean == null) {
                break missingId;
            }

            id = R.id.tv_tab_resource;
            TextView tvTabResource = rootView.findViewById(id);
            if (tvTabResource == null) {
                break missingId;
            }

            id = R.id.vp_container;
            ViewPager vpContainer = rootView.findViewById(id);
            if (vpContainer == null) {
                break missingId;
            }

            // relativeLayout is passed twice, once as the root and once as tabBarLayout. No
            // separate tab-bar view is looked up.
            return new TabPagerBinding(relativeLayout, flTopBar, ivBack, relativeLayout,
                    tvTabClean, tvTabResource, vpContainer);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
