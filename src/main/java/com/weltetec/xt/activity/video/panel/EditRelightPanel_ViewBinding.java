/*
 * Sets an EditRelightPanel's single view pager field from a root view through Utils.c, using the
 * vp_relight id. unbind nulls that field and the panel reference.
 */
package com.weltetec.xt.activity.video.panel;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.UnableScrollViewPager;

public class EditRelightPanel_ViewBinding implements Unbinder {
    private EditRelightPanel panel;

    public EditRelightPanel_ViewBinding(EditRelightPanel panel, View view) {
        this.panel = panel;
        panel.viewPager = Utils.c(view, R.id.vp_relight, "field 'viewPager'", UnableScrollViewPager.class);
    }

    @Override
    public void unbind() {
        // A null panel means the binding was already cleared, so calling unbind again throws
        // instead of returning.
        EditRelightPanel editRelightPanel = this.panel;
        if (editRelightPanel != null) {
            this.panel = null;
            editRelightPanel.viewPager = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
