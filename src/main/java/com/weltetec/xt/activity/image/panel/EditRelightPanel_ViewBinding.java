/*
 * Binds EditRelightPanel's switch image and its click handler from a single layout lookup. The
 * view is fetched once, cast to ImageView for ivSwitch, and also kept in viewSwitchView so that
 * unbind can remove the listener.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class EditRelightPanel_ViewBinding implements Unbinder {
    private EditRelightPanel target;

    private View viewSwitchView;

    public EditRelightPanel_ViewBinding(EditRelightPanel target, View source) {
        this.target = target;

        // One findRequiredView serves both the field binding and the method binding, which is why
        // the description names both.
        View view = Utils.findRequiredView(source, R.id.iv_relight_panel_switch, "field 'ivSwitch' and method 'onSwitchPanel'");
        // castView throws if the view under this id is not an ImageView.
        target.ivSwitch = Utils.castView(view, R.id.iv_relight_panel_switch, "field 'ivSwitch'", ImageView.class);
        viewSwitchView = view;
        viewSwitchView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onSwitchPanel();
            }
        });
    }

    @Override
    public void unbind() {
        EditRelightPanel target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivSwitch = null;

        // The anonymous listener captures the panel, so leaving it set would keep the panel
        // reachable from the view.
        viewSwitchView.setOnClickListener(null);
        viewSwitchView = null;

    }
}
