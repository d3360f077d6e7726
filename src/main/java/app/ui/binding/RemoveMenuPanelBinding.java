/*
 * Binds a removal menu panel whose root is a RelativeLayout. The panel holds a LinearLayout, a
 * SmartRecyclerView, an AdjustBubbleSeekBar and a title TextView. contentLayout is not a looked-up
 * child: bind passes the root itself, so root and contentLayout refer to the same view. The caller
 * inflates the layout first. bind returns a populated binding or throws naming the first missing
 * id.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public final class RemoveMenuPanelBinding {
    @NonNull
    public final RelativeLayout root;

    /**
     * The same object as root when built by bind.
     */
    @NonNull
    public final RelativeLayout contentLayout;

    @NonNull
    public final LinearLayout removeLayout;

    @NonNull
    public final SmartRecyclerView menuList;

    @NonNull
    public final AdjustBubbleSeekBar seekBar;

    @NonNull
    public final TextView titleText;

    public RemoveMenuPanelBinding(@NonNull RelativeLayout rootView,
            @NonNull RelativeLayout contentLayout, @NonNull LinearLayout removeLayout,
            @NonNull SmartRecyclerView menuList, @NonNull AdjustBubbleSeekBar seekBar,
            @NonNull TextView titleText) {
        this.root = rootView;
        this.contentLayout = contentLayout;
        this.removeLayout = removeLayout;
        this.menuList = menuList;
        this.seekBar = seekBar;
        this.titleText = titleText;
    }

    @NonNull
    public static RemoveMenuPanelBinding bind(@NonNull View rootView) {
        // This cast runs before any lookup. A root that is not a RelativeLayout throws
        // ClassCastException before any missing child could be reported.
        RelativeLayout rlContent = (RelativeLayout) rootView;

        // Breaks out with the id of the first missing view.
        int id;
        missingId: {
            id = R.id.ll_remove;
            LinearLayout llRemove = rootView.findViewById(id);
            if (llRemove == null) {
                break missingId;
            }

            id = R.id.rv_remove_menus;
            SmartRecyclerView rvRemoveMenus = rootView.findViewById(id);
            if (rvRemoveMenus == null) {
                break missingId;
            }

            id = R.id.sb_remove_function;
            AdjustBubbleSeekBar sbRemoveFunction = rootView.findViewById(id);
            if (sbRemoveFunction == null) {
                break missingId;
            }

            id = R.id.tv_remove_function;
            TextView tvRemoveFunction = rootView.findViewById(id);
            if (tvRemoveFunction == null) {
                break missingId;
            }

            // rlContent and the repeated cast of rootView refer to the same view, so the root and
            // contentLayout fields point to one object.
            return new RemoveMenuPanelBinding((RelativeLayout) rootView, rlContent, llRemove,
                    rvRemoveMenus, sbRemoveFunction, tvRemoveFunction);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
