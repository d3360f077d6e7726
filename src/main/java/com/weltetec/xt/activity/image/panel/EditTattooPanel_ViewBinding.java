/*
 * Wires an EditTattooPanel to its inflated views. The constructor finds each id under source,
 * casts the view to the field's type and assigns it, then hooks a click on the iv_tattoo_none view
 * to the panel's callSelectNone. unbind reverses this by nulling every field, detaching that click
 * listener and dropping the target, and it may run only once per binding.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditTattooPanel_ViewBinding implements Unbinder {
  private EditTattooPanel target;

  /**
   * Holds the view that got the click listener. It is kept apart from target.noneIv because unbind
   * nulls that field before it detaches the listener.
   */
  private View noneClickView;

  public EditTattooPanel_ViewBinding(final EditTattooPanel target, View source) {
    this.target = target;

    target.mClTattooPanel = Utils.findRequiredViewAsType(source, R.id.cl_tattoo_panel, "field 'mClTattooPanel'", ConstraintLayout.class);
    target.mSbBrighten = Utils.findRequiredViewAsType(source, R.id.sb_tattoo_brighten, "field 'mSbBrighten'", AdjustBubbleSeekBar.class);
    target.mSbEditBlend = Utils.findRequiredViewAsType(source, R.id.sb_tattoo_edit_blend, "field 'mSbEditBlend'", AdjustBubbleSeekBar.class);
    target.mSbEraser = Utils.findRequiredViewAsType(source, R.id.sb_tattoo_eraser, "field 'mSbEraser'", AdjustBubbleSeekBar.class);
    target.mSbBlur = Utils.findRequiredViewAsType(source, R.id.sb_tattoo_blur, "field 'mSbBlur'", AdjustBubbleSeekBar.class);
    target.mSbRotateY = Utils.findRequiredViewAsType(source, R.id.sb_tattoo_rotateY, "field 'mSbRotateY'", AdjustBubbleSeekBar.class);
    target.mSbRotateX = Utils.findRequiredViewAsType(source, R.id.sb_tattoo_rotateX, "field 'mSbRotateX'", AdjustBubbleSeekBar.class);
    target.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_tattoo_sticker, "field 'menusRv'", SmartRecyclerView.class);
    target.tabRv = Utils.findRequiredViewAsType(source, R.id.rv_tattoo_tab, "field 'tabRv'", SmartRecyclerView.class);
    target.mRvEditMenus = Utils.findRequiredViewAsType(source, R.id.rv_tattoo_edit_menus, "field 'mRvEditMenus'", RecyclerView.class);
    target.mClSticker = Utils.findRequiredViewAsType(source, R.id.cl_tattoo_sticker, "field 'mClSticker'", ConstraintLayout.class);
    target.mLlEdit = Utils.findRequiredViewAsType(source, R.id.ll_tattoo_edit, "field 'mLlEdit'", ConstraintLayout.class);
    target.mLlReshape = Utils.findRequiredViewAsType(source, R.id.ll_tattoo_reshape, "field 'mLlReshape'", LinearLayout.class);
    target.mLlErase = Utils.findRequiredViewAsType(source, R.id.ll_tattoo_erase, "field 'mLlErase'", LinearLayout.class);
    target.mLlRotate = Utils.findRequiredViewAsType(source, R.id.ll_tattoo_rotate, "field 'mLlRotate'", LinearLayout.class);
    target.mIvErase = Utils.findRequiredViewAsType(source, R.id.iv_tattoo_eraser, "field 'mIvErase'", ImageView.class);
    View view;
    // One plain lookup serves both the field and the click method, so the error text names both;
    // castView then checks the ImageView type separately.
    view = Utils.findRequiredView(source, R.id.iv_tattoo_none, "field 'noneIv' and method 'callSelectNone'");
    target.noneIv = Utils.castView(view, R.id.iv_tattoo_none, "field 'noneIv'", ImageView.class);
    noneClickView = view;
    // DebouncingOnClickListener drops clicks that arrive before click handling is re-enabled on
    // the main thread, so a rapid double tap runs callSelectNone once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // target is final so this anonymous listener can call back into the panel, which means the
        // listener keeps the panel reachable until unbind removes it.
        target.callSelectNone();
      }
    });
  }

  @Override
  public void unbind() {
    EditTattooPanel target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared first, so a second unbind fails at the check above before touching any
    // field.
    this.target = null;

    target.mClTattooPanel = null;
    target.mSbBrighten = null;
    target.mSbEditBlend = null;
    target.mSbEraser = null;
    target.mSbBlur = null;
    target.mSbRotateY = null;
    target.mSbRotateX = null;
    target.menusRv = null;
    target.tabRv = null;
    target.mRvEditMenus = null;
    target.mClSticker = null;
    target.mLlEdit = null;
    target.mLlReshape = null;
    target.mLlErase = null;
    target.mLlRotate = null;
    target.mIvErase = null;
    target.noneIv = null;

    // Removing the listener ends the view's reference to the panel, which it held through the
    // target captured by the listener.
    noneClickView.setOnClickListener(null);
    noneClickView = null;
  }
}
