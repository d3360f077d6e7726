/*
 * Binds CacheActivity's views and click handlers. The constructor finds each required view in
 * source, casts and assigns it to the activity's fields, and attaches debouncing listeners that
 * call the activity's click methods. unbind clears those fields and detaches the listeners. The
 * clickable views are kept in fields so that unbind can reach them.
 */
package com.weltetec.xt.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class CacheActivity_ViewBinding implements Unbinder {
  private CacheActivity target;

  private View cleanHistoryView;

  private View cleanResourceView;

  private View backView;

  public CacheActivity_ViewBinding(final CacheActivity target, View source) {
    this.target = target;

    View view;
    // If the id is missing, findRequiredView throws, and the message names the field and method
    // that needed it.
    view = Utils.findRequiredView(source, R.id.ll_clean_history, "field 'cleanHistoryLl' and method 'clickCleanHistory'");
    // The same view object serves as both the bound field and the click target.
    target.cleanHistoryLl = Utils.castView(view, R.id.ll_clean_history, "field 'cleanHistoryLl'", LinearLayout.class);
    cleanHistoryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickCleanHistory();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_clean_resource, "field 'cleanResourceLl' and method 'clickCleanResource'");
    target.cleanResourceLl = Utils.castView(view, R.id.ll_clean_resource, "field 'cleanResourceLl'", LinearLayout.class);
    cleanResourceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickCleanResource();
      }
    });
    // These two text views are only assigned to fields; they get no listener.
    target.historySizeTv = Utils.findRequiredViewAsType(source, R.id.tv_history_size, "field 'historySizeTv'", TextView.class);
    target.resourceSizeTv = Utils.findRequiredViewAsType(source, R.id.tv_resource_size, "field 'resourceSizeTv'", TextView.class);
    // The back button id comes from com.weltetec.moledetect.R, not the app's own R class.
    view = Utils.findRequiredView(source, com.weltetec.moledetect.R.id.iv_back, "method 'clickBack'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBack();
      }
    });
  }

  @Override
  public void unbind() {
    CacheActivity target = this.target;
    // unbind works once; a second call throws, because target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cleanHistoryLl = null;
    target.cleanResourceLl = null;
    target.historySizeTv = null;
    target.resourceSizeTv = null;

    // Detaching listeners stops the views from calling back into the unbound activity.
    cleanHistoryView.setOnClickListener(null);
    cleanHistoryView = null;
    cleanResourceView.setOnClickListener(null);
    cleanResourceView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
