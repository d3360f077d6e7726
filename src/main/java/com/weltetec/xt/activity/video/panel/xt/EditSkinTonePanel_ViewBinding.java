/*
 * Binds the skin-tone panel's views: the constructor looks up two seek bars and a recycler view
 * inside source by resource id and stores them in the panel's fields, and unbind() later clears
 * those fields. Construct only after the panel's layout is inflated, because each lookup throws if
 * its id is absent.
 */
package com.weltetec.xt.activity.video.panel.xt;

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
        // unbind() runs once per binding; target is nulled before the fields are cleared, so a
        // second call throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.toneSeekBar = null;
        target.levelSeekBar = null;
        target.rvSkin = null;
    }
}
