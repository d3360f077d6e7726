/*
 * Holds one round's cartoon filter choice and the path of its rendered result. Every update copies
 * the CartoonBean, so stored state never shares a bean with the caller.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.bean.CartoonBean;

public class RoundCartoonInfo extends RoundBaseInfo {

    public CartoonBean cartoonBean; // 当前卡通滤镜信息
    public String resultPath;

    public RoundCartoonInfo() {
    }

    public RoundCartoonInfo(int roundId) {
        super(roundId);
    }

    /**
     * A null bean clears the filter, and the path is stored as given, even when null.
     */
    public void updateCartoonInfo(CartoonBean bean, String path) {
        resultPath = path;
        cartoonBean = bean == null ? null : bean.instanceCopy();
    }

    public void updateCartoonInfo(RoundCartoonInfo info) {
        if (info == null) {
            return;
        }
        resultPath = info.resultPath;
        cartoonBean = info.cartoonBean == null ? null : info.cartoonBean.instanceCopy();
    }

    @Override
    public RoundCartoonInfo instanceCopy() {
        RoundCartoonInfo instance = new RoundCartoonInfo(roundId);
        instance.resultPath = resultPath;
        instance.cartoonBean = cartoonBean == null ? null : cartoonBean.instanceCopy();
        return instance;
    }

}
