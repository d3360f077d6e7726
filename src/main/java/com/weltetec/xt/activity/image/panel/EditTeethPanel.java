/*
 * Declares an editing panel typed to RoundTeethInfo that holds a menu list, two AdjustSeekBar
 * controls and an ImageView. EditTeethPanel_ViewBinding fills all four from the layout ids named
 * in their @BindView annotations.
 */
package com.weltetec.xt.activity.image.panel;

import android.widget.ImageView;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.RoundTeethInfo;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditTeethPanel extends BaseEditPanel<RoundTeethInfo> {

    /**
     * Each field stays null until EditTeethPanel_ViewBinding assigns it and returns to null after
     * unbind, so it is valid only while the panel is bound.
     */
    @BindView(R.id.rv_teeth_menus)
    SmartRecyclerView rvMenus;
    @BindView(R.id.sb_teeth_function)
    AdjustSeekBar sbFunction;
    @BindView(R.id.sb_teeth_degree)
    AdjustSeekBar sbDegree;
    @BindView(R.id.iv_teeth_function)
    ImageView ivFunction;

    @Override
    protected void initPanel() {

    }

    @Override
    protected EditRound getRoundAt(int index) {
        return null;
    }

    @Override
    protected int getDefaultMenuIndex() {
        return 0;
    }

    @Override
    protected void onMenuSelected(int index) {

    }

    protected EditTeethPanel() {
        super(null, null);
    }
}
