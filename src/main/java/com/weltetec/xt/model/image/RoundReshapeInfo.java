/*
 * Holds one round's reshape state: the reshape type, usage flags, a file path and a list of stroke
 * entries. Each stroke carries points, a paint and flags for fill, clear, freeze and auto.
 * instanceCopy and both instanceCopyBean forms copy every entry, while setReshapeInfoBeans stores
 * the caller's list itself.
 */
package com.weltetec.xt.model.image;

import android.graphics.Paint;
import android.graphics.PointF;

import com.weltetec.xt.enums.Reshape;

import java.util.ArrayList;
import java.util.List;

public class RoundReshapeInfo extends RoundBaseInfo {

    public boolean usedReshape;
    //变形类型
    public Reshape reshape;
    //是否使用过冻结
    public boolean usedFreeze;
    private String filePath;
    //每一次操作信息封装
    public List<ReshapeInfoBean> reshapeInfoBeans = new ArrayList<>();

    public String getFilePath() {
        return filePath;
    }

    public List<ReshapeInfoBean> getReshapeInfoBeans() {
        return reshapeInfoBeans;
    }

    /**
     * Copies each entry of any given list; the argument must not be null. The instance form below
     * does the same for this round's own list.
     */
    public static List<ReshapeInfoBean> instanceCopyBean(List<ReshapeInfoBean> bean) {
        List<ReshapeInfoBean> reshapeInfoBeans = new ArrayList<>();
        for (int i = 0; i < bean.size(); i++) {
            ReshapeInfoBean reshapeInfoBean = bean.get(i);
            reshapeInfoBeans.add(reshapeInfoBean.instanceCopy());
        }
        return reshapeInfoBeans;
    }

    public List<ReshapeInfoBean> instanceCopyBean() {
        List<ReshapeInfoBean> reshapeInfoBeans = new ArrayList<>();
        for (int i = 0; i < this.reshapeInfoBeans.size(); i++) {
            ReshapeInfoBean reshapeInfoBean = this.reshapeInfoBeans.get(i);
            reshapeInfoBeans.add(reshapeInfoBean.instanceCopy());
        }
        return reshapeInfoBeans;
    }

    public boolean isUsedFreeze() {
        return usedFreeze;
    }

    public boolean isUsedReshape() {
        return usedReshape;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Keeps a reference to the given list, so later changes to it show up in this round.
     */
    public void setReshapeInfoBeans(List<ReshapeInfoBean> newReshapeInfoBeans) {
        this.reshapeInfoBeans = newReshapeInfoBeans;
    }

    public void setUsedFreeze(boolean usedFreeze) {
        this.usedFreeze = usedFreeze;
    }

    public void setUsedReshape(boolean usedReshape) {
        this.usedReshape = usedReshape;
    }

    @Override
    public RoundReshapeInfo instanceCopy() {
        // The reshape value is copied as a reference, while the strokes are copied one by one.
        RoundReshapeInfo roundReshapeInfo = new RoundReshapeInfo(roundId);
        roundReshapeInfo.filePath = filePath;
        roundReshapeInfo.usedReshape = usedReshape;
        roundReshapeInfo.reshape = reshape;
        roundReshapeInfo.usedFreeze = usedFreeze;
        for (int i = 0; i < reshapeInfoBeans.size(); i++) {
            ReshapeInfoBean reshapeInfoBean = reshapeInfoBeans.get(i);
            roundReshapeInfo.reshapeInfoBeans.add(reshapeInfoBean.instanceCopy());
        }
        return roundReshapeInfo;
    }

    public RoundReshapeInfo() {}

    public RoundReshapeInfo(int roundId) {
        super(roundId);
    }

    /**
     * One reshape stroke; targetIndex comes from the base class and is carried over by
     * instanceCopy.
     */
    public static class ReshapeInfoBean extends BaseAutoInfo {
        public List<PointF> pointFList;
        //画笔封装信息
        public Paint paint;
        //是否填充
        public boolean isFill;
        public boolean isClear;
        //是否使用冻结
        public boolean usedFreeze;

        public boolean useAuto;


        public ReshapeInfoBean() {
        }

        /**
         * Copies the point list and the paint so that later edits to the caller's list or paint do
         * not change this stroke. The PointF objects are still shared. usedFreeze starts false.
         */
        public ReshapeInfoBean(List<PointF> pointFList, Paint paint, boolean isFill, boolean isClear, boolean useAuto) {
            this.pointFList = new ArrayList<>(pointFList);
            this.paint = new Paint(paint);
            this.isFill = isFill;
            this.isClear = isClear;
            this.useAuto = useAuto;
        }

        public Paint getPaint() {
            return paint;
        }

        public List<PointF> getPointFList() {
            return pointFList;
        }

        public boolean isClear() {
            return isClear;
        }

        /**
         * True when there are no points. The no-arg constructor leaves pointFList null, so it must
         * be set before this is called.
         */
        public boolean isDefault() {
            return getPointFList().isEmpty();
        }

        public boolean isFill() {
            return isFill;
        }

        public boolean isUseAuto() {
            return useAuto;
        }

        public boolean isUsedFreeze() {
            return usedFreeze;
        }

        public void setClear(boolean clear) {
            isClear = clear;
        }

        public void setFill(boolean fill) {
            isFill = fill;
        }

        /**
         * Stores the given paint itself, unlike the constructor and instanceCopy, which copy it.
         */
        public void setPaint(Paint paint) {
            this.paint = paint;
        }

        public void setPointFList(List<PointF> pointFList) {
            this.pointFList = pointFList;
        }

        public void setUseAuto(boolean useAuto) {
            this.useAuto = useAuto;
        }

        public void setUsedFreeze(boolean usedFreeze) {
            this.usedFreeze = usedFreeze;
        }

        @Override
        public ReshapeInfoBean instanceCopy() {
            // pointFList and paint must both be set. The copy gets a new list and a new Paint, but
            // its PointF objects are the same as this stroke's.
            ReshapeInfoBean bean = new ReshapeInfoBean();
            bean.targetIndex = targetIndex;
            bean.pointFList = new ArrayList<>(pointFList);
            bean.paint = new Paint(paint);
            bean.isFill = isFill;
            bean.isClear = isClear;
            bean.usedFreeze = usedFreeze;
            bean.useAuto = useAuto;
            return bean;
        }
    }
}
