/*
 * Lookups happen once, in the constructor, and unbind clears exactly the eleven fields the
 * constructor set. The binding therefore holds the activity only between construction and its one
 * allowed unbind.
 */
package com.weltetec.xt.activity.dranetra;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

/**
 * Binds the Pro Pass screen's views to DraneTraActivity's fields. unbind clears them once.
 */
public class DraneTraActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind. unbind tests it to reject a repeated call.
     */
    private DraneTraActivity target;

    /**
     * source must already contain every id below. Each lookup throws, naming the field, when its
     * view is absent or of another class, so the activity never receives a partial set.
     */
    public DraneTraActivity_ViewBinding(DraneTraActivity target, View source) {
        this.target = target;

        target.ivBack = Utils.findRequiredViewAsType(source, R.id.ivBack, "field 'ivBack'", ImageView.class);
        target.ivShare = Utils.findRequiredViewAsType(source, R.id.ivShare, "field 'ivShare'", ImageView.class);
        target.clTopBar = Utils.findRequiredViewAsType(source, R.id.clTopBar, "field 'clTopBar'", ConstraintLayout.class);
        target.clGetPro = Utils.findRequiredViewAsType(source, R.id.clGetPro, "field 'clGetPro'", ConstraintLayout.class);
        target.tvDraneTraPrice = Utils.findRequiredViewAsType(source, R.id.tvDraneTraPrice, "field 'tvDraneTraPrice'", TextView.class);
        // tv1 takes its id from com.weltetec.moledetect.R, unlike tv2 to tv6, so source must contain a
        // view with that id.
        target.tv1 = Utils.findRequiredViewAsType(source, com.weltetec.moledetect.R.id.tv1, "field 'tv1'", TextView.class);
        target.tv2 = Utils.findRequiredViewAsType(source, R.id.tv2, "field 'tv2'", TextView.class);
        target.tv3 = Utils.findRequiredViewAsType(source, R.id.tv3, "field 'tv3'", TextView.class);
        target.tv4 = Utils.findRequiredViewAsType(source, R.id.tv4, "field 'tv4'", TextView.class);
        target.tv5 = Utils.findRequiredViewAsType(source, R.id.tv5, "field 'tv5'", TextView.class);
        target.tv6 = Utils.findRequiredViewAsType(source, R.id.tv6, "field 'tv6'", TextView.class);
    }

    @Override
    public void unbind() {
        DraneTraActivity target = this.target;
        // Calling unbind twice throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields so the guard catches any later call.
        this.target = null;

        // The nulled fields mirror the constructor's list. A field bound there but not cleared
        // here would stay referenced after unbind.
        target.ivBack = null;
        target.ivShare = null;
        target.clTopBar = null;
        target.clGetPro = null;
        target.tvDraneTraPrice = null;
        target.tv1 = null;
        target.tv2 = null;
        target.tv3 = null;
        target.tv4 = null;
        target.tv5 = null;
        target.tv6 = null;
    }
}
