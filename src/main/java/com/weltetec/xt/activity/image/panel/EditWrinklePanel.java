/*
 * Declares a wrinkle panel over RoundWrinkleInfo rounds, with two seek bars, a menu recycler and
 * an icon bound by view injection. Each of its overrides of the base panel hooks throws
 * AbstractMethodError when called.
 */
package com.weltetec.xt.activity.image.panel;

import android.widget.ImageView;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.RoundWrinkleInfo;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditWrinklePanel extends BaseEditPanel<RoundWrinkleInfo> {
    @BindView(R.id.sb_function)
    AdjustSeekBar sbFunction;
    @BindView(R.id.sb_degree)
    AdjustSeekBar sbDegree;
    @BindView(R.id.rv_menus)
    SmartRecyclerView rvMenus;
    @BindView(R.id.iv_function)
    ImageView ivFunction;

    @Override
    protected void resetCursor() {
        throw new AbstractMethodError();
    }

    @Override
    protected int getStubLayoutId() {
        throw new AbstractMethodError();
    }

    @Override
    protected EditRound createRound(int id) {
        throw new AbstractMethodError();
    }

    @Override
    protected void deleteRound(int id) {
        throw new AbstractMethodError();
    }

    /**
     * Passes null for both base constructor arguments, the activity and the detect type that
     * EditTonePanel supplies.
     */
    protected EditWrinklePanel() {
        super(null, null);
    }
}
