/*
 * Binds the face magic panel's two lists from a root view, rvFilter as a SmartRecyclerView and
 * tabRv as a plain RecyclerView, and unbinds them once, throwing on a second unbind.
 */
package com.weltetec.xt.activity.image.panel.face;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public class EditFaceMagicPanel_ViewBinding implements Unbinder {
    private EditFaceMagicPanel faceMagicPanel;

    public EditFaceMagicPanel_ViewBinding(EditFaceMagicPanel faceMagicPanel, View source) {
        this.faceMagicPanel = faceMagicPanel;

        // A missing or mistyped id throws IllegalStateException here, naming the field in the
        // message.
        faceMagicPanel.rvFilter = Utils.findRequiredViewAsType(source, R.id.rv_face_magic, "field 'rvFilter'", SmartRecyclerView.class);
        faceMagicPanel.tabRv = Utils.findRequiredViewAsType(source, R.id.rv_face_magic_tab, "field 'tabRv'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        EditFaceMagicPanel faceMagicPanel = this.faceMagicPanel;
        if (faceMagicPanel == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.faceMagicPanel = null;

        faceMagicPanel.rvFilter = null;
        faceMagicPanel.tabRv = null;
    }
}
