package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.cherisher.face.beauty.editor.R;

/**
 * Binds a banner layout that holds a banner image.
 */
public final class BannerBinding {
    /** The root view for the banner binding layout. */
    @NonNull
    public final LinearLayout rootView;

    /**
     * The banner image.
     */
    @NonNull
    public final ImageView ivBanner;

    /**
     * The root layout again, as a second reference.
     */
    @NonNull
    public final LinearLayout rootLayout;

    /**
     * Constructs a new BannerBinding instance.
     *
     * @param rootView the root layout
     * @param ivBanner the iv banner
     * @param rootLayout the root layout
     */
    public BannerBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBanner,
            @NonNull LinearLayout rootLayout) {
        this.rootView = rootView;
        this.ivBanner = ivBanner;
        this.rootLayout = rootLayout;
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
    public static BannerBinding bind(@NonNull View rootView) {
        // Leaving the block means a required view is missing; id holds its resource id.
        int id;
        // iv_banner is the only child that can be missing, so when the throw is reached id always
        // names it.
        missingId:
        {
            // --- ImageView ---
            id = R.id.iv_banner;
            ImageView ivBanner = rootView.findViewById(R.id.iv_banner);
            if (ivBanner == null) {
                break missingId;
            }

            // --- LinearLayout ---
            LinearLayout rootViewLinearLayout = (LinearLayout) rootView;
            // The root is cast only after iv_banner is found, and the same LinearLayout fills both
            // rootView and rootLayout. A root of another type throws ClassCastException here.
            return new BannerBinding(rootViewLinearLayout, ivBanner, rootViewLinearLayout
            );
        }
        // getResourceName throws Resources.NotFoundException for an id with no resource entry, and
        // that exception replaces this message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
