/*
 * Declares a deprecated align panel that holds two ButterKnife-bound views, a SmartRecyclerView
 * and an ImageView. Its constructor passes null for both base arguments, and each of its four
 * overridden hooks throws AbstractMethodError when called.
 */
package com.weltetec.xt.activity.image.panel;

import android.widget.ImageView;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.RoundAlignInfo;
import com.prilaren.album.view.SmartRecyclerView;

@Deprecated
public class EditAlignPanel extends BaseEditPanel<RoundAlignInfo> {

    @BindView(R.id.rv_align)
    SmartRecyclerView alignRv;

    @BindView(R.id.iv_multi_face)
    ImageView multiFaceIv;

    protected EditAlignPanel() {
        super(null, null);
    }

    @Override
    protected int getStubId() {
        throw new AbstractMethodError();
    }

    @Override
    protected void resetRenderLevel() {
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
}
