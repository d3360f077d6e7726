/*
 * Sets an EditCosmeticPanel's two lists (makeup and cosmetic) and its multi-face image view from a
 * root view. Each comes from Utils.c with a resource id, a field description and the expected
 * class. unbind nulls the three fields and drops the panel reference.
 */
package com.weltetec.xt.activity.video.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public class EditCosmeticPanel_ViewBinding implements Unbinder {
    private EditCosmeticPanel panel;

    public EditCosmeticPanel_ViewBinding(EditCosmeticPanel panel, View view) {
        this.panel = panel;
        panel.makeupRv = Utils.c(view, R.id.rv_makeup, "field 'makeupRv'", SmartRecyclerView.class);
        panel.cosmeticRv = Utils.c(view, R.id.rv_cosmetic, "field 'cosmeticRv'", SmartRecyclerView.class);
        panel.multiFaceIv = Utils.c(view, R.id.iv_multi_face, "field 'multiFaceIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        // A null panel means the bindings were already cleared, so calling unbind twice throws
        // rather than returning.
        EditCosmeticPanel cosmeticPanel = this.panel;
        if (cosmeticPanel != null) {
            this.panel = null;
            cosmeticPanel.makeupRv = null;
            cosmeticPanel.cosmeticRv = null;
            cosmeticPanel.multiFaceIv = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
