/*
 * Binds the relight preset panel to its layout. Four views go into the panel's fields. Two more
 * views get click listeners that call the panel's clickEditBack and clickEditDone. The binding
 * keeps those two clicked views itself, so unbind can remove their listeners as well as null the
 * fields.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class RelightPresetPanel_ViewBinding implements Unbinder {
    private RelightPresetPanel target;

    /**
     * Kept only so unbind can detach the click listeners; the panel has no fields for these two
     * views.
     */
    private View backButton;
    private View doneButton;

    public RelightPresetPanel_ViewBinding(RelightPresetPanel target, View source) {
        this.target = target;

        target.mRvPreset = Utils.findRequiredViewAsType(source, R.id.rv_relight_preset, "field 'mRvPreset'", RecyclerView.class);
        target.mRlEdit = Utils.findRequiredViewAsType(source, R.id.rl_relight_preset_edit, "field 'mRlEdit'", RelativeLayout.class);
        target.mLlContainer = Utils.findRequiredViewAsType(source, R.id.ll_relight_edit_container, "field 'mLlContainer'", LinearLayout.class);
        target.mSvEdit = Utils.findRequiredViewAsType(source, R.id.sv_relight_preset_edit, "field 'mSvEdit'", ScrollView.class);
        // The untyped lookup is enough because only setOnClickListener is needed; the quoted
        // method name appears in the error if the view is missing.
        backButton = Utils.findRequiredView(source, R.id.iv_relight_preset_back, "method 'clickEditBack'");
        // ButterKnife's debouncing listener ignores clicks that arrive before it re-enables
        // itself, so a burst of taps reaches clickEditBack once.
        backButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                // The listener captures the constructor parameter, not this.target. It would still
                // reach the panel after unbind nulls the field, which is why unbind must remove
                // it.
                target.clickEditBack();
            }
        });
        doneButton = Utils.findRequiredView(source, R.id.iv_relight_preset_done, "method 'clickEditDone'");
        doneButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.clickEditDone();
            }
        });
    }

    @Override
    public void unbind() {
        RelightPresetPanel target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mRvPreset = null;
        target.mRlEdit = null;
        target.mLlContainer = null;
        target.mSvEdit = null;

        // Listeners are removed before the references are dropped; left in place, they would keep
        // the panel reachable from these views.
        backButton.setOnClickListener(null);
        backButton = null;
        doneButton.setOnClickListener(null);
        doneButton = null;
    }
}
