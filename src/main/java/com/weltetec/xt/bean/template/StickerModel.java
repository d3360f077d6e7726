/*
 * Holds the settings of one sticker or filter layer in a template as a fastjson-mapped bean:
 * identity strings, paths, a Giphy sub-object, single-value adjustment parameters and four
 * five-point curve arrays. depthCopyElement copies another model's values into this instance,
 * gives it its own GiphyBean and writes into its own curve arrays rather than sharing them. isSame
 * is looser than full equality: it compares only the identity fields and treats null and empty
 * strings alike, so models differing only in opacity, intensities or adjustment values still count
 * as the same.
 */
package com.weltetec.xt.bean.template;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

public class StickerModel {
    /**
     * Not annotated, so fastjson reads and writes it under its own field name; depthCopyElement
     * copies it and isSame compares it.
     */
    public int stickerColor;

    @JSONField(name = "stickerName")
    public String stickerName;
    @JSONField(name = "type")
    public int type;
    @JSONField(name = "filterName")
    public String filterName = "";
    @JSONField(name = "srcPath")
    public String srcPath;
    @JSONField(name = "usePath")
    public String usePath;
    @JSONField(name = "radio")
    public float radio;
    @JSONField(name = "originalImg")
    public String originalImg;
    @JSONField(name = "thumbnail")
    public String thumbnail;
    @JSONField(name = "nocolor")
    public boolean noColor;
    @JSONField(name = "isFx")
    public boolean isFx;
    @JSONField(name = "fxName")
    public String fxName;
    @JSONField(name = "fxGroup")
    public String fxGroup;
    @JSONField(name = "stickerColorStr")
    public String stickerColorStr;

    /**
     * The JSON key noColor fills this field, while the noColor field above is bound to the
     * lowercase key nocolor; changing either annotation moves data between the two fields.
     */
    @JSONField(name = "noColor")
    public boolean configNocolor;

    public String gaStickerGroup;
    public String gaBack;

    @JSONField(name = "opacity")// 透明度
    public float opacity = 1.0f;

    @JSONField(name = "giphyBean")
    public GiphyBean giphyBean;

    // lut特效参数
    @JSONField(name = "lutIntensity")
    public float lutIntensity = 1.0f;
    // leaks特效参数
    @JSONField(name = "leaksIntensity")
    public float leaksIntensity = 1.0f;

    @JSONField(name = "exposure")
    public float exposureVlaue = 0.00f;
    @JSONField(name = "contrast")
    public float contrastValue = 1.00f;
    @JSONField(name = "saturation")
    public float saturationValue = 1.00f;
    @JSONField(name = "sewen")
    public float seWenValue = 5000f;
    @JSONField(name = "sediao")
    public float seDiaoValue = 0.00f;
    @JSONField(name = "vignette")
    public float vignetteValue = 0.75f;
    @JSONField(name = "gaoguang")
    public float gaoGuangValue = 0.00f;
    @JSONField(name = "yinying")
    public float yinYingValue = 0.00f;
    @JSONField(name = "fenwei")
    public float fenWeiValue = 0.00f;
    @JSONField(name = "liangdu")
    public float liangDuValue = 0.00f;
    @JSONField(name = "keli")
    public float keliValue = 0.00f;
    @JSONField(name = "ruidu")
    public float ruiDuValue = 0.00f;
    @JSONField(name = "tuise")
    public float tuiseValue = 0.00f;


    /**
     * Each curve array starts with five points from 0 to 100; depthCopyElement copies exactly five
     * entries, so a deserialized array shorter than five, on either side, makes that copy throw
     * IndexOutOfBoundsException.
     */
    @JSONField(name = "allvalues")
    public float[] allValues = new float[]{0, 25, 50, 75, 100};
    @JSONField(name = "redvalues")
    public float[] redValues = new float[]{0, 25, 50, 75, 100};
    @JSONField(name = "greenvalues")
    public float[] greenValues = new float[]{0, 25, 50, 75, 100};
    @JSONField(name = "bluevalues")
    public float[] blueValues = new float[]{0, 25, 50, 75, 100};

    /**
     * Copies every serialized field plus the untagged stickerColor, gaStickerGroup and gaBack from
     * model into this instance; a null model leaves this instance unchanged.
     */
    public void depthCopyElement(StickerModel model) {
        if (model == null) {
            return;
        }
        stickerColorStr = model.stickerColorStr;
        stickerColor = model.stickerColor;
        stickerName = model.stickerName;
        type = model.type;
        filterName = model.filterName;
        srcPath = model.srcPath;
        usePath = model.usePath;
        radio = model.radio;
        originalImg = model.originalImg;
        thumbnail = model.thumbnail;
        noColor = model.noColor;
        isFx = model.isFx;
        fxName = model.fxName;
        fxGroup = model.fxGroup;
        configNocolor = model.configNocolor;
        gaStickerGroup = model.gaStickerGroup;
        gaBack = model.gaBack;
        opacity = model.opacity;
        // A non-null Giphy bean is rebuilt through GiphyBean.copy so the two models hold separate
        // GiphyBean objects; when model has none, this instance keeps whatever giphyBean it
        // already had.
        if (model.giphyBean != null) {
            giphyBean = new GiphyBean();
            giphyBean.copy(model.giphyBean);
        }

        filterName = model.filterName;
        lutIntensity = model.lutIntensity;
        leaksIntensity = model.leaksIntensity;
        exposureVlaue = model.exposureVlaue;
        contrastValue = model.contrastValue;
        saturationValue = model.saturationValue;
        seWenValue = model.seWenValue;
        seDiaoValue = model.seDiaoValue;
        vignetteValue = model.vignetteValue;
        gaoGuangValue = model.gaoGuangValue;
        keliValue = model.keliValue;
        yinYingValue = model.yinYingValue;
        fenWeiValue = model.fenWeiValue;
        liangDuValue = model.liangDuValue;
        ruiDuValue = model.ruiDuValue;
        tuiseValue = model.tuiseValue;
        // Writes into the arrays this instance already owns instead of assigning references, so
        // later curve edits on one model do not show up in the other; a null source array throws
        // NullPointerException.
        System.arraycopy(model.allValues, 0, allValues, 0, 5);
        System.arraycopy(model.redValues, 0, redValues, 0, 5);
        System.arraycopy(model.greenValues, 0, greenValues, 0, 5);
        System.arraycopy(model.blueValues, 0, blueValues, 0, 5);
    }

    /**
     * 对所有属性值进行判断，这些属性在一定程度上说明了a和b两个对象的主要属性一致，可以认为
     * 两个对象代表的是同一个对象，即使在内存中他们的引用地址不同
     */
    public boolean isSame(StickerModel b) {
        // A null argument is never the same; each check below returns false at the first mismatch.
        if (b == null) {
            return false;
        }

        // Each string field uses the same two steps: when both sides are non-null they must be
        // equal, then the TextUtils.isEmpty test makes null and empty equivalent. Example: null vs
        // "" passes both steps, "a" vs null fails the emptiness step, "a" vs "b" fails the equals
        // step.
        if (stickerColorStr != null && b.stickerColorStr != null) {
            if (!stickerColorStr.equals(b.stickerColorStr)) {
                return false;
            }
        }
        if (TextUtils.isEmpty(stickerColorStr) != TextUtils.isEmpty(b.stickerColorStr)) {
            return false;
        }
        if (stickerColor != b.stickerColor) {
            return false;
        }
        if (stickerName != null && b.stickerName != null) {
            if (!stickerName.equals(b.stickerName)) {
                return false;
            }
        }
        if (TextUtils.isEmpty(stickerName) != TextUtils.isEmpty(b.stickerName)) {
            return false;
        }
        if (type != b.type) {
            return false;
        }
        if (filterName != null && b.filterName != null) {
            if (!filterName.equals(b.filterName)) {
                return false;
            }
        }
        if (TextUtils.isEmpty(filterName) != TextUtils.isEmpty(b.filterName)) {
            return false;
        }
        if (filterName != null && b.filterName != null) {
            if (!filterName.equals(b.filterName)) {
                return false;
            }
        }
        if (TextUtils.isEmpty(filterName) != TextUtils.isEmpty(b.filterName)) {
            return false;
        }
        if (srcPath != null && b.srcPath != null) {
            if (!srcPath.equals(b.srcPath)) {
                return false;
            }
        }
        if (TextUtils.isEmpty(srcPath) != TextUtils.isEmpty(b.srcPath)) {
            return false;
        }
        if (usePath != null && b.usePath != null) {
            if (!usePath.equals(b.usePath)) {
                return false;
            }
        }
        if (TextUtils.isEmpty(usePath) != TextUtils.isEmpty(b.usePath)) {
            return false;
        }
        if (radio != b.radio) {
            return false;
        }
        if (originalImg != null && b.originalImg != null) {
            if (!originalImg.equals(b.originalImg)) {
                return false;
            }
        }
        if (TextUtils.isEmpty(originalImg) != TextUtils.isEmpty(b.originalImg)) {
            return false;
        }
        if (fxName != null && b.fxName != null) {
            if (!fxName.equals(b.fxName)) {
                return false;
            }
        }
        if (TextUtils.isEmpty(fxName) != TextUtils.isEmpty(b.fxName)) {
            return false;
        }
        if (fxGroup != null && b.fxGroup != null) {
            if (!fxGroup.equals(b.fxGroup)) {
                return false;
            }
        }
        if (TextUtils.isEmpty(fxGroup) != TextUtils.isEmpty(b.fxGroup)) {
            return false;
        }
        // Giphy beans are matched by id alone, and this instance's id must be non-null here or
        // equals throws; one side having a bean and the other not is a mismatch.
        if (giphyBean != null && b.giphyBean != null) {
            if (!giphyBean.id.equals(b.giphyBean.id)) {
                return false;
            }
        }
        if (giphyBean != null && b.giphyBean == null) {
            return false;
        }
        if (giphyBean == null && b.giphyBean != null) {
            return false;
        }
        // thumbnail, noColor, isFx, configNocolor, opacity, the intensities, the adjustment values
        // and the curve arrays are not checked and never affect the result.
        return true;
    }

}
