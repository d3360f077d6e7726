/*
 * Per-round cutout state made of an ordered list of sticker items, a background path and bean, and
 * photo and edited flags. Each StickerItemInfo keeps its transform arrays, blend and exposure
 * settings, a CutoutStickerBean whose id serves as the lookup key, and a list of hand-drawn mask
 * strokes. Round copies and restores go through StickerItemInfo.instanceCopy item by item, while
 * lookup, deletion and replacement all match on cutoutStickerBean.getId().
 */
package com.weltetec.xt.model.image;

import android.graphics.Paint;
import android.graphics.PointF;

import com.weltetec.xt.bean.BackgroundBean;
import com.weltetec.xt.bean.CutoutStickerBean;
import com.weltetec.xt.model.mask.MaskDrawInfo;

import java.util.ArrayList;
import java.util.List;

public class RoundCutoutInfo extends RoundBaseInfo {
    /**
     * Order matters here, because updateStickerItemInfo puts a replacement back at the same index.
     */
    public List<StickerItemInfo> stickerItemInfos = new ArrayList<>(5);
    public String backgroundPath;
    public boolean photo; //是否是照片贴纸
    public boolean edited;
    public BackgroundBean backgroundBean;

    public RoundCutoutInfo() {
    }

    public RoundCutoutInfo(int roundId) {
        super(roundId);
    }

    /**
     * Removes only the first item with a matching id; when none matches, deleteInfo stays null and
     * the list is left unchanged.
     */
    public void deleteStickerItemInfo(int id) {
        StickerItemInfo deleteInfo = null;
        for (StickerItemInfo stickerItemInfo : stickerItemInfos) {
            if (stickerItemInfo.cutoutStickerBean.getId() == id) {
                deleteInfo = stickerItemInfo;
                break;
            }
        }
        stickerItemInfos.remove(deleteInfo);
    }

    public StickerItemInfo getStickerItemInfoById(int id) {
        for (StickerItemInfo sticker : stickerItemInfos) {
            if (sticker.cutoutStickerBean.getId() == id) {
                return sticker;
            }
        }
        return null;
    }

    /**
     * Returns a new list holding the same item objects.
     */
    public List<StickerItemInfo> getStickerItemInfos() {
        return new ArrayList<>(stickerItemInfos);
    }

    /**
     * The items are deep-copied, while backgroundBean is shared by reference between the two
     * rounds.
     */
    @Override
    public RoundCutoutInfo instanceCopy() {
        RoundCutoutInfo info = new RoundCutoutInfo(roundId);
        for (StickerItemInfo stickerItemInfo : stickerItemInfos) {
            info.stickerItemInfos.add(stickerItemInfo.instanceCopy());
        }

        info.backgroundPath = this.backgroundPath;
        info.photo = photo;
        info.backgroundBean = this.backgroundBean;

        return info;
    }

    /**
     * Null is ignored; otherwise the items are replaced by copies of the argument's items, and the
     * background fields are taken over, with the bean kept by reference.
     */
    public void updateRoundStickerInfo(RoundCutoutInfo info) {
        if (info == null) {
            return;
        }

        stickerItemInfos.clear();
        for (StickerItemInfo stickerItemInfo : info.stickerItemInfos) {
            stickerItemInfos.add(stickerItemInfo.instanceCopy());
        }

        this.backgroundPath = info.backgroundPath;
        this.photo = info.photo;
        this.backgroundBean = info.backgroundBean;
    }

    /**
     * Replaces the item with this id at its old position, e.g. id 7 at index 2 becomes info at
     * index 2; with no such id nothing changes. The new item is stored as passed rather than
     * copied, and its own id is not checked.
     */
    public void updateStickerItemInfo(int id, StickerItemInfo info) {
        StickerItemInfo stickerItemInfo = getStickerItemInfoById(id);

        int index = -1;
        if (stickerItemInfo != null) {
            index = stickerItemInfos.indexOf(stickerItemInfo);
        }
        if (index >= 0) {
            stickerItemInfos.remove(stickerItemInfo);
            stickerItemInfos.add(index, info);
        }
    }

    /**
     * One layer in the round; instanceCopy duplicates its arrays, its bean and each of its mask
     * strokes.
     */
    public static class StickerItemInfo extends RoundBaseInfo {
        public boolean isSticker; //是否属于贴纸item
        public boolean moved;
        public float[] verts;
        public float[] matrixValues;
        public float angle;
        public float blend;
        public boolean blendAuto;
        public float exposure;
        public float hueOpacity;
        public boolean drawMask; //手动蒙版 是否开启
        public CutoutStickerBean cutoutStickerBean;
        public List<MaskDrawInfo> maskDrawInfoList = new ArrayList<>();
        public boolean horizontalFlip; //水平翻转

        /**
         * Uses round id 1 when none is given.
         */
        public StickerItemInfo() {
            super(1);
        }

        public StickerItemInfo(int roundId) {
            super(roundId);
        }

        public void addMaskDrawInfo(MaskDrawInfo maskDrawInfo) {
            maskDrawInfoList.add(maskDrawInfo);
        }

        public List<MaskDrawInfo> copyMaskInfoList() {
            List<MaskDrawInfo> maskInfos = new ArrayList<>();
            for (MaskDrawInfo drawInfo : maskDrawInfoList) {
                maskInfos.add(drawInfo.instanceCopy());
            }
            return maskInfos;
        }

        /**
         * Returns the newest stroke, or null when there are none.
         */
        public MaskDrawInfo getLastMaskInfoBean() {
            if (maskDrawInfoList.size() > 0)
                return maskDrawInfoList.get(maskDrawInfoList.size() - 1);
            return null;
        }

        /**
         * Needs verts, matrixValues and cutoutStickerBean to be non-null, since each is cloned or
         * copied without a check.
         */
        @Override
        public StickerItemInfo instanceCopy() {
            StickerItemInfo info = new StickerItemInfo(roundId);
            info.blend = blend;
            info.exposure = exposure;
            info.hueOpacity = hueOpacity;
            info.horizontalFlip = horizontalFlip;
            info.verts = verts.clone();
            info.angle = angle;
            info.moved = moved;
            info.blendAuto = blendAuto;
            info.isSticker = isSticker;
            info.matrixValues = matrixValues.clone();
            info.drawMask = drawMask;
            info.cutoutStickerBean = cutoutStickerBean.instanceCopy();
            for (int i = 0; i < maskDrawInfoList.size(); i++) {
                info.maskDrawInfoList.add(maskDrawInfoList.get(i).instanceCopy());
            }

            return info;
        }

        /**
         * Creates a first stroke if the list is empty, then overwrites the newest stroke with a
         * copy of paint and a new list of the same points. Later changes to the caller's Paint or
         * to the list itself therefore do not reach the stroke.
         */
        public void updateLastMaskInfoBeans(List<PointF> pointS, Paint paint) {
            if (maskDrawInfoList.isEmpty()) {
                maskDrawInfoList.add(new MaskDrawInfo());
            }
            MaskDrawInfo info = maskDrawInfoList.get(maskDrawInfoList.size() - 1);
            info.setPaint(new Paint(paint));
            info.setPointFList(new ArrayList<>(pointS));
        }
    }

}
