/*
 * Holds face-shape adjustments as FaceBean entries keyed by index, plus a shape mode; findFaceBean
 * looks one up and instanceCopy copies the list entry by entry.
 */
package com.weltetec.xt.bean.cosmetic;

import java.util.ArrayList;
import java.util.List;

public class MakeupFaceBean {

    public List<FaceBean> faceBeanList;
    public int shapeMode;

    /**
     * Returns the first entry with a matching index, or null for a null, empty or non-matching
     * list.
     */
    public FaceBean findFaceBean(int index) {
        if (faceBeanList == null || faceBeanList.isEmpty()) {
            return null;
        }
        for (FaceBean bean : faceBeanList) {
            if (bean.index == index) {
                return bean;
            }
        }
        return null;
    }

    public static class FaceBean {
        public int index;        // 当前美型的类型
        public float intensity;    // 当前的数值
        public float max = 1.0f;    // 最大的数值
        public float min;    //最小的数值 默认为0

        public FaceBean instanceCopy(){
            FaceBean beauty = new FaceBean();
            beauty.index = index;
            beauty.intensity = intensity;
            beauty.max = max;
            beauty.min = min;
            return beauty;
        }
    }

    /**
     * A null list becomes a new empty list in the copy.
     */
    public MakeupFaceBean instanceCopy(){
        MakeupFaceBean face = new MakeupFaceBean();
        List<FaceBean> beans = new ArrayList<>();
        if (faceBeanList != null) {
            for (FaceBean faceBean : faceBeanList) {
                beans.add(faceBean.instanceCopy());
            }
        }
        face.faceBeanList = beans;
        face.shapeMode = shapeMode;
        return face;
    }
}
