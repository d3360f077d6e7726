/*
 * Binds XtMainActivity's twenty-one view fields to views looked up by id in the given root, with
 * no click handlers. Typed lookups fail when an id is missing or the view has an unexpected class;
 * untyped lookups only require the id to exist. unbind clears the target and then sets every bound
 * field back to null, so the views can be released with the activity. It works once; a second call
 * throws IllegalStateException.
 */
package com.weltetec.xt.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.CustomNestedScrollView;
import com.weltetec.xt.view.MainDisplayView;
import com.weltetec.xt.view.XConstraintLayout;

public class XtMainActivity_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by unbind; null means the bindings are already gone.
     */
    private XtMainActivity target;

    public XtMainActivity_ViewBinding(XtMainActivity target, View source) {
        this.target = target;

        // The root id rootView is bound to the field rootLayout and must be an XConstraintLayout.
        target.rootLayout = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootLayout'", XConstraintLayout.class);
        target.tvDebug = Utils.findRequiredViewAsType(source, R.id.tvDebug, "field 'tvDebug'", TextView.class);
        // These untyped lookups, used here and for viewBottomBg and placeholderView, leave the
        // fields as plain View, so the id only has to exist.
        target.statusBarView = Utils.findRequiredView(source, R.id.statusBarView, "field 'statusBarView'");
        // The scroll view's id comes from the org.litepal R class, not the app's own R class, and
        // the view must be a CustomNestedScrollView.
        target.scrollView = Utils.findRequiredViewAsType(source, org.litepal.R.id.scrollView, "field 'scrollView'", CustomNestedScrollView.class);
        target.clTopBar = Utils.findRequiredViewAsType(source, R.id.clTopBar, "field 'clTopBar'", ConstraintLayout.class);
        target.ivSetting = Utils.findRequiredViewAsType(source, R.id.ivSetting, "field 'ivSetting'", ImageView.class);
        target.ivPro = Utils.findRequiredViewAsType(source, R.id.ivPro, "field 'ivPro'", ImageView.class);
        target.ivResourceCenter = Utils.findRequiredViewAsType(source, R.id.ivResourceCenter, "field 'ivResourceCenter'", ImageView.class);

        // Camera and gallery each have two separate containers, with and without the 2 suffix, and
        // all four ids must be present in the layout.
        target.clCamera = Utils.findRequiredViewAsType(source, R.id.clCameraBtn, "field 'clCamera'", ConstraintLayout.class);
        target.clGallery = Utils.findRequiredViewAsType(source, R.id.clGalleryBtn, "field 'clGallery'", ConstraintLayout.class);
        target.clCamera2 = Utils.findRequiredViewAsType(source, R.id.clCameraBtn2, "field 'clCamera2'", ConstraintLayout.class);
        target.clGallery2 = Utils.findRequiredViewAsType(source, R.id.clGalleryBtn2, "field 'clGallery2'", ConstraintLayout.class);
        target.clRetouch = Utils.findRequiredViewAsType(source, R.id.clRetouch, "field 'clRetouch'", ConstraintLayout.class);
        target.clMakeup = Utils.findRequiredViewAsType(source, R.id.clMakeup, "field 'clMakeup'", ConstraintLayout.class);
        target.clHair = Utils.findRequiredViewAsType(source, R.id.clHair, "field 'clHair'", ConstraintLayout.class);
        target.clFilter = Utils.findRequiredViewAsType(source, R.id.clFilter, "field 'clFilter'", ConstraintLayout.class);

        // The display view must be the app's own MainDisplayView class, or the typed lookup fails.
        target.displayView = Utils.findRequiredViewAsType(source, R.id.displayView, "field 'displayView'", MainDisplayView.class);

        target.clBottomArea = Utils.findRequiredViewAsType(source, R.id.clBottomArea, "field 'clBottomArea'", ConstraintLayout.class);
        target.clBottomBar = Utils.findRequiredViewAsType(source, R.id.clBottomBar, "field 'clBottomBar'", ConstraintLayout.class);
        target.viewBottomBg = Utils.findRequiredView(source, R.id.viewBottomBg, "field 'viewBottomBg'");

        target.placeholderView = Utils.findRequiredView(source, R.id.placeholderView, "field 'placeholderView'");
    }

    @Override
    public void unbind() {
        XtMainActivity target = this.target;
        // Reading target into a local first lets the field be cleared, so a repeated unbind is
        // caught here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulls the same fields in the same groups as the constructor, with none left set.
        target.rootLayout = null;
        target.tvDebug = null;
        target.statusBarView = null;
        target.scrollView = null;
        target.clTopBar = null;
        target.ivSetting = null;
        target.ivPro = null;
        target.ivResourceCenter = null;

        target.clCamera = null;
        target.clGallery = null;
        target.clCamera2 = null;
        target.clGallery2 = null;
        target.clRetouch = null;
        target.clMakeup = null;
        target.clHair = null;
        target.clFilter = null;

        target.displayView = null;

        target.clBottomArea = null;
        target.clBottomBar = null;

        target.viewBottomBg = null;
        target.placeholderView = null;
    }
}
