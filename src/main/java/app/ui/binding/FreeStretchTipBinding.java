/*
 * Wraps a menu list, a seek bar and a tip text inside a ConstraintLayout root, with the same ids
 * and field layout as FreeStretchBinding but under its own type. All three children are required,
 * and the root also fills clFreeStretchEdit.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public final class FreeStretchTipBinding {
  public final ConstraintLayout rootView;

  public final ConstraintLayout clFreeStretchEdit;

  public final SmartRecyclerView rvFreeStretchMenus;

  public final AdjustBubbleSeekBar sbFreeStretch;

  public final TextView tvFreeStretchProtectTip;

  /**
   * No validation happens here; passing null leaves that field null, since only bind checks
   * presence.
   */
  public FreeStretchTipBinding(ConstraintLayout rootView, ConstraintLayout clFreeStretchEdit,
      SmartRecyclerView rvFreeStretchMenus, AdjustBubbleSeekBar sbFreeStretch,
      TextView tvFreeStretchProtectTip) {
    this.rootView = rootView;
    this.clFreeStretchEdit = clFreeStretchEdit;
    this.rvFreeStretchMenus = rvFreeStretchMenus;
    this.sbFreeStretch = sbFreeStretch;
    this.tvFreeStretchProtectTip = tvFreeStretchProtectTip;
  }

  public static FreeStretchTipBinding bind(View rootView) {
    ConstraintLayout clFreeStretchEdit = (ConstraintLayout) rootView;

    // The labeled block acts as a single exit. Any null lookup breaks to the code that resolves id
    // into a resource name and throws, so the constructor runs only with all three views non-null.
    int id;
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

      return new FreeStretchTipBinding((ConstraintLayout) rootView, clFreeStretchEdit, rvFreeStretchMenus, sbFreeStretch, tvFreeStretchProtectTip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
