/*
 * Binds FaqActivity's RecyclerView field and attaches debouncing listeners to the email text and
 * back button that call clickEmail and clickBack. unbind clears the field and detaches both
 * listeners, and it works only once.
 */
package com.weltetec.xt.activity;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class FaqActivity_ViewBinding implements Unbinder {
  private FaqActivity target;

  private View emailView;

  private View backView;

  public FaqActivity_ViewBinding(final FaqActivity target, View source) {
    this.target = target;

    View view;
    // The RecyclerView is only assigned; it gets no click listener.
    target.qaRv = Utils.findRequiredViewAsType(source, R.id.rv_qa, "field 'qaRv'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.tv_email_address, "method 'clickEmail'");
    emailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickEmail();
      }
    });
    // The back button id comes from com.weltetec.moledetect.R rather than the app's R class.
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
    FaqActivity target = this.target;
    // A second unbind throws, because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.qaRv = null;

    // Detaching the listeners stops taps from reaching the unbound activity.
    emailView.setOnClickListener(null);
    emailView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
