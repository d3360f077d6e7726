/*
 * Binds CameraFilterPanel's container, filter list, tab list, none icon and none button from the
 * inflated layout by id. The lookups are required and fail on a missing id or a wrong type. The
 * none button is also a click target that forwards to onClickNoneBtn. Its view is kept so unbind
 * can remove that listener after nulling the panel's fields.
 */
package com.weltetec.xt.activity.camera.panel;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public class CameraFilterPanel_ViewBinding implements Unbinder {
    private CameraFilterPanel target;
    private View noneButtonView;

    public CameraFilterPanel_ViewBinding(final CameraFilterPanel target, View view) {
        this.target = target;

        target.clPanel = Utils.findRequiredViewAsType(view, R.id.cl_camera_filter_panel, "field 'clPanel'", ConstraintLayout.class);
        target.menusRv = Utils.findRequiredViewAsType(view, R.id.rv_filter, "field 'menusRv'", SmartRecyclerView.class);
        target.tabRv = Utils.findRequiredViewAsType(view, R.id.rv_filter_tab, "field 'tabRv'", RecyclerView.class);
        target.noneIv = Utils.findRequiredViewAsType(view, R.id.iv_filter_none, "field 'noneIv'", ImageView.class);
        // The none button is looked up once as a View and then cast to RelativeLayout for the
        // field, so one lookup serves both the field and the listener.
        View noneButtonView = Utils.findRequiredView(view, R.id.btn_filter_none, "field 'rlFilterNone' and method 'onClickNoneBtn'");
        target.rlFilterNone = Utils.castView(noneButtonView, R.id.btn_filter_none, "field 'rlFilterNone'", RelativeLayout.class);
        this.noneButtonView = noneButtonView;
        noneButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickNoneBtn();
            }
        });
    }

    @Override
    public void unbind() {
        CameraFilterPanel target = this.target;
        // unbind runs only once; a second call throws because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.clPanel = null;
        target.menusRv = null;
        target.tabRv = null;
        target.noneIv = null;
        target.rlFilterNone = null;

        // The listener is detached so the button no longer holds the panel through the anonymous
        // class.
        this.noneButtonView.setOnClickListener(null);
        this.noneButtonView = null;
    }
}
