package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cherisher.face.beauty.editor.R;

/**
 * Binds a group header row with a group title and a "view all" text.
 */
public final class GroupHeaderBinding {
    /** The top-level root layout that owns all descendant widgets. */
    @NonNull
    public final LinearLayout rootView;

    /**
     * The root layout again, as a second reference.
     */
    @NonNull
    public final LinearLayout rootLayout;

    /**
     * The group title text.
     */
    @NonNull
    public final TextView tvGroupTitle;

    /**
     * The "view all" text.
     */
    @NonNull
    public final TextView tvViewAll;

    /**
     * Constructs a new GroupHeaderBinding instance.
     *
     * @param rootView the root view
     * @param rootLayout the root layout
     * @param tvGroupTitle the tv group title
     * @param tvViewAll the tv view all
     */
    public GroupHeaderBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout rootLayout, @NonNull TextView tvGroupTitle,
            @NonNull TextView tvViewAll) {
        // Nothing here requires rootView and rootLayout to be the same layout; bind passes one
        // object for both.
        this.rootView = rootView;
        this.rootLayout = rootLayout;
        this.tvGroupTitle = tvGroupTitle;
        this.tvViewAll = tvViewAll;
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
    public static GroupHeaderBinding bind(@NonNull View rootView) {
        // Leaving the block means a required view is missing; id holds its resource id.
        int id;
        // The root is cast before any lookup, so a root that is not a LinearLayout throws
        // ClassCastException before a missing title can be reported.
        missingId:
        {
            // --- LinearLayout ---
            LinearLayout rootViewLinearLayout = (LinearLayout) rootView;
            // --- TextView ---
            id = R.id.tv_group_title;
            TextView tvGroupTitle = rootView.findViewById(R.id.tv_group_title);
            if (tvGroupTitle == null) {
                break missingId;
            }

            id = R.id.tv_view_all;
            TextView tvViewAll = rootView.findViewById(R.id.tv_view_all);
            if (tvViewAll == null) {
                break missingId;
            }

            // The same LinearLayout fills both rootView and rootLayout.
            return new GroupHeaderBinding(rootViewLinearLayout, rootViewLinearLayout,
                 tvGroupTitle, tvViewAll
            );
        }
        // Reached only through a break. tv_group_title is checked before tv_view_all, so if both
        // are missing the message names tv_group_title.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
