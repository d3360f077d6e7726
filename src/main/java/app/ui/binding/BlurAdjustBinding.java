/*
 * Binds a blur adjustment panel: a list of blur effects, three seek bars for brush, feather and
 * intensity with a label for each, a strength row, and an overlay view. bind resolves every
 * required child of the given root by id and passes them to the constructor. It stops at the first
 * absent one with an exception that names its id. The root itself fills two fields, so callers can
 * reach it under either name.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;

public final class BlurAdjustBinding {
    /**
     * Same object as rootContainer; bind passes the root into both slots.
     */
    @NonNull
    public final FrameLayout rootFrame;

    @NonNull
    public final ConstraintLayout clAdjustContainer;

    @NonNull
    public final FrameLayout rootContainer;

    @NonNull
    public final LinearLayout llBlurEffectContainer;

    @NonNull
    public final LinearLayout llBlurStrength;

    @NonNull
    public final RecyclerView rvBlurList;

    @NonNull
    public final AdjustBubbleSeekBar sbBlurBrush;

    @NonNull
    public final AdjustBubbleSeekBar sbBlurFeathered;

    @NonNull
    public final AdjustBubbleSeekBar sbBlurIntensity;

    @NonNull
    public final TextView tvBlurBrush;

    @NonNull
    public final TextView tvBlurFeather;

    @NonNull
    public final TextView tvBlurIntensity;

    @NonNull
    public final View viewShelter;

    public BlurAdjustBinding(@NonNull FrameLayout rootFrame,
            @NonNull ConstraintLayout clAdjustContainer, @NonNull FrameLayout rootContainer,
            @NonNull LinearLayout llBlurEffectContainer, @NonNull LinearLayout llBlurStrength,
            @NonNull RecyclerView rvBlurList, @NonNull AdjustBubbleSeekBar sbBlurBrush,
            @NonNull AdjustBubbleSeekBar sbBlurFeathered,
            @NonNull AdjustBubbleSeekBar sbBlurIntensity, @NonNull TextView tvBlurBrush,
            @NonNull TextView tvBlurFeather, @NonNull TextView tvBlurIntensity,
            @NonNull View viewShelter) {
        this.rootFrame = rootFrame;
        this.clAdjustContainer = clAdjustContainer;
        this.rootContainer = rootContainer;
        this.llBlurEffectContainer = llBlurEffectContainer;
        this.llBlurStrength = llBlurStrength;
        this.rvBlurList = rvBlurList;
        this.sbBlurBrush = sbBlurBrush;
        this.sbBlurFeathered = sbBlurFeathered;
        this.sbBlurIntensity = sbBlurIntensity;
        this.tvBlurBrush = tvBlurBrush;
        this.tvBlurFeather = tvBlurFeather;
        this.tvBlurIntensity = tvBlurIntensity;
        this.viewShelter = viewShelter;
    }

    /**
     * Checks cl_adjust_container first, then casts the root, then looks up the rest in order. The
     * id variable always holds the most recent lookup, so a break reports exactly the view that
     * came back null. For example, a missing sbBlurFeathered leaves id at R.id.sbBlurFeathered,
     * and the intensity views after it are not searched.
     */
    @NonNull
    public static BlurAdjustBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.cl_adjust_container;
            ConstraintLayout clAdjustContainer = rootView.findViewById(id);
            if (clAdjustContainer == null) {
                break missingId;
            }

            // Because this cast comes after the first lookup, a missing cl_adjust_container is
            // reported with the missing-view message. Only after that lookup succeeds does a root
            // that is not a FrameLayout fail, with ClassCastException.
            FrameLayout rootContainer = (FrameLayout) rootView;

            id = R.id.ll_blur_effect_container;
            // Kept in a local named llBlurContainer but passed into the llBlurEffectContainer slot
            // of the constructor.
            LinearLayout llBlurContainer = rootView.findViewById(id);
            if (llBlurContainer == null) {
                break missingId;
            }

            id = R.id.ll_blur_strength;
            LinearLayout llBlurStrength = rootView.findViewById(id);
            if (llBlurStrength == null) {
                break missingId;
            }

            id = R.id.rv_blur_list;
            // The assignment casts the found view to the variable's type. A view with this id of
            // another class therefore throws ClassCastException instead of breaking out.
            RecyclerView rvBlurList = rootView.findViewById(id);
            if (rvBlurList == null) {
                break missingId;
            }

            id = R.id.sbBlurBrush;
            AdjustBubbleSeekBar sbBlurBrush = rootView.findViewById(id);
            if (sbBlurBrush == null) {
                break missingId;
            }

            id = R.id.sbBlurFeathered;
            AdjustBubbleSeekBar sbBlurFeathered = rootView.findViewById(id);
            if (sbBlurFeathered == null) {
                break missingId;
            }

            id = R.id.sbBlurIntensity;
            AdjustBubbleSeekBar sbBlurIntensity = rootView.findViewById(id);
            if (sbBlurIntensity == null) {
                break missingId;
            }

            id = R.id.tvBlurBrush;
            TextView tvBlurBrush = rootView.findViewById(id);
            if (tvBlurBrush == null) {
                break missingId;
            }

            id = R.id.tvBlurFeather;
            TextView tvBlurFeather = rootView.findViewById(id);
            if (tvBlurFeather == null) {
                break missingId;
            }

            id = R.id.tvBlurIntensity;
            TextView tvBlurIntensity = rootView.findViewById(id);
            if (tvBlurIntensity == null) {
                break missingId;
            }

            id = R.id.view_shelter;
            // Typed as a plain View, so a view of any class with this id satisfies the lookup.
            View viewShelter = rootView.findViewById(id);
            if (viewShelter == null) {
                break missingId;
            }

            // The argument order must match the constructor's parameters. Three
            // AdjustBubbleSeekBar and three TextView arguments sit next to each other, so swapping
            // two of them would still compile while binding the wrong control.
            return new BlurAdjustBinding((FrameLayout) rootView, clAdjustContainer, rootContainer,
                    llBlurContainer, llBlurStrength, rvBlurList, sbBlurBrush, sbBlurFeathered,
                    sbBlurIntensity, tvBlurBrush, tvBlurFeather, tvBlurIntensity, viewShelter);
        }
        // Reached only through a break, with id naming the first view that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
