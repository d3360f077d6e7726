/*
 * Connects CameraTouchModule to its focal-length label: the constructor stores the view in the
 * module's field and sends its clicks to onClickFocalLengthBtn. unbind clears both.
 */
package com.weltetec.xt.activity.camera.module;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class CameraTouchModule_ViewBinding implements Unbinder {
    private CameraTouchModule target;

    private View focalLengthView;

    public CameraTouchModule_ViewBinding(CameraTouchModule target, View source) {
        this.target = target;

        View view;
        // Fails if the label id is missing from the source view; the message names the field and
        // the method bound to it.
        view = Utils.findRequiredView(source, R.id.tv_focal_length, "field 'tvFocalLength' and method 'onClickFocalLengthBtn'");
        target.tvFocalLength = Utils.castView(view, R.id.tv_focal_length, "field 'tvFocalLength'", TextView.class);
        focalLengthView = view;
        // DebouncingOnClickListener filters out rapid repeat clicks before they reach the module's
        // own 400 ms throttle.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickFocalLengthBtn();
            }
        });
    }

    @Override
    public void unbind() {
        CameraTouchModule target = this.target;
        // A second unbind throws, since the target was cleared the first time.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvFocalLength = null;

        // Removing the listener keeps the view from calling a module that is no longer bound.
        focalLengthView.setOnClickListener(null);
        focalLengthView = null;
    }
}
