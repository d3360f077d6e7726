/*
 * Binds the smooth-body panel layout: its root must be a ConstraintLayout, which also serves as
 * the container, and three children are found by id, a list, a seek bar and a parameter label.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public final class SmoothBodyBinding2 {
    public final ConstraintLayout rootView;

    public final ConstraintLayout container;

    public final SmartRecyclerView smoothList;

    public final AdjustBubbleSeekBar smoothSeekBar;

    public final TextView paramText;

    public SmoothBodyBinding2(ConstraintLayout rootView, ConstraintLayout container,
        SmartRecyclerView smoothList, AdjustBubbleSeekBar smoothSeekBar, TextView paramText) {
        this.rootView = rootView;
        this.container = container;
        this.smoothList = smoothList;
        this.smoothSeekBar = smoothSeekBar;
        this.paramText = paramText;
    }

    public static SmoothBodyBinding2 bind(View rootView) {
        int id;
        // The lookups run in order, and each break leaves id on the first view that was not found,
        // which is then named in the thrown exception.
        missingId: {
            ConstraintLayout container = (ConstraintLayout) rootView;

            id = R.id.rv_smooth_body;
            SmartRecyclerView smoothList = rootView.findViewById(id);
            if (smoothList == null) {
                break missingId;
            }

            id = R.id.sb_smooth_body;
            AdjustBubbleSeekBar smoothSeekBar = rootView.findViewById(id);
            if (smoothSeekBar == null) {
                break missingId;
            }

            id = R.id.tvParam;
            TextView paramText = rootView.findViewById(id);
            if (paramText == null) {
                break missingId;
            }

            return new SmoothBodyBinding2((ConstraintLayout) rootView, container, smoothList, smoothSeekBar, paramText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
