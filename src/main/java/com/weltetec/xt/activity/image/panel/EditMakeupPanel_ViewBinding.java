/*
 * Binds ten views of an EditMakeupPanel from the source hierarchy: picker and palette icons, a
 * ring color viewer, color and menu lists, two seek bars, a function icon, the color palette view
 * and one untyped view. unbind drops the target reference and sets every field to null, and a
 * second call throws.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.RingCircleView;
import com.weltetec.xt.view.makeup.MakeupColorPaletteView;
import com.prilaren.album.view.SmartRecyclerView;

public class EditMakeupPanel_ViewBinding implements Unbinder {
    private EditMakeupPanel target;

    public EditMakeupPanel_ViewBinding(EditMakeupPanel target, View source) {
        this.target = target;

        // findRequiredViewAsType fails when the id is absent or the found view is not of the given
        // class; the quoted field name appears in that error.
        target.ivPicker = Utils.findRequiredViewAsType(source, R.id.iv_makeup_picker, "field 'ivPicker'", ImageView.class);
        target.ivPalette = Utils.findRequiredViewAsType(source, R.id.iv_makeup_palette, "field 'ivPalette'", ImageView.class);
        target.viewerColor = Utils.findRequiredViewAsType(source, R.id.makeup_ring_circle_view, "field 'viewerColor'", RingCircleView.class);
        target.rvColors = Utils.findRequiredViewAsType(source, R.id.rv_makeup_colors, "field 'rvColors'", SmartRecyclerView.class);
        target.rvMenus = Utils.findRequiredViewAsType(source, R.id.rv_makeup_menus, "field 'rvMenus'", SmartRecyclerView.class);
        target.sbFunction = Utils.findRequiredViewAsType(source, R.id.sb_makeup_function, "field 'sbFunction'", AdjustSeekBar.class);
        target.sbDegree = Utils.findRequiredViewAsType(source, R.id.sb_makeup_degree, "field 'sbDegree'", AdjustSeekBar.class);
        target.ivFunction = Utils.findRequiredViewAsType(source, R.id.iv_makeup_function, "field 'ivFunction'", ImageView.class);
        target.colorPaletteView = Utils.findRequiredViewAsType(source, R.id.view_makeup_color_palette, "field 'colorPaletteView'", MakeupColorPaletteView.class);
        // Looked up without a type, so viewInterceptTouch is taken as a plain View.
        target.viewInterceptTouch = Utils.findRequiredView(source, R.id.view_intercept_touch, "field 'viewInterceptTouch'");
    }

    @Override
    public void unbind() {
        EditMakeupPanel target = this.target;
        // Throws on a repeated unbind, since the first call set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivPicker = null;
        target.ivPalette = null;
        target.viewerColor = null;
        target.rvColors = null;
        target.rvMenus = null;
        target.sbFunction = null;
        target.sbDegree = null;
        target.ivFunction = null;
        target.colorPaletteView = null;
        target.viewInterceptTouch = null;
    }
}
