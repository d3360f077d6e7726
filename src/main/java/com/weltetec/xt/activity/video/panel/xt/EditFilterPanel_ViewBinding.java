/*
 * Connects an EditFilterPanel to its layout. The constructor sets its filter list, tab list and
 * none icon from the source view and sends clicks on the none button to clickNone, and unbind
 * undoes both.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public class EditFilterPanel_ViewBinding implements Unbinder {
    private EditFilterPanel target;

    /**
     * Kept so unbind can detach the click listener, whose anonymous class holds a reference to the
     * panel.
     */
    private View noneButton;

    public EditFilterPanel_ViewBinding(EditFilterPanel target, View source) {
        this.target = target;

        target.menusRv = Utils.c(source, R.id.rv_filter, "field 'menusRv'", SmartRecyclerView.class);
        target.tabRv = Utils.c(source, R.id.rv_filter_tab, "field 'tabRv'", RecyclerView.class);
        target.noneIv = Utils.c(source, R.id.iv_filter_none, "field 'noneIv'", ImageView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.btn_filter_none, "method 'clickNone'");
        noneButton = view;
        // Butter Knife's debouncing listener drops further clicks that arrive in quick succession,
        // so a burst of taps runs clickNone once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.clickNone();
            }
        });
    }

    @Override
    public void unbind() {
        EditFilterPanel target = this.target;
        // A repeated unbind throws here, because target is set to null before the fields and
        // listener are cleared.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.menusRv = null;
        target.tabRv = null;
        target.noneIv = null;

        noneButton.setOnClickListener(null);
        noneButton = null;
    }
}
