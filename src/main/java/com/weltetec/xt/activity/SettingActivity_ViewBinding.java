/*
 * Connects SettingActivity to its inflated layout. The constructor looks up each required view by
 * id, casts the typed ones into the activity's fields, and attaches debouncing click listeners
 * that forward to the activity's handler methods. Every view that gets a listener is also kept in
 * a field here so that unbind can detach it later. unbind clears the activity's view fields and
 * these references and may run only once; a second call throws IllegalStateException.
 */
package com.weltetec.xt.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

/**
 * target is the bound activity and becomes null in unbind. Each View field holds a view that
 * received a listener and exists so unbind can remove that listener.
 */
public class SettingActivity_ViewBinding implements Unbinder {
    private SettingActivity target;
    private View  vipBannerView;
    private View  proMenuView;
    private View  insView;
    private View  cleanCacheView;
    private View  rateView;
    private View  detectModeView;
    private View  maxFaceView;
    private View  maxBodyView;
    private View  tutorialsView;
    private View  officialWebsiteView;
    private View  feedbackView;
    private View  contactView;
    private View  aboutView;
    private View  shareView;
    private View  privacyView;
    private View  subInfoView;
    private View  backView;
    /**
     * Each lookup passes a description that names the field or method it serves. If the id is
     * missing from the layout, the lookup throws with that text in the message, so a layout change
     * that drops a view fails here rather than later with a null field.
     */
    public SettingActivity_ViewBinding(final SettingActivity activity, View view) {
        this.target = activity;
        // The banner is both stored as a field and made clickable. It forwards the clicked view to
        // clickPro, the same handler the pro menu row uses.
        View view2 = Utils.findRequiredView(view, R.id.cl_vip_banner, "field 'vipBannerCl' and method 'clickPro'");
        activity.vipBannerCl = Utils.castView(view2, R.id.cl_vip_banner, "field 'vipBannerCl'", ConstraintLayout.class);
        this.vipBannerView = view2;
        // DebouncingOnClickListener ignores further taps until the current one has been handled.
        // This comes before, and is separate from, the ClickThrottle check inside the activity's
        // handlers.
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickPro(view);
            }
        });
        // Views that need no listener are found and cast in one call and are not kept here, since
        // unbind only has to null the activity's field for them.
        activity.feedBackTv = Utils.findRequiredViewAsType(view, R.id.tv_feedback, "field 'feedBackTv'", TextView.class);
        activity.vipTypeTv = Utils.findRequiredViewAsType(view, R.id.tv_vip_type, "field 'vipTypeTv'", TextView.class);
        activity.proSeparateView = Utils.findRequiredView(view, R.id.view_separate_pro, "field 'proSeparateView'");
        activity.proSeparateTitleView = Utils.findRequiredView(view, R.id.view_separate_pro_title, "field 'proSeparateTitleView'");
        view2 = Utils.findRequiredView(view, R.id.tv_pro, "field 'proMenuTv' and method 'clickPro'");
        activity.proMenuTv = Utils.castView(view2, R.id.tv_pro, "field 'proMenuTv'", TextView.class);
        proMenuView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickPro(view);
            }
        });
        activity.patternIv = Utils.findRequiredViewAsType(view, R.id.iv_banner, "field 'patternIv'", ImageView.class);
        activity.versionTv = Utils.findRequiredViewAsType(view, com.weltetec.moledetect.R.id.tv_version, "field 'versionTv'", TextView.class);
        activity.cpuTv = Utils.findRequiredViewAsType(view, R.id.tv_cpu, "field 'cpuTv'", TextView.class);
        activity.modelTv = Utils.findRequiredViewAsType(view, R.id.tv_model, "field 'modelTv'", TextView.class);
        // ll_ins is declared as a plain View in the activity, so it is assigned without a cast.
        view2 = Utils.findRequiredView(view, R.id.ll_ins, "field 'll_ins' and method 'clickIns'");
        activity.ll_ins = view2;
        insView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickIns();
            }
        });
        activity.maxBodyTv = Utils.findRequiredViewAsType(view, R.id.tv_max_body, "field 'maxBodyTv'", TextView.class);
        activity.maxFaceTv = Utils.findRequiredViewAsType(view, R.id.tv_max_face, "field 'maxFaceTv'", TextView.class);
        view2 = Utils.findRequiredView(view, R.id.ll_clean_cache, "field 'cleanCacheLl' and method 'clickCleanCache'");
        activity.cleanCacheLl = Utils.castView(view2, R.id.ll_clean_cache, "field 'cleanCacheLl'", LinearLayout.class);
        cleanCacheView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickCleanCache();
            }
        });
        activity.cacheSizeTv = Utils.findRequiredViewAsType(view, R.id.tv_cache_size, "field 'cacheSizeTv'", TextView.class);
        activity.cleanCacheTv = Utils.findRequiredViewAsType(view, R.id.tv_clean_cache, "field 'cleanCacheTv'", TextView.class);
        activity.detectModeTv = Utils.findRequiredViewAsType(view, R.id.tv_detect_mode, "field 'detectModeTv'", TextView.class);
        activity.emailTv = Utils.findRequiredViewAsType(view, R.id.tv_email, "field 'emailTv'", TextView.class);
        activity.barRate = Utils.findRequiredView(view, R.id.view_bar_rate, "field 'barRate'");
        view2 = Utils.findRequiredView(view, R.id.tv_rate, "field 'rateTv' and method 'clickRate'");
        activity.rateTv = Utils.castView(view2, R.id.tv_rate, "field 'rateTv'", TextView.class);
        rateView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickRate();
            }
        });
        // From here on, the views only get listeners. No activity field points to them, so only
        // this object's fields hold them for unbind.
        view2 = Utils.findRequiredView(view, R.id.ll_detect_mode, "method 'clickDetectMode'");
        detectModeView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickDetectMode();
            }
        });
        view2 = Utils.findRequiredView(view, R.id.ll_max_face, "method 'clickMaxFace'");
        maxFaceView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickMaxFace();
            }
        });
        view2 = Utils.findRequiredView(view, R.id.ll_max_body, "method 'clickMaxBody'");
        maxBodyView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickMaxBody();
            }
        });
        view2 = Utils.findRequiredView(view, R.id.tv_tutorials, "method 'clickTutorials'");
        tutorialsView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickTutorials();
            }
        });
        // The official-website row gets both a click listener and a long-click listener.
        view2 = Utils.findRequiredView(view, R.id.ll_official_website, "method 'clickOfficialWebsite' and method 'longClickOfficialWebsite'");
        officialWebsiteView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickOfficialWebsite();
            }
        });
        // Returning true consumes the long press, so releasing the finger afterwards does not also
        // fire clickOfficialWebsite.
        view2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                activity.longClickOfficialWebsite();
                return true;
            }
        });
        view2 = Utils.findRequiredView(view, R.id.ll_feedback, "method 'clickFeedback'");
        feedbackView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickFeedback();
            }
        });
        view2 = Utils.findRequiredView(view, R.id.ll_contact, "method 'clickFaq'");
        contactView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickFaq();
            }
        });
        view2 = Utils.findRequiredView(view, R.id.tv_about, "method 'clickAbout'");
        aboutView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickAbout();
            }
        });
        view2 = Utils.findRequiredView(view, R.id.tv_share, "method 'clickShare'");
        shareView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickShare();
            }
        });
        view2 = Utils.findRequiredView(view, R.id.tv_privacy, "method 'clickPrivacy'");
        privacyView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickPrivacy();
            }
        });
        view2 = Utils.findRequiredView(view, R.id.tv_sub_info, "method 'clickSubInfo'");
        subInfoView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickSubInfo();
            }
        });
        // The back button id comes from com.weltetec.moledetect.R rather than the app's R, as in
        // SettingActivity.
        view2 = Utils.findRequiredView(view, com.weltetec.moledetect.R.id.iv_back, "method 'clickBack'");
        backView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickBack();
            }
        });
    }

    /**
     * Clears the activity's view fields first, then removes each stored listener and drops the
     * reference, so the views no longer call into the activity.
     */
    @Override
    public void unbind() {
        SettingActivity activity = this.target;
        // A null target means unbind already ran, and the method falls through to the exception at
        // the end.
        if (activity != null) {
            this.target = null;
            activity.vipBannerCl = null;
            activity.feedBackTv = null;
            activity.vipTypeTv = null;
            activity.proSeparateView = null;
            activity.proSeparateTitleView = null;
            activity.proMenuTv = null;
            activity.patternIv = null;
            activity.versionTv = null;
            activity.cpuTv = null;
            activity.modelTv = null;
            activity.ll_ins = null;
            activity.maxBodyTv = null;
            activity.maxFaceTv = null;
            activity.cleanCacheLl = null;
            activity.cacheSizeTv = null;
            activity.cleanCacheTv = null;
            activity.detectModeTv = null;
            activity.emailTv = null;
            activity.barRate = null;
            activity.rateTv = null;
            // The banner and the pro menu row both call clickPro, and each has its own stored view
            // and listener to clear.
            vipBannerView.setOnClickListener(null);
            this.vipBannerView = null;
            proMenuView.setOnClickListener(null);
            this.proMenuView = null;
            insView.setOnClickListener(null);
            this.insView = null;
            cleanCacheView.setOnClickListener(null);
            this.cleanCacheView = null;
            rateView.setOnClickListener(null);
            this.rateView = null;
            detectModeView.setOnClickListener(null);
            this.detectModeView = null;
            maxFaceView.setOnClickListener(null);
            this.maxFaceView = null;
            maxBodyView.setOnClickListener(null);
            this.maxBodyView = null;
            tutorialsView.setOnClickListener(null);
            this.tutorialsView = null;
            // Both listeners are cleared here because this row was given two in the constructor.
            officialWebsiteView.setOnClickListener(null);
            officialWebsiteView.setOnLongClickListener(null);
            this.officialWebsiteView = null;
            feedbackView.setOnClickListener(null);
            this.feedbackView = null;
            contactView.setOnClickListener(null);
            this.contactView = null;
            aboutView.setOnClickListener(null);
            this.aboutView = null;
            shareView.setOnClickListener(null);
            this.shareView = null;
            privacyView.setOnClickListener(null);
            this.privacyView = null;
            subInfoView.setOnClickListener(null);
            this.subInfoView = null;
            backView.setOnClickListener(null);
            this.backView = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
