/*
 * Describes one makeup effect: its type, a material folder resolved against a caller-supplied
 * root, an intensity range and a disable flag kept out of JSON.
 */
package com.weltetec.xt.bean.cosmetic;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.util.FileUtils;

import java.io.File;

public class MakeupEffectBean {
    public int type;
    public String resDir;
    @JsonIgnore
    public boolean disable = false;

    public float intensity;
    public float min;
    public float max = 1.0f;


    /**
     * A null or empty resDir counts as missing without touching the file system.
     */
    @JsonIgnore
    public boolean isMaterialsExist(File materialRoot) {
        if (TextUtils.isEmpty(resDir)) {
            return false;
        }
        return new File(materialRoot, resDir).exists();
    }

    /**
     * Does nothing when resDir is null or empty or the folder is absent; otherwise removes it with
     * FileUtils.delete.
     */
    @JsonIgnore
    public void deleteMaterials(File materialRoot) {
        if (TextUtils.isEmpty(resDir)) {
            return;
        }
        File dir = new File(materialRoot, resDir);
        if (dir.exists()) {
            FileUtils.delete(dir);
        }
    }

    /**
     * The disable flag is copied too.
     */
    public MakeupEffectBean instanceCopy(){
        MakeupEffectBean effect = new MakeupEffectBean();
        effect.type = type;
        effect.resDir = resDir;
        effect.disable = disable;
        effect.intensity = intensity;
        effect.max = max;
        effect.min = min;
        return effect;
    }
}
