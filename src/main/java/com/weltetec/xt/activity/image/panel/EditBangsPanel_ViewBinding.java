/*
 * Binds six views of the bangs panel from the source view: the bangs list and its tab list, the
 * multi-face image, the panel's ConstraintLayout, and a slit seek bar with its tip text. unbind
 * nulls the same six fields and can run only once.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditBangsPanel_ViewBinding implements Unbinder {
  private EditBangsPanel target;

  public EditBangsPanel_ViewBinding(EditBangsPanel target, View source) {
    this.target = target;

    // The quoted strings only name the field in the error raised when a view is missing;
    // assignment goes directly to the panel's fields.
    target.mRvBangs = Utils.findRequiredViewAsType(source, R.id.rv_bangs, "field 'mRvBangs'", SmartRecyclerView.class);
    target.tabRv = Utils.findRequiredViewAsType(source, R.id.rv_bangs_tab, "field 'tabRv'", RecyclerView.class);
    target.multiFaceIv = Utils.findRequiredViewAsType(source, R.id.iv_multi_face, "field 'multiFaceIv'", ImageView.class);
    target.mLlBangsPanel = Utils.findRequiredViewAsType(source, R.id.cl_bangs_panel, "field 'mLlBangsPanel'", ConstraintLayout.class);
    target.mSbSlit = Utils.findRequiredViewAsType(source, R.id.sb_slit, "field 'mSbSlit'", AdjustSeekBar.class);
    target.mTvSlit = Utils.findRequiredViewAsType(source, R.id.tv_slit_tip, "field 'mTvSlit'", TextView.class);
  }

  @Override
  public void unbind() {
    EditBangsPanel target = this.target;
    // After the first unbind target is null, so a repeat call throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRvBangs = null;
    target.tabRv = null;
    target.multiFaceIv = null;
    target.mLlBangsPanel = null;
    target.mSbSlit = null;
    target.mTvSlit = null;
  }
}
