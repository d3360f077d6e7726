/*
 * Binds an already inflated layout whose root is a ConstraintLayout, holding its recycler view and
 * bubble seek bar as public final fields. bind resolves rvPlump, then sbPlump, and constructs the
 * binding only if both are present. Otherwise it throws a NullPointerException carrying the absent
 * id's resource name.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public final class PlumpPanelBinding {
    public final ConstraintLayout rootView;

    /**
     * Taken from the rvPlump id. plumpSeekBar below comes from the sbPlump id.
     */
    public final SmartRecyclerView plumpRecyclerView;

    public final AdjustBubbleSeekBar plumpSeekBar;

    public PlumpPanelBinding(@NonNull ConstraintLayout rootView,
                             @NonNull SmartRecyclerView plumpRecyclerView,
                             @NonNull AdjustBubbleSeekBar plumpSeekBar) {
        this.rootView = rootView;
        this.plumpRecyclerView = plumpRecyclerView;
        this.plumpSeekBar = plumpSeekBar;
    }

    @NonNull
    public static PlumpPanelBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.rvPlump;
            SmartRecyclerView rvPlump = rootView.findViewById(id);
            if (rvPlump == null) {
                break missingId;
            }

            // Reached only when rvPlump was found, so a missing rvPlump is reported even if
            // sbPlump is also absent.
            id = R.id.sbPlump;
            AdjustBubbleSeekBar sbPlump = rootView.findViewById(id);
            if (sbPlump == null) {
                break missingId;
            }

            return new PlumpPanelBinding((ConstraintLayout) rootView, rvPlump, sbPlump);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
