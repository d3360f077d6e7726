/*
 * Holds direct references to the views of a layout whose root is a ConstraintLayout, so callers
 * can reach them without repeated lookups. The static bind method takes an already inflated root
 * view, looks up each required child by id in a fixed order, and passes the results to the
 * constructor. It stops at the first child that is absent and throws with that id's resource name.
 * When built through bind, the root fills two fields, rootView and clAdjustMenus, and both refer
 * to the same object.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public final class AdjustMenuBinding {
  public final ConstraintLayout rootView;

  public final ConstraintLayout clAdjustMenus;

  public final FrameLayout flRecordsEmpty;

  public final SmartRecyclerView rvAdjustMenus;

  public final AdjustBubbleSeekBar sbBidirectionalTone;

  public final AdjustBubbleSeekBar sbUnidirectionalTone;

  public final TextView tvAdjustRecordsEmpty;

  public final TextView tvRecordsTip;

  public final ViewPager vpMenus;

  /**
   * Stores the given references as they are, without null checks; only bind verifies that each
   * view exists.
   */
  public AdjustMenuBinding(ConstraintLayout rootView, ConstraintLayout clAdjustMenus,
      FrameLayout flRecordsEmpty, SmartRecyclerView rvAdjustMenus,
      AdjustBubbleSeekBar sbBidirectionalTone, AdjustBubbleSeekBar sbUnidirectionalTone,
      TextView tvAdjustRecordsEmpty, TextView tvRecordsTip, ViewPager vpMenus) {
    this.rootView = rootView;
    this.clAdjustMenus = clAdjustMenus;
    this.flRecordsEmpty = flRecordsEmpty;
    this.rvAdjustMenus = rvAdjustMenus;
    this.sbBidirectionalTone = sbBidirectionalTone;
    this.sbUnidirectionalTone = sbUnidirectionalTone;
    this.tvAdjustRecordsEmpty = tvAdjustRecordsEmpty;
    this.tvRecordsTip = tvRecordsTip;
    this.vpMenus = vpMenus;
  }

  public static AdjustMenuBinding bind(View rootView) {
    // The cast runs before any lookup, so a root that is not a ConstraintLayout fails with
    // ClassCastException before any child id is checked.
    ConstraintLayout clAdjustMenus = (ConstraintLayout) rootView;

    // Each step writes id before its lookup, so after a break the variable still names the view
    // that was missing; with several absent, only the first in this order is reported.
    int id;
    missingId: {
      id = R.id.flRecordsEmpty;
      FrameLayout flRecordsEmpty = rootView.findViewById(id);
      if (flRecordsEmpty == null) {
        break missingId;
      }

      id = R.id.rv_adjust_menus;
      SmartRecyclerView rvAdjustMenus = rootView.findViewById(id);
      if (rvAdjustMenus == null) {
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

      id = R.id.tv_adjust_records_empty;
      TextView tvAdjustRecordsEmpty = rootView.findViewById(id);
      if (tvAdjustRecordsEmpty == null) {
        break missingId;
      }

      id = R.id.tvRecordsTip;
      TextView tvRecordsTip = rootView.findViewById(id);
      if (tvRecordsTip == null) {
        break missingId;
      }

      id = R.id.vpMenus;
      ViewPager vpMenus = rootView.findViewById(id);
      if (vpMenus == null) {
        break missingId;
      }

      return new AdjustMenuBinding((ConstraintLayout) rootView, clAdjustMenus, flRecordsEmpty, rvAdjustMenus, sbBidirectionalTone, sbUnidirectionalTone, tvAdjustRecordsEmpty, tvRecordsTip, vpMenus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
