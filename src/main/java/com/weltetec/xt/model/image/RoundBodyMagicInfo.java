/*
 * Stores the body-magic beans of one round, looked up by targetIndex, together with a single
 * adjustProgress and the current magic name. update replaces this round's beans with copies of
 * another round's beans and takes over its two scalar fields. instanceCopy does the same into a
 * new round with the same roundId.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.bean.BodyMagicBean;

import java.util.ArrayList;
import java.util.List;

public class RoundBodyMagicInfo extends RoundBaseInfo {
    public List<BodyMagicBean> bodyMagicBeans = new ArrayList<>(3);
    public float adjustProgress = 0.5f;
    public String currentMagicName;

    @Deprecated
    public RoundBodyMagicInfo() {}

    public RoundBodyMagicInfo(int roundId) {
        super(roundId);
    }

    public void addBodyMagicBean(BodyMagicBean bean) {
        bodyMagicBeans.add(bean);
    }

    public BodyMagicBean findBodyMagicBean(int targetIndex) {
        for (BodyMagicBean bean : bodyMagicBeans) {
            if (bean.targetIndex == targetIndex) {
                return bean;
            }
        }
        return null;
    }

    /**
     * The argument and its bean list must be non-null. If only this round's list is null, the call
     * returns without changing anything, including adjustProgress and currentMagicName.
     */
    public void update(RoundBodyMagicInfo bodyMagicInfo) {
        if (bodyMagicBeans == null) {
            return;
        }
        bodyMagicBeans.clear();
        for (BodyMagicBean bean : bodyMagicInfo.bodyMagicBeans) {
            bodyMagicBeans.add(bean.instanceCopy());
        }

        adjustProgress = bodyMagicInfo.adjustProgress;
        currentMagicName = bodyMagicInfo.currentMagicName;
    }

    @Override
    public RoundBodyMagicInfo instanceCopy() {
        RoundBodyMagicInfo roundBodyMagicInfo = new RoundBodyMagicInfo(roundId);

        roundBodyMagicInfo.bodyMagicBeans = new ArrayList<>(3);
        for (BodyMagicBean bodyMagicBean : bodyMagicBeans) {
            roundBodyMagicInfo.bodyMagicBeans.add(bodyMagicBean.instanceCopy());
        }
        roundBodyMagicInfo.adjustProgress = adjustProgress;
        roundBodyMagicInfo.currentMagicName = currentMagicName;

        return roundBodyMagicInfo;
    }

}
