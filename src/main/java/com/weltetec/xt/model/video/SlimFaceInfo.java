/*
 * Holds face retouch settings for one edit target: five preset intensity sliders, a list of manual
 * slim drags and, for each target index, a list of manual beauty brush strokes. Edits are appended
 * through addBeautyInfos and createNewManualSlimFaceInfo, and getLastManualSlimFaceInfo hands out
 * the live last drag so callers can update it in place. changeIntensity and instanceCopy both
 * rebuild the lists from per-element instanceCopy calls, so the slim drags and stroke lists are
 * never shared with the source. The has* methods report whether any stored entry would actually
 * produce an effect.
 */
package com.weltetec.xt.model.video;

import android.graphics.PointF;

import app.util.CollectionUtils;
import app.util.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlimFaceInfo extends BaseEditInfo {
    /**
     * Ordered oldest to newest; the last element is the one getLastManualSlimFaceInfo returns for
     * further editing.
     */
    public final List<ManualSlimFaceInfo> manualSlimFaceInfos = new ArrayList<>();
    /**
     * Keyed by target index; each value lists that target's brush strokes in the order they were
     * added.
     */
    public final Map<Integer, List<ManualBeautyInfo>> manualBeautyMap = new HashMap<>();

    public float smoothIntensity = 0.5f;
    public float highlightIntensity = 0.4f;
    public float matteIntensity = 0.7f;
    public float acneIntensity = 0.5f;
    public float wrinkleIntensity = 0.7f;

    /**
     * Appends to the list for targetIndex, creating and registering the list on first use. For
     * example, two calls with index 3 leave one key mapping to a two-element list. The stroke
     * object itself is stored, not a copy.
     */
    public void addBeautyInfos(Integer targetIndex, ManualBeautyInfo beautyInfo) {
        List<ManualBeautyInfo> infos = manualBeautyMap.get(targetIndex);
        if (infos != null) {
            infos.add(beautyInfo);
        } else {
            infos = new ArrayList<>();
            infos.add(beautyInfo);
            manualBeautyMap.put(targetIndex, infos);
        }
    }

    /**
     * Replaces this object's sliders and manual edits with those of editInfo; targetIndex is left
     * as it was. The old slim list and beauty map are cleared first, so nothing from earlier edits
     * survives.
     */
    public void changeIntensity(SlimFaceInfo editInfo) {
        this.smoothIntensity = editInfo.smoothIntensity;
        this.highlightIntensity = editInfo.highlightIntensity;
        this.matteIntensity = editInfo.matteIntensity;
        this.acneIntensity = editInfo.acneIntensity;
        this.wrinkleIntensity = editInfo.wrinkleIntensity;
        manualSlimFaceInfos.clear();
        for (int i = 0; i < editInfo.manualSlimFaceInfos.size(); i++) {
            ManualSlimFaceInfo manualSlimFaceInfo = editInfo.manualSlimFaceInfos.get(i);
            this.manualSlimFaceInfos.add(manualSlimFaceInfo.instanceCopy());
        }
        manualBeautyMap.clear();
        // Each target's stroke list is rebuilt through ManualBeautyInfo.instanceCopy, so strokes
        // added to editInfo later do not show up here.
        manualBeautyMap.putAll(MapUtils.mapValues(editInfo.manualBeautyMap,
                (k, v) -> CollectionUtils.map(v, ManualBeautyInfo::instanceCopy)));
    }

    /**
     * Appends a blank drag whose radius is 0, so it does not count in hasManualSlimFace until a
     * radius is set.
     */
    public ManualSlimFaceInfo createNewManualSlimFaceInfo() {
        ManualSlimFaceInfo manualSlimFaceInfo = new ManualSlimFaceInfo();
        manualSlimFaceInfos.add(manualSlimFaceInfo);
        return manualSlimFaceInfo;
    }

    /**
     * Never returns null: on an empty list it first creates and appends a blank drag. The returned
     * object is the list element itself, so changes made to it go straight into this info.
     */
    synchronized public ManualSlimFaceInfo getLastManualSlimFaceInfo() {
        if (manualSlimFaceInfos.isEmpty()) {
            return createNewManualSlimFaceInfo();
        }
        return manualSlimFaceInfos.get(manualSlimFaceInfos.size() - 1);
    }

    /**
     * Returns copies of the strokes for targetIndex, or an empty list when the index has no entry,
     * so callers cannot change the stored strokes through the result.
     */
    synchronized public List<ManualBeautyInfo> getManualBeautyInfo(Integer targetIndex) {
        List<ManualBeautyInfo> manualBeautyInfos = manualBeautyMap.get(targetIndex);
        ArrayList<ManualBeautyInfo> cloneList = new ArrayList<>();
        if (manualBeautyInfos == null) {
            return cloneList;
        }
        for (ManualBeautyInfo info : manualBeautyInfos) {
            cloneList.add(info.instanceCopy());
        }
        return cloneList;
    }

    /**
     * Only the map is new: the inner lists are the same objects this info holds, so adding to them
     * changes this info.
     */
    public Map<Integer, List<ManualBeautyInfo>> getManualBeautyMap() {
        return new HashMap<>(manualBeautyMap);
    }

    /**
     * A new list holding the same drag objects; reordering the result does not affect this info,
     * but editing a drag does.
     */
    public List<ManualSlimFaceInfo> getManualSlimFaceInfos() {
        return new ArrayList<>(manualSlimFaceInfos);
    }

    /**
     * True as soon as any stroke under any target index has a positive radius and at least one
     * point.
     */
    public boolean hasManualBeauty() {
        for (Integer targetIndex : manualBeautyMap.keySet()) {
            List<ManualBeautyInfo> manualBeautyInfos = manualBeautyMap.get(targetIndex);
            if (manualBeautyInfos != null && manualBeautyInfos.size() > 0) {
                for (ManualBeautyInfo info : manualBeautyInfos) {
                    if (info.isEffect()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same test as the no-argument version, restricted to one target index; an unknown index gives
     * false.
     */
    public boolean hasManualBeauty(Integer targetIndex) {
        List<ManualBeautyInfo> manualBeautyInfos = manualBeautyMap.get(targetIndex);
        if (manualBeautyInfos != null && manualBeautyInfos.size() > 0) {
            for (ManualBeautyInfo info : manualBeautyInfos) {
                if (info.isEffect()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasManualSlimFace() {
        for (ManualSlimFaceInfo info : manualSlimFaceInfos) {
            if (info.isEffect()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public SlimFaceInfo instanceCopy() {
        SlimFaceInfo info = new SlimFaceInfo();
        info.targetIndex = this.targetIndex;
        info.smoothIntensity = this.smoothIntensity;
        info.highlightIntensity = this.highlightIntensity;
        info.matteIntensity = this.matteIntensity;
        info.acneIntensity = this.acneIntensity;
        info.wrinkleIntensity = this.wrinkleIntensity;
        info.manualSlimFaceInfos.clear();
        for (int i = 0; i < this.manualSlimFaceInfos.size(); i++) {
            info.manualSlimFaceInfos.add(manualSlimFaceInfos.get(i).instanceCopy());
        }
        info.manualBeautyMap.clear();
        info.manualBeautyMap.putAll(MapUtils.mapValues(this.manualBeautyMap,
                (k, v) -> CollectionUtils.map(v, ManualBeautyInfo::instanceCopy)));
        return info;
    }

    /**
     * One drag of the manual slim tool, running from fromPoint to toPoint with a given radius.
     */
    public static class ManualSlimFaceInfo {
        /**
         * Starts at -1 and is copied as is by both copy methods.
         */
        public int radiusIndex = -1;
        public float radius;
        public long editTime;
        public PointF fromPoint = new PointF();
        public PointF toPoint = new PointF();

        /**
         * Points are rebuilt from their coordinates so this drag never shares PointF objects with
         * faceInfo.
         */
        public void changeInfo(ManualSlimFaceInfo faceInfo) {
            this.radiusIndex = faceInfo.radiusIndex;
            this.radius = faceInfo.radius;
            this.editTime = faceInfo.editTime;
            this.fromPoint = new PointF(faceInfo.fromPoint.x, faceInfo.fromPoint.y);
            this.toPoint = new PointF(faceInfo.toPoint.x, faceInfo.toPoint.y);
        }

        public ManualSlimFaceInfo instanceCopy() {
            ManualSlimFaceInfo faceInfo = new ManualSlimFaceInfo();
            faceInfo.radiusIndex = this.radiusIndex;
            faceInfo.radius = this.radius;
            faceInfo.editTime = this.editTime;
            faceInfo.fromPoint = new PointF(this.fromPoint.x, this.fromPoint.y);
            faceInfo.toPoint = new PointF(this.toPoint.x, this.toPoint.y);
            return faceInfo;
        }

        public boolean isEffect() {
            // A drag only takes effect with a positive radius; the default 0 gives false.
            return radius > 0.0f && fromPoint != null && toPoint != null;
        }
    }


    /**
     * One brush stroke: the points it passed through, its radius and the pencil flag.
     */
    public static class ManualBeautyInfo {
        public float radius;
        public boolean pencil;
        public long editTime;

        public List<PointF> pointFList = new ArrayList<>();

        /**
         * Returns the live list, not a copy.
         */
        public List<PointF> getPointFList() {
            return pointFList;
        }

        public ManualBeautyInfo instanceCopy() {
            ManualBeautyInfo faceInfo = new ManualBeautyInfo();
            faceInfo.radius = this.radius;
            faceInfo.pencil = this.pencil;
            faceInfo.editTime = this.editTime;
            // A new list is made, but it holds the same PointF objects as the source.
            faceInfo.pointFList = new ArrayList<>(pointFList.size());
            faceInfo.pointFList.addAll(pointFList);
            return faceInfo;
        }

        public boolean isEffect() {
            // Needs a positive radius and at least one point; for example radius 0.2 with no
            // points gives false.
            return radius > 0.0f && pointFList != null && pointFList.size() > 0;
        }
    }
}
