/*
 * Declares an abstract edit panel over RoundPatchInfo that holds three seek bars, which
 * EditPatchPanel_ViewBinding fills in. The apply action is left to subclasses through clickApply,
 * and the binding wires it to the apply button with a debouncing listener.
 */
package com.weltetec.xt.activity.image.panel;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.RoundPatchInfo;
import com.weltetec.xt.view.AdjustSeekBar;

public abstract class EditPatchPanel extends BaseEditPanel<RoundPatchInfo> {

    @BindView
    AdjustSeekBar eraserSb;
    @BindView
    AdjustSeekBar blurSb;
    @BindView
    AdjustSeekBar degreeSb;

    @OnClick
    public abstract void clickApply();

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

    protected EditPatchPanel() {
        super(null, null);
    }
}
