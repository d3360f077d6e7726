/*
 * Binds a tone adjustment panel whose root is a ConstraintLayout. The panel holds a menu list, a
 * two-way and a one-way AdjustBubbleSeekBar, and a text view for the no-points state.
 * contentLayout is the root itself. The caller inflates the layout first and passes the root to
 * bind. bind returns a binding with all fields set or throws naming the first child id it cannot
 * find.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public final class ToneSeekBarPanelBinding {
    @NonNull
    public final ConstraintLayout root;

    @NonNull
    public final ConstraintLayout contentLayout;

    @NonNull
    public final SmartRecyclerView menuList;

    @NonNull
    public final AdjustBubbleSeekBar biDirectionalSeekBar;

    @NonNull
    public final AdjustBubbleSeekBar uniDirectionalSeekBar;

    @NonNull
    public final TextView noPointsText;

    public ToneSeekBarPanelBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout contentLayout, @NonNull SmartRecyclerView menuList,
            @NonNull AdjustBubbleSeekBar biDirectionalSeekBar,
            @NonNull AdjustBubbleSeekBar uniDirectionalSeekBar, @NonNull TextView noPointsText) {
        this.root = rootView;
        this.contentLayout = contentLayout;
        this.menuList = menuList;
        this.biDirectionalSeekBar = biDirectionalSeekBar;
        this.uniDirectionalSeekBar = uniDirectionalSeekBar;
        this.noPointsText = noPointsText;
    }

    @NonNull
    public static ToneSeekBarPanelBinding bind(@NonNull View rootView) {
        // This cast runs before any lookup. A root that is not a ConstraintLayout throws
        // ClassCastException before a missing child could be reported.
        ConstraintLayout clContent = (ConstraintLayout) rootView;

        // Breaks out with the id of the first missing view.
        int id;
        // Lookups go menu list, two-way bar, one-way bar, then text. If both seek bars are
        // missing, only sb_bidirectional_tone is named.
        missingId: {
            id = R.id.rv_menus;
            SmartRecyclerView rvMenus = rootView.findViewById(id);
            if (rvMenus == null) {
                break missingId;
            }

            id = R.id.sb_bidirectional_tone;
            AdjustBubbleSeekBar sbBidirectionalTone = rootView.findViewById(id);
            if (sbBidirectionalTone == null) {
                break missingId;
            }

            id = R.id.sb_unidirectional_tone;
            AdjustBubbleSeekBar sbUnidirectionalTone = rootView.findViewById(id);
            if (sbUnidirectionalTone == null) {
                break missingId;
            }

            id = R.id.tv_selective_no_points;
            TextView tvSelectiveNoPoints = rootView.findViewById(id);
            if (tvSelectiveNoPoints == null) {
                break missingId;
            }

            // clContent is the root, so the root and contentLayout fields hold the same view.
            return new ToneSeekBarPanelBinding((ConstraintLayout) rootView, clContent, rvMenus,
                    sbBidirectionalTone, sbUnidirectionalTone, tvSelectiveNoPoints);
        }
        // id still holds the last id tried, which is the one whose lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
