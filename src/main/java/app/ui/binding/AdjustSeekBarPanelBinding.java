/*
 * Wraps an already inflated panel whose root is a ConstraintLayout and which holds one
 * SmartRecyclerView and two AdjustBubbleSeekBar views. The references are kept in final public
 * fields, so callers read them directly instead of calling findViewById again. The class offers no
 * inflate method, so the caller inflates the layout and passes its root to bind. bind either
 * returns a binding with all four references set or throws.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public final class AdjustSeekBarPanelBinding {
    @NonNull
    public final ConstraintLayout root;

    @NonNull
    public final SmartRecyclerView bodyList;

    @NonNull
    public final AdjustBubbleSeekBar biDirectionalSeekBar;

    @NonNull
    public final AdjustBubbleSeekBar oneDirectionalSeekBar;

    public AdjustSeekBarPanelBinding(@NonNull ConstraintLayout rootView,
            @NonNull SmartRecyclerView bodyList, @NonNull AdjustBubbleSeekBar biDirectionalSeekBar,
            @NonNull AdjustBubbleSeekBar oneDirectionalSeekBar) {
        this.root = rootView;
        this.bodyList = bodyList;
        this.biDirectionalSeekBar = biDirectionalSeekBar;
        this.oneDirectionalSeekBar = oneDirectionalSeekBar;
    }

    /**
     * Looks up rvBody, sbAdjustBiDir and sbAdjustOneDir in that order. The root is cast to
     * ConstraintLayout only after all three are found, so a missing child is reported before a
     * wrong root type can surface as ClassCastException.
     */
    @NonNull
    public static AdjustSeekBarPanelBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing view.
        int id;
        missingId: {
            id = R.id.rvBody;
            SmartRecyclerView rvBody = rootView.findViewById(id);
            if (rvBody == null) {
                break missingId;
            }

            id = R.id.sbAdjustBiDir;
            AdjustBubbleSeekBar sbAdjustBiDir = rootView.findViewById(id);
            if (sbAdjustBiDir == null) {
                break missingId;
            }

            id = R.id.sbAdjustOneDir;
            AdjustBubbleSeekBar sbAdjustOneDir = rootView.findViewById(id);
            if (sbAdjustOneDir == null) {
                break missingId;
            }

            return new AdjustSeekBarPanelBinding((ConstraintLayout) rootView, rvBody, sbAdjustBiDir,
                    sbAdjustOneDir);
        }
        // getResourceName turns the numeric id into its "package:type/name" form, so the message
        // names the view that was missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
