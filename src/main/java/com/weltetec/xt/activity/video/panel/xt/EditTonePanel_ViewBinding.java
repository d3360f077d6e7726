/*
 * Binds the tone panel's view pager and its bidirectional and unidirectional seek bars from source
 * by resource id, then clears them on unbind(). A missing id or wrong view type throws during
 * construction.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;

public class EditTonePanel_ViewBinding implements Unbinder {
    private EditTonePanel target;

    public EditTonePanel_ViewBinding(EditTonePanel target, View source) {
        this.target = target;

        // findRequiredViewAsType both finds and casts, so a view of another class under vpMenus
        // fails here instead of later.
        target.vpMenus = Utils.findRequiredViewAsType(source, R.id.vpMenus, "field 'vpMenus'", ViewPager.class);
        target.bidirectionalSb = Utils.findRequiredViewAsType(source, R.id.sb_bidirectional_tone, "field 'bidirectionalSb'", AdjustBubbleSeekBar.class);
        target.unidirectionalSb = Utils.findRequiredViewAsType(source, R.id.sb_unidirectional_tone, "field 'unidirectionalSb'", AdjustBubbleSeekBar.class);
    }

    @Override
    public void unbind() {
        EditTonePanel target = this.target;
        // unbind() is one-shot: the first call nulls target, so a repeat throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.vpMenus = null;
        target.bidirectionalSb = null;
        target.unidirectionalSb = null;
    }
}
