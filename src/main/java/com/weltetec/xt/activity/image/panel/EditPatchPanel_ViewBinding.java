/*
 * Fills an EditPatchPanel's three seek bar fields from the layout and routes taps on the apply
 * button to the panel's clickApply. The button is kept in viewApply so that unbind can detach its
 * listener. unbind may run only once.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;

public class EditPatchPanel_ViewBinding implements Unbinder {
    private EditPatchPanel target;

    /**
     * Held only so that unbind can remove the click listener, since the panel itself has no field
     * for this button.
     */
    private View viewApply;

    public EditPatchPanel_ViewBinding(EditPatchPanel target, View source) {
        this.target = target;

        target.eraserSb = Utils.findRequiredViewAsType(source, R.id.sb_eraser, "field 'eraserSb'", AdjustSeekBar.class);
        target.blurSb = Utils.findRequiredViewAsType(source, R.id.sb_blur, "field 'blurSb'", AdjustSeekBar.class);
        target.degreeSb = Utils.findRequiredViewAsType(source, R.id.sb_degree, "field 'degreeSb'", AdjustSeekBar.class);

        viewApply = Utils.findRequiredView(source, R.id.tv_patch_apply, "method 'clickApply'");
        // Butter Knife's DebouncingOnClickListener drops clicks that arrive in quick succession,
        // so a fast double tap calls clickApply once.
        viewApply.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.clickApply();
            }
        });
    }

    @Override
    public void unbind() {
        EditPatchPanel target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.eraserSb = null;
        target.blurSb = null;
        target.degreeSb = null;

        // The anonymous listener captures target, so removing it breaks the link from the button
        // back to the panel.
        viewApply.setOnClickListener(null);
        viewApply = null;
    }
}
