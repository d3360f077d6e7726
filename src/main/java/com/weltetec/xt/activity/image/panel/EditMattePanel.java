/*
 * Declares a matte edit panel over RoundMattInfo whose four view fields (a menu list, two seek
 * bars and a function icon) are bound by ButterKnife. The constructor passes null for both base
 * arguments, and each of the four overrides throws AbstractMethodError when called.
 */
package com.weltetec.xt.activity.image.panel;

import android.widget.ImageView;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.RoundMattInfo;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditMattePanel extends BaseEditPanel<RoundMattInfo> {

    @BindView(R.id.rv_matte_menus)
    SmartRecyclerView rvMenus;
    @BindView(R.id.sb_matte_function)
    AdjustSeekBar sbMatteFunction;
    @BindView(R.id.sb_matte_degree)
    AdjustSeekBar sbMatteDegree;
    @BindView(R.id.iv_matte_function)
    ImageView ivMatteFunction;

    protected EditMattePanel() {
        super(null, null);
    }

    /**
     * No stub id is returned; any caller gets an AbstractMethodError.
     */
    @Override
    protected int getStubId() {
        throw new AbstractMethodError();
    }

    @Override
    protected EditRound<RoundMattInfo> createRound(int editRountId) {
        throw new AbstractMethodError();
    }

    @Override
    protected void deleteRound(int id) {
        throw new AbstractMethodError();
    }

    @Override
    protected void resetPanel() {
        throw new AbstractMethodError();
    }


}
