/*
 * Binds an EditEffectPanel's effect and group lists, a "none" image view, an adjust layout, a text
 * view and a linear container from a root view. It also routes clicks on the "none" view to the
 * panel's callSelectNone. unbind nulls those fields, detaches the click listener and drops both
 * stored references. It must follow the constructor and succeeds only once.
 */
package com.weltetec.xt.activity.video.panel;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public class EditEffectPanel_ViewBinding implements Unbinder {
    private EditEffectPanel panel;
    /**
     * Keeps the clicked view apart from panel.noneIv, because unbind nulls that field before it
     * removes the listener from this view.
     */
    private View noneView;

    public EditEffectPanel_ViewBinding(final EditEffectPanel panel, View view) {
        this.panel = panel;
        panel.effectsRv = Utils.c(view, R.id.rv_effect, "field 'effectsRv'", SmartRecyclerView.class);
        panel.groupsRv = Utils.c(view, R.id.rv_effect_groups, "field 'groupsRv'", SmartRecyclerView.class);
        // findRequiredView fetches the view once so it can serve two roles: the noneIv field,
        // after castView to ImageView, and the click target.
        View view2 = Utils.findRequiredView(view, R.id.iv_effect_none, "field 'noneIv' and method 'callSelectNone'");
        panel.noneIv = Utils.castView(view2, R.id.iv_effect_none, "field 'noneIv'", ImageView.class);
        noneView = view2;
        // ButterKnife's debouncing listener calls doClick only when no earlier click is still
        // pending, so a quick double tap runs callSelectNone once.
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                panel.callSelectNone();
            }
        });
        panel.adjustPanel = Utils.c(view, R.id.cl_effect_adjust, "field 'adjustPanel'", ConstraintLayout.class);
        panel.nonadjustableTv = Utils.c(view, R.id.tv_effect_nonadjustable, "field 'nonadjustableTv'", TextView.class);
        panel.llAdjustContainer = Utils.c(view, R.id.ll_adjust_container, "field 'llAdjustContainer'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        EditEffectPanel editEffectPanel = this.panel;
        if (editEffectPanel != null) {
            this.panel = null;
            editEffectPanel.effectsRv = null;
            editEffectPanel.groupsRv = null;
            editEffectPanel.noneIv = null;
            editEffectPanel.adjustPanel = null;
            editEffectPanel.nonadjustableTv = null;
            editEffectPanel.llAdjustContainer = null;
            // Removing the listener means the view no longer holds the anonymous listener, which
            // captures the panel.
            this.noneView.setOnClickListener(null);
            this.noneView = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
