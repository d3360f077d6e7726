/*
 * Declares a panel over RoundRemoveInfo that holds a menu recycler view, a seek bar, an image view
 * and an apply text view, which EditRemovePanel_ViewBinding fills in. Unlike EditPatchPanel it
 * binds no click method, so the binding does not route taps on tvApply to this panel.
 */
package com.weltetec.xt.activity.image.panel;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.RoundRemoveInfo;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditRemovePanel extends BaseEditPanel<RoundRemoveInfo> {
    @BindView
    SmartRecyclerView rvMenus;
    @BindView
    AdjustSeekBar sbFunction;
    @BindView
    ImageView ivFunction;
    @BindView
    TextView tvApply;

    protected void refreshUI() {
        throw new AbstractMethodError();
    }

    protected int getPanelType() {
        throw new AbstractMethodError();
    }

    protected EditRound createEditRound(int roundId) {
        throw new AbstractMethodError();
    }

    protected void updateRound(int roundId) {
        throw new AbstractMethodError();
    }

    protected EditRemovePanel() {
        super(null, null);
    }
}
