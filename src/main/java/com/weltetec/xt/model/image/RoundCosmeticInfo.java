/*
 * Tracks one round's makeup per face target. makeupMapInfos groups MakeupInfo entries by makeup
 * group id, each tagged with its target index, and makeupEditRecords keeps one edit record per
 * target. applyMakeupEffect first reconciles earlier makeup for the target: a full look wipes the
 * target's entries, and a single item disables matching effect types inside the stored look. It
 * then stores a copy of the bean under its group. applyMakeupRecord replays a saved record onto a
 * target, while updateMakeupInfo and instanceCopy rebuild the map from copied entries but share
 * the record objects.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.bean.cosmetic.MakeupEffectBean;
import com.weltetec.xt.model.record.MakeupEditRecord;

import app.face.contour.FloatGeometry;
import app.util.CollectionUtils;
import app.pose.FaceResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoundCosmeticInfo extends RoundBaseInfo {

    public FaceResult ptFaceArr;
    /**
     * A group's list can hold entries for several targets, and clearing a target leaves the list
     * in place, possibly empty.
     */
    public final HashMap<Integer, List<MakeupInfo>> makeupMapInfos = new HashMap<>();
    public final HashMap<Integer, MakeupEditRecord> makeupEditRecords = new HashMap<>();

    public RoundCosmeticInfo() {
    }

    public RoundCosmeticInfo(int roundId) {
        super(roundId);
    }

    /**
     * Must run before the new entry is added. Otherwise a full look would clear itself, and a
     * single item could not disable the look's types.
     */
    private void updatePrevMakeupInfo(int targetIndex, MakeupBean makeupBean) {
        // 当应用全妆时，移除该目标的所有妆容
        if (makeupBean.groupId == MenuConst.MENU_COSMETIC_LOOKS) {
            clearAllMakeupEffects(targetIndex);
            return;
        }

        //如果使用的是单妆,从获取全妆信息,并找到是否有相同的妆容类型，有就使之失效，但是不移除
        MakeupInfo completeMakeupInfo = findMakeupInfo(MenuConst.MENU_COSMETIC_LOOKS, targetIndex);
        if (completeMakeupInfo == null) {
            return;
        }
        if (completeMakeupInfo.makeupBean == null
                || completeMakeupInfo.makeupBean.effectBeans == null) {
            return;
        }
        if (makeupBean.effectBeans == null) {
            return;
        }
        // Example: applying a single item whose effect beans have types A and B, on a target whose
        // look holds A and C, disables the look's A bean and leaves C active. The look's bean is
        // changed in place.
        for (MakeupEffectBean effectBean : makeupBean.effectBeans) {
            for (MakeupEffectBean bean : completeMakeupInfo.makeupBean.effectBeans) {
                if (effectBean.type == bean.type) {
                    bean.disable = true;
                }
            }
        }
    }

    /**
     * Appends without removing an existing entry for the same target and group; findMakeupInfo
     * then returns the earliest of them.
     */
    public void addMakeupInfo(int makeupGroupId, MakeupInfo makeupInfo) {
        List<MakeupInfo> infos = makeupMapInfos.get(makeupGroupId);
        if (infos == null) {
            infos = new ArrayList<>();
            infos.add(makeupInfo);
            makeupMapInfos.put(makeupGroupId, infos);
        } else {
            infos.add(makeupInfo);
        }
    }

    /**
     * Stores a copy of the incoming bean, so later edits to the caller's bean do not alter the
     * stored effect.
     */
    public MakeupInfo applyMakeupEffect(int targetIndex, MakeupBean makeupBean) {
        updatePrevMakeupInfo(targetIndex, makeupBean);

        MakeupInfo makeupInfo = new MakeupInfo();
        makeupInfo.targetIndex = targetIndex;
        makeupInfo.makeupBean = makeupBean.instanceCopy();
        makeupInfo.intensity = makeupBean.intensity;

        // For single items, the stored intensity comes from the first effect bean's min, max and
        // intensity through FloatGeometry.inverseLerp. Full looks keep makeupBean.intensity.
        if (makeupBean.groupId != MenuConst.MENU_COSMETIC_LOOKS
                && makeupBean.effectBeans != null && !makeupBean.effectBeans.isEmpty()) {
            MakeupEffectBean effectBean = makeupBean.effectBeans.get(0);
            makeupInfo.intensity = FloatGeometry.inverseLerp(effectBean.min, effectBean.max, effectBean.intensity);
        }

        addMakeupInfo(makeupBean.groupId, makeupInfo);
        return makeupInfo;
    }

    /**
     * Clears every group for the target first, so afterwards the target holds only what the record
     * holds. Each entry is rebuilt with the given target index and a copied bean, not the record's
     * own object.
     */
    public void applyMakeupRecord(int targetIndex, MakeupEditRecord makeupEditRecord) {
        clearAllMakeupEffects(targetIndex);
        HashMap<Integer, MakeupInfo> infoMapRecord = makeupEditRecord.makeupInfoMap;
        for (Integer groupId : infoMapRecord.keySet()) {
            MakeupInfo makeupInfo = infoMapRecord.get(groupId);
            if (makeupInfo == null) {
                continue;
            }

            MakeupInfo info = new MakeupInfo();
            info.targetIndex = targetIndex;
            info.makeupBean = makeupInfo.makeupBean.instanceCopy();
            info.intensity = makeupInfo.intensity;
            info.beautifyIntensity = makeupInfo.beautifyIntensity;
            info.retouchIntensity = makeupInfo.retouchIntensity;
            info.resTabId = makeupInfo.resTabId;

            addMakeupInfo(groupId, info);
        }
    }

    /**
     * Removes, in every group, the entries whose targetIndex equals bodyIndex; entries for other
     * targets are kept.
     */
    public void clearAllMakeupEffects(int bodyIndex) {
        for (List<MakeupInfo> makeupInfos : makeupMapInfos.values()) {
            CollectionUtils.removeMatching(makeupInfos, info -> {
                return info.targetIndex == bodyIndex;
            });
        }
    }

    public MakeupInfo findMakeupInfo(int makeupGroupId, int bodyIndex) {
        List<MakeupInfo> makeupInfos = makeupMapInfos.get(makeupGroupId);
        if (makeupInfos == null) {
            return null;
        }
        for (MakeupInfo makeupInfo : makeupInfos) {
            if (makeupInfo.targetIndex == bodyIndex) {
                return makeupInfo;
            }
        }
        return null;
    }

    /**
     * If a group holds several entries for the target, the later one overwrites the earlier in the
     * result, so the last entry per group is returned.
     */
    public Map<Integer, MakeupInfo> findTargetMakeupInfos(int targetIndex) {
        Map<Integer, MakeupInfo> resultMap = new HashMap<>();
        for (Integer groupId : makeupMapInfos.keySet()) {
            List<MakeupInfo> makeupInfos = makeupMapInfos.get(groupId);
            if (makeupInfos == null) {
                continue;
            }
            for (MakeupInfo makeupInfo : makeupInfos) {
                if (makeupInfo.targetIndex == targetIndex) {
                    resultMap.put(groupId, makeupInfo);
                }
            }
        }
        return resultMap;
    }

    /**
     * Returns fresh lists of copied entries, so the caller can change the result without touching
     * this round.
     */
    public HashMap<Integer, List<MakeupInfo>> getMakeupMapInfos() {
        HashMap<Integer, List<MakeupInfo>> map = new HashMap<>();
        for (Integer groupId : makeupMapInfos.keySet()) {
            List<MakeupInfo> infos = makeupMapInfos.get(groupId);
            if (infos == null) {
                continue;
            }
            List<MakeupInfo> list = new ArrayList<>(infos.size());
            for (MakeupInfo info : infos) {
                list.add(info.instanceCopy());
            }
            map.put(groupId, list);
        }
        return map;
    }

    public MakeupEditRecord getUsedEditRecord(int targetIndex) {
        return makeupEditRecords.get(targetIndex);
    }

    /**
     * True as soon as any entry of any target has an effect according to MakeupInfo.hasEffect.
     */
    public boolean isAdjusted() {
        for (List<MakeupInfo> infos : makeupMapInfos.values()) {
            for (MakeupInfo info : infos) {
                if (info.hasEffect()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setUsedEditRecord(int targetIndex, MakeupEditRecord makeupEditRecord) {
        makeupEditRecords.put(targetIndex, makeupEditRecord);
    }

    /**
     * Replaces this round's makeup map and records with those of info. The face result is copied
     * only when info has one; otherwise the current one stays.
     */
    public void updateMakeupInfo(RoundCosmeticInfo info) {
        if (info == null) {
            return;
        }
        makeupMapInfos.clear();
        for (Integer groupId : info.makeupMapInfos.keySet()) {
            List<MakeupInfo> infos = info.makeupMapInfos.get(groupId);
            if (infos == null) {
                continue;
            }
            List<MakeupInfo> list = new ArrayList<>(infos.size());
            for (MakeupInfo makeupInfo : infos) {
                list.add(makeupInfo.instanceCopy());
            }
            makeupMapInfos.put(groupId, list);
        }

        if (info.ptFaceArr != null) ptFaceArr = new FaceResult(info.ptFaceArr);

        makeupEditRecords.clear();
        for (Integer targetIndex : info.makeupEditRecords.keySet()) {
            MakeupEditRecord record = info.makeupEditRecords.get(targetIndex);
            if (record == null) {
                continue;
            }
            // Records are put in by reference, so both rounds point to the same record objects.
            makeupEditRecords.put(targetIndex, record);
        }
    }

    @Override
    public RoundCosmeticInfo instanceCopy() {
        RoundCosmeticInfo roundInfo = new RoundCosmeticInfo(roundId);

        Set<Integer> makeupKeySet = makeupMapInfos.keySet();
        for (Integer groupId : makeupKeySet) {
            List<MakeupInfo> infos = makeupMapInfos.get(groupId);
            if (infos == null) {
                continue;
            }
            List<MakeupInfo> list = new ArrayList<>(infos.size());
            for (MakeupInfo makeupInfo : infos) {
                list.add(makeupInfo.instanceCopy());
            }
            roundInfo.makeupMapInfos.put(groupId, list);
        }

        // Unlike updateMakeupInfo, a null face result here leaves the copy's face result null.
        roundInfo.ptFaceArr = ptFaceArr == null ? null : new FaceResult(ptFaceArr);

        for (Integer targetIndex : makeupEditRecords.keySet()) {
            MakeupEditRecord record = makeupEditRecords.get(targetIndex);
            if (record == null) {
                continue;
            }
            roundInfo.makeupEditRecords.put(targetIndex, record);
        }

        return roundInfo;
    }

    public static class MakeupInfo extends BaseAutoInfo {
        public float intensity;
        public float beautifyIntensity;
        public float retouchIntensity;
        public int resTabId;
        public MakeupBean makeupBean;

        /**
         * A missing or none bean means no effect whatever the intensities; otherwise any of the
         * three intensities above zero counts.
         */
        public boolean hasEffect() {
            if (makeupBean == null || makeupBean.isNoneBean()) {
                return false;
            }
            return intensity > 0f || beautifyIntensity > 0f || retouchIntensity > 0f;
        }

        @Override
        public MakeupInfo instanceCopy() {
            MakeupInfo instance = new MakeupInfo();
            instance.targetIndex = targetIndex;
            instance.makeupBean = makeupBean == null ? null : makeupBean.instanceCopy();
            instance.intensity = intensity;
            instance.beautifyIntensity = beautifyIntensity;
            instance.retouchIntensity = retouchIntensity;
            instance.resTabId = resTabId;
            return instance;
        }
    }
}
