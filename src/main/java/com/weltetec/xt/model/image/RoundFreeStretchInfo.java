/*
 * Holds the per-round state of a free-stretch edit as an ordered list of items. Each item has an
 * id, an EditMatrix, bounds, a scale, and lists of manual and automatic protection circles plus
 * protected point groups. addItemInfo appends items, and findLastItemInfo hands back the last one
 * appended for further edits. Whole-round snapshots go through instanceCopy and updateItemInfos,
 * which both rebuild the list from per-item instanceCopy calls, so a snapshot and the live round
 * hold separate ItemInfo objects. Access to each item's protection lists is synchronized on that
 * item.
 */
package com.weltetec.xt.model.image;

import android.graphics.PointF;

import app.util.GeometryUtil;

import java.util.ArrayList;
import java.util.List;

public class RoundFreeStretchInfo extends RoundBaseInfo {
    /**
     * Shared across all rounds: each ItemInfo(int) constructor pre-increments it, so ids follow
     * one sequence for the whole process. Starting from its default of 0, and unless it is
     * reassigned, the first item gets 1.
     */
    public static int itemIdGen;

    /**
     * Keeps insertion order, and the last element counts as the current item.
     */
    public List<ItemInfo> itemInfos = new ArrayList<>(10);

    @Deprecated
    public RoundFreeStretchInfo() {
    }

    public RoundFreeStretchInfo(int roundId) {
        super(roundId);
    }

    public void addItemInfo(ItemInfo itemInfo) {
        itemInfos.add(itemInfo);
    }

    public ItemInfo findLastItemInfo() {
        // Returns null rather than throwing when no item exists, so callers must check before use.
        return itemInfos.isEmpty() ? null : itemInfos.get(itemInfos.size() - 1);
    }

    public List<Integer> getItemInfoIds() {
        List<Integer> ids = new ArrayList<>(itemInfos.size());
        for (ItemInfo itemInfo : itemInfos) {
            ids.add(itemInfo.id);
        }
        return ids;
    }

    public List<EditMatrix> getItemInfoMatrices() {
        List<EditMatrix> matrices = new ArrayList<>(itemInfos.size());
        for (ItemInfo itemInfo : itemInfos) {
            // Adds the items' own matrix references, so changes made through the returned elements
            // reach the items.
            matrices.add(itemInfo.matrix);
        }
        return matrices;
    }

    public List<ItemInfo> getItemInfos() {
        // The returned list is new, but its ItemInfo elements are the stored ones.
        return itemInfos == null ? new ArrayList<>() : new ArrayList<>(itemInfos);
    }

    public void updateItemInfos(List<ItemInfo> itemInfoList) {
        // Null leaves the items untouched, while an empty list clears them. Each item is stored as
        // a copy, so the caller keeps ownership of what it passed.
        if (itemInfoList == null) return;
        itemInfos.clear();
        for (ItemInfo itemInfo : itemInfoList) {
            itemInfos.add(itemInfo.instanceCopy());
        }
    }

    @Override
    public RoundFreeStretchInfo instanceCopy() {
        RoundFreeStretchInfo newInfo = new RoundFreeStretchInfo(roundId);
        for (ItemInfo itemInfo : itemInfos) {
            ItemInfo item = itemInfo.instanceCopy();
            newInfo.itemInfos.add(item);
        }
        return newInfo;
    }

    public static class ItemInfo {
        /**
         * Called by instanceCopy so the copy keeps the same id instead of drawing a new one from
         * itemIdGen.
         */
        private ItemInfo(int id, EditMatrix matrix) {
            this.id = id;
            this.matrix = new EditMatrix(matrix);
        }

        public ItemInfo(int roundId) {
            // Takes the next id from the shared counter and builds a matrix tied to that id and
            // the given round.
            this.id = ++itemIdGen;
            this.matrix = new EditMatrix(id, roundId);
        }

        public int id;

        public EditMatrix matrix;

        public boolean isVertical;
        public float left;
        public float right;
        public float top;
        public float bottom;
        public float scale;

        public float adjustWidth;
        public float adjustHeight;

        public float showLeft;
        public float showRight;
        public float showTop;
        public float showBottom;

        /**
         * getManualProtectCount counts manual entries by the radii list alone. autoOn looks only
         * at autoRadii.
         */
        private List<Float> manualRadii = new ArrayList<>(3);
        private List<PointF> manualCenters = new ArrayList<>(3);
        private List<Float> autoRadii = new ArrayList<>(3);
        private List<PointF> autoCenters = new ArrayList<>(3);
        private List<List<PointF>> protectedPoints = new ArrayList<>();

        @Deprecated
        public ItemInfo() {
        }

        // 缩放值不为0即视为已调整
        public boolean adjusted() {
            return GeometryUtil.isNotEqual(scale, 0f);
        }

        public synchronized int getManualProtectCount() {
            return manualRadii.size();
        }

        @Deprecated
        public synchronized List<Float> getManualRadii() {
            return manualRadii;
        }

        @Deprecated
        public synchronized void setManualRadii(List<Float> manualRadii) {
            this.manualRadii = manualRadii;
        }

        @Deprecated
        public synchronized List<PointF> getManualCenters() {
            return manualCenters;
        }

        @Deprecated
        public synchronized void setManualCenters(List<PointF> manualCenters) {
            this.manualCenters = manualCenters;
        }

        @Deprecated
        public synchronized List<Float> getAutoRadii() {
            return autoRadii;
        }

        @Deprecated
        public synchronized void setAutoRadii(List<Float> autoRadii) {
            this.autoRadii = autoRadii;
        }

        @Deprecated
        public synchronized List<PointF> getAutoCenters() {
            return autoCenters;
        }

        @Deprecated
        public synchronized void setAutoCenters(List<PointF> autoCenters) {
            this.autoCenters = autoCenters;
        }

        @Deprecated
        public synchronized List<List<PointF>> getProtectedPoints() {
            return protectedPoints;
        }

        @Deprecated
        public synchronized void setProtectedPoints(List<List<PointF>> protectedPoints) {
            this.protectedPoints = protectedPoints;
        }

        /**
         * Replaces the manual circles. Radii are Float values and are added directly, while each
         * center is copied into a new PointF so later changes to the caller's points do not reach
         * this item.
         */
        public synchronized void updateManualCircles(List<PointF> myCenters, List<Float> myRadii) {
            manualRadii.clear();
            manualRadii.addAll(myRadii);
            manualCenters.clear();
            for (PointF point : myCenters) {
                manualCenters.add(new PointF(point.x, point.y));
            }
        }

        /**
         * Appends to the caller's lists without clearing them, so pass empty lists to get exactly
         * this item's entries. Centers come back as fresh PointF copies.
         */
        public synchronized void getManualProtect(List<Float> radii, List<PointF> centers) {
            radii.addAll(manualRadii);
            for (PointF point : manualCenters) {
                centers.add(new PointF(point.x, point.y));
            }
        }

        public synchronized void updateAutoProtect(
                List<Float> radii,
                List<PointF> centers,
                List<List<PointF>> protectedPoints) {
            // All three automatic lists are cleared first and then refilled with copies, so each
            // point group becomes a new list of new PointF objects.
            this.autoRadii.clear();
            this.autoCenters.clear();
            this.protectedPoints.clear();
            this.autoRadii.addAll(radii);
            for (PointF point : centers) {
                this.autoCenters.add(new PointF(point.x, point.y));
            }
            for (List<PointF> pts : protectedPoints) {
                List<PointF> dst = new ArrayList<>();
                for (PointF point : pts) {
                    dst.add(new PointF(point.x, point.y));
                }
                this.protectedPoints.add(dst);
            }
        }

        /**
         * Like getManualProtect, this appends copies to the caller's lists. The parameter
         * protectedPoints shadows the field, so the field is read through this.
         */
        public synchronized void getAutoProtect(
                List<Float> radii,
                List<PointF> centers,
                List<List<PointF>> protectedPoints) {
            radii.addAll(autoRadii);
            for (PointF point : autoCenters) {
                centers.add(new PointF(point.x, point.y));
            }

            for (List<PointF> pts : this.protectedPoints) {
                List<PointF> dst = new ArrayList<>();
                for (PointF point : pts) {
                    dst.add(new PointF(point.x, point.y));
                }
                protectedPoints.add(dst);
            }
        }

        public synchronized void clearAutoProtect() {
            autoRadii.clear();
            autoCenters.clear();
            protectedPoints.clear();
        }

        public synchronized boolean autoOn() {
            // Automatic protection counts as on only when at least one automatic radius is stored,
            // whatever the centers or point groups hold.
            return !autoRadii.isEmpty();
        }

        public synchronized ItemInfo instanceCopy() {
            // Goes through the private constructor, which keeps this id and builds a new
            // EditMatrix from the current one.
            ItemInfo info = new ItemInfo(id, matrix);

            info.isVertical = isVertical;
            info.left = left;
            info.right = right;
            info.top = top;
            info.bottom = bottom;
            info.scale = scale;

            // Lists are rebuilt point by point under this item's lock, so the copy shares no list
            // or PointF with the original.
            info.manualRadii.addAll(manualRadii);
            for (PointF point : manualCenters) {
                info.manualCenters.add(new PointF(point.x, point.y));
            }

            info.autoRadii.addAll(autoRadii);
            for (PointF point : autoCenters) {
                info.autoCenters.add(new PointF(point.x, point.y));
            }

            for (List<PointF> pts : protectedPoints) {
                List<PointF> dst = new ArrayList<>();
                for (PointF point : pts) {
                    dst.add(new PointF(point.x, point.y));
                }
                info.protectedPoints.add(dst);
            }

            info.adjustWidth = adjustWidth;
            info.adjustHeight = adjustHeight;

            info.showLeft = showLeft;
            info.showRight = showRight;
            info.showTop = showTop;
            info.showBottom = showBottom;
            return info;
        }
    }
}
