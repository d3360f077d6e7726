/*
 * Looks up the retouch panel's menu list, two adjustment seek bars, records list and empty-records
 * text under a root view and stores them on an EditRetouchPanel; unbind nulls those five fields.
 * Construction fails with IllegalStateException if any id is absent or its view has another type.
 */
package com.weltetec.xt.activity.image.panel.face;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditRetouchPanel_ViewBinding implements Unbinder {
    private EditRetouchPanel retouchPanel;

    public EditRetouchPanel_ViewBinding(EditRetouchPanel retouchPanel, View source) {
        this.retouchPanel = retouchPanel;

        retouchPanel.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_face_menus, "field 'menusRv'", SmartRecyclerView.class);
        // sbAdjustBiDir reads id sb_face while sbAdjustOneDir reads sb_face_onedir, so the ids do
        // not mirror the field names and edits to the layout must match by id.
        retouchPanel.sbAdjustBiDir = Utils.findRequiredViewAsType(source, R.id.sb_face, "field 'sbAdjustBiDir'", AdjustBubbleSeekBar.class);
        retouchPanel.sbAdjustOneDir = Utils.findRequiredViewAsType(source, R.id.sb_face_onedir, "field 'sbAdjustOneDir'", AdjustBubbleSeekBar.class);
        retouchPanel.recordsRv = Utils.findRequiredViewAsType(source, R.id.rv_face_records, "field 'recordsRv'", SmartRecyclerView.class);
        retouchPanel.recordsEmptyTv = Utils.findRequiredViewAsType(source, R.id.tv_face_records_empty, "field 'recordsEmptyTv'", TextView.class);
    }

    @Override
    public void unbind() {
        // Clearing this.retouchPanel first makes any later unbind throw instead of silently doing
        // nothing.
        EditRetouchPanel retouchPanel = this.retouchPanel;
        if (retouchPanel == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.retouchPanel = null;

        retouchPanel.menusRv = null;
        retouchPanel.sbAdjustBiDir = null;
        retouchPanel.sbAdjustOneDir = null;
        retouchPanel.recordsRv = null;
        retouchPanel.recordsEmptyTv = null;
    }
}
