package app.ui.binding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;
import com.weltetec.xt.view.AdjustBubbleSeekBar;

/**
 * Views of a menu panel with one strength bar. bind throws when one of them is missing.
 */
public final class PanelViewBinding {
    public final ConstraintLayout rootView;
    public final SmartRecyclerView menuList;
    public final AdjustBubbleSeekBar seekBar;

    public PanelViewBinding(ConstraintLayout rootView, SmartRecyclerView menuList, AdjustBubbleSeekBar seekBar) {
        this.rootView = rootView;
        this.menuList = menuList;
        this.seekBar = seekBar;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static PanelViewBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.menu_list;
            SmartRecyclerView menuList = rootView.findViewById(id);
            if (menuList == null) {
                break missingId;
            }
            id = R.id.sb_grain;
            AdjustBubbleSeekBar seekBar = rootView.findViewById(id);
            if (seekBar == null) {
                break missingId;
            }
            return new PanelViewBinding((ConstraintLayout) rootView, menuList, seekBar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
