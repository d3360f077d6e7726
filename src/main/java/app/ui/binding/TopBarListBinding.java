/*
 * Binds a RelativeLayout-rooted screen holding a top bar frame, a back icon, two RecyclerViews and
 * a title. bind resolves five children in order, throws on the first absent one, and stores the
 * root in both rootView and rootContainer.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;

public final class TopBarListBinding {
    public final FrameLayout flTopBar;
    public final ImageView ivBack;
    public final RelativeLayout rootView;
    public final RelativeLayout rootContainer;
    public final RecyclerView rvConfigList;
    public final RecyclerView rvGroupTab;
    public final TextView tvTitle;

    public TopBarListBinding(RelativeLayout relativeLayout, FrameLayout frameLayout, ImageView imageView, RelativeLayout relativeLayout2, RecyclerView recyclerView, RecyclerView recyclerView2, TextView textView) {
        this.rootView = relativeLayout;
        this.flTopBar = frameLayout;
        this.ivBack = imageView;
        this.rootContainer = relativeLayout2;
        this.rvConfigList = recyclerView;
        this.rvGroupTab = recyclerView2;
        this.tvTitle = textView;
    }

    public static TopBarListBinding bind(View view) {
        int i;
        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.fl_top_bar);
        if (frameLayout != null) {
            // iv_back and tv_title use the resource class named in full, while the other IDs use
            // the imported R. Each constant must equal the ID the layout's view carries.
            ImageView imageView = (ImageView) view.findViewById(com.weltetec.moledetect.R.id.iv_back);
            if (imageView != null) {
                // The root cast sits after two lookups, so a root that is not a RelativeLayout
                // throws ClassCastException only once fl_top_bar and iv_back exist.
                RelativeLayout relativeLayout = (RelativeLayout) view;
                RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_config_list);
                if (recyclerView != null) {
                    RecyclerView recyclerView2 = (RecyclerView) view.findViewById(R.id.rv_group_tab);
                    if (recyclerView2 != null) {
                        TextView textView = (TextView) view.findViewById(com.weltetec.moledetect.R.id.tv_title);
                        if (textView != null) {
                            return new TopBarListBinding((RelativeLayout) view, frameLayout, imageView, relativeLayout, recyclerView, recyclerView2, textView);
                        }
                        i = com.weltetec.moledetect.R.id.tv_title;
                    } else {
                        i = R.id.rv_group_tab;
                    }
                } else {
                    i = R.id.rv_config_list;
                }
            } else {
                i = com.weltetec.moledetect.R.id.iv_back;
            }
        } else {
            i = R.id.fl_top_bar;
        }
        // If rv_group_tab is missing after three successful lookups, i becomes R.id.rv_group_tab
        // and its resource name ends the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
