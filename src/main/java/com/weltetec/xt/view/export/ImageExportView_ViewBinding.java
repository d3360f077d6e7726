/*
 * Connects an ImageExportView to the views inside its inflated layout. The constructor looks up
 * each required child by id, casts it to the field's type, stores it on the target, and attaches
 * debounced click listeners that forward to the target's click methods. Each view that has a
 * listener is also kept in this binder's own fields, so unbind can detach it later. unbind may run
 * only once: it nulls all 22 bound fields on the target, removes all 11 listeners, and throws
 * IllegalStateException on a second call because target is then already null.
 */
package com.weltetec.xt.view.export;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.ProView;

/**
 * Implements Unbinder so the owner can release the view references and listeners this constructor
 * set up, usually when the view goes away.
 */
public class ImageExportView_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; unbind sets it to null first, and that null is how
     * a repeated unbind is detected.
     */
    private ImageExportView target;

    /**
     * Views that carry click listeners, held here so unbind can remove the listeners. Some of
     * these views have no field on the target, so the target alone could not reach them.
     */
    private View viewResetResolution;
    private View viewExifSwitch;
    private View viewPro;
    private View viewQualitySmall;
    private View viewQualityMid;
    private View viewQualityLarge;
    private View viewFormatJpg;
    private View viewFormatPng;
    private View viewBlock;
    private View viewResolution;
    private View viewSave;

    public ImageExportView_ViewBinding(final ImageExportView target, View source) {
        this.target = target;

        View view;
        // A missing id, or a view of another class, makes this lookup fail at bind time; the
        // quoted description names the field in that error.
        target.topCl = Utils.findRequiredViewAsType(source, R.id.cl_top, "field 'topCl'", ConstraintLayout.class);
        // One lookup serves both the resetIv field and the clickResetResolution handler, so the
        // description names both and the view is cast only once.
        view = Utils.findRequiredView(source, R.id.iv_reset_resolution, "field 'resetIv' and method 'clickResetResolution'");
        target.resetIv = Utils.castView(view, R.id.iv_reset_resolution, "field 'resetIv'", ImageView.class);
        // Keeps the reference because unbind nulls target.resetIv before it detaches listeners.
        viewResetResolution = view;
        // The listener captures the final target parameter, so the target stays reachable through
        // this view until unbind removes the listener. DebouncingOnClickListener drops a click
        // that arrives before the main thread has handled the previous one.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickResetResolution();
            }
        });
        target.widthTv = Utils.findRequiredViewAsType(source, R.id.tv_width, "field 'widthTv'", TextView.class);
        target.heightTv = Utils.findRequiredViewAsType(source, R.id.tv_height, "field 'heightTv'", TextView.class);
        target.resolutionBar = Utils.findRequiredViewAsType(source, R.id.bar_resolution, "field 'resolutionBar'", ResolutionBar.class);
        target.smallCheckIv = Utils.findRequiredViewAsType(source, R.id.iv_check_s, "field 'smallCheckIv'", ImageView.class);
        target.smallSizeTv = Utils.findRequiredViewAsType(source, R.id.tv_quality_s, "field 'smallSizeTv'", TextView.class);
        target.midCheckIv = Utils.findRequiredViewAsType(source, R.id.iv_check_m, "field 'midCheckIv'", ImageView.class);
        target.midSizeTv = Utils.findRequiredViewAsType(source, R.id.tv_quality_m, "field 'midSizeTv'", TextView.class);
        target.largeCheckIv = Utils.findRequiredViewAsType(source, R.id.iv_check_l, "field 'largeCheckIv'", ImageView.class);
        target.largeSizeTv = Utils.findRequiredViewAsType(source, R.id.tv_quality_l, "field 'largeSizeTv'", TextView.class);
        target.jpgCheckIv = Utils.findRequiredViewAsType(source, R.id.iv_check_jpg, "field 'jpgCheckIv'", ImageView.class);
        target.pngCheckIv = Utils.findRequiredViewAsType(source, R.id.iv_check_png, "field 'pngCheckIv'", ImageView.class);
        // Same pattern as the reset button: one lookup feeds both the exifSwitch field and
        // clickExifSwitch.
        view = Utils.findRequiredView(source, R.id.iv_exif_switch, "field 'exifSwitch' and method 'clickExifSwitch'");
        target.exifSwitch = Utils.castView(view, R.id.iv_exif_switch, "field 'exifSwitch'", ImageView.class);
        viewExifSwitch = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickExifSwitch();
            }
        });
        target.fileSizeTv = Utils.findRequiredViewAsType(source, R.id.tv_file_size, "field 'fileSizeTv'", TextView.class);
        target.loadingCl = Utils.findRequiredViewAsType(source, R.id.cl_file_size_loading, "field 'loadingCl'", ConstraintLayout.class);
        // This id comes from com.weltetec.moledetect.R rather than the app's R. It must match the id
        // used in the inflated layout, or the required lookup fails.
        target.loadingIv = Utils.findRequiredViewAsType(source, com.weltetec.moledetect.R.id.iv_loading, "field 'loadingIv'", ImageView.class);
        target.vipSmall = Utils.findRequiredViewAsType(source, R.id.iv_vip_s, "field 'vipSmall'", ImageView.class);
        target.vipMid = Utils.findRequiredViewAsType(source, R.id.iv_vip_m, "field 'vipMid'", ImageView.class);
        target.exifCl = Utils.findRequiredViewAsType(source, R.id.cl_exif, "field 'exifCl'", ConstraintLayout.class);
        target.vipExif = Utils.findRequiredViewAsType(source, R.id.iv_vip_exif, "field 'vipExif'", ImageView.class);
        // The pro view is cast to ProView, the app's own view type; a layout that puts a different
        // view class at this id fails here.
        view = Utils.findRequiredView(source, R.id.view_pro, "field 'proView' and method 'clickPro'");
        target.proView = Utils.castView(view, R.id.view_pro, "field 'proView'", ProView.class);
        viewPro = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickPro();
            }
        });
        // From here on the views are bound only for their click methods, so nothing is written to
        // the target and the binder's field is the only stored reference.
        view = Utils.findRequiredView(source, R.id.rl_quality_s, "method 'clickSmallQuality'");
        viewQualitySmall = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickSmallQuality();
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_quality_m, "method 'clickMidQuality'");
        viewQualityMid = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickMidQuality();
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_quality_l, "method 'clickLargeQuality'");
        viewQualityLarge = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickLargeQuality();
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_format_jpg, "method 'clickJpgFormat'");
        viewFormatJpg = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickJpgFormat();
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_format_png, "method 'clickPngFormat'");
        viewFormatPng = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickPngFormat();
            }
        });
        // view_block forwards to clickBlock, and rl_resolution, bound below, forwards to
        // clickFold. Both are separate click targets in the layout.
        view = Utils.findRequiredView(source, R.id.view_block, "method 'clickBlock'");
        viewBlock = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickBlock();
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_resolution, "method 'clickFold'");
        viewResolution = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickFold();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_save, "method 'clickSave'");
        viewSave = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickSave();
            }
        });
    }

    @Override
    public void unbind() {
        // Reads the field into a local so the check and the clearing below both act on the same
        // reference.
        ImageExportView target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before any other work, so a second unbind call hits the null check and throws
        // instead of clearing fields again.
        this.target = null;

        // Drops the target's references to its child views. Target code that reads these fields
        // after unbind gets null.
        target.topCl = null;
        target.resetIv = null;
        target.widthTv = null;
        target.heightTv = null;
        target.resolutionBar = null;
        target.smallCheckIv = null;
        target.smallSizeTv = null;
        target.midCheckIv = null;
        target.midSizeTv = null;
        target.largeCheckIv = null;
        target.largeSizeTv = null;
        target.jpgCheckIv = null;
        target.pngCheckIv = null;
        target.exifSwitch = null;
        target.fileSizeTv = null;
        target.loadingCl = null;
        target.loadingIv = null;
        target.vipSmall = null;
        target.vipMid = null;
        target.exifCl = null;
        target.vipExif = null;
        target.proView = null;

        // Each listener is removed before its reference is dropped. A listener left on a view
        // would keep the captured target reachable from the view hierarchy.
        viewResetResolution.setOnClickListener(null);
        viewResetResolution = null;
        viewExifSwitch.setOnClickListener(null);
        viewExifSwitch = null;
        viewPro.setOnClickListener(null);
        viewPro = null;
        viewQualitySmall.setOnClickListener(null);
        viewQualitySmall = null;
        viewQualityMid.setOnClickListener(null);
        viewQualityMid = null;
        viewQualityLarge.setOnClickListener(null);
        viewQualityLarge = null;
        viewFormatJpg.setOnClickListener(null);
        viewFormatJpg = null;
        viewFormatPng.setOnClickListener(null);
        viewFormatPng = null;
        viewBlock.setOnClickListener(null);
        viewBlock = null;
        viewResolution.setOnClickListener(null);
        viewResolution = null;
        viewSave.setOnClickListener(null);
        viewSave = null;
    }
}
