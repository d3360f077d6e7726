package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.cherisher.face.beauty.editor.R;

/**
 * Binds a template list screen with a top bar, back icon, title, group tab list and a pager of
 * template lists.
 */
public final class TemplateListBinding2 {
    /** The root view for the template list binding 2 layout. */
    @NonNull
    public final RelativeLayout rootView;

    /**
     * The top bar container.
     */
    @NonNull
    public final FrameLayout flTopBar;

    /**
     * The back icon.
     */
    @NonNull
    public final ImageView ivBack;

    /**
     * The root layout again, as a second reference.
     */
    @NonNull
    public final RelativeLayout rootLayout;

    /**
     * The list of group tabs.
     */
    @NonNull
    public final RecyclerView rvGroupTab;

    /**
     * The title text.
     */
    @NonNull
    public final TextView tvTitle;

    /**
     * The pager of template lists.
     */
    @NonNull
    public final ViewPager2 vpTemplateList;

    /**
     * Constructs a new TemplateListBinding2 instance.
     *
     * @param rootView the root layout
     * @param flTopBar the fl top bar
     * @param ivBack the iv back
     * @param rootLayout the root layout
     * @param rvGroupTab the rv group tab
     * @param tvTitle the tv title
     * @param vpTemplateList the vpTemplateList
     */
    public TemplateListBinding2(@NonNull RelativeLayout rootView, @NonNull FrameLayout flTopBar,
            @NonNull ImageView ivBack, @NonNull RelativeLayout rootLayout,
            @NonNull RecyclerView rvGroupTab, @NonNull TextView tvTitle,
            @NonNull ViewPager2 vpTemplateList) {
        this.rootView = rootView;
        this.flTopBar = flTopBar;
        this.ivBack = ivBack;
        this.rootLayout = rootLayout;
        this.rvGroupTab = rvGroupTab;
        this.tvTitle = tvTitle;
        this.vpTemplateList = vpTemplateList;
    }

    /**
     * Binds the provided root view.
     *
     * <p>Each required child widget is looked up by ID and stored in a public final field.
     *
     * @param rootView the root view containing the widgets to bind
     * @return the binding instance backed by the supplied view hierarchy
     * @throws NullPointerException if required views are missing from the root view
     */
    @NonNull
    public static TemplateListBinding2 bind(@NonNull View rootView) {
        // Leaving the block means a required view is missing; id holds its resource id.
        int id;
        // id is set before each lookup, so at a break it names the view just found missing. The
        // first miss in the order written is the one reported.
        missingId:
        {
            // --- FrameLayout ---
            id = R.id.fl_top_bar;
            FrameLayout flTopBar = rootView.findViewById(R.id.fl_top_bar);
            if (flTopBar == null) {
                break missingId;
            }

            // --- ImageView ---
            id = com.weltetec.moledetect.R.id.iv_back;
            // iv_back and tv_title come from the com.weltetec.moledetect R class; the other ids come
            // from the app's R.
            ImageView ivBack = rootView.findViewById(com.weltetec.moledetect.R.id.iv_back);
            if (ivBack == null) {
                break missingId;
            }

            // --- RelativeLayout ---
            RelativeLayout rootViewRelativeLayout = (RelativeLayout) rootView;
            // --- RecyclerView ---
            id = R.id.rv_group_tab;
            // The root was cast to RelativeLayout just above, after fl_top_bar and iv_back were
            // found. A root of another type throws ClassCastException there, and a miss in the
            // later lookups is then never reported.
            RecyclerView rvGroupTab = rootView.findViewById(R.id.rv_group_tab);
            if (rvGroupTab == null) {
                break missingId;
            }

            // --- TextView ---
            id = com.weltetec.moledetect.R.id.tv_title;
            TextView tvTitle = rootView.findViewById(com.weltetec.moledetect.R.id.tv_title);
            if (tvTitle == null) {
                break missingId;
            }

            // --- ViewPager2 ---
            id = R.id.vp_template_list;
            // ViewPager2 is a final androidx class, so only a ViewPager2 declared under this id
            // passes the assignment.
            ViewPager2 vpTemplateList = rootView.findViewById(R.id.vp_template_list);
            if (vpTemplateList == null) {
                break missingId;
            }

            // rootViewRelativeLayout is passed twice, so rootView and rootLayout are the same
            // object.
            return new TemplateListBinding2(rootViewRelativeLayout, flTopBar, ivBack, 
                 rootViewRelativeLayout, rvGroupTab, tvTitle, vpTemplateList
            );
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
