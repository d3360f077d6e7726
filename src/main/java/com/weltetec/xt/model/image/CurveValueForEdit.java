/*
 * Bundles four tone curves, one for the combined RGB channel and one each for red, green and blue.
 * It also holds the index of the channel being edited and a cached flag that says whether all four
 * curves are still on the diagonal. getValue uses colorType to select a curve. Copy, reset and
 * clear forward to each of the four CurveValue objects.
 */
package com.weltetec.xt.model.image;

import java.util.Objects;

public class CurveValueForEdit {
    /**
     * Values for colorType and for getValue's type argument.
     */
    public static final int colorType_RGB = 0;
    public static final int colorType_Red = 1;
    public static final int colorType_Green = 2;
    public static final int colorType_Blue = 3;

    public CurveValue rgbValue;
    public CurveValue redValue;
    public CurveValue greenValue;
    public CurveValue blueValue;

    public int colorType;
    /**
     * Cached: only isDefaultValue(true) recomputes it from the four curves, and reset leaves it
     * unchanged.
     */
    public boolean isDefaultValue;

    public CurveValue getRgbValue() {
        return rgbValue;
    }

    public CurveValue getRedValue() {
        return redValue;
    }

    public CurveValue getGreenValue() {
        return greenValue;
    }

    public CurveValue getBlueValue() {
        return blueValue;
    }

    /**
     * Any value outside 1..3, negatives included, returns the RGB curve, because default shares
     * its case with colorType_RGB.
     */
    public CurveValue getValue(int type) {
        switch (type) {
            default:
            case colorType_RGB:
                return getRgbValue();
            case colorType_Red:
                return getRedValue();
            case colorType_Green:
                return getGreenValue();
            case colorType_Blue:
                return getBlueValue();
        }
    }

    public CurveValueForEdit() {
        init();
    }

    /**
     * Deep copy through CurveValue's copy constructor. The default flag is copied as it is, since
     * isDefaultValue(false) only reads the cache.
     */
    public CurveValueForEdit(CurveValueForEdit value) {
        rgbValue = new CurveValue(value.getRgbValue());
        redValue = new CurveValue(value.getRedValue());
        greenValue = new CurveValue(value.getGreenValue());
        blueValue = new CurveValue(value.getBlueValue());
        colorType = value.getColorType();
        isDefaultValue = value.isDefaultValue(false);
    }

    public void init() {
        rgbValue = new CurveValue();
        rgbValue.init();
        redValue = new CurveValue();
        redValue.init();
        greenValue = new CurveValue();
        greenValue.init();
        blueValue = new CurveValue();
        blueValue.init();
        colorType = 0;
        isDefaultValue = true;
    }

    public void reset() {
        rgbValue.reset();
        redValue.reset();
        greenValue.reset();
        blueValue.reset();
        colorType = 0;
    }

    /**
     * Copies into the four existing CurveValue objects instead of replacing them, so outside
     * references to those curves stay valid.
     */
    public void copyValue(CurveValueForEdit value) {
        if (value == this) {
            return;
        }
        rgbValue.copyValue(value.rgbValue);
        redValue.copyValue(value.redValue);
        greenValue.copyValue(value.greenValue);
        blueValue.copyValue(value.blueValue);
        colorType = value.getColorType();
        isDefaultValue = value.isDefaultValue(false);
    }

    /**
     * As with CurveValue.clear, call init or reset before the curves are edited again.
     */
    public void clear() {
        rgbValue.clear();
        redValue.clear();
        greenValue.clear();
        blueValue.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CurveValueForEdit that = (CurveValueForEdit) o;
        return colorType == that.colorType
                && isDefaultValue == that.isDefaultValue
                && Objects.equals(rgbValue, that.rgbValue)
                && Objects.equals(redValue, that.redValue)
                && Objects.equals(greenValue, that.greenValue)
                && Objects.equals(blueValue, that.blueValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rgbValue, redValue, greenValue, blueValue, colorType, isDefaultValue);
    }

    public void setRgbValue(CurveValue rgbValue) {
        this.rgbValue = rgbValue;
    }

    public void setRedValue(CurveValue redValue) {
        this.redValue = redValue;
    }

    public void setGreenValue(CurveValue greenValue) {
        this.greenValue = greenValue;
    }

    public void setBlueValue(CurveValue blueValue) {
        this.blueValue = blueValue;
    }

    public int getColorType() {
        return colorType;
    }

    public void setColorType(int colorType) {
        this.colorType = colorType;
    }

    public boolean isDefaultValue() {
        return isDefaultValue;
    }

    /**
     * With update true, the flag becomes the AND of the four curves' diagonal tests; with false,
     * the cached value is returned.
     */
    public boolean isDefaultValue(boolean update) {
        if (update) {
            isDefaultValue = rgbValue.isDefaultValue() && redValue.isDefaultValue()
                    && greenValue.isDefaultValue() && blueValue.isDefaultValue();
        }
        return isDefaultValue;
    }

    public void setDefaultValue(boolean defaultValue) {
        isDefaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return "CurveValueForEdit{" +
                "\n rgbValue=" + rgbValue +
                ",\n redValue=" + redValue +
                ",\n greenValue=" + greenValue +
                ",\n blueValue=" + blueValue +
                ",\n colorType=" + colorType +
                ",\n isDefaultValue=" + isDefaultValue +
                ",\n}";
    }
}
