/*
 * Binds TutorialActivity's view fields to views looked up by id in the given root. It sends clicks
 * on four views to the search, clear, back and cancel handlers. The back and cancel views are
 * looked up only for their clicks and have no field in the activity. The search and clear views
 * serve as both field and click source. unbind nulls each field, removes the four listeners and
 * can run only once; a second call throws IllegalStateException.
 */
package com.weltetec.xt.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.CelebsListView;

public class TutorialActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind and used as the marker that the bindings are gone.
   */
  private TutorialActivity target;

  private View viewBack;

  private View viewSearch;

  private View viewClear;

  private View viewCancel;

  public TutorialActivity_ViewBinding(final TutorialActivity target, View source) {
    this.target = target;

    // rv_search is bound to tabRv; field names are kept as they are, since the error message
    // quotes them.
    target.mRvTutorial = Utils.findRequiredViewAsType(source, R.id.rv_tutorial, "field 'mRvTutorial'", RecyclerView.class);
    target.tabRv = Utils.findRequiredViewAsType(source, R.id.rv_search, "field 'tabRv'", RecyclerView.class);
    View view;
    // Two ids differ only in style, clSearch and cl_search; they bind to different fields, and
    // only clSearch is clickable.
    view = Utils.findRequiredView(source, R.id.clSearch, "field 'clSearch' and method 'clickSearch'");
    target.clSearch = Utils.castView(view, R.id.clSearch, "field 'clSearch'", ConstraintLayout.class);
    viewSearch = view;
    // The debouncing listener drops further clicks posted in the same frame.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSearch();
      }
    });
    target.mClSearch = Utils.findRequiredViewAsType(source, R.id.cl_search, "field 'mClSearch'", ConstraintLayout.class);
    target.mClSearchTag = Utils.findRequiredViewAsType(source, R.id.cl_search_tab, "field 'mClSearchTag'", ConstraintLayout.class);
    target.mSvTag = Utils.findRequiredViewAsType(source, R.id.sv_tag, "field 'mSvTag'", ScrollView.class);
    target.mClTag = Utils.findRequiredViewAsType(source, R.id.cl_tag, "field 'mClTag'", ConstraintLayout.class);
    target.celebsListView = Utils.findRequiredViewAsType(source, R.id.celebListView, "field 'celebsListView'", CelebsListView.class);
    target.mTvTip = Utils.findRequiredViewAsType(source, R.id.tv_tip, "field 'mTvTip'", TextView.class);
    target.mEtSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'mEtSearch'", EditText.class);
    // The clear view is found once and then cast, because it is both a field and a click source.
    view = Utils.findRequiredView(source, R.id.iv_clear, "field 'mIvClear' and method 'clickClear'");
    target.mIvClear = Utils.castView(view, R.id.iv_clear, "field 'mIvClear'", ImageView.class);
    viewClear = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickClear();
      }
    });
    target.clEmptyArea = Utils.findRequiredViewAsType(source, R.id.clEmptyArea, "field 'clEmptyArea'", ConstraintLayout.class);
    // Back and cancel use ids from a different R class, and they are kept here only so unbind can
    // clear their listeners.
    view = Utils.findRequiredView(source, com.weltetec.moledetect.R.id.iv_back, "method 'clickBack'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBack();
      }
    });
    view = Utils.findRequiredView(source, com.weltetec.moledetect.R.id.tv_cancel, "method 'clickCancel'");
    viewCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickCancel();
      }
    });
  }

  @Override
  public void unbind() {
    TutorialActivity target = this.target;
    // Reading target into a local first lets the field be cleared before the views are released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRvTutorial = null;
    target.tabRv = null;
    target.clSearch = null;
    target.mClSearch = null;
    target.mClSearchTag = null;
    target.mSvTag = null;
    target.mClTag = null;
    target.celebsListView = null;
    target.mTvTip = null;
    target.mEtSearch = null;
    target.mIvClear = null;
    target.clEmptyArea = null;

    // Each saved view loses its listener and is then dropped, so no view keeps a reference to the
    // activity through a handler.
    viewSearch.setOnClickListener(null);
    viewSearch = null;
    viewClear.setOnClickListener(null);
    viewClear = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
    viewCancel.setOnClickListener(null);
    viewCancel = null;
  }
}
