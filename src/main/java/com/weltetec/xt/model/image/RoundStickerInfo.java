/*
 * Stores, for one edit round, the stickers placed on the canvas as StickerItemInfo entries, an
 * ordered list of StickerBean entries, and a filePath. Each StickerItemInfo carries one sticker's
 * appearance and geometry, such as brightness, contrast, blend, flips, vertex and matrix arrays
 * and mask settings, plus its StickerBean. updateStickerBeanList rebuilds the bean list from the
 * items' own beans, so the item list sets the order. updateRoundStickerInfo and instanceCopy copy
 * items and beans one by one. Copying calls clone on verts and matrixValues and instanceCopy on
 * stickerBean, so these must be non-null on every item that gets copied.
 */
package com.weltetec.xt.model.image;

import android.graphics.Matrix;

import com.weltetec.xt.bean.StickerBean;

import java.util.ArrayList;
import java.util.List;

// 贴纸
public class RoundStickerInfo extends RoundBaseInfo {
    // 画布区域的贴纸列表
    public List<StickerItemInfo> stickerItemInfos = new ArrayList<>(5);

    public String filePath;

    // 贴纸列表的顺序
    public List<StickerBean> stickerBeanList = new ArrayList<>();

    public RoundStickerInfo() {}

    public RoundStickerInfo(int roundId) {
        super(roundId);
    }

    /**
     * Returns new bean objects made by instanceCopy, in stickerBeanList order; an empty list gives
     * an empty result.
     */
    public List<StickerBean> copySickerBeanList() {
        List<StickerBean> stickerBeans = new ArrayList<>();
        for (StickerBean stickerBean : stickerBeanList) {
            stickerBeans.add(stickerBean.instanceCopy());
        }
        return stickerBeans;
    }

    @Deprecated
    public void deleteStickerItemInfo(int id) {
        if (!stickerItemInfos.isEmpty()) {
            for (StickerItemInfo stickerItemInfo : stickerItemInfos) {
                if (stickerItemInfo.id == id) {
                    // The break right after remove ends the for-each before it asks the iterator
                    // for another element, which would otherwise throw
                    // ConcurrentModificationException. Only the first item with a matching id is
                    // removed.
                    stickerItemInfos.remove(stickerItemInfo);
                    break;
                }
            }
        }
    }

    /**
     * Returns null when no sticker is on the canvas.
     */
    public StickerItemInfo getFirstStickerItemInfo() {
        if (!stickerItemInfos.isEmpty()) {
            return stickerItemInfos.get(0);
        }
        return null;
    }

    @Deprecated
    public StickerItemInfo getStickerItemInfo(int id) {
        if (!stickerItemInfos.isEmpty()) {
            for (StickerItemInfo stickerItemInfo : stickerItemInfos) {
                if (stickerItemInfo.id == id) {
                    return stickerItemInfo;
                }
            }
        }
        return null;
    }

    public List<StickerItemInfo> getStickerItemInfos() {
        // New list, but it holds the same StickerItemInfo objects.
        return new ArrayList<>(stickerItemInfos);
    }

    // 将 RoundStickerInfo 全量更新
    public void updateRoundStickerInfo(RoundStickerInfo roundStickerInfo) {
        // A null source leaves every field unchanged rather than clearing the round.
        if (roundStickerInfo == null) {
            return;
        }

        // Both lists are emptied first, so the result mirrors the source exactly instead of adding
        // to the old entries.
        stickerItemInfos.clear();
        stickerBeanList.clear();
        for (StickerItemInfo itemInfo : roundStickerInfo.stickerItemInfos) {
            stickerItemInfos.add(itemInfo.instanceCopy());
        }

        filePath = roundStickerInfo.filePath;

        for (StickerBean stickerBean : roundStickerInfo.stickerBeanList) {
            stickerBeanList.add(stickerBean.instanceCopy());
        }
    }

    // 按贴纸列表更新该回合下贴纸的顺序
    public void updateStickerBeanList() {
        // Each item's stickerBean must be non-null. The rebuilt list has one bean per item, in
        // item order: items A, B give beans copied from A, then B.
        stickerBeanList.clear();
        for (StickerItemInfo stickerItemInfo : stickerItemInfos) {
            stickerBeanList.add(stickerItemInfo.stickerBean.instanceCopy());
        }
    }

    /**
     * Overwrites destination's edit state from source but leaves destination's id and roundId as
     * they were. canvasMatrix, controls and maskFilePath are assigned by reference, while verts,
     * matrixValues and stickerBean get fresh copies, so those three must be non-null on source.
     */
    public void updateStickerItem(StickerItemInfo destination, StickerItemInfo source) {
        destination.brighten = source.brighten;
        destination.contrast = source.contrast;
        destination.rotateY = source.rotateY;
        destination.rotateX = source.rotateX;
        destination.blend = source.blend;
        destination.angle = source.angle;
        destination.canvasMatrix = source.canvasMatrix;
        destination.horizontalFlip = source.horizontalFlip;
        destination.verticalFlip = source.verticalFlip;
        destination.blendType = source.blendType;
        destination.blur = source.blur;
        destination.verts = source.verts.clone();
        destination.matrixValues = source.matrixValues.clone();
        destination.eraser = source.eraser;
        destination.maskFilePath = source.maskFilePath;
        destination.drawMask = source.drawMask;
        destination.controls = source.controls;
        destination.stickerBean = source.stickerBean.instanceCopy();
    }

    public void updateStickerItemInfo(StickerItemInfo stickerItemInfo) {
        // Afterwards the list holds exactly this one item; the isEmpty check only skips a clear
        // that would do nothing.
        if (!stickerItemInfos.isEmpty()) {
            stickerItemInfos.clear();
        }
        stickerItemInfos.add(stickerItemInfo);
    }

    @Override
    public RoundStickerInfo instanceCopy() {
        RoundStickerInfo roundSticker = new RoundStickerInfo(roundId);
        for (StickerItemInfo stickerItem : stickerItemInfos) {
            roundSticker.stickerItemInfos.add(stickerItem.instanceCopy());
        }
        roundSticker.filePath = filePath;
        for (StickerBean stickerBean : stickerBeanList) {
            roundSticker.stickerBeanList.add(stickerBean.instanceCopy());
        }
        return roundSticker;
    }


    public static class StickerItemInfo extends RoundBaseInfo {
        // 贴纸 id
        public int id;

        // 贴纸编辑明度
        public float brighten;
        // 贴纸编辑对比度
        public float contrast;
        public float rotateY;
        public float rotateX;
        // 贴纸透明度
        public float blend;
        // 贴纸旋转角度
        public float angle;
        /**
         * instanceCopy and updateStickerItem assign this Matrix by reference, so changing it in
         * place affects every item that holds it.
         */
        public Matrix canvasMatrix;
        // 贴纸的水平翻转
        public boolean horizontalFlip;
        // 贴纸的竖直翻转
        public boolean verticalFlip;
        // 贴纸的混合效果
        public int blendType;
        public boolean blur;
        // 显示区域的顶点
        public float[] verts;
        // 显示矩阵的数值
        public float[] matrixValues;

        // 控制点位置信息
        public float[] controls;

        // 是否开启橡皮擦功能
        public boolean eraser;
        // 编辑掩码图文件地址
        public String maskFilePath;
        public boolean drawMask;

        // 贴纸信息
        public StickerBean stickerBean;

        public StickerItemInfo() {
            // The no-argument form passes roundId 1 to the base constructor.
            super(1);
        }

        public StickerItemInfo(int roundId) {
            super(roundId);
        }

        @Override
        public StickerItemInfo instanceCopy() {
            StickerItemInfo stickerItemInfo = new StickerItemInfo(roundId);
            stickerItemInfo.brighten = brighten;
            stickerItemInfo.contrast = contrast;
            stickerItemInfo.rotateY = rotateY;
            stickerItemInfo.rotateX = rotateX;
            stickerItemInfo.blend = blend;
            stickerItemInfo.angle = angle;
            stickerItemInfo.id = id;
            stickerItemInfo.canvasMatrix = canvasMatrix;
            stickerItemInfo.horizontalFlip = horizontalFlip;
            stickerItemInfo.verticalFlip = verticalFlip;
            stickerItemInfo.blendType = blendType;
            stickerItemInfo.blur = blur;
            stickerItemInfo.verts = verts.clone();
            stickerItemInfo.matrixValues = matrixValues.clone();
            stickerItemInfo.eraser = eraser;
            stickerItemInfo.maskFilePath = maskFilePath;
            stickerItemInfo.drawMask = drawMask;
            // controls is assigned the same array, so edits to it show up in both the copy and
            // this item, whereas verts and matrixValues above are separate clones.
            stickerItemInfo.controls = controls;
            stickerItemInfo.stickerBean = stickerBean.instanceCopy();
            return stickerItemInfo;
        }
    }
}
