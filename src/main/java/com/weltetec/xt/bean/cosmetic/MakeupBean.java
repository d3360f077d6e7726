/*
 * Holds one makeup preset: its id, version range, pro flags, intensities and the beauty, face,
 * effect, shrink and stereo parts it applies. The disable methods change the per-effect disable
 * flags and a private whole-bean flag, and that flag feeds isProBean, so a fully disabled bean
 * does not count as pro. instanceCopy builds a deep copy through each part's own instanceCopy.
 */
package com.weltetec.xt.bean.cosmetic;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.bean.LocalizedCover;
import com.weltetec.xt.bean.LocalizedText;
import com.weltetec.xt.model.image.RoundCosmeticInfo;

import app.prefs.DraneTraStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MakeupBean {
    /**
     * isNoneBean returns true only for beans with this id.
     */
    public static final int NONE_ID = 0;

    public static final int  MARKET_ID = 1;

    public int minVersionCode;
    public int maxVersionCode;
    public int id;
    public String name;
    /**
     * proBean compares either this or developedCountryPro with 1, depending on the region check.
     */
    public int pro;
    public int developedCountryPro;
    public String resource;
    public LocalizedText displayName;
    public LocalizedCover cover;
    public String colorStr;
    public float intensity;
    /**
     * These defaults of .5 and .8 remain when the source JSON omits the fields.
     */
    public float beautifyIntensity = .5f;
    public float retouchIntensity = .8f;
    public List<MakeupBeautyBean> beautyBeans;
    public MakeupFaceBean faceBeans;
    public List<MakeupEffectBean> effectBeans;
    public MakeupShrinkBean shrinkBean;
    public MakeupStereoBean stereoBean;
    /**
     * Set by checkDisableAll and disableEffect and cleared only by enableEffect; while true,
     * isProBean returns false.
     */
    private boolean disableAll = false;
    @JsonIgnore
    public int groupId;
    @JsonIgnore
    public String groupName;

    /**
     * Marks the whole bean disabled when it has look effects and all of them are disabled.
     */
    @JsonIgnore
    public void checkDisableAll() {
        // Only ever sets the flag to true: with a null list, no look-subtype effects, or any
        // enabled look effect, disableAll keeps its old value. Example: type 1 disabled plus type
        // 7 gives look=true and disable=true, so the bean is disabled; type 1 disabled plus type 2
        // enabled breaks out with disable=false.
        if (effectBeans != null) {
            boolean disable = true;
            boolean look = false;
            for (MakeupEffectBean effectBean : effectBeans) {
                if (!lookSubtypes.contains(effectBean.type)) {
                    continue;
                }
                look = true;
                if (!effectBean.disable) {
                    disable = false;
                    break;
                }
            }
            if (look && disable) {
                disableAll = true;
            }
        }
    }

    /**
     * Disables every effect of any type, unlike checkDisableAll, and sets the whole-bean flag even
     * when effectBeans is null.
     */
    @JsonIgnore
    public void disableEffect(){
        if (effectBeans != null) {
            for (MakeupEffectBean effectBean : effectBeans) {
                effectBean.disable = true;
            }
        }
        disableAll = true;
    }

    /**
     * Undoes both disableEffect and checkDisableAll by clearing every effect flag and the
     * whole-bean flag.
     */
    @JsonIgnore
    public void enableEffect(){
        if (effectBeans != null) {
            for (MakeupEffectBean effectBean : effectBeans) {
                effectBean.disable = false;
            }
        }
        disableAll = false;
    }

    public void copyFaceAndBeauty(RoundCosmeticInfo.MakeupInfo info) {
    }

    public boolean isDisableAll() {
        return disableAll;
    }

    /**
     * The only effect types that checkDisableAll and both isDisableAny overloads look at.
     */
    private static final Set<Integer> lookSubtypes = new HashSet<>(Arrays.asList(
            1,
            2,
            3,
            4,
            5,
            6,
            8,
            9,
            11,
            13
    ));

    /**
     * True as soon as one look-subtype effect is disabled; false for a null list or when only
     * other types are disabled.
     */
    @JsonIgnore
    public boolean isDisableAny() {
        if (effectBeans != null) {
            for (MakeupEffectBean effectBean : effectBeans) {
                if (!lookSubtypes.contains(effectBean.type)) {
                    continue;
                }
                if (effectBean.disable) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same check, but effects of the given type are skipped. Example: type 2 disabled and type 3
     * enabled give true for 3 and false for 2.
     */
    @JsonIgnore
    public boolean isDisableAny(int type) {
        if (effectBeans != null) {
            for (MakeupEffectBean effectBean : effectBeans) {
                if (effectBean.type == type) {
                    continue;
                }
                if (!lookSubtypes.contains(effectBean.type)) {
                    continue;
                }
                if (effectBean.disable) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Linear scan returning the first entry of the type, or null for a null, empty or non-matching
     * list.
     */
    public MakeupBeautyBean findBeauty(int type) {
        if (beautyBeans == null || beautyBeans.isEmpty()) {
            return null;
        }
        for (MakeupBeautyBean bean : beautyBeans) {
            if (bean.type == type) {
                return bean;
            }
        }
        return null;
    }

    public boolean isNoneBean() {
        return id == NONE_ID;
    }

    /**
     * Uses developedCountryPro when DraneTraStore.isDevelopedCountry() is true, otherwise pro;
     * only the value 1 means pro.
     */
    @JsonIgnore
    public boolean proBean() {
        return DraneTraStore.isDevelopedCountry() ? developedCountryPro == 1 : pro == 1;
    }

    public boolean isProBean() {
        return proBean() && !disableAll;
    }

    /**
     * Null effect or beauty lists become new empty lists, while null face, shrink, stereo,
     * displayName and cover stay null; disable flags carry over.
     */
    @JsonIgnore
    public MakeupBean instanceCopy() {
        MakeupBean makeup = new MakeupBean();
        makeup.minVersionCode = minVersionCode;
        makeup.maxVersionCode = maxVersionCode;
        makeup.id = id;
        makeup.name = name;
        makeup.pro = pro;
        makeup.developedCountryPro = developedCountryPro;
        makeup.resource = resource;
        makeup.displayName = displayName == null ? null : displayName.instanceCopy();
        makeup.cover = cover == null ? null : cover.instanceCopy();
        makeup.colorStr = colorStr;
        makeup.intensity = intensity;
        makeup.beautifyIntensity = beautifyIntensity;
        makeup.retouchIntensity = retouchIntensity;
        makeup.disableAll = disableAll;

        List<MakeupEffectBean> effects = new ArrayList<>();
        if (effectBeans != null) {
            for (MakeupEffectBean effectBean : effectBeans) {
                effects.add(effectBean.instanceCopy());
            }
        }
        makeup.effectBeans = effects;

        List<MakeupBeautyBean> beauties = new ArrayList<>();
        if (beautyBeans != null) {
            for (MakeupBeautyBean beautyBean : beautyBeans) {
                beauties.add(beautyBean.instanceCopy());
            }
        }
        makeup.beautyBeans = beauties;
        makeup.faceBeans = faceBeans == null ? null : faceBeans.instanceCopy();
        makeup.shrinkBean = shrinkBean == null ? null : shrinkBean.instanceCopy();
        makeup.stereoBean = stereoBean == null ? null : stereoBean.instanceCopy();

        makeup.groupId = groupId;
        makeup.groupName = groupName;
        return makeup;
    }
}
