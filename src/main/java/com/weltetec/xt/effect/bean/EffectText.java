/*
 * Describes a text layer: the text and a date-style pattern, font pack, size, rotation, colour,
 * relative position, shadow and stroke, plus a drawer mode from the Drawer constants. Its only
 * material is the optional fontPack file under the caller's root. An empty fontPack therefore
 * means nothing to list and nothing missing. instanceCopy copies every field, including the
 * JSON-ignored timestamp, into a new layer.
 */
package com.weltetec.xt.effect.bean;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;

public class EffectText extends EffectLayer {
    public String program;
    /**
     * Holds one of the Drawer values; it is 0 (NORMAL) when JSON omits it.
     */
    public int drawer = Drawer.NORMAL;

    public String fontPack;
    @JsonIgnore
    public long timestamp;
    public String text;
    /**
     * Default pattern in date-format letters: a two-digit year, then month and day, separated by
     * dots.
     */
    public String pattern = "yy.MM.dd";
    public float letterSpace = 0.05f;
    public int fontSize;
    public int rotation;

    public String color;
    public int relX;
    public int relY;
    public int direction;
    public int marginDir;

    public String shadowColor;
    public int shadowRadius;
    public int shadowDx;
    public int shadowDY;

    public int strokeWidth;
    public String strokeColor;

    /**
     * SOURCE retention keeps this annotation out of class files; it only groups the int constants
     * for readers and tools.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Drawer {
        int NORMAL = 0;
        int IOS16TOP = 1; // ios16 顶部
        int IOS16BOT = 2; // ios16 底部
    }

    /**
     * Several of these share values (LB and B are 1, R and RT are 2), so a value alone cannot tell
     * which of them was meant.
     */
    public static final int R = 2;
    public static final int LB = 1;
    public static final int RB = 3;
    public static final int B = 1;
    public static final int LT = 0;
    public static final int RT = 2;

    public EffectText() {
        // Text layers start with adjust off; Jackson or instanceCopy may set it afterwards.
        this.adjust = false;
    }

    @Override
    public List<File> getAllMaterialsFile(File rootDir) {
        if (TextUtils.isEmpty(fontPack)) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new File(rootDir, fontPack));
    }

    @JsonIgnore
    @Override
    public EffectLayer instanceCopy() {
        EffectText effectText = new EffectText();
        effectText.type = this.type;
        effectText.landmarkType = this.landmarkType;
        effectText.adjust = this.adjust;
        effectText.background = this.background;
        effectText.evaluateDuration = this.evaluateDuration;
        effectText.elapsedTimeUs = this.elapsedTimeUs;
        effectText.program = this.program;
        effectText.fontPack = this.fontPack;
        effectText.timestamp = this.timestamp;
        effectText.drawer = this.drawer;

        effectText.text = this.text;
        effectText.pattern = this.pattern;
        effectText.letterSpace = this.letterSpace;
        effectText.fontSize = this.fontSize;
        effectText.rotation = this.rotation;
        effectText.color = this.color;
        effectText.relX = this.relX;
        effectText.relY = this.relY;
        effectText.direction = this.direction;
        effectText.marginDir = this.marginDir;

        effectText.shadowColor = this.shadowColor;
        effectText.shadowRadius = this.shadowRadius;
        effectText.shadowDx = this.shadowDx;
        effectText.shadowDY = this.shadowDY;

        effectText.strokeWidth = this.strokeWidth;
        effectText.strokeColor = this.strokeColor;

        effectText.intensity = intensity;
        effectText.defaultIntensity = this.defaultIntensity;
        effectText.max = this.max;
        effectText.min = this.min;
        return effectText;
    }

    @Override
    public boolean isMaterialsExist(File rootDir) {
        return TextUtils.isEmpty(fontPack) || new File(rootDir, fontPack).exists();
    }

}
