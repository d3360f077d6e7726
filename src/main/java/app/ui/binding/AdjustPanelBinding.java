/*
 * Looks up four required child views by id under a root view and holds them, with the root cast to
 * ConstraintLayout, in public final fields. The static bind method is the only code here that
 * checks the views exist; the constructor stores whatever it is given, nulls included. Lookups run
 * in a fixed order, and the first one that returns null ends the search and raises an exception
 * naming that id.
 */
package app.ui.binding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public final class AdjustPanelBinding {
    public final ConstraintLayout root;
    public final SmartRecyclerView adjustTabList;
    public final SmartRecyclerView faceMagicList;
    public final RecyclerView faceMagicTabList;
    public final AdjustBubbleSeekBar adjustSeekBar;
    public AdjustPanelBinding(ConstraintLayout root, SmartRecyclerView adjustTabList,
                               SmartRecyclerView faceMagicList, RecyclerView faceMagicTabList,
                               AdjustBubbleSeekBar adjustSeekBar) {
        this.root = root;
        this.adjustTabList = adjustTabList;
        this.faceMagicList = faceMagicList;
        this.faceMagicTabList = faceMagicTabList;
        this.adjustSeekBar = adjustSeekBar;
    }
    /**
     * Each step stores its id in id before the lookup, so falling out of the labeled block keeps
     * the id that failed. For example, with rv_face_magic absent, id still holds
     * R.id.rv_face_magic when the message is built, and the later ids are never tried.
     */
    public static AdjustPanelBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.rvAdjustTab;
            SmartRecyclerView adjustTabList = ((SmartRecyclerView) rootView.findViewById(R.id.rvAdjustTab));
            if (adjustTabList != null) {
                id = R.id.rv_face_magic;
                SmartRecyclerView faceMagicList = ((SmartRecyclerView) rootView.findViewById(R.id.rv_face_magic));
                if (faceMagicList != null) {
                    id = R.id.rv_face_magic_tab;
                    RecyclerView faceMagicTabList = ((RecyclerView) rootView.findViewById(R.id.rv_face_magic_tab));
                    if (faceMagicTabList != null) {
                        id = R.id.seekBar;
                        AdjustBubbleSeekBar adjustSeekBar = ((AdjustBubbleSeekBar) rootView.findViewById(R.id.seekBar));
                        if (adjustSeekBar != null) {
                            return new AdjustPanelBinding((ConstraintLayout) rootView, adjustTabList,
                                    faceMagicList, faceMagicTabList, adjustSeekBar);
                        }
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
