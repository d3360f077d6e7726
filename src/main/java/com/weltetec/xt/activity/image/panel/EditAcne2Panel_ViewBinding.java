/*
 * Binds the panel's grade view from the inflated layout, and unbind releases it again.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.MultiGradeView;

public class EditAcne2Panel_ViewBinding implements Unbinder {
    private EditAcne2Panel target;

    public EditAcne2Panel_ViewBinding(EditAcne2Panel target, View source) {
        this.target = target;

        target.acneGradeView = Utils.findRequiredViewAsType(source, R.id.acneGradeView, "field 'acneGradeView'", MultiGradeView.class);
    }

    @Override
    public void unbind() {
        EditAcne2Panel target = this.target;
        // Unbinding twice throws, because the first call clears the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.acneGradeView = null;
    }
}
