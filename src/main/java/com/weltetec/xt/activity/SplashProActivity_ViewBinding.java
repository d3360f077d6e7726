/*
 * Binds SplashProActivity's view fields to views looked up by id in the given root, and sends
 * clicks on the trial switch, confirm and back views to its handlers. The required-view helpers
 * fail at once when an id is missing or the view has the wrong type; the quoted text names the
 * field and method for that error. The three clickable views are also kept here, so unbind can
 * remove their listeners after nulling the activity's fields. unbind works once; a second call
 * throws IllegalStateException.
 */
package com.weltetec.xt.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.ProBannerView;

public class SplashProActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind and used as the marker that the bindings are gone.
   */
  private SplashProActivity target;

  private View viewBack;

  private View viewTrialSwitch;

  private View viewConfirm;

  public SplashProActivity_ViewBinding(final SplashProActivity target, View source) {
    this.target = target;

    target.proPriceTipTv = Utils.findRequiredViewAsType(source, R.id.tv_pro_price_tip, "field 'proPriceTipTv'", TextView.class);
    target.freeTrialBgIv = Utils.findRequiredViewAsType(source, R.id.iv_free_trail_bg, "field 'freeTrialBgIv'", ImageView.class);
    View view;
    // The view is looked up once and then cast, because the same view is both a bound field and a
    // click source.
    view = Utils.findRequiredView(source, R.id.iv_free_trial_switch, "field 'freeTrialSwitchIv' and method 'clickTrialSwitch'");
    target.freeTrialSwitchIv = Utils.castView(view, R.id.iv_free_trial_switch, "field 'freeTrialSwitchIv'", ImageView.class);
    viewTrialSwitch = view;
    // The debouncing listener drops further clicks posted in the same frame, on top of the
    // throttles inside the handlers.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickTrialSwitch();
      }
    });
    target.freeTrialStatusTv = Utils.findRequiredViewAsType(source, R.id.tv_pro_free_status, "field 'freeTrialStatusTv'", TextView.class);
    target.blingProIv = Utils.findRequiredViewAsType(source, R.id.iv_pro_bling, "field 'blingProIv'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.tv_confirm, "field 'confirmTv' and method 'clickConfirm'");
    target.confirmTv = Utils.castView(view, R.id.tv_confirm, "field 'confirmTv'", TextView.class);
    viewConfirm = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickConfirm();
      }
    });
    // The back view's id comes from a different R class than the other ids.
    view = Utils.findRequiredView(source, com.weltetec.moledetect.R.id.iv_back, "field 'backIv' and method 'clickBack'");
    target.backIv = Utils.castView(view, com.weltetec.moledetect.R.id.iv_back, "field 'backIv'", ImageView.class);
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBack();
      }
    });
    target.videoBannerView = Utils.findRequiredViewAsType(source, R.id.view_video_banner, "field 'videoBannerView'", ProBannerView.class);
    target.payTextCl = Utils.findRequiredViewAsType(source, R.id.cl_pay_text, "field 'payTextCl'", ConstraintLayout.class);
  }

  @Override
  public void unbind() {
    SplashProActivity target = this.target;
    // Reading target into a local first lets the field be cleared before the views are released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.proPriceTipTv = null;
    target.freeTrialBgIv = null;
    target.freeTrialSwitchIv = null;
    target.freeTrialStatusTv = null;
    target.blingProIv = null;
    target.confirmTv = null;
    target.backIv = null;
    target.videoBannerView = null;
    target.payTextCl = null;

    // Listeners are removed through the saved views, since the activity's fields are already null
    // at this point.
    viewTrialSwitch.setOnClickListener(null);
    viewTrialSwitch = null;
    viewConfirm.setOnClickListener(null);
    viewConfirm = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
