/*
 * Binds a ConstraintLayout-rooted effect adjustment layout to typed fields. bind looks up each
 * required child by ID, stops at the first one that is absent and throws with its resource name,
 * and otherwise passes every found view to the constructor. The root is stored twice, in rootView
 * and rootContainer, so both fields refer to the same object.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public final class EffectAdjustBinding {
    public final View adjustEmptyView;
    public final ConstraintLayout clEffectAdjust;
    public final ConstraintLayout rootView;
    public final ConstraintLayout rootContainer;
    public final ImageView ivEffectNone;
    public final LinearLayout llAdjustContainer;
    public final SmartRecyclerView rvEffect;
    public final SmartRecyclerView rvEffectGroups;
    public final TextView tvEffectNonadjustable;

    /**
     * Parameter order differs from the field declaration order. bind passes the root first and
     * again as the fourth argument, which is how rootContainer ends up equal to rootView.
     */
    public EffectAdjustBinding(ConstraintLayout constraintLayout, View view, ConstraintLayout constraintLayout2, ConstraintLayout constraintLayout3, ImageView imageView, LinearLayout linearLayout, SmartRecyclerView smartRecyclerView, SmartRecyclerView smartRecyclerView2, TextView textView) {
        this.rootView = constraintLayout;
        this.adjustEmptyView = view;
        this.clEffectAdjust = constraintLayout2;
        this.rootContainer = constraintLayout3;
        this.ivEffectNone = imageView;
        this.llAdjustContainer = linearLayout;
        this.rvEffect = smartRecyclerView;
        this.rvEffectGroups = smartRecyclerView2;
        this.tvEffectNonadjustable = textView;
    }

    public static EffectAdjustBinding bind(View view) {
        int i;
        // adjust_empty_view is fetched as a plain View, so a view of any type carrying that ID
        // satisfies the check.
        View findViewById = view.findViewById(R.id.adjust_empty_view);
        if (findViewById != null) {
            ConstraintLayout constraintLayout = (ConstraintLayout) view.findViewById(R.id.cl_effect_adjust);
            if (constraintLayout != null) {
                // The root is cast here, after two lookups have succeeded, so a root that is not a
                // ConstraintLayout fails with ClassCastException only once adjust_empty_view and
                // cl_effect_adjust exist.
                ConstraintLayout constraintLayout2 = (ConstraintLayout) view;
                ImageView imageView = (ImageView) view.findViewById(R.id.iv_effect_none);
                if (imageView != null) {
                    LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.ll_adjust_container);
                    if (linearLayout != null) {
                        SmartRecyclerView smartRecyclerView = (SmartRecyclerView) view.findViewById(R.id.rv_effect);
                        if (smartRecyclerView != null) {
                            SmartRecyclerView smartRecyclerView2 = (SmartRecyclerView) view.findViewById(R.id.rv_effect_groups);
                            if (smartRecyclerView2 != null) {
                                TextView textView = (TextView) view.findViewById(R.id.tv_effect_nonadjustable);
                                if (textView != null) {
                                    // The first argument casts view again instead of reusing
                                    // constraintLayout2; both give the same reference.
                                    return new EffectAdjustBinding((ConstraintLayout) view, findViewById, constraintLayout, constraintLayout2, imageView, linearLayout, smartRecyclerView, smartRecyclerView2, textView);
                                }
                                i = R.id.tv_effect_nonadjustable;
                            } else {
                                i = R.id.rv_effect_groups;
                            }
                        } else {
                            i = R.id.rv_effect;
                        }
                    } else {
                        i = R.id.ll_adjust_container;
                    }
                } else {
                    i = R.id.iv_effect_none;
                }
            } else {
                i = R.id.cl_effect_adjust;
            }
        } else {
            i = R.id.adjust_empty_view;
        }
        // For example, if rv_effect is absent, the four earlier lookups have passed, i becomes
        // R.id.rv_effect, and the message names that ID.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
