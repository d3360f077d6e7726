/*
 * Wires EnhanceCoreModule's two menu TextViews from the given root and routes their clicks to
 * clickOriginalMenu and clickEnhanceMenu through DebouncingOnClickListener. The raw views are kept
 * in fields so unbind can detach the listeners as well as clear the module's fields.
 */
package com.weltetec.xt.activity.enhance.image;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class EnhanceCoreModule_ViewBinding implements Unbinder {
    private EnhanceCoreModule target;

    private View originalMenuView;
    private View enhanceMenuView;

    public EnhanceCoreModule_ViewBinding(EnhanceCoreModule target, View source) {
        this.target = target;

        // The lookup fails if the id is missing, and the cast fails if the view is not a TextView.
        View originalMenuTv = Utils.findRequiredView(source, R.id.tv_original_menu, "field 'originalMenuTv' and method 'clickOriginalMenu'");
        target.originalMenuTv = Utils.castView(originalMenuTv, R.id.tv_original_menu, "field 'originalMenuTv'", TextView.class);
        originalMenuView = originalMenuTv;
        originalMenuTv.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickOriginalMenu();
            }
        });
        View enhanceMenuTv = Utils.findRequiredView(source, R.id.tv_enhance_menu, "field 'enhanceMenuTv' and method 'clickEnhanceMenu'");
        target.enhanceMenuTv = Utils.castView(enhanceMenuTv, R.id.tv_enhance_menu, "field 'enhanceMenuTv'", TextView.class);
        enhanceMenuView = enhanceMenuTv;
        enhanceMenuTv.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickEnhanceMenu();
            }
        });
    }

    @Override
    public void unbind() {
        EnhanceCoreModule target = this.target;
        if (target == null) {
            // Because target is set to null first, any second unbind call throws here.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.originalMenuTv = null;
        target.enhanceMenuTv = null;

        // Clearing the click listeners stops later taps from reaching the module after unbind.
        originalMenuView.setOnClickListener(null);
        originalMenuView = null;
        enhanceMenuView.setOnClickListener(null);
        enhanceMenuView = null;
    }
}
