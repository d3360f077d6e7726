/*
 * Attaches EditFaceMagicPanel's preset list, tab list and seek bar from the source view by id,
 * failing if any is missing or has the wrong type. unbind releases the panel and sets all three
 * fields to null, and only one call is allowed.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditFaceMagicPanel_ViewBinding implements Unbinder {

    private EditFaceMagicPanel target;

    public EditFaceMagicPanel_ViewBinding(EditFaceMagicPanel target, View source) {
        this.target = target;

        target.rvFilter = Utils.findRequiredViewAsType(source, R.id.rv_face_magic, "field 'rvFilter'", SmartRecyclerView.class);
        target.tabRv = Utils.findRequiredViewAsType(source, R.id.rv_face_magic_tab, "field 'tabRv'", RecyclerView.class);
        target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'seekBar'", AdjustBubbleSeekBar.class);
    }

    @Override
    public void unbind() {
        EditFaceMagicPanel target = this.target;
        // The target is cleared before the fields, so a repeated unbind fails here instead of
        // clearing anything twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvFilter = null;
        target.tabRv = null;
        target.seekBar = null;
    }
}
