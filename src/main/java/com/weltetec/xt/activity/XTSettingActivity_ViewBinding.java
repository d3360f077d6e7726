/*
 * Copies views from a source view hierarchy into fields of an XTSettingActivity and later releases
 * them. The constructor performs every lookup at once, so the layout holding these ids must
 * already be in source when it runs. unbind nulls the same nineteen fields and drops its own
 * reference to the activity, so each binding can be unbound only once.
 */
package com.weltetec.xt.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class XTSettingActivity_ViewBinding implements Unbinder {
    /**
     * Holds the activity until unbind runs. After that it is null, and unbind checks for null to
     * detect a second call.
     */
    private XTSettingActivity target;

    /**
     * Each lookup throws if source has no view with the id, or if that view is not of the given
     * class. A missing or retyped view therefore fails here rather than as a later null
     * dereference in the activity.
     */
    public XTSettingActivity_ViewBinding(XTSettingActivity target, View source) {
        this.target = target;

        // The quoted third argument is only text for that failure message. Editing it does not
        // change which view is found.
        target.clTopBar = Utils.findRequiredViewAsType(source, R.id.clTopBar, "field 'clTopBar'", ConstraintLayout.class);
        // This id comes from com.weltetec.moledetect.R, not the app's R. source must still contain a
        // view with that id.
        target.tvVersion = Utils.findRequiredViewAsType(source, com.weltetec.moledetect.R.id.tv_version, "field 'tvVersion'", TextView.class);
        target.tvCpu = Utils.findRequiredViewAsType(source, R.id.tv_cpu, "field 'tvCpu'", TextView.class);
        target.tvModel = Utils.findRequiredViewAsType(source, R.id.tv_model, "field 'tvModel'", TextView.class);
        target.ivBack = Utils.findRequiredViewAsType(source, R.id.ivBack, "field 'ivBack'", ImageView.class);
        target.llCleanCache = Utils.findRequiredViewAsType(source, R.id.llCleanCache, "field 'llCleanCache'", LinearLayout.class);
        target.llFeedback = Utils.findRequiredViewAsType(source, R.id.llFeedback, "field 'llFeedback'", LinearLayout.class);
        target.llRateUs = Utils.findRequiredViewAsType(source, R.id.llRateUs, "field 'llRateUs'", LinearLayout.class);
        target.llShare = Utils.findRequiredViewAsType(source, R.id.llShare, "field 'llShare'", LinearLayout.class);
        target.clMultiBody = Utils.findRequiredViewAsType(source, R.id.clMultiBody, "field 'clMultiBody'", ConstraintLayout.class);
        target.tvMultiBody = Utils.findRequiredViewAsType(source, R.id.tvMultiBody, "field 'tvMultiBody'", TextView.class);
        target.llTutorial = Utils.findRequiredViewAsType(source, R.id.llTutorial, "field 'llTutorial'", LinearLayout.class);
        // Ids here mix snake_case and camelCase, and several differ from their field names.
        // Renaming an id in the layout needs the matching edit on that field's line.
        target.llResourceCenter = Utils.findRequiredViewAsType(source, R.id.ll_resource_center, "field 'llResourceCenter'", LinearLayout.class);
        target.tvMemorySize = Utils.findRequiredViewAsType(source, R.id.tv_memory_size, "field 'tvMemorySize'", TextView.class);
        target.llDraneTra = Utils.findRequiredViewAsType(source, R.id.llDraneTra, "field 'llDraneTra'", LinearLayout.class);
        target.llVip = Utils.findRequiredViewAsType(source, R.id.llVip, "field 'llVip'", LinearLayout.class);
        target.llRestore = Utils.findRequiredViewAsType(source, R.id.llRestore, "field 'llRestore'", LinearLayout.class);
        target.ivVipIcon = Utils.findRequiredViewAsType(source, R.id.ivVipIcon, "field 'ivVipIcon'", ImageView.class);
        target.tvVip = Utils.findRequiredViewAsType(source, R.id.tvVip, "field 'tvVip'", TextView.class);
    }

    @Override
    public void unbind() {
        XTSettingActivity target = this.target;
        // A second call to unbind ends here with an exception instead of clearing the fields
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The reference is cleared before the fields, so any later call meets the guard above.
        this.target = null;

        // Nulling each field releases the activity's hold on these views. Code that reads them
        // after unbind sees null, and any field added to the constructor needs a matching line
        // here.
        target.clTopBar = null;
        target.tvVersion = null;
        target.tvCpu = null;
        target.tvModel = null;
        target.ivBack = null;
        target.llCleanCache = null;
        target.llFeedback = null;
        target.llRateUs = null;
        target.llShare = null;
        target.clMultiBody = null;
        target.tvMultiBody = null;
        target.llTutorial = null;
        target.llResourceCenter = null;
        target.tvMemorySize = null;
        target.llDraneTra = null;
        target.llVip = null;
        target.llRestore = null;
        target.ivVipIcon = null;
        target.tvVip = null;
    }
}
