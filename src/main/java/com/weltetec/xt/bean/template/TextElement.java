/*
 * Holds one text layer of a template as a fastjson-mapped bean on top of BaseElement, carrying
 * font, spacing, alignment, placeholder, color, shadow, outline and alpha settings. copy pulls
 * another element's values into this one, and instanceCopy builds a fresh element through copy.
 * isSameElement compares the styling fields only, so two elements with different ids or key paths
 * can still match.
 */
package com.weltetec.xt.bean.template;

import android.graphics.Color;

import com.fasterxml.jackson.annotation.JsonIgnore;

import com.alibaba.fastjson.annotation.JSONField;

public class TextElement extends BaseElement {
    @JSONField(name = "textId")
    public String textId;
    @JSONField(name = "keyPath")
    public String keyPath;
    @JSONField(name = "textClass")
    public String textClass;
    @JSONField(name = "fontSize")
    public float fontSize;
    @JSONField(name = "fontName")
    public String fontName;
    @JSONField(name = "fontFx")
    public String fontFx;
    @JSONField(name = "fontBack")
    public String fontBack;
    @JSONField(name = "wordSpacing")
    public float wordSpacing;
    @JSONField(name = "lineSpacing")
    public int lineSpacing;
    @JSONField(name = "textAlignment")
    public String textAlignment = "center";
    /**
     * The JSON key placeHolder fills this field, so the spelling of the Java name never reaches
     * serialized data.
     */
    @JSONField(name = "placeHolder")
    public String palceHolder;
    @JSONField(name = "textColor")
    public String textColor;
    /**
     * Starts at -1 rather than 0, and isSameElement compares it exactly, so an element that never
     * set it differs from one set to 0; outlineSize below behaves the same way.
     */
    @JSONField(name = "shadowSize")
    public float shadowSize = -1.0f;
    @JSONField(name = "shadowColor")
    public int shadowColor = Color.GRAY;
    @JSONField(name = "outlineSize")
    public float outlineSize = -1.0f;
    @JSONField(name = "outlineColor")
    public int outlineColor = Color.GRAY;
    @JSONField(name = "hasHint")
    public boolean hasHint;
    @JSONField(name = "isDefault")
    public boolean isDefault;
    @JSONField(name = "textFontUpperLower")
    public String textFontUpperLower = "upperLower";
    @JSONField(name = "oriPlaceHolder")
    public String oriPlaceHolder;
    @JSONField(name = "textAlpha")
    public float textAlpha = 1.0f;
    @JSONField(name = "backGroupAlpha")
    public float backgroundAlpha = 1.0f;

    /**
     * isNewAdd and linesNum carry no JSON annotation and copy does not transfer them, so
     * instanceCopy returns an element with false and 0 here whatever the source holds.
     */
    public boolean isNewAdd;

    public int linesNum;

    /**
     * A null source leaves this element unchanged. BaseElement.copy runs both before and after the
     * field assignments, so any value it writes is the one left in place at the end.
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
     * otherTextElement must be non-null, since reading its fontSize throws NullPointerException
     * otherwise. Unlike StickerModel.isSame, strings here are compared by nullness, so null and ""
     * count as different.
     */
    public boolean isSameElement(TextElement otherTextElement) {
        if (fontSize != otherTextElement.fontSize) {
            return false;
        }
        if (fontName != null && otherTextElement.fontName != null && !fontName.equals(otherTextElement.fontName)) {
            return false;
        }
        // After the equals step, this rejects exactly the case of one side null and the other not;
        // null vs "" fails here.
        if ((fontName == null) != (otherTextElement.fontName == null)) {
            return false;
        }
        if (fontFx != null && otherTextElement.fontFx != null && !fontFx.equals(otherTextElement.fontFx)) {
            return false;
        }
        if ((fontFx == null) != (otherTextElement.fontFx == null)) {
            return false;
        }
        if (fontBack != null && otherTextElement.fontBack != null && !fontBack.equals(otherTextElement.fontBack)) {
            return false;
        }
        if ((fontBack == null) != (otherTextElement.fontBack == null)) {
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
        if ((textAlignment == null) != (otherTextElement.textAlignment == null)) {
            return false;
        }
        if (palceHolder != null && otherTextElement.palceHolder != null && !palceHolder.equals(otherTextElement.palceHolder)) {
            return false;
        }
        if ((palceHolder == null) != (otherTextElement.palceHolder == null)) {
            return false;
        }
        if (textColor != null && otherTextElement.textColor != null && !textColor.equals(otherTextElement.textColor)) {
            return false;
        }
        if ((textColor == null) != (otherTextElement.textColor == null)) {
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
        // textId, keyPath, textClass, hasHint, isDefault, textFontUpperLower, oriPlaceHolder and
        // the BaseElement fields are not compared.
        return true;
    }

    /**
     * Returns a new TextElement filled through copy; JsonIgnore keeps Jackson from treating this
     * method as a property.
     */
    @Override
    @JsonIgnore
    public TextElement instanceCopy() {
        TextElement textElement = new TextElement();
        textElement.copy(this);
        return textElement;
    }
}
