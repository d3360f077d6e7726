/*
 * Binds the skin-tone panel's two seek bars and its preset list from the inflated layout, and
 * clears those fields on unbind. Each lookup fails at once if the view is missing or has another
 * type.
 */
package com.weltetec.xt.activity.image.panel.face;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditSkinTonePanel_ViewBinding implements Unbinder {

    private EditSkinTonePanel target;

    public EditSkinTonePanel_ViewBinding(EditSkinTonePanel target, View source) {
        this.target = target;

        target.toneSeekBar = Utils.findRequiredViewAsType(source, R.id.toneSeekBar, "field 'toneSeekBar'", AdjustBubbleSeekBar.class);
        target.levelSeekBar = Utils.findRequiredViewAsType(source, R.id.levelSeekBar, "field 'levelSeekBar'", AdjustBubbleSeekBar.class);
        target.rvSkin = Utils.findRequiredViewAsType(source, R.id.rvSkin, "field 'rvSkin'", SmartRecyclerView.class);
    }

    @Override
    public void unbind() {
        EditSkinTonePanel target = this.target;
        // A second unbind throws, because target is cleared to null the first time.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toneSeekBar = null;
        target.levelSeekBar = null;
        target.rvSkin = null;
    }
}
