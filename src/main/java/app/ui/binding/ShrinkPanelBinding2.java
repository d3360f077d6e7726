/*
 * Binds a panel made of a menu list, a seek bar area and three seek bars. bind resolves each
 * required child of the given root by id, passes them to the constructor, and throws at the first
 * one that is absent. The root fills both rootView and panelView, so the two fields refer to one
 * view.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public final class ShrinkPanelBinding2 {
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final ConstraintLayout clSeekbarArea;

    /**
     * Same object as rootView; bind casts the root and passes it into both slots.
     */
    @NonNull
    public final ConstraintLayout panelView;

    @NonNull
    public final SmartRecyclerView rvShrinkMenus;

    @NonNull
    public final AdjustBubbleSeekBar sbNeckLeftright;

    @NonNull
    public final AdjustBubbleSeekBar sbNeckUpdown;

    @NonNull
    public final AdjustBubbleSeekBar sbShrink;

    public ShrinkPanelBinding2(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout clSeekbarArea, @NonNull ConstraintLayout panelView,
            @NonNull SmartRecyclerView rvShrinkMenus, @NonNull AdjustBubbleSeekBar sbNeckLeftright,
            @NonNull AdjustBubbleSeekBar sbNeckUpdown, @NonNull AdjustBubbleSeekBar sbShrink) {
        this.rootView = rootView;
        this.clSeekbarArea = clSeekbarArea;
        this.panelView = panelView;
        this.rvShrinkMenus = rvShrinkMenus;
        this.sbNeckLeftright = sbNeckLeftright;
        this.sbNeckUpdown = sbNeckUpdown;
        this.sbShrink = sbShrink;
    }

    /**
     * Looks up clSeekbarArea first, casts the root, then searches the remaining ids in order. The
     * id variable always holds the latest lookup, so a break reports the exact view that was null.
     * For example, a missing sb_neck_updown is named in the message, and sb_shrink is not
     * searched.
     */
    @NonNull
    public static ShrinkPanelBinding2 bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.clSeekbarArea;
            ConstraintLayout clSeekbarArea = rootView.findViewById(id);
            if (clSeekbarArea == null) {
                break missingId;
            }

            // Because this cast follows the first lookup, a missing clSeekbarArea is reported with
            // the missing-view message before a non-ConstraintLayout root can throw
            // ClassCastException.
            ConstraintLayout panelView = (ConstraintLayout) rootView;

            id = R.id.rv_shrink_menus;
            SmartRecyclerView rvShrinkMenus = rootView.findViewById(id);
            if (rvShrinkMenus == null) {
                break missingId;
            }

            id = R.id.sb_neck_leftright;
            AdjustBubbleSeekBar sbNeckLeftright = rootView.findViewById(id);
            if (sbNeckLeftright == null) {
                break missingId;
            }

            id = R.id.sb_neck_updown;
            AdjustBubbleSeekBar sbNeckUpdown = rootView.findViewById(id);
            if (sbNeckUpdown == null) {
                break missingId;
            }

            id = R.id.sb_shrink;
            AdjustBubbleSeekBar sbShrink = rootView.findViewById(id);
            if (sbShrink == null) {
                break missingId;
            }

            // The three seek bars share a type, so their argument order here must match the
            // constructor, or each field gets the wrong bar while still compiling.
            return new ShrinkPanelBinding2((ConstraintLayout) rootView, clSeekbarArea, panelView,
                    rvShrinkMenus, sbNeckLeftright, sbNeckUpdown, sbShrink);
        }
        // Reached only through a break, naming the first missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
