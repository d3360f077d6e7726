/*
 * Holds typed references to a body panel's views: a list and a seek bar under a ConstraintLayout
 * root. The static bind looks up each child by ID under a given root and returns a filled holder,
 * or throws for the first view it cannot find.
 */
package app.ui.binding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public final class BodyMagicPanelBinding {
    public final ConstraintLayout rootView;

    public final SmartRecyclerView bodyMagicList;

    public final AdjustBubbleSeekBar bodyMagicSeekBar;

    public BodyMagicPanelBinding(ConstraintLayout rootView,
            SmartRecyclerView bodyMagicList,
            AdjustBubbleSeekBar bodyMagicSeekBar) {
        this.rootView = rootView;
        this.bodyMagicList = bodyMagicList;
        this.bodyMagicSeekBar = bodyMagicSeekBar;
    }

    /**
     * Sets id before each lookup, so a null result breaks out with id naming that view. For
     * example, if only sb_body_magic is absent, the message ends in id/sb_body_magic. The root is
     * cast to ConstraintLayout only after both views are found.
     */
    public static BodyMagicPanelBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.body_magic_rv;
            SmartRecyclerView bodyMagicList = rootView.findViewById(R.id.body_magic_rv);
            if (bodyMagicList != null) {
                id = R.id.sb_body_magic;
                AdjustBubbleSeekBar bodyMagicSeekBar = rootView.findViewById(R.id.sb_body_magic);
                if (bodyMagicSeekBar != null) {
                    return new BodyMagicPanelBinding((ConstraintLayout) rootView, bodyMagicList,
                            bodyMagicSeekBar);
                }
            }
            break missingId;
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
