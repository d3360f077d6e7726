/*
 * Inflates or binds a banner item whose root is a FrameLayout holding four required views, one of
 * them a MarqueeTextView title. inflate builds the view tree, optionally adds it to a parent, then
 * hands the root to bind. bind throws NullPointerException naming the first absent id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.uninstall.view.MarqueeTextView;

public final class DraneTraBannerBinding {
    public final FrameLayout root;
    public final FrameLayout defaultLayout;
    public final ImageView coverView;
    public final ImageView defaultImage;
    public final MarqueeTextView titleView;
    public DraneTraBannerBinding(FrameLayout root, FrameLayout defaultLayout, ImageView coverView,
                                 ImageView defaultImage, MarqueeTextView titleView) {
        this.root = root;
        this.defaultLayout = defaultLayout;
        this.coverView = coverView;
        this.defaultImage = defaultImage;
        this.titleView = titleView;
    }
    /**
     * Lookup order is flDefault, ivCover, ivDefault, tvTitle. id tracks the current lookup, so the
     * message names the first view that is missing.
     */
    public static DraneTraBannerBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.flDefault;
            FrameLayout defaultLayout = ((FrameLayout) rootView.findViewById(R.id.flDefault));
            if (defaultLayout != null) {
                id = R.id.ivCover;
                ImageView coverView = ((ImageView) rootView.findViewById(R.id.ivCover));
                if (coverView != null) {
                    id = R.id.ivDefault;
                    ImageView defaultImage = ((ImageView) rootView.findViewById(R.id.ivDefault));
                    if (defaultImage != null) {
                        id = R.id.tvTitle;
                        MarqueeTextView titleView = ((MarqueeTextView) rootView.findViewById(R.id.tvTitle));
                        if (titleView != null) {
                            return new DraneTraBannerBinding((FrameLayout) rootView, defaultLayout,
                                    coverView, defaultImage, titleView);
                        }
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    public static DraneTraBannerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach set to false lets the inflater build layout params from
        // parent without adding the view. The addView below then attaches it when asked.
        View root = inflater.inflate(R.layout.rv_item_pro_pass_banner, parent, false);
        if (attachToParent) {
            // The view is attached before bind runs, so if bind throws, the child stays in parent.
            // A null parent with attachToParent true throws here.
            parent.addView(root);
        }
        return bind(root);
    }
    public FrameLayout getRoot() {
        return root;
    }
}
