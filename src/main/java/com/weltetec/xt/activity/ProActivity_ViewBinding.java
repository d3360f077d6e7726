/*
 * Connects ProActivity to its inflated layout. The constructor looks up each required view under
 * source, stores typed references in the activity's fields, and attaches debounced click listeners
 * that forward to the activity's click methods. Views that carry a listener are also kept in this
 * object's own fields, so that unbind can later detach each listener and drop each reference. The
 * constructor must run after the layout exists and before the activity touches its view fields.
 * Unbind may run only once.
 */
package com.weltetec.xt.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;
import com.makeramen.roundedimageview.RoundedImageView;

public class ProActivity_ViewBinding implements Unbinder {
    /**
     * Holds the activity until unbind runs. A null value marks the bindings as already cleared.
     */
    private ProActivity target;
    /**
     * These views own a click listener and are kept only so that unbind can clear it. The
     * constructor assigns every one of them or throws, so unbind dereferences them without null
     * checks.
     */
    private View subMonthlyView;
    private View confirmBottomView;
    private View subYearlyView;
    private View purOneTimeView;
    private View backView;
    private View back2View;
    private View confirmView;

    /**
     * Utils.findRequiredView and its typed variants throw IllegalStateException, naming the field
     * or method from the description string, when an id is missing or the view has the wrong
     * class. A layout that drops one of these ids therefore fails here at bind time instead of
     * leaving a null field.
     */
    public ProActivity_ViewBinding(final ProActivity target, View source) {
        this.target = target;
        target.scrollView = Utils.findRequiredViewAsType(source, R.id.view_scroller, "field 'scrollView'", NestedScrollView.class);
        target.imagesRv = Utils.findRequiredViewAsType(source, R.id.rv_images, "field 'imagesRv'", SmartRecyclerView.class);
        target.bannerRIv = Utils.findRequiredViewAsType(source, R.id.riv_banner, "field 'bannerRIv'", RoundedImageView.class);
        target.sellingCl = Utils.findRequiredViewAsType(source, R.id.cl_selling, "field 'sellingCl'", ConstraintLayout.class);
        // Views that need both a field and a listener are looked up untyped first, so the same
        // View object is kept for unbind. castView then checks its class before it reaches the
        // activity field.
        subMonthlyView = Utils.findRequiredView(source, R.id.rl_sub_monthly, "field 'subMonthlyRl' and method 'clickMonthly'");
        target.subMonthlyRl = Utils.castView(subMonthlyView, R.id.rl_sub_monthly, "field 'subMonthlyRl'", RelativeLayout.class);
        // DebouncingOnClickListener shares one enabled flag across all its instances and turns it
        // back on during the next main-thread pass. Two quick taps, even on different bound views,
        // therefore reach the activity only once.
        subMonthlyView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickMonthly();
            }
        });
        subYearlyView = Utils.findRequiredView(source, R.id.rl_sub_yearly, "field 'subYearlyRl' and method 'clickYearly'");
        target.subYearlyRl = Utils.castView(subYearlyView, R.id.rl_sub_yearly, "field 'subYearlyRl'", RelativeLayout.class);
        subYearlyView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickYearly();
            }
        });
        purOneTimeView = Utils.findRequiredView(source, R.id.rl_pur_onetime, "field 'purOneTimeRl' and method 'clickOneTime'");
        target.purOneTimeRl = Utils.castView(purOneTimeView, R.id.rl_pur_onetime, "field 'purOneTimeRl'", RelativeLayout.class);
        purOneTimeView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickOneTime();
            }
        });
        confirmView = Utils.findRequiredView(source, R.id.tv_confirm, "field 'confirmTv' and method 'clickConfirm'");
        target.confirmTv = Utils.castView(confirmView, R.id.tv_confirm, "field 'confirmTv'", TextView.class);
        confirmView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickConfirm();
            }
        });
        target.saleTv = Utils.findRequiredViewAsType(source, R.id.tv_pro_sale, "field 'saleTv'", TextView.class);
        // The back button id comes from com.weltetec.moledetect.R, not the app's own R. The layout
        // behind source must contain a view with that package's iv_back id.
        backView = Utils.findRequiredView(source, com.weltetec.moledetect.R.id.iv_back, "field 'backIv' and method 'clickBack'");
        target.backIv = Utils.castView(backView, com.weltetec.moledetect.R.id.iv_back, "field 'backIv'", ImageView.class);
        backView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickBack();
            }
        });
        // A second back view routes to the same clickBack method. The two listeners are still
        // removed separately in unbind.
        back2View = Utils.findRequiredView(source, R.id.iv_back2, "field 'back2Iv' and method 'clickBack'");
        target.back2Iv = Utils.castView(back2View, R.id.iv_back2, "field 'back2Iv'", ImageView.class);
        back2View.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickBack();
            }
        });
        target.tipsRl = Utils.findRequiredViewAsType(source, R.id.rl_tips, "field 'tipsRl'", RelativeLayout.class);
        target.tipsRv = Utils.findRequiredViewAsType(source, R.id.rv_tips, "field 'tipsRv'", SmartRecyclerView.class);
        target.confirmBottomRl = Utils.findRequiredViewAsType(source, R.id.rl_confirm_bottom, "field 'confirmBottomRl'", RelativeLayout.class);
        target.posterRl = Utils.findRequiredViewAsType(source, R.id.rl_poster, "field 'posterRl'", RelativeLayout.class);
        // bottomView stays a plain View, so no cast check is made and a view of any class with
        // this id binds.
        target.bottomView = Utils.findRequiredView(source, R.id.bottom_view, "field 'bottomView'");
        target.bottomSaleTv = Utils.findRequiredViewAsType(source, R.id.tv_pro_sale_bottom, "field 'bottomSaleTv'", TextView.class);
        target.selling1Tv = Utils.findRequiredViewAsType(source, R.id.tv_selling_1, "field 'selling1Tv'", TextView.class);
        target.selling2Tv = Utils.findRequiredViewAsType(source, R.id.tv_selling_2, "field 'selling2Tv'", TextView.class);
        target.selling3Tv = Utils.findRequiredViewAsType(source, R.id.tv_selling_3, "field 'selling3Tv'", TextView.class);
        // tv_confirm_bottom is bound only for its click and has no activity field, which is why
        // the description names just the method.
        View view = Utils.findRequiredView(source, R.id.tv_confirm_bottom, "method 'clickConfirmBottom'");
        this.confirmBottomView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickConfirmBottom();
            }
        });
    }

    /**
     * Clears every activity field set in the constructor, then removes each listener and drops the
     * held views. A second call finds target null and throws.
     */
    @Override
    public void unbind() {
        // The target is copied to a local so the activity fields can still be nulled after
        // this.target is cleared on the next line.
        ProActivity target = this.target;
        if (target != null) {
            this.target = null;
            target.scrollView = null;
            target.imagesRv = null;
            target.bannerRIv = null;
            target.sellingCl = null;
            target.subMonthlyRl = null;
            target.subYearlyRl = null;
            target.purOneTimeRl = null;
            target.confirmTv = null;
            target.saleTv = null;
            target.backIv = null;
            target.back2Iv = null;
            target.tipsRl = null;
            target.tipsRv = null;
            target.confirmBottomRl = null;
            target.posterRl = null;
            target.bottomView = null;
            target.bottomSaleTv = null;
            target.selling1Tv = null;
            target.selling2Tv = null;
            target.selling3Tv = null;
            // Setting each listener to null breaks the link from the views to the anonymous
            // listeners, which capture the activity.
            this.subMonthlyView.setOnClickListener(null);
            this.subMonthlyView = null;
            this.subYearlyView.setOnClickListener(null);
            this.subYearlyView = null;
            this.purOneTimeView.setOnClickListener(null);
            this.purOneTimeView = null;
            this.confirmView.setOnClickListener(null);
            this.confirmView = null;
            this.backView.setOnClickListener(null);
            this.backView = null;
            this.back2View.setOnClickListener(null);
            this.back2View = null;
            this.confirmBottomView.setOnClickListener(null);
            this.confirmBottomView = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
