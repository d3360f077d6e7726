/*
 * Declares a highlight panel whose menu list, two AdjustSeekBars and icon are bound by view id.
 * Each of its four overrides throws AbstractMethodError instead of returning, and its only
 * constructor passes null for both base-class arguments.
 */
package com.weltetec.xt.activity.image.panel;

import android.widget.ImageView;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.RoundHighlightInfo;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditHighlightPanel extends BaseEditPanel<RoundHighlightInfo> {
    @BindView(R.id.rv_highlight_menus)
    SmartRecyclerView rvMenus;
    @BindView(R.id.sb_highlight_function)
    AdjustSeekBar sbFunction;
    @BindView(R.id.sb_highlight_degree)
    AdjustSeekBar sbDegree;
    @BindView(R.id.iv_highlight_function)
    ImageView ivFunction;

    @Override
    protected void onCancelEdit() {
        throw new AbstractMethodError();
    }

    @Override
    protected int getStubId() {
        throw new AbstractMethodError();
    }

    @Override
    protected EditRound createRound(int roundId) {
        throw new AbstractMethodError();
    }

    @Override
    protected void deleteRound(int roundId) {
        throw new AbstractMethodError();
    }

    /**
     * Being protected, it can be called only from this package or from subclasses.
     */
    protected EditHighlightPanel() {
        super(null, null);
    }
}
