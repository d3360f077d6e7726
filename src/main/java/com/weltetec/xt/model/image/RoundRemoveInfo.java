/*
 * Keeps one round's blemish removal data: an ordered list of strokes for inpainting, a list that
 * limits the result, two flags and an image path. Adding a stroke sets the matching flag, but
 * replacing strokes or setting whole lists leaves the flags as they are. instanceCopy copies every
 * stroke, while the getters and setters share the lists or their elements with the caller.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.model.mask.MaskDrawInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 瑕疵清除操作
 */
public class RoundRemoveInfo extends RoundBaseInfo {
    /**
     * 移除阶段 修复mask范围
     */
    private final List<MaskDrawInfo> inpaintInfoBeans = new ArrayList<>();
    /**
     * 移除阶段 限制修复结果mask范围
     */
    private final List<MaskDrawInfo> restrictInfoBeans = new ArrayList<>();
    /**
     * Become true only through the add methods and are copied by instanceCopy. Clearing or
     * replacing the lists does not reset them.
     */
    private boolean usedInpaint;
    private boolean usedRestrict;
    //蒙板瑕疵路径信息
    private String effectImagePath;


    public void addInpaintInfoBean(MaskDrawInfo maskDrawInfo) {
        inpaintInfoBeans.add(maskDrawInfo);
        usedInpaint = true;
    }

    public void addRestrictInfoBean(MaskDrawInfo maskDrawInfo) {
        restrictInfoBeans.add(maskDrawInfo);
        usedRestrict = true;
    }

    public String getEffectImagePath() {
        return effectImagePath;
    }

    /**
     * Returns the live list, so the caller's changes alter this round directly.
     */
    public List<MaskDrawInfo> getInpaintInfoBeans() {
        return inpaintInfoBeans;
    }

    public List<MaskDrawInfo> getRestrictInfoBeans() {
        return restrictInfoBeans;
    }

    public boolean isUsedInpaint() {
        return usedInpaint;
    }

    public boolean isUsedRestrict() {
        return usedRestrict;
    }

    /**
     * Drops the last stroke if there is one, then appends. For example, [a, b] with c gives [a,
     * c], and an empty list gives [c].
     */
    public void replaceLastInpaintInfoBean(MaskDrawInfo maskDrawInfo) {
        if (!inpaintInfoBeans.isEmpty()) {
            inpaintInfoBeans.remove(inpaintInfoBeans.size() - 1);
        }
        inpaintInfoBeans.add(maskDrawInfo);
    }

    public void replaceLastRestrictInfoBean(MaskDrawInfo maskDrawInfo) {
        if (!restrictInfoBeans.isEmpty()) {
            restrictInfoBeans.remove(restrictInfoBeans.size() - 1);
        }
        restrictInfoBeans.add(maskDrawInfo);
    }

    public void setEffectImagePath(String effectImagePath) {
        this.effectImagePath = effectImagePath;
    }

    /**
     * Clears first, so null leaves the list empty. The new strokes are added as they are, not
     * copied.
     */
    public void setInpaintInfoBeans(List<MaskDrawInfo> newInpaintInfoBeans) {
        inpaintInfoBeans.clear();
        if(newInpaintInfoBeans != null){
            inpaintInfoBeans.addAll(newInpaintInfoBeans);
        }
    }

    public void setRestrictInfoBeans(List<MaskDrawInfo> newRestrictInfoBeans) {
        restrictInfoBeans.clear();
        if(newRestrictInfoBeans != null){
            restrictInfoBeans.addAll(newRestrictInfoBeans);
        }
    }

    @Override
    public RoundRemoveInfo instanceCopy() {
        RoundRemoveInfo copy = new RoundRemoveInfo(roundId);
        for (MaskDrawInfo maskDrawInfo : inpaintInfoBeans) {
            copy.inpaintInfoBeans.add(maskDrawInfo.instanceCopy());
        }
        for (MaskDrawInfo maskDrawInfo : restrictInfoBeans) {
            copy.restrictInfoBeans.add(maskDrawInfo.instanceCopy());
        }
        copy.effectImagePath = effectImagePath;
        copy.usedRestrict = usedRestrict;
        copy.usedInpaint = usedInpaint;
        return copy;
    }

    @Deprecated
    public RoundRemoveInfo() {}

    public RoundRemoveInfo(int roundId) {
        super(roundId);
    }
}
