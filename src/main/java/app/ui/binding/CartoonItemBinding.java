package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.RoundConstraintLayout;

/**
 * Binds a cartoon style list item with its cover, name, pro indicator, adjust indicator and
 * mask view.
 */
public final class CartoonItemBinding {
    /** The top-level root layout that owns all descendant widgets. */
    @NonNull
    public final ConstraintLayout rootView;

    /**
     * The item container.
     */
    @NonNull
    public final ConstraintLayout clContainer;

    /**
     * The adjust indicator.
     */
    @NonNull
    public final ImageView ivAdjust;

    /**
     * The cover image of the style.
     */
    @NonNull
    public final ImageView ivCover;

    /**
     * The default image.
     */
    @NonNull
    public final ImageView ivDefault;

    /**
     * The "none" image.
     */
    @NonNull
    public final ImageView ivNone;

    /**
     * The pro indicator.
     */
    @NonNull
    public final ImageView ivPro;

    /**
     * The rounded layout with id rootView.
     */
    @NonNull
    public final RoundConstraintLayout roundRoot;

    /**
     * The bottom color text.
     */
    @NonNull
    public final TextView tvBotColor;

    /**
     * The name of the style.
     */
    @NonNull
    public final TextView tvName;

    /**
     * The mask view.
     */
    @NonNull
    public final View viewMask;

    /**
     * Constructs a new CartoonItemBinding instance.
     *
     * @param rootView the root view
     * @param clContainer the cl container
     * @param ivAdjust the iv adjust
     * @param ivCover the iv cover
     * @param ivDefault the iv default
     * @param ivNone the iv none
     * @param ivPro the iv pro
     * @param roundRoot the round root
     * @param tvBotColor the tv bot color
     * @param tvName the tv name
     * @param viewMask the view mask
     */
    public CartoonItemBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout clContainer, @NonNull ImageView ivAdjust,
            @NonNull ImageView ivCover, @NonNull ImageView ivDefault,
            @NonNull ImageView ivNone, @NonNull ImageView ivPro,
            @NonNull RoundConstraintLayout roundRoot, @NonNull TextView tvBotColor,
            @NonNull TextView tvName, @NonNull View viewMask) {
        this.rootView = rootView;
        this.clContainer = clContainer;
        this.ivAdjust = ivAdjust;
        this.ivCover = ivCover;
        this.ivDefault = ivDefault;
        this.ivNone = ivNone;
        this.ivPro = ivPro;
        this.roundRoot = roundRoot;
        this.tvBotColor = tvBotColor;
        this.tvName = tvName;
        this.viewMask = viewMask;
    }

    /**
     * Returns the root passed to bind, not roundRoot, even though roundRoot carries the id
     * rootView.
     */
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates {@code rv_item_cartoon} and binds it.
     *
     * @param inflater the layout inflater used to create the root item view
     * @param parent the parent view group
     * @param attachToParent whether the inflated root should be attached immediately
     * @return the created instance
     */
    @NonNull
    public static CartoonItemBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false returns the item root itself (with true, inflate
        // returns parent). Passing parent still lets the root's layout params be generated from
        // parent, and attaching is left to addView.
        View root = inflater.inflate(R.layout.rv_item_cartoon, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // When attaching, bind runs after addView, so a missing child throws with the item already
        // added to parent.
        return bind(root);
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
    public static CartoonItemBinding bind(@NonNull View rootView) {
        // Leaving the block means a required view is missing; id holds its resource id.
        int id;
        // Lookups stop at the first miss in the order written, so the message names the first
        // absent id in that order.
        missingId:
        {
            // --- ConstraintLayout ---
            id = R.id.cl_container;
            ConstraintLayout clContainer = rootView.findViewById(R.id.cl_container);
            if (clContainer == null) {
                break missingId;
            }

            // --- ImageView ---
            id = R.id.iv_adjust;
            ImageView ivAdjust = rootView.findViewById(R.id.iv_adjust);
            if (ivAdjust == null) {
                break missingId;
            }

            id = R.id.iv_cover;
            ImageView ivCover = rootView.findViewById(R.id.iv_cover);
            if (ivCover == null) {
                break missingId;
            }

            id = R.id.ivDefault;
            ImageView ivDefault = rootView.findViewById(R.id.ivDefault);
            if (ivDefault == null) {
                break missingId;
            }

            id = R.id.iv_none;
            ImageView ivNone = rootView.findViewById(R.id.iv_none);
            if (ivNone == null) {
                break missingId;
            }

            id = R.id.iv_pro;
            ImageView ivPro = rootView.findViewById(R.id.iv_pro);
            if (ivPro == null) {
                break missingId;
            }

            // --- RoundConstraintLayout ---
            id = R.id.rootView;
            // The id rootView belongs to a descendant stored as roundRoot, separate from the
            // rootView field. If the item root itself had this id, findViewById would return the
            // root, and the root would have to be a RoundConstraintLayout.
            RoundConstraintLayout roundRoot = rootView.findViewById(R.id.rootView);
            if (roundRoot == null) {
                break missingId;
            }

            // --- TextView ---
            id = R.id.tv_bot_color;
            TextView tvBotColor = rootView.findViewById(R.id.tv_bot_color);
            if (tvBotColor == null) {
                break missingId;
            }

            id = R.id.tv_name;
            TextView tvName = rootView.findViewById(R.id.tv_name);
            if (tvName == null) {
                break missingId;
            }

            // --- View ---
            id = R.id.view_mask;
            // viewMask is typed as plain View, so any view class under view_mask satisfies this
            // lookup.
            View viewMask = rootView.findViewById(R.id.view_mask);
            if (viewMask == null) {
                break missingId;
            }

            // The cast to ConstraintLayout runs only after every child is found; a root of another
            // type throws ClassCastException here.
            return new CartoonItemBinding((ConstraintLayout) rootView, clContainer, 
                 ivAdjust, ivCover, ivDefault, ivNone, ivPro, roundRoot, 
                 tvBotColor, tvName, viewMask
            );
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
