/*
 * Binds a ConstraintLayout root and its three required children: a menu list, a seek bar and a tip
 * text. bind fails fast on the first missing child, and the root fills both rootView and
 * clFreeStretchEdit.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public final class FreeStretchBinding {
  public final ConstraintLayout rootView;

  public final ConstraintLayout clFreeStretchEdit;

  public final SmartRecyclerView rvFreeStretchMenus;

  public final AdjustBubbleSeekBar sbFreeStretch;

  public final TextView tvFreeStretchProtectTip;

  public FreeStretchBinding(ConstraintLayout rootView, ConstraintLayout clFreeStretchEdit,
      SmartRecyclerView rvFreeStretchMenus, AdjustBubbleSeekBar sbFreeStretch,
      TextView tvFreeStretchProtectTip) {
    this.rootView = rootView;
    this.clFreeStretchEdit = clFreeStretchEdit;
    this.rvFreeStretchMenus = rvFreeStretchMenus;
    this.sbFreeStretch = sbFreeStretch;
    this.tvFreeStretchProtectTip = tvFreeStretchProtectTip;
  }

  public static FreeStretchBinding bind(View rootView) {
    // Casting first means a root of another type throws ClassCastException before any child id is
    // checked.
    ConstraintLayout clFreeStretchEdit = (ConstraintLayout) rootView;

    int id;
    // Lookups run menus, seek bar, tip, and id is updated before each, so a break leaves the
    // missing one in it; with the seek bar absent, for example, the tip is never looked up and the
    // error names sb_free_stretch.
    missingId: {
      id = R.id.rv_free_stretch_menus;
      SmartRecyclerView rvFreeStretchMenus = rootView.findViewById(id);
      if (rvFreeStretchMenus == null) {
        break missingId;
      }

      id = R.id.sb_free_stretch;
      AdjustBubbleSeekBar sbFreeStretch = rootView.findViewById(id);
      if (sbFreeStretch == null) {
        break missingId;
      }

      id = R.id.tv_free_stretch_protect_tip;
      TextView tvFreeStretchProtectTip = rootView.findViewById(id);
      if (tvFreeStretchProtectTip == null) {
        break missingId;
      }

      return new FreeStretchBinding((ConstraintLayout) rootView, clFreeStretchEdit, rvFreeStretchMenus, sbFreeStretch, tvFreeStretchProtectTip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
