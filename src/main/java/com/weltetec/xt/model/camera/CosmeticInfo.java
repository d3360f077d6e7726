/*
 * Stores the makeup applied to a camera session as a list of entries, each pairing a copied makeup
 * bean with an intensity. updateMakeup is the main write path. Picking a look (group
 * MENU_COSMETIC_LOOKS) replaces every entry. Picking a single makeup first disables the matching
 * effect inside any stored look, then replaces the old entry of its group. Lookups by bean id or
 * group id return the first match and skip entries without a bean. instanceCopy builds an
 * independent entry list for saving or comparing state.
 */
package com.weltetec.xt.model.camera;

import android.util.Pair;

import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.bean.cosmetic.MakeupEffectBean;

import app.face.contour.FloatGeometry;
import app.gl.effect.ModelTypeConverter;
import app.util.GeometryUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CosmeticInfo {
    /**
     * Starts at VERSION; any other value, for example from a restored instance, makes invalid()
     * return true.
     */
    public int version = VERSION;
    public static final int VERSION = 3;
    /**
     * Insertion order matters for the first-match lookups. updateMakeup removes a group's old
     * entry before appending, but addMakeupInfo appends without that check.
     */
    public final List<MakeupInfo> makeupInfoList = new ArrayList<>(10);
    public int editMode = -1;   // 当前编辑模式
    public int tabId = -1;

    public void addMakeupInfo(MakeupInfo makeupInfo) {
        makeupInfoList.add(makeupInfo);
    }

    public void cleanInfo() {
        makeupInfoList.clear();
    }

    public void clearProInfos() {
        // The iterator's remove is needed here, because removing through the list during a
        // for-each would throw ConcurrentModificationException. Entries without a bean are kept.
        Iterator<MakeupInfo> it = makeupInfoList.iterator();
        while (it.hasNext()) {
            MakeupInfo makeupInfo = it.next();
            MakeupBean makeupBean = makeupInfo.makeupBean;
            if (makeupBean != null) {
                if (makeupBean.isProBean()) {
                    it.remove();
                }
            }
        }
    }

    public MakeupInfo findMakeupInfoByGroupId(int groupId) {
        // Returns the first entry whose bean has the group, or null when none matches.
        for (MakeupInfo info : makeupInfoList) {
            if (info.makeupBean != null && info.makeupBean.groupId == groupId) {
                return info;
            }
        }

        return null;
    }

    public int getInfoSize() {
        return makeupInfoList.size();
    }

    public List<Pair<Integer/*bean-id*/, Float>> getMakeupIntensities() {
        // One pair per entry that has a bean, in list order; duplicate bean ids give duplicate
        // pairs.
        List<Pair<Integer, Float>> intensities = new ArrayList<>(makeupInfoList.size());
        for (CosmeticInfo.MakeupInfo info : makeupInfoList) {
            if (info.makeupBean == null) {
                continue;
            }
            intensities.add(new Pair<>(info.makeupBean.id, info.intensity));
        }

        return intensities;
    }

    public float getMakeupIntensity(int makeupId) {
        for (CosmeticInfo.MakeupInfo info : makeupInfoList) {
            if (info.makeupBean != null && info.makeupBean.id == makeupId) {
                return info.intensity;
            }
        }

        // An unknown id returns 0, the same as a stored zero intensity, so the two cases look
        // alike to callers.
        return 0.0f;
    }

    public boolean hasProInfo() {
        for (MakeupInfo info : makeupInfoList) {
            // Pro entries set to zero intensity don't count as used.
            if (info.makeupBean != null && info.makeupBean.isProBean() && info.intensity > 0) {
                return true;
            }
        }

        return false;
    }

    public CosmeticInfo instanceCopy() {
        CosmeticInfo cosmeticInfo = new CosmeticInfo();
        cosmeticInfo.editMode = this.editMode;
        cosmeticInfo.tabId = this.tabId;
        cosmeticInfo.version = this.version;

        // Null entries are dropped, and each remaining entry goes through MakeupInfo.instanceCopy,
        // so changing the copy's list leaves this list untouched.
        for (MakeupInfo info : makeupInfoList) {
            if (info == null) {
                continue;
            }
            cosmeticInfo.makeupInfoList.add(info.instanceCopy());
        }

        return cosmeticInfo;
    }

    public boolean invalid() {
        if (version != VERSION) {
            return true;
        } else {
            return makeupInfoList.isEmpty();
        }
    }

    public boolean isAdjust() {
        for (MakeupInfo info : makeupInfoList) {
            if (info.isAdjust()) {
                return true;
            }
        }

        return false;
    }

    public boolean isDefault() {
        return makeupInfoList.isEmpty();
    }

    public void setMakeupIntensity(int makeupId, float intensity) {
        for (CosmeticInfo.MakeupInfo info : makeupInfoList) {
            // Only the first entry with this bean id is changed; if none matches, nothing is
            // added.
            if (info.makeupBean != null && info.makeupBean.id == makeupId) {
                info.intensity = intensity;
                break;
            }
        }
    }

    public CosmeticInfo.MakeupInfo updateMakeup(MakeupBean makeupBean) {
        if (makeupBean.groupId == MenuConst.MENU_COSMETIC_LOOKS) {
            // A look replaces all individual makeup as well as any previous look.
            makeupInfoList.clear();
        } else {
            // 在风格中对该项目进行清除
            disableMakeupInLook(makeupBean.groupId);
            // This runs after disableMakeupInLook, which may already have removed the look. It
            // then drops earlier entries of the same group so the new one takes their place.
            removeMakeupInfo(makeupBean.groupId);
        }

        // A none bean leaves its group cleared by the steps above and adds no entry.
        if (makeupBean.isNoneBean()) {
            return null;
        }

        CosmeticInfo.MakeupInfo makeupInfo = new CosmeticInfo.MakeupInfo();
        makeupInfo.makeupBean = makeupBean.instanceCopy();
        // Looks keep the bean's own intensity; other groups overwrite it just below.
        makeupInfo.intensity = makeupBean.intensity;

        // 此处映射为实际intensity
        if (makeupBean.groupId != MenuConst.MENU_COSMETIC_LOOKS) {
            List<MakeupEffectBean> effectBeans = makeupBean.effectBeans;
            if (effectBeans != null && !effectBeans.isEmpty()) {
                MakeupEffectBean effectBean = makeupBean.effectBeans.get(0);
                // The first effect's min, max and intensity go through inverseLerp, so the stored
                // value is relative to that effect's range rather than its raw value.
                makeupInfo.intensity = FloatGeometry.inverseLerp(effectBean.min,
                        effectBean.max, effectBean.intensity);
            }
        }

        makeupInfoList.add(makeupInfo);

        return makeupInfo;
    }

    /**
     * groupId is mapped to an effect type. If several group-3600 entries exist, the last
     * one is used.
     */
    private void disableMakeupInLook(int groupId) {
        // 在风格内禁用相应美妆
        MakeupBean makeupBean = null;
        for (MakeupInfo info : makeupInfoList) {
            if (info != null && info.makeupBean != null && info.makeupBean.groupId == MenuConst.MENU_COSMETIC_LOOKS) {
                makeupBean = info.makeupBean;
            }
        }
        // The look bean is edited in place, so the disable flags persist in the stored look entry.
        if (makeupBean != null && makeupBean.effectBeans != null) {
            // The menu group id is converted to the effect type code that the look's effects use.
            int makeupType = ModelTypeConverter.mapTypeCode(groupId);
            List<MakeupEffectBean> effectBeans = makeupBean.effectBeans;
            for (MakeupEffectBean effectBean : effectBeans) {
                if (effectBean.type == makeupType) {
                    effectBean.disable = true;
                }
            }
            makeupBean.checkDisableAll();
            if (makeupBean.isDisableAll()) {
                // 自动移除风格
                removeMakeupInfo(makeupBean.groupId);
            }
        }
    }

    /**
     * Removes every entry of the group, not only the first; entries without a bean stay.
     */
    private void removeMakeupInfo(int groupId) {
        Iterator<MakeupInfo> it = makeupInfoList.iterator();
        while (it.hasNext()) {
            MakeupInfo makeupInfo = it.next();
            MakeupBean makeupBean = makeupInfo.makeupBean;
            if (makeupBean == null) {
                continue;
            }
            if (makeupBean.groupId == groupId) {
                it.remove();
            }
        }
    }

    /**
     * For non-look beans added through updateMakeup, intensity holds the range-mapped value rather
     * than the bean's raw one.
     */
    public static class MakeupInfo {
        public MakeupBean makeupBean;
        public float intensity;

        public CosmeticInfo.MakeupInfo instanceCopy() {
            CosmeticInfo.MakeupInfo makeupInfo = new CosmeticInfo.MakeupInfo();
            makeupInfo.makeupBean = this.makeupBean == null ? null : this.makeupBean.instanceCopy();
            makeupInfo.intensity = this.intensity;

            return makeupInfo;
        }

        public boolean isAdjust() {
            // Adjusted means a bean is set and the intensity is not zero by GeometryUtil's
            // comparison.
            return makeupBean != null && GeometryUtil.isNotEqual(intensity, 0.0f);
        }
    }
}
