/*
 * Binds a shrink panel whose root is a ConstraintLayout. The panel holds one SmartRecyclerView and
 * one AdjustBubbleSeekBar. contentLayout is the root itself rather than a looked-up child. The
 * caller inflates the layout and passes its root to bind. bind returns the binding or throws
 * naming the first missing id.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public final class ShrinkPanelBinding {
    @NonNull
    public final ConstraintLayout root;

    @NonNull
    public final ConstraintLayout contentLayout;

    @NonNull
    public final SmartRecyclerView shrinkMenuList;

    @NonNull
    public final AdjustBubbleSeekBar shrinkSeekBar;

    public ShrinkPanelBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout contentLayout, @NonNull SmartRecyclerView shrinkMenuList,
            @NonNull AdjustBubbleSeekBar shrinkSeekBar) {
        this.root = rootView;
        this.contentLayout = contentLayout;
        this.shrinkMenuList = shrinkMenuList;
        this.shrinkSeekBar = shrinkSeekBar;
    }

    @NonNull
    public static ShrinkPanelBinding bind(@NonNull View rootView) {
        // This cast runs before either lookup. A root of another type fails with
        // ClassCastException before rv_shrink_menus is even checked.
        ConstraintLayout clContent = (ConstraintLayout) rootView;

        // Breaks out with the id of the first missing view.
        int id;
        missingId: {
            id = R.id.rv_shrink_menus;
            SmartRecyclerView rvShrinkMenus = rootView.findViewById(id);
            if (rvShrinkMenus == null) {
                break missingId;
            }

            id = R.id.sb_shrink;
            AdjustBubbleSeekBar sbShrink = rootView.findViewById(id);
            if (sbShrink == null) {
                break missingId;
            }

            // clContent and the cast of rootView are the same view, so root and contentLayout
            // refer to one object.
            return new ShrinkPanelBinding((ConstraintLayout) rootView, clContent, rvShrinkMenus,
                    sbShrink);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
