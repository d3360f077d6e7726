/*
 * Declares the view fields that a panel over RoundEvenInfo rounds binds by id: a menu
 * SmartRecyclerView, function and degree AdjustSeekBars, and a function ImageView.
 * EditEvenPanel_ViewBinding fills and clears these fields.
 */
package com.weltetec.xt.activity.image.panel;

import android.widget.ImageView;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.RoundEvenInfo;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

// 占位面板：以下实现调用即抛出 AbstractMethodError
public class EditEvenPanel extends BaseEditPanel<RoundEvenInfo> {
    @BindView(R.id.rv_even_menus)
    SmartRecyclerView rvMenus;
    @BindView(R.id.sb_even_function)
    AdjustSeekBar sbFunction;
    @BindView(R.id.sb_even_degree)
    AdjustSeekBar sbDegree;
    @BindView(R.id.iv_even_function)
    ImageView ivFunction;

    /**
     * The protected no-argument constructor passes null for both the activity and the panel type
     * to BaseEditPanel.
     */
    protected EditEvenPanel() {
        super(null, null);
    }

    @Override
    protected int getStubId() {
        throw new AbstractMethodError();
    }

    @Override
    protected EditRound createRound(int editRoundId) {
        throw new AbstractMethodError();
    }

    @Override
    protected void deleteRound(int editRoundId) {
        throw new AbstractMethodError();
    }

    @Override
    protected void resetEffect() {
        throw new AbstractMethodError();
    }

}
