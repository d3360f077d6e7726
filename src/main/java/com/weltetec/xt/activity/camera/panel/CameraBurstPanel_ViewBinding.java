/*
 * Connects CameraBurstPanel to its inflated layout. Bound fields are looked up by id and cast, and
 * ten clickable views get listeners that forward to the panel's four click handlers. Each
 * clickable view is kept in a field so unbind can remove its listener. unbind also nulls every
 * bound field on the panel and may run only once.
 */
package com.weltetec.xt.activity.camera.panel;

import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class CameraBurstPanel_ViewBinding implements Unbinder {
    /**
     * unbind sets this to null; null means the binding has already been released.
     */
    private CameraBurstPanel target;
    /**
     * These ten fields hold the clickable views so that unbind can detach their listeners.
     */
    private View burstNumberView;
    private View burstIntervalView;
    private View numberMenuView;
    private View numberTextView;
    private View numberBackView;
    private View numberTitleView;
    private View intervalMenuView;
    private View intervalTextView;
    private View intervalBackView;
    private View intervalTitleView;

    /**
     * target is final because the anonymous listeners below capture it.
     */
    public CameraBurstPanel_ViewBinding(final CameraBurstPanel target, View view) {
        this.target = target;

        // The info-page count text is both a field and a click target. It is found once as a View,
        // cast for the field, and given a listener that opens the number page.
        View burstNumberView = Utils.findRequiredView(view, R.id.tv_burst_info_number, "field 'burstNumberTv' and method 'onClickNumberMenuBtn'");
        target.burstNumberTv = Utils.castView(burstNumberView, R.id.tv_burst_info_number, "field 'burstNumberTv'", TextView.class);
        this.burstNumberView = burstNumberView;
        // doClick forwards to the panel's handler, which applies its own ClickThrottle check as
        // well.
        burstNumberView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickNumberMenuBtn();
            }
        });
        // The same pattern as the count text: the interval text is stored in a field and, when
        // clicked, opens the interval page.
        View burstIntervalView = Utils.findRequiredView(view, R.id.tv_burst_info_interval, "field 'burstIntervalTv' and method 'onClickIntervalMenuBtn'");
        target.burstIntervalTv = Utils.castView(burstIntervalView, R.id.tv_burst_info_interval, "field 'burstIntervalTv'", TextView.class);
        this.burstIntervalView = burstIntervalView;
        burstIntervalView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickIntervalMenuBtn();
            }
        });
        // The layouts, grids and arrow are fields only, with no listeners, so unbind just nulls
        // them.
        target.burstInfoLayout = Utils.findRequiredViewAsType(view, R.id.cl_burst_info_layout, "field 'burstInfoLayout'", ConstraintLayout.class);
        target.burstNumberLayout = Utils.findRequiredViewAsType(view, R.id.cl_burst_number_layout, "field 'burstNumberLayout'", ConstraintLayout.class);
        target.burstIntervalLayout = Utils.findRequiredViewAsType(view, R.id.cl_burst_interval_layout, "field 'burstIntervalLayout'", ConstraintLayout.class);
        target.numbersGl = Utils.findRequiredViewAsType(view, R.id.gl_burst_number_grid, "field 'numbersGl'", GridLayout.class);
        target.intervalsGl = Utils.findRequiredViewAsType(view, R.id.gl_burst_interval_grid, "field 'intervalsGl'", GridLayout.class);
        target.panelArrowIv = Utils.findRequiredViewAsType(view, R.id.iv_burst_panel_arrow, "field 'panelArrowIv'", ImageView.class);
        // Three views open the number page: the info count text, this menu view and its label
        // text.
        View numberMenuView = Utils.findRequiredView(view, R.id.tv_burst_number, "method 'onClickNumberMenuBtn'");
        this.numberMenuView = numberMenuView;
        numberMenuView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickNumberMenuBtn();
            }
        });
        View numberTextView = Utils.findRequiredView(view, R.id.tv_burst_number_text, "method 'onClickNumberMenuBtn'");
        this.numberTextView = numberTextView;
        numberTextView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickNumberMenuBtn();
            }
        });
        // The back view and the page title both return to the info page.
        View numberBackView = Utils.findRequiredView(view, R.id.cl_burst_number_back, "method 'onClickNumberBackBtn'");
        this.numberBackView = numberBackView;
        numberBackView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickNumberBackBtn();
            }
        });
        View numberTitleView = Utils.findRequiredView(view, R.id.tv_burst_number_title, "method 'onClickNumberBackBtn'");
        this.numberTitleView = numberTitleView;
        numberTitleView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickNumberBackBtn();
            }
        });
        // Three views open the interval page: the info interval text, this menu view and its label
        // text.
        View intervalMenuView = Utils.findRequiredView(view, R.id.tv_burst_interval, "method 'onClickIntervalMenuBtn'");
        this.intervalMenuView = intervalMenuView;
        intervalMenuView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickIntervalMenuBtn();
            }
        });
        View intervalTextView = Utils.findRequiredView(view, R.id.tv_burst_interval_text, "method 'onClickIntervalMenuBtn'");
        this.intervalTextView = intervalTextView;
        intervalTextView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickIntervalMenuBtn();
            }
        });
        // The back view and the page title both return from the interval page.
        View intervalBackView = Utils.findRequiredView(view, R.id.cl_burst_interval_back, "method 'onClickIntervalBackBtn'");
        this.intervalBackView = intervalBackView;
        intervalBackView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickIntervalBackBtn();
            }
        });
        View intervalTitleView = Utils.findRequiredView(view, R.id.tv_burst_interval_title, "method 'onClickIntervalBackBtn'");
        this.intervalTitleView = intervalTitleView;
        intervalTitleView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickIntervalBackBtn();
            }
        });
    }

    @Override
    public void unbind() {
        CameraBurstPanel target = this.target;
        // A second unbind throws here instead of doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.burstNumberTv = null;
        target.burstIntervalTv = null;
        target.burstInfoLayout = null;
        target.burstNumberLayout = null;
        target.burstIntervalLayout = null;
        target.numbersGl = null;
        target.intervalsGl = null;
        target.panelArrowIv = null;

        // Removing the listeners drops the anonymous classes that hold the panel, so the views no
        // longer reference it after unbind.
        this.burstNumberView.setOnClickListener(null);
        this.burstNumberView = null;
        this.burstIntervalView.setOnClickListener(null);
        this.burstIntervalView = null;
        this.numberMenuView.setOnClickListener(null);
        this.numberMenuView = null;
        this.numberTextView.setOnClickListener(null);
        this.numberTextView = null;
        this.numberBackView.setOnClickListener(null);
        this.numberBackView = null;
        this.numberTitleView.setOnClickListener(null);
        this.numberTitleView = null;
        this.intervalMenuView.setOnClickListener(null);
        this.intervalMenuView = null;
        this.intervalTextView.setOnClickListener(null);
        this.intervalTextView = null;
        this.intervalBackView.setOnClickListener(null);
        this.intervalBackView = null;
        this.intervalTitleView.setOnClickListener(null);
        this.intervalTitleView = null;
    }
}
