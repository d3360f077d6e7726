package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cherisher.face.beauty.editor.R;

/**
 * Binds a frame layout that holds an icon and a title.
 */
public final class IconTitleBinding {
    /**
     * The root frame layout that holds the icon and title elements.
     */
    @NonNull
    public final FrameLayout rootView;

    /**
     * The icon image.
     */
    @NonNull
    public final ImageView ivIcon;

    /**
     * The title text shown beside the icon.
     */
    @NonNull
    public final TextView tvTitle;

    /**
     * Constructs a new IconTitleBinding instance.
     *
     * @param rootView the root view
     * @param ivIcon the iv icon
     * @param tvTitle the tv title
     */
    public IconTitleBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivIcon,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.ivIcon = ivIcon;
        this.tvTitle = tvTitle;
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
    public static IconTitleBinding bind(@NonNull View rootView) {
        // Leaving the block means a required view is missing; id holds its resource id.
        int id;
        // Unlike the other bindings here, id is set only right before each break, which is enough
        // for Java to treat it as assigned at the throw below.
        missingId:
        {
            ImageView ivIcon = rootView.findViewById(R.id.iv_icon);
            if (ivIcon == null) {
                id = R.id.iv_icon;
                break missingId;
            }

            // The title id comes from the com.weltetec.moledetect R class, not the app's R, while the
            // icon id comes from the app's R.
            TextView tvTitle = rootView.findViewById(com.weltetec.moledetect.R.id.tv_title);
            if (tvTitle == null) {
                id = com.weltetec.moledetect.R.id.tv_title;
                break missingId;
            }

            // The cast runs only after both children are found; a root that is not a FrameLayout
            // then throws ClassCastException instead of the missing-view exception.
            return new IconTitleBinding((FrameLayout) rootView, ivIcon, tvTitle);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
