/*
 * Binds the crop sub-menu list and the crop layout of an EditCropPanel from an inflated layout,
 * and clears both on unbind. A second unbind throws, because target is already null.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class EditCropPanel_ViewBinding implements Unbinder {
    private EditCropPanel target;

    public EditCropPanel_ViewBinding(EditCropPanel target, View source) {
        this.target = target;

        // This field takes a plain RecyclerView, not SmartRecyclerView, so the layout's view only
        // has to be some RecyclerView subclass to pass the type check.
        target.mRvCropSubMenu = Utils.findRequiredViewAsType(source, R.id.rv_crop_sub_menu, "field 'mRvCropSubMenu'", RecyclerView.class);
        target.mLlCrop = Utils.findRequiredViewAsType(source, R.id.ll_crop, "field 'mLlCrop'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        EditCropPanel target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRvCropSubMenu = null;
        target.mLlCrop = null;
    }
}
