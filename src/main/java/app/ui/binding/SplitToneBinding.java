/*
 * Binds a split-tone layout's list and seek bar to fields, looking up both by ID and failing with
 * a NullPointerException that names the first one missing.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.hsl.HSLColorSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public final class SplitToneBinding {
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final SmartRecyclerView splitToneList;

    @NonNull
    public final HSLColorSeekBar splitToneSeekBar;

    public SplitToneBinding(@NonNull ConstraintLayout rootView,
            @NonNull SmartRecyclerView splitToneList, @NonNull HSLColorSeekBar splitToneSeekBar) {
        this.rootView = rootView;
        this.splitToneList = splitToneList;
        this.splitToneSeekBar = splitToneSeekBar;
    }

    /**
     * Looks up rvSplitTone, then sbSplitTone; both view classes come from other packages and are
     * cast at assignment.
     */
    @NonNull
    public static SplitToneBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.rvSplitTone;
            SmartRecyclerView splitToneList = rootView.findViewById(id);
            if (splitToneList == null) {
                break missingId;
            }

            id = R.id.sbSplitTone;
            HSLColorSeekBar splitToneSeekBar = rootView.findViewById(id);
            if (splitToneSeekBar == null) {
                break missingId;
            }

            // The root is cast last, so a missing child ID is reported before a wrong root type
            // could throw ClassCastException.
            return new SplitToneBinding((ConstraintLayout) rootView, splitToneList, splitToneSeekBar);
        }
        // id still holds the lookup that failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
