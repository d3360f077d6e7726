/*
 * Binds six views of an EditRemodePanel: a bubble seek bar, a recycler view, a constraint layout
 * area, a switch and two text views. Each lookup casts the view to its field's type. No listeners
 * are set, so unbind only nulls the fields, and it throws if it is called a second time.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;

public class EditRemodePanel_ViewBinding implements Unbinder {
    private EditRemodePanel target;

    public EditRemodePanel_ViewBinding(EditRemodePanel target, View source) {
        this.target = target;

        // Each lookup throws through Utils if the id is absent under source or the view is not of
        // the requested class, so every one of these ids must exist in the panel's layout.
        target.mSbRemode = Utils.findRequiredViewAsType(source, R.id.sb_remode, "field 'mSbRemode'", AdjustBubbleSeekBar.class);
        target.remodeRv = Utils.findRequiredViewAsType(source, R.id.rv_remode, "field 'remodeRv'", RecyclerView.class);
        target.clResizeChooseArea = Utils.findRequiredViewAsType(source, R.id.clResizeChooseArea, "field 'clResizeChooseArea'", ConstraintLayout.class);
        // switchView is typed SwitchCompat, so the layout must use the AppCompat switch or a
        // subclass for this id; a plain framework Switch would fail the cast.
        target.switchView = Utils.findRequiredViewAsType(source, R.id.switchView, "field 'switchView'",SwitchCompat.class);
        target.tvArea = Utils.findRequiredViewAsType(source, R.id.tvArea, "field 'tvArea'",TextView.class);
        target.tvPicture = Utils.findRequiredViewAsType(source, R.id.tvPicture, "field 'tvPicture'",TextView.class);

    }

    @Override
    public void unbind() {
        EditRemodePanel target = this.target;
        // A null target means unbind already ran for this binding.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After these assignments the panel holds no references to the bound views.
        target.mSbRemode = null;
        target.remodeRv = null;
        target.clResizeChooseArea = null;
        target.switchView = null;
        target.tvArea = null;
        target.tvPicture = null;
    }
}
