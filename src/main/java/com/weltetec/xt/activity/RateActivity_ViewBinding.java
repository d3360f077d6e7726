/*
 * Wires RateActivity's five clickable views to its click methods. The constructor finds each
 * required view under source, keeps it in a field and attaches a debounced listener that calls the
 * matching method. No activity fields are set, so unbind only clears the target and then detaches
 * and drops each listener. A second call to unbind throws because target is already null.
 */
package com.weltetec.xt.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class RateActivity_ViewBinding implements Unbinder {
    private RateActivity target;
    private View subMonthlyView;
    private View subYearlyView;
    private View subOnetimeView;
    private View rateView;
    private View backView;

    public RateActivity_ViewBinding(final RateActivity target, View source) {
        this.target = target;
        View view = Utils.findRequiredView(source, R.id.tv_sub_monthly, "method 'clickSubMonthly'");
        this.subMonthlyView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickSubMonthly();
            }
        });
        // The yearly option listens on the ll_sub_yearly container, while monthly and one-time
        // listen on their text views. Those are the same tv_sub_monthly and tv_sub_onetime views
        // whose text RateActivity styles.
        View view2 = Utils.findRequiredView(source, R.id.ll_sub_yearly, "method 'clickSubYearly'");
        this.subYearlyView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickSubYearly();
            }
        });
        View view3 = Utils.findRequiredView(source, R.id.tv_sub_onetime, "method 'clickSubOnetime'");
        this.subOnetimeView = view3;
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickSubOnetime();
            }
        });
        View view4 = Utils.findRequiredView(source, R.id.tv_rate_btn, "method 'clickRate'");
        this.rateView = view4;
        view4.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickRate();
            }
        });
        // As with ProActivity's back button, this id comes from com.weltetec.moledetect.R, so the
        // layout must hold a view with that id or binding throws.
        View view5 = Utils.findRequiredView(source, com.weltetec.moledetect.R.id.iv_back, "method 'clickBack'");
        this.backView = view5;
        view5.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickBack();
            }
        });
    }

    @Override
    public void unbind() {
        if (this.target != null) {
            this.target = null;
            this.subMonthlyView.setOnClickListener(null);
            this.subMonthlyView = null;
            this.subYearlyView.setOnClickListener(null);
            this.subYearlyView = null;
            this.subOnetimeView.setOnClickListener(null);
            this.subOnetimeView = null;
            this.rateView.setOnClickListener(null);
            this.rateView = null;
            this.backView.setOnClickListener(null);
            this.backView = null;
        } else {
            throw new IllegalStateException("Bindings already cleared.");
        }
    }
}
