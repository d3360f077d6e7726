package com.weltetec.xt.bean.template;

import android.graphics.Color;

import com.fasterxml.jackson.annotation.JsonIgnore;

import d.b.a.h.b_2;

/**
 * A text template element. copy fills every annotated field declared here, plus the base fields.
 */
public class TextElement extends BaseElement {
    @b_2(name = "textId")
    public String textId;
    @b_2(name = "keyPath")
    public String keyPath;
    @b_2(name = "textClass")
    public String textClass;
    @b_2(name = "fontSize")
    public float fontSize;
    @b_2(name = "fontName")
    public String fontName;
    @b_2(name = "fontFx")
    public String fontFx;
    @b_2(name = "fontBack")
    public String fontBack;
    @b_2(name = "wordSpacing")
    public float wordSpacing;
    @b_2(name = "lineSpacing")
    public int lineSpacing;
    @b_2(name = "textAlignment")
    public String textAlignment = "center";
    /**
     * The field keeps the spelling palceHolder, but its key is "placeHolder". Renaming either one
     * changes which value it binds to.
     */
    @b_2(name = "placeHolder")
    public String palceHolder;
    @b_2(name = "textColor")
    public String textColor;
    @b_2(name = "shadowSize")
    public float shadowSize = -1.0f;
    @b_2(name = "shadowColor")
    public int shadowColor = Color.GRAY;
    @b_2(name = "outlineSize")
    public float outlineSize = -1.0f;
    @b_2(name = "outlineColor")
    public int outlineColor = Color.GRAY;
    @b_2(name = "hasHint")
    public boolean hasHint;
    @b_2(name = "isDefault")
    public boolean isDefault;
    @b_2(name = "textFontUpperLower")
    public String textFontUpperLower = "upperLower";
    @b_2(name = "oriPlaceHolder")
    public String oriPlaceHolder;
    @b_2(name = "textAlpha")
    public float textAlpha = 1.0f;
    /**
     * The key is "backGroupAlpha" although the field is backgroundAlpha. Existing data uses this
     * key, so it must not be changed to match the field name.
     */
    @b_2(name = "backGroupAlpha")
    public float backgroundAlpha = 1.0f;

    /**
     * isNewAdd and linesNum have no key and are neither copied by copy nor compared by
     * isSameElement.
     */
    public boolean isNewAdd;

    public int linesNum;

    /**
     * A null source is a no-op. Strings and ints are assigned directly, so the copy shares string
     * instances with the source.
     */
    public void copy(TextElement textElement) {
        if (textElement == null) {
            return;
        }
        super.copy(textElement);
        textId = textElement.textId;
        keyPath = textElement.keyPath;
        textClass = textElement.textClass;
        fontSize = textElement.fontSize;
        fontName = textElement.fontName;
        fontFx = textElement.fontFx;
        fontBack = textElement.fontBack;
        wordSpacing = textElement.wordSpacing;
        lineSpacing = textElement.lineSpacing;
        textAlignment = textElement.textAlignment;
        palceHolder = textElement.palceHolder;
        textColor = textElement.textColor;
        shadowSize = textElement.shadowSize;
        shadowColor = textElement.shadowColor;
        outlineSize = textElement.outlineSize;
        outlineColor = textElement.outlineColor;
        hasHint = textElement.hasHint;
        isDefault = textElement.isDefault;
        textFontUpperLower = textElement.textFontUpperLower;
        oriPlaceHolder = textElement.oriPlaceHolder;
        textAlpha = textElement.textAlpha;
        backgroundAlpha = textElement.backgroundAlpha;
        // 放最下面
        super.copy(textElement);
    }

    /**
     * The argument must be non-null because its fields are read right away. Only styling fields
     * are compared. textId, keyPath, textClass, hasHint, isDefault, textFontUpperLower,
     * oriPlaceHolder and the base fields are not.
     */
    public boolean isSameElement(TextElement otherTextElement) {
        // Float sizes, spacing and alphas are compared exactly, with no tolerance.
        if (fontSize != otherTextElement.fontSize) {
            return false;
        }
        if (fontName != null && otherTextElement.fontName != null && !fontName.equals(otherTextElement.fontName)) {
            return false;
        }
        if (fontName == null && otherTextElement.fontName == null) {
            return false;
        }
        if (fontFx != null && otherTextElement.fontFx != null && !fontFx.equals(otherTextElement.fontFx)) {
            return false;
        }
        if (fontFx == null && otherTextElement.fontFx == null) {
            return false;
        }
        if (fontBack != null && otherTextElement.fontBack != null && !fontBack.equals(otherTextElement.fontBack)) {
            return false;
        }
        if (fontBack == null && otherTextElement.fontBack == null) {
            return false;
        }
        if (wordSpacing != otherTextElement.wordSpacing) {
            return false;
        }
        if (lineSpacing != otherTextElement.lineSpacing) {
            return false;
        }
        if (textAlignment != null && otherTextElement.textAlignment != null && !textAlignment.equals(otherTextElement.textAlignment)) {
            return false;
        }
        if (textAlignment == null && otherTextElement.textAlignment == null) {
            return false;
        }
        if (palceHolder != null && otherTextElement.palceHolder != null && !palceHolder.equals(otherTextElement.palceHolder)) {
            return false;
        }
        if (palceHolder == null && otherTextElement.palceHolder == null) {
            return false;
        }
        if (textColor != null && otherTextElement.textColor != null && !textColor.equals(otherTextElement.textColor)) {
            return false;
        }
        if (textColor == null && otherTextElement.textColor == null) {
            return false;
        }
        if (shadowSize != otherTextElement.shadowSize) {
            return false;
        }
        if (shadowColor != otherTextElement.shadowColor) {
            return false;
        }
        if (outlineSize != otherTextElement.outlineSize) {
            return false;
        }
        if (outlineColor != otherTextElement.outlineColor) {
            return false;
        }
        if (textAlpha != otherTextElement.textAlpha) {
            return false;
        }
        if (backgroundAlpha != otherTextElement.backgroundAlpha) {
            return false;
        }
        return true;
    }

    /**
     * JsonIgnore keeps Jackson from treating this method as a property.
     */
    @Override
    @JsonIgnore
    public TextElement instanceCopy() {
        // The result is a new object filled by copy. It is a separate instance but shares its
        // string values with this one.
        TextElement textElement = new TextElement();
        textElement.copy(this);
        return textElement;
    }
}
