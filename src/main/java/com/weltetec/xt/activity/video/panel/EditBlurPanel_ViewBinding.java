/*
 * Fills the view fields of an EditBlurPanel from a root view and later clears them, as a
 * ButterKnife Unbinder. The constructor sets six fields: two seek bars, a shape list and three
 * image views. Each comes from Utils.c, given the root view, a resource id, a description that
 * names the field, and the expected class. unbind nulls those same fields and the stored panel. It
 * must come after the constructor and can succeed only once.
 */
package com.weltetec.xt.activity.video.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditBlurPanel_ViewBinding implements Unbinder {
    private EditBlurPanel panel;

    public EditBlurPanel_ViewBinding(EditBlurPanel panel, View view) {
        this.panel = panel;
        panel.blurSb = Utils.c(view, R.id.sb_blur_intensity, "field 'blurSb'", AdjustSeekBar.class);
        panel.featheredSb = Utils.c(view, R.id.sb_blur_feathered, "field 'featheredSb'", AdjustSeekBar.class);
        panel.shapesRv = Utils.c(view, R.id.rv_blur_shapes, "field 'shapesRv'", SmartRecyclerView.class);
        panel.blurSbIv = Utils.c(view, R.id.iv_blur_blur, "field 'blurSbIv'", ImageView.class);
        panel.featheredSbIv = Utils.c(view, R.id.iv_blur_feathered, "field 'featheredSbIv'", ImageView.class);
        panel.separateIv = Utils.c(view, R.id.iv_blur_separate, "field 'separateIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        // The panel is copied to a local before this.panel is nulled, so the fields below can
        // still be cleared. A null here means unbind already ran, so a second call ends in the
        // IllegalStateException.
        EditBlurPanel editBlurPanel = this.panel;
        if (editBlurPanel != null) {
            this.panel = null;
            editBlurPanel.blurSb = null;
            editBlurPanel.featheredSb = null;
            editBlurPanel.shapesRv = null;
            editBlurPanel.blurSbIv = null;
            editBlurPanel.featheredSbIv = null;
            editBlurPanel.separateIv = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
