/*
 * Finds seven views of the beauty panel under a root view and stores them in an EditBeautyPanel's
 * fields, then clears those fields on unbind. Each lookup throws IllegalStateException if its id
 * is absent or its view is of another type, so the panel never holds a missing view after
 * construction. No listeners are attached here, so unbind only drops references.
 */
package com.weltetec.xt.activity.image.panel.face;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.MultiGradeView;
import com.prilaren.album.view.SmartRecyclerView;

public class EditBeautyPanel_ViewBinding implements Unbinder {
    /**
     * Null after unbind, and a second unbind then throws.
     */
    private EditBeautyPanel beautyPanel;

    /**
     * Source must already contain the inflated beauty layout; the quoted strings only feed the
     * error message naming the field.
     */
    public EditBeautyPanel_ViewBinding(EditBeautyPanel beautyPanel, View source) {
        this.beautyPanel = beautyPanel;

        beautyPanel.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_beauty_menus, "field 'menusRv'", SmartRecyclerView.class);
        beautyPanel.unidirectionalSb = Utils.findRequiredViewAsType(source, R.id.sb_beauty_unidirectional, "field 'unidirectionalSb'", AdjustBubbleSeekBar.class);
        beautyPanel.bidirectionalSb = Utils.findRequiredViewAsType(source, R.id.sb_beauty_bidirectional, "field 'bidirectionalSb'", AdjustBubbleSeekBar.class);
        beautyPanel.recordsRv = Utils.findRequiredViewAsType(source, R.id.rv_beauty_records, "field 'recordsRv'", SmartRecyclerView.class);
        beautyPanel.recordsEmptyTv = Utils.findRequiredViewAsType(source, R.id.tv_beauty_records_empty, "field 'recordsEmptyTv'", TextView.class);
        beautyPanel.tvAcneTips = Utils.findRequiredViewAsType(source, R.id.tv_acne_tips, "field 'tvAcneTips'", TextView.class);
        beautyPanel.acneGradeView = Utils.findRequiredViewAsType(source, R.id.acneGradeView, "field 'acneGradeView'", MultiGradeView.class);
    }

    @Override
    public void unbind() {
        // The field is nulled before the panel's views, so this binding cannot be cleared twice.
        EditBeautyPanel beautyPanel = this.beautyPanel;
        if (beautyPanel == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.beautyPanel = null;

        beautyPanel.menusRv = null;
        beautyPanel.unidirectionalSb = null;
        beautyPanel.bidirectionalSb = null;
        beautyPanel.recordsRv = null;
        beautyPanel.recordsEmptyTv = null;
        beautyPanel.tvAcneTips = null;
        beautyPanel.acneGradeView = null;
    }
}
