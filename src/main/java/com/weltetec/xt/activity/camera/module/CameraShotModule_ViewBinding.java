/*
 * Connects CameraShotModule to two views under rootView: the shutter calls clickShutter and the
 * direction button calls onClickDirectionBtn. Both use debounced click listeners. Each view is
 * kept in a field so unbind can remove its listener later.
 */
package com.weltetec.xt.activity.camera.module;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class CameraShotModule_ViewBinding implements Unbinder {
    private CameraShotModule activity;
    private View shutterClickView;
    private View directionClickView;

    public CameraShotModule_ViewBinding(CameraShotModule activity, View rootView) {
        this.activity = activity;

        View v = Utils.findRequiredView(rootView, R.id.view_shutter, "method 'clickShutter'");
        shutterClickView = v;
        v.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickShutter();
            }
        });

        v = Utils.findRequiredView(rootView, R.id.iv_menu_direction, "method 'onClickDirectionBtn'");
        directionClickView = v;
        v.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.onClickDirectionBtn();
            }
        });
    }

    @Override
    public void unbind() {
        CameraShotModule target = this.activity;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.activity = null;

        this.shutterClickView.setOnClickListener(null);
        this.shutterClickView = null;
        this.directionClickView.setOnClickListener(null);
        this.directionClickView = null;
    }
}
