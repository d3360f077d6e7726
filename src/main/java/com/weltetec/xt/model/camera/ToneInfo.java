/*
 * Stores tone slider progress keyed by menu id, along with the selected menu id. Each check walks
 * the tone menus that MenuBuilder.addToneMenus builds fresh on every call. A menu's baseline is 0
 * for one-way sliders and 0.5 for two-way ones. isDefault() and setToDefault() compare against, or
 * copy, a copy of CameraEditDataHelper.tonePresetOne when CameraStatusStore reports a pro preset,
 * and an empty ToneInfo otherwise.
 */
package com.weltetec.xt.model.camera;

import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.helper.CameraEditDataHelper;

import app.beauty.menu.MenuBuilder;
import app.util.GeometryUtil;
import app.prefs.CameraStatusStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ToneInfo {
    // 预设的色调预设风格
    public static boolean isPresetTone(MenuBean menuBean) {
        // Null and every id other than the three preset constants return false.
        if (menuBean == null) {
            return false;
        }
        return menuBean.id == MenuConst.MENU_TONE_PRESET_VIVID
                || menuBean.id == MenuConst.MENU_TONE_PRESET_SATURATION
                || menuBean.id == MenuConst.MENU_TONE_PRESET_EXPO;
    }

    /**
     * ConcurrentHashMap rejects null values, so a missing key is how an unset slider is recorded.
     */
    public final ConcurrentHashMap<Integer, Float> toneProgress;    // <菜单id, 进度值>
    public int menuId;

    public ToneInfo() {
        toneProgress = new ConcurrentHashMap<>();
    }

    public ToneInfo(ConcurrentHashMap<Integer, Float> toneProgress, int menuId) {
        // Copies the entries into a new map, so later changes to the argument don't show here; the
        // argument must not be null.
        this.toneProgress = new ConcurrentHashMap<>();
        this.toneProgress.putAll(toneProgress);
        this.menuId = menuId;
    }

    public ToneInfo instanceCopy() {
        ToneInfo toneInfo = new ToneInfo();
        toneInfo.menuId = menuId;
        toneInfo.toneProgress.putAll(toneProgress);
        return toneInfo;
    }

    public boolean isAdjusted() {
        // Menus with no stored value count as unadjusted. Example: a stored grain value of 0.3
        // against its baseline of 0 makes this return true.
        List<MenuBean> menuBeans = new ArrayList<>();
        MenuBuilder.addToneMenus(menuBeans);
        boolean adjusted = false;
        for (MenuBean bean : menuBeans) {
            if (bean == null) {
                continue;
            }
            Float toneValue = toneProgress.get(bean.id);
            if (toneValue == null) {
                continue;
            }
            if (GeometryUtil.isBoxedDifferent(toneValue, isUnidirectionalSeekBar(bean.id) ? 0.0f : .5f)) {
                adjusted = true;
            }
            if (adjusted) {
                break;
            }
        }
        return adjusted;
    }

    public boolean isDefault() {
        // 预设的tone风格，预设tone风格相关参数设置是否恢复默认状态
        ToneInfo cmpToneInfo;
        if (CameraStatusStore.isProPreset()) {
            // A copy is taken so the shared preset instance is never handed out.
            cmpToneInfo = CameraEditDataHelper.tonePresetOne.instanceCopy();
        } else {
            cmpToneInfo = new ToneInfo();
        }
        return isDefault(cmpToneInfo);
    }

    /**
     * Writes every menu's baseline without removing other keys and leaves menuId unchanged.
     */
    public void reset() {
        List<MenuBean> menuBeans = new ArrayList<>();
        MenuBuilder.addToneMenus(menuBeans);
        for (MenuBean bean : menuBeans) {
            if (bean == null) {
                continue;
            }
            float toneValue = isUnidirectionalSeekBar(bean.id) ? 0f : .5f;
            toneProgress.put(bean.id, toneValue);
        }
    }

    public void setToDefault() {
        // 预设的tone风格，需要重置到预设的tone数据
        ToneInfo toneInfo;
        if (CameraStatusStore.isProPreset()) {
            // Copied so that later edits to this instance can't change the shared preset.
            toneInfo = CameraEditDataHelper.tonePresetOne.instanceCopy();
        } else {
            toneInfo = new ToneInfo();
        }
        setToDefault(toneInfo);
    }

    /**
     * These sliders start at 0; all others are centred and start at 0.5.
     */
    private boolean isUnidirectionalSeekBar(int menuId) {
        return menuId == MenuConst.MENU_TONE_GRAIN ||
                menuId == MenuConst.MENU_TONE_LARGE ||
                menuId == MenuConst.MENU_TONE_CLARITY ||
                menuId == MenuConst.MENU_TONE_FADE ||
                menuId == MenuConst.MENU_TONE_DISPERSION ||
                menuId == MenuConst.MENU_TONE_GLOW;
    }

    /**
     * Compares every tone menu. A value present on only one side is checked against that menu's
     * baseline, so a missing key and a baseline value are treated the same. A null argument
     * returns false.
     */
    public boolean isDefault(ToneInfo toneInfo) {
        if (toneInfo == null) {
            return false;
        }
        List<MenuBean> menuBeans = new ArrayList<>();
        MenuBuilder.addToneMenus(menuBeans);
        for (MenuBean bean : menuBeans) {
            if (bean == null) {
                continue;
            }
            Float curProgress = this.toneProgress.get(bean.id);
            Float cmpProgress = toneInfo.toneProgress.get(bean.id);
            float defaultProgress = isUnidirectionalSeekBar(bean.id) ? 0f : .5f;
            if (curProgress != null && cmpProgress != null) { // 两者都存在，对比两值
                if (GeometryUtil.isDifferentBoxed(curProgress, cmpProgress)) {
                    return false;
                }
            } else if (curProgress != null) { // cmp不存在
                if (GeometryUtil.isBoxedDifferent(curProgress, defaultProgress)) {
                    return false;
                }
            } else if (cmpProgress != null) { // cur不存在
                if (GeometryUtil.isBoxedDifferent(cmpProgress, defaultProgress)) {
                    return false;
                }
            } // else 两者均不存在
        }
        return true;
    }

    public void setToDefault(ToneInfo toneInfo) {
        if (toneInfo == null) {
            return;
        }

        // Cleared first so keys that the source lacks don't survive; a null source is ignored
        // above.
        toneProgress.clear();
        toneProgress.putAll(toneInfo.toneProgress);
        menuId = toneInfo.menuId;
    }
}
