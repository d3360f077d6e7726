package app.ui.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

/**
 * Views of the camera style panel: the effect list, its groups and the none button. bind throws when one of them is missing.
 */
public final class StyleBindingLayout {
    public final ConstraintLayout rootView;
    public final View btnNone;
    public final ImageView ivNone;
    public final SmartRecyclerView rvEffect;
    public final SmartRecyclerView rvGroup;

    public StyleBindingLayout(ConstraintLayout rootView, View btnNone, ImageView ivNone, SmartRecyclerView rvEffect, SmartRecyclerView rvGroup) {
        this.rootView = rootView;
        this.btnNone = btnNone;
        this.ivNone = ivNone;
        this.rvEffect = rvEffect;
        this.rvGroup = rvGroup;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static StyleBindingLayout bind(View rootView) {
        int id;
        missingId: {
            id = R.id.btn_none;
            View btnNone = rootView.findViewById(id);
            if (btnNone == null) {
                break missingId;
            }
            id = R.id.iv_none;
            ImageView ivNone = rootView.findViewById(id);
            if (ivNone == null) {
                break missingId;
            }
            id = R.id.rv_effect;
            SmartRecyclerView rvEffect = rootView.findViewById(id);
            if (rvEffect == null) {
                break missingId;
            }
            id = R.id.rv_group;
            SmartRecyclerView rvGroup = rootView.findViewById(id);
            if (rvGroup == null) {
                break missingId;
            }
            return new StyleBindingLayout((ConstraintLayout) rootView, btnNone, ivNone, rvEffect, rvGroup);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
