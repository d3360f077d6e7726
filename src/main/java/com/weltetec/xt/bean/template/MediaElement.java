/*
 * Holds the stored state of one media slot in a template: source image or video paths, placement
 * arrays and matrices, time range, colour and curve adjustments, overlay settings and animation
 * names. fastjson annotations map each field to its JSON key. The constructor fills defaults and
 * allocates every array at a fixed size (9, 16 or 5 floats), and the copy methods rely on those
 * sizes. The copy paths differ in what they share. cloneElement and swapElementContent move array
 * references. copy and depthCopyElement copy array contents into this object's own arrays.
 * copyElement does some of each, and instanceCopy combines copy and depthCopyElement into a new
 * independent element.
 */
package com.weltetec.xt.bean.template;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Every copy, clone and swap method below assigns the public fields one by one, so a newly added
 * field is carried over only by the methods it is added to by hand.
 */
public class MediaElement extends BaseElement {
    /**
     * Each JSONField name fixes the JSON key, so a Java field can be renamed without changing
     * saved templates. Where the key differs from the field name, as with name for filterName or
     * exposure for exposureVlaue, stored data uses the key.
     */
    @JSONField(name = "boxId")
    public int boxId;
    @JSONField(name = "customIconId")
    public String customIconId;
    @JSONField(name = "mediaName")
    public String mediaName;
    @JSONField(name = "mediaId")
    public String mediaId;
    @JSONField(name = "useImage")
    public String useImage;
    @JSONField(name = "srcImage")
    public String srcImage;
    @JSONField(name = "videoPath")
    public String videoPath;
    @JSONField(name = "videoCoverPath")
    public String videoCoverPath;
    @JSONField(name = "mediaFileName")
    public String mediaFileName;
    @JSONField(name = "videoPos")
    public float[] videoPos;
    /**
     * The three video matrix arrays use the short keys vTrM, vRoM and vScM. Like videoPos they are
     * 16 floats, and the content-copy methods copy 16 values each.
     */
    @JSONField(name = "vTrM")
    public float[] videoTransilateMatrix;
    @JSONField(name = "vRoM")
    public float[] videoRotateMatrix;
    @JSONField(name = "vScM")
    public float[] videoScaleMatrix;
    @JSONField(name = "startTime")
    public long startTime;
    @JSONField(name = "endTime")
    public long endTime;
    @JSONField(name = "scale")
    public float scale;
    @JSONField(name = "angle")
    public int angle;
    @JSONField(name = "rotation")
    public float rotation;
    @JSONField(name = "hasAudio")
    public boolean hasAudio;
    @JSONField(name = "zIndex")
    public int zIndex;
    /**
     * Stored under the key name, not filterName. The constructor sets it to an empty string rather
     * than null, and copyStickerModel overwrites it from a StickerModel.
     */
    @JSONField(name = "name")
    public String filterName;
    @JSONField(name = "maxZ")
    public int maxZ;
    @JSONField(name = "filterPos")
    public int filterPos;
    @JSONField(name = "lutIntensity")
    public float lutIntensity;
    @JSONField(name = "leaksIntensity")
    public float leaksIntensity;
    @JSONField(name = "exposure")
    public float exposureVlaue;
    @JSONField(name = "contrast")
    public float contrastValue;
    @JSONField(name = "saturation")
    public float saturationValue;
    @JSONField(name = "sewen")
    public float seWenValue;
    @JSONField(name = "sediao")
    public float seDiaoValue;
    @JSONField(name = "vignette")
    public float vignetteValue;
    @JSONField(name = "gaoguang")
    public float gaoGuangValue;
    @JSONField(name = "yinying")
    public float yinYingValue;
    @JSONField(name = "fenwei")
    public float fenWeiValue;
    @JSONField(name = "liangdu")
    public float liangDuValue;
    @JSONField(name = "ruidu")
    public float ruiDuValue;
    @JSONField(name = "keli")
    public float keliValue;
    @JSONField(name = "tuise")
    public float tuiseValue;
    /**
     * Each of the four curve arrays starts as the five points 0, 25, 50, 75, 100. copy and
     * depthCopyElement copy exactly five values. cloneElement, copyElement, copyStickerModel and
     * swapElementContent pass the array objects themselves, so an edit made through one holder
     * shows in the other.
     */
    @JSONField(name = "allvalues")
    public float[] allValues;
    @JSONField(name = "redvalues")
    public float[] redValues;
    @JSONField(name = "greenvalues")
    public float[] greenValues;
    @JSONField(name = "bluevalues")
    public float[] blueValues;
    /**
     * texId, mediaFileId, texMatrix and imageScale carry no JSONField annotation; as public
     * fields, fastjson maps them under their own names.
     */
    public int texId;
    @JSONField(name = "isMirror")
    public boolean isMirror;
    @JSONField(name = "isVMirror")
    public boolean isVMirror;
    @JSONField(name = "overlayName")
    public String overlayName;
    @JSONField(name = "overlaytensity")
    public float overlaytensity;
    @JSONField(name = "overlayCenterX")
    public float overlayCenterX;
    @JSONField(name = "overlayCenterY")
    public float overlayCenterY;
    @JSONField(name = "overlayWidth")
    public float overlayWidthScale;
    @JSONField(name = "overlayHeight")
    public float overlayHeightScale;
    @JSONField(name = "overlayWidthPercent")
    public float overlayWidthPercent;
    @JSONField(name = "overlayHeightPercent")
    public float overlayHeightPercent;
    @JSONField(name = "editW")
    public int editW;
    @JSONField(name = "editH")
    public int editH;
    @JSONField(name = "backgroupColor")
    public int backgroupColor;
    @JSONField(name = "overlayRotation")
    public float overlayRotation;
    @JSONField(name = "overlayVertexMatrix")
    public float[] overlayVertexMatrix;
    @JSONField(name = "viewW")
    public int viewW;
    @JSONField(name = "viewH")
    public int viewH;
    @JSONField(name = "imageRotation")
    public int imageRotation;
    /**
     * Starts at -1 from the constructor. None of the copy, clone or swap methods here transfer it,
     * so a copy keeps -1.
     */
    public int mediaFileId;
    @JSONField(name = "pictureBoxAnimation")
    public String pictureBoxAnimation;
    @JSONField(name = "pictureBoxMotion")
    public String pictureBoxMotion;
    /**
     * Sixteen floats from the constructor. copy and depthCopyElement copy its contents, while
     * cloneElement, copyElement and swapElementContent pass the reference.
     */
    public float[] texMatrix;

    /**
     * Nine floats, unlike the 16-float video arrays. copy and depthCopyElement copy exactly nine
     * values, and deleteReset replaces it with a new zeroed array.
     */
    @JSONField(name = "imagePos")
    public float[] imagePos;

    public float imageScale;

    /**
     * Sets the defaults that a new or cloned element starts from. It allocates all eleven array
     * fields at the sizes the copy methods expect, so content copies into a new element never meet
     * a null target. Fields not set here keep Java defaults: unset numbers are zero, isMirror and
     * isVMirror are false, and strings other than filterName and overlayName are null.
     */
    public MediaElement(){
        this.scale = -100f;
        this.imagePos = new float[9];
        this.videoPos = new float[16];
        this.videoTransilateMatrix = new float[16];
        this.videoRotateMatrix = new float[16];
        this.videoScaleMatrix = new float[16];
        this.filterName = "";
        this.lutIntensity = 0;
        this.leaksIntensity = 0;
        this.hasAudio = true;
        this.exposureVlaue = 0f;
        this.contrastValue = 1.0f;
        this.saturationValue = 1.0f;
        this.seWenValue = 5000;
        this.seDiaoValue = 0f;
        this.vignetteValue = 0.75f;
        this.gaoGuangValue = 0.00f;
        this.yinYingValue = 0.00f;
        this.fenWeiValue = 0.00f;
        this.liangDuValue = 0.00f;
        this.keliValue = 0.00f;
        this.tuiseValue = 0.00f;
        // Each curve channel gets its own array object even though the values match, so changing
        // one channel's points leaves the others alone.
        this.allValues = new float[]{0, 25, 50, 75, 100};
        this.redValues = new float[]{0, 25, 50, 75, 100};
        this.greenValues = new float[]{0, 25, 50, 75, 100};
        this.blueValues = new float[]{0, 25, 50, 75, 100};
        this.overlayName = "";
        this.overlaytensity = 0f;
        this.overlayCenterX = 0.5f;
        this.overlayCenterY = 0.5f;
        this.overlayWidthScale = 1.f;
        this.overlayHeightScale = 1.f;
        this.overlayWidthPercent =  -1;
        this.overlayHeightPercent = -1;
        this.overlayRotation = 0.f;
        this.overlayVertexMatrix = new float[16];
        this.editW = 0;
        this.editH = 0;
        this.backgroupColor = 0xFFFFFF;
        this.mediaFileId = -1;
        this.texMatrix = new float[16];
    }

    /**
     * Builds a new element from the constructor defaults and then assigns the fields listed below
     * from this one. Array fields are assigned by reference, so the clone shares imagePos,
     * videoPos, the three video matrices, texMatrix and the curve arrays with this element, and
     * writing into one changes the other. overlayVertexMatrix is not assigned and stays the
     * clone's own zeroed array. The base class copy is not run.
     */
    public MediaElement cloneElement(){
        MediaElement element = new MediaElement();
        element.boxId = this.boxId;
        element.customIconId = this.customIconId;
        element.mediaName = this.mediaName;
        element.mediaId = this.mediaId;
        element.useImage = this.useImage;
        element.srcImage = this.srcImage;
        element.imageRotation = this.imageRotation;

        element.videoPath = this.videoPath;
        element.videoCoverPath = this.videoCoverPath;

        element.scale = this.scale;
        // From here the clone holds the same array objects as this element. swapElementContent
        // relies on this to hand the original arrays to the other element.
        element.imagePos = this.imagePos;
        element.videoPos = this.videoPos;
        element.videoTransilateMatrix = this.videoTransilateMatrix;
        element.videoScaleMatrix = this.videoScaleMatrix;
        element.videoRotateMatrix = this.videoRotateMatrix;


        element.filterPos = this.filterPos;
        element.filterName = this.filterName;
        element.lutIntensity = this.lutIntensity;
        element.leaksIntensity = this.leaksIntensity;
        element.startTime = this.startTime;
        element.endTime = this.endTime;
        element.angle = this.angle;
        element.hasAudio = this.hasAudio;
        element.maxZ = this.maxZ;
        element.zIndex = this.zIndex;
        element.ruiDuValue = this.ruiDuValue;
        element.exposureVlaue = this.exposureVlaue;
        element.contrastValue = this.contrastValue;
        element.saturationValue = this.saturationValue;
        element.seWenValue = this.seWenValue;
        element.seDiaoValue = this.seDiaoValue;
        element.vignetteValue = this.vignetteValue;
        element.gaoGuangValue = this.gaoGuangValue;
        element.yinYingValue = this.yinYingValue;
        element.fenWeiValue = this.fenWeiValue;
        element.liangDuValue = this.liangDuValue;
        element.keliValue = this.keliValue;
        element.allValues = this.allValues;
        element.redValues = this.redValues;
        element.greenValues = this.greenValues;
        element.blueValues = this.blueValues;
        element.texId = this.texId;
        element.texMatrix = this.texMatrix;
        element.editW = this.editW;
        element.editH = this.editH;
        element.viewH = this.viewH;
        element.viewW = this.viewW;
        element.isMirror = this.isMirror;
        element.isVMirror = this.isVMirror;
        element.overlayName = this.overlayName;
        element.overlaytensity = this.overlaytensity;
        element.overlayCenterX = this.overlayCenterX;
        element.overlayCenterY = this.overlayCenterY;
        element.overlayWidthScale = this.overlayWidthScale;
        element.overlayHeightScale = this.overlayHeightScale;
        element.overlayHeightPercent= this.overlayHeightPercent;
        element.overlayWidthPercent= this.overlayWidthPercent;
        element.overlayRotation= this.overlayRotation;
        element.pictureBoxAnimation = this.pictureBoxAnimation;
        element.pictureBoxMotion = this.pictureBoxMotion;
        return element;
    }

    /**
     * Makes this element match the given one while keeping its own arrays. The base class copy
     * runs first, then scalars and strings are assigned, then each array's values are copied into
     * this object's existing arrays. Both elements need allocated arrays, as the constructor
     * provides. A null array on either side throws NullPointerException, and a source array
     * shorter than the count copied throws IndexOutOfBoundsException.
     */
    public void copy(MediaElement element){
        super.copy(element);
        this.boxId = element.boxId;
        this.customIconId = element.customIconId;
        this.mediaName = element.mediaName;
        this.mediaId = element.mediaId;
        this.useImage = element.useImage;
        this.srcImage = element.srcImage;
        this.imageRotation = element.imageRotation;
        this.isMirror = element.isMirror;

        this.videoPath = element.videoPath;
        this.videoCoverPath = element.videoCoverPath;

        this.scale = element.scale;
        this.filterPos = element.filterPos;
        this.filterName = element.filterName;
        this.lutIntensity = element.lutIntensity;
        this.leaksIntensity = element.leaksIntensity;
        this.startTime = element.startTime;

        this.endTime = element.endTime;
        this.angle = element.angle;
        this.hasAudio = element.hasAudio;

        this.maxZ = element.maxZ;

        this.zIndex = element.zIndex;

        this.exposureVlaue = element.exposureVlaue;
        this.contrastValue = element.contrastValue;
        this.saturationValue = element.saturationValue;

        this.seWenValue = element.seWenValue;
        this.seDiaoValue = element.seDiaoValue;
        this.vignetteValue = element.vignetteValue;

        this.gaoGuangValue = element.gaoGuangValue;
        this.keliValue = element.keliValue;
        this.yinYingValue = element.yinYingValue;

        this.fenWeiValue = element.fenWeiValue;
        this.liangDuValue = element.liangDuValue;
        this.ruiDuValue = element.ruiDuValue;
        this.tuiseValue = element.tuiseValue;

        this.texId = element.texId;
        this.editW = element.editW;
        this.editH = element.editH;
        this.viewH = element.viewH;
        this.viewW = element.viewW;
        this.isVMirror = element.isVMirror;

        this.overlayName = element.overlayName;
        this.overlaytensity = element.overlaytensity;
        this.overlayCenterX = element.overlayCenterX;
        this.overlayCenterY = element.overlayCenterY;
        this.overlayWidthScale = element.overlayWidthScale;
        this.overlayHeightScale = element.overlayHeightScale;
        this.overlayHeightPercent = element.overlayHeightPercent;
        this.overlayWidthPercent = element.overlayWidthPercent;
        this.overlayRotation =element.overlayRotation;
        // Copies as many values as this element's own overlayVertexMatrix holds, which is 16 after
        // the constructor, so the source array must be at least that long.
        System.arraycopy(element.overlayVertexMatrix, 0, this.overlayVertexMatrix, 0, this.overlayVertexMatrix.length);


        // The fixed counts follow the constructor sizes: 9 for imagePos, and 16 for videoPos and
        // texMatrix.
        System.arraycopy(element.imagePos, 0, this.imagePos, 0, 9);
        System.arraycopy(element.videoPos, 0, this.videoPos, 0, 16);
        System.arraycopy(element.texMatrix, 0, this.texMatrix, 0, 16);

        // Copies five points per curve channel into this element's existing arrays, so afterwards
        // it shares no curve array with the source.
        System.arraycopy(element.allValues, 0, this.allValues, 0, 5);
        System.arraycopy(element.redValues, 0, this.redValues, 0, 5);
        System.arraycopy(element.greenValues, 0, this.greenValues, 0, 5);
        System.arraycopy(element.blueValues, 0, this.blueValues, 0, 5);

        System.arraycopy(element.videoTransilateMatrix, 0, this.videoTransilateMatrix, 0, 16);
        System.arraycopy(element.videoScaleMatrix, 0, this.videoScaleMatrix, 0, 16);
        System.arraycopy(element.videoRotateMatrix, 0, this.videoRotateMatrix, 0, 16);

        this.pictureBoxAnimation =  element.pictureBoxAnimation;
        this.pictureBoxMotion = element.pictureBoxMotion;
    }

    /**
     * Assigns media, placement, timing, adjustment and overlay fields onto this existing element
     * without running the base class copy. Array handling is mixed. imagePos, videoPos and the
     * three video matrices are copied by content. The curve arrays and texMatrix are assigned by
     * reference and end up shared with the source.
     */
    public void copyElement(MediaElement element){
        this.boxId = element.boxId;
        this.customIconId = element.customIconId;
        this.mediaName = element.mediaName;
        this.mediaId = element.mediaId;
        this.useImage = element.useImage;
        this.srcImage = element.srcImage;
        this.imageRotation = element.imageRotation;

        this.videoPath = element.videoPath;
        this.videoCoverPath = element.videoCoverPath;

        this.scale = element.scale;
        // Copy counts come from this element's arrays, so each source array must be at least as
        // long. With the constructor sizes that is 9 for imagePos and 16 for the four 16-float
        // arrays.
        System.arraycopy(element.imagePos, 0, this.imagePos, 0,this.imagePos.length);
        System.arraycopy(element.videoPos, 0, this.videoPos, 0, this.videoPos.length);
        System.arraycopy(element.videoTransilateMatrix, 0, this.videoTransilateMatrix, 0, this.videoTransilateMatrix.length);
        System.arraycopy(element.videoRotateMatrix, 0, this.videoRotateMatrix, 0, this.videoRotateMatrix.length);
        System.arraycopy(element.videoScaleMatrix, 0, this.videoScaleMatrix, 0, this.videoScaleMatrix.length);

        this.filterPos = element.filterPos;
        this.filterName = element.filterName;
        this.lutIntensity = element.lutIntensity;
        this.leaksIntensity = element.leaksIntensity;
        this.startTime = element.startTime;
        this.endTime = element.endTime;
        this.angle = element.angle;
        this.hasAudio = element.hasAudio;
        this.maxZ = element.maxZ;
        this.zIndex = element.zIndex;
        this.exposureVlaue = element.exposureVlaue;
        this.contrastValue = element.contrastValue;
        this.saturationValue = element.saturationValue;
        this.seWenValue = element.seWenValue;
        this.seDiaoValue = element.seDiaoValue;
        this.vignetteValue = element.vignetteValue;
        this.gaoGuangValue = element.gaoGuangValue;
        this.yinYingValue = element.yinYingValue;
        this.keliValue = element.keliValue;
        this.fenWeiValue = element.fenWeiValue;
        this.liangDuValue = element.liangDuValue;
        this.ruiDuValue = element.ruiDuValue;
        this.tuiseValue = element.tuiseValue;
        // From here this element and the source share the four curve arrays, so a later edit made
        // through either shows in both.
        this.allValues = element.allValues;
        this.redValues = element.redValues;
        this.greenValues = element.greenValues;
        this.blueValues = element.blueValues;
        this.texId = element.texId;
        // texMatrix is shared here as well, whereas copy and depthCopyElement copy its 16 values.
        this.texMatrix = element.texMatrix;
        this.editW = element.editW;
        this. editH = element.editH;
        this.viewH= element.viewH;
        this.viewW= element.viewW;
        this.isMirror= element.isMirror;
        this.isVMirror = element.isVMirror;
        this.overlayName = element.overlayName;
        this.overlaytensity = element.overlaytensity;
        this.overlayCenterX = element.overlayCenterX;
        this.overlayCenterY = element.overlayCenterY;
        this.overlayWidthScale = element.overlayWidthScale;
        this.overlayHeightScale = element.overlayHeightScale;
        this.overlayHeightPercent= element.overlayHeightPercent;
        this.overlayWidthPercent= element.overlayWidthPercent;
        this.overlayRotation= element.overlayRotation;
        this.pictureBoxAnimation =  element.pictureBoxAnimation;
        this.pictureBoxMotion = element.pictureBoxMotion;
    }

    /**
     * Takes only filter, colour-adjustment and curve settings from a StickerModel, leaving media
     * paths, placement, timing and overlay fields unchanged. The four curve arrays are assigned by
     * reference, so this element and the sticker model share them afterwards.
     */
    public void copyStickerModel(StickerModel stickerModel){
        this.filterName = stickerModel.filterName;
        this.lutIntensity = stickerModel.lutIntensity;
        this.leaksIntensity = stickerModel.leaksIntensity;
        this.exposureVlaue = stickerModel.exposureVlaue;
        this.contrastValue = stickerModel.contrastValue;
        this.saturationValue = stickerModel.saturationValue;
        this.seWenValue = stickerModel.seWenValue;
        this.seDiaoValue = stickerModel.seDiaoValue;
        this.vignetteValue = stickerModel.vignetteValue;
        this.gaoGuangValue = stickerModel.gaoGuangValue;
        this.yinYingValue = stickerModel.yinYingValue;
        this.allValues = stickerModel.allValues;
        this.redValues =stickerModel.redValues;
        this.ruiDuValue = stickerModel.ruiDuValue;
        this.greenValues = stickerModel.greenValues;
        this.blueValues = stickerModel.blueValues;
    }

    /**
     * 重置框的图片资源信息
     */
    public void deleteReset(){
        // Clears the image and video source paths, the media file name, and the edit and view
        // sizes, while filter, timing and overlay settings are kept. imagePos and videoPos are
        // replaced by new zeroed arrays rather than zeroed in place. An element that shares the
        // old arrays through cloneElement or swapElementContent therefore keeps its values.
        this.srcImage = null;
        this.useImage = null;
        this.videoPath = null;
        this.mediaFileName = null;
        this.imagePos = new float[9];
        this.videoPos = new float[16];
        this.editW = 0;
        this. editH = 0;
        this.viewH= 0;
        this.viewW= 0;
    }

    /**
     * Performs the same field and array copy as copy, but without running the base class copy.
     * Scalars and strings are assigned, then each array's values are copied into this object's
     * existing arrays, so no array is shared with the source. It has the same preconditions as
     * copy: arrays on both sides must be allocated and long enough.
     */
    public void depthCopyElement(MediaElement element) {
        this.boxId = element.boxId;
        this.customIconId = element.customIconId;
        this.mediaName = element.mediaName;
        this.mediaId = element.mediaId;
        this.useImage = element.useImage;
        this.srcImage = element.srcImage;
        this.imageRotation = element.imageRotation;
        this.isMirror = element.isMirror;

        this.videoPath = element.videoPath;
        this.videoCoverPath = element.videoCoverPath;

        this.scale = element.scale;
        this.filterPos = element.filterPos;
        this.filterName = element.filterName;
        this.lutIntensity = element.lutIntensity;
        this.leaksIntensity = element.leaksIntensity;
        this.startTime = element.startTime;

        this.endTime = element.endTime;
        this.angle = element.angle;
        this.hasAudio = element.hasAudio;

        this.maxZ = element.maxZ;

        this.zIndex = element.zIndex;

        this.exposureVlaue = element.exposureVlaue;
        this.contrastValue = element.contrastValue;
        this.saturationValue = element.saturationValue;

        this.seWenValue = element.seWenValue;
        this.seDiaoValue = element.seDiaoValue;
        this.vignetteValue = element.vignetteValue;
        this.gaoGuangValue = element.gaoGuangValue;
        this.keliValue = element.keliValue;
        this.yinYingValue = element.yinYingValue;

        this.fenWeiValue = element.fenWeiValue;
        this.liangDuValue = element.liangDuValue;
        this.ruiDuValue = element.ruiDuValue;
        this.tuiseValue = element.tuiseValue;

        this.texId = element.texId;
        this.editW = element.editW;
        this.editH = element.editH;
        this.viewH = element.viewH;
        this.viewW = element.viewW;
        this.isVMirror = element.isVMirror;

        this.overlayName = element.overlayName;
        this.overlaytensity = element.overlaytensity;
        this.overlayCenterX = element.overlayCenterX;
        this.overlayCenterY = element.overlayCenterY;
        this.overlayWidthScale = element.overlayWidthScale;
        this.overlayHeightScale = element.overlayHeightScale;
        this.overlayHeightPercent = element.overlayHeightPercent;
        this.overlayWidthPercent = element.overlayWidthPercent;
        this.overlayRotation =element.overlayRotation;
        System.arraycopy(element.overlayVertexMatrix, 0, this.overlayVertexMatrix, 0, this.overlayVertexMatrix.length);


        // Fixed counts match the constructor: 9 for imagePos and 16 for videoPos and texMatrix.
        // Below that come 5 per curve channel and 16 per video matrix.
        System.arraycopy(element.imagePos, 0, this.imagePos, 0, 9);
        System.arraycopy(element.videoPos, 0, this.videoPos, 0, 16);
        System.arraycopy(element.texMatrix, 0, this.texMatrix, 0, 16);

        System.arraycopy(element.allValues, 0, this.allValues, 0, 5);
        System.arraycopy(element.redValues, 0, this.redValues, 0, 5);
        System.arraycopy(element.greenValues, 0, this.greenValues, 0, 5);
        System.arraycopy(element.blueValues, 0, this.blueValues, 0, 5);

        System.arraycopy(element.videoTransilateMatrix, 0, this.videoTransilateMatrix, 0, 16);
        System.arraycopy(element.videoScaleMatrix, 0, this.videoScaleMatrix, 0, 16);
        System.arraycopy(element.videoRotateMatrix, 0, this.videoRotateMatrix, 0, 16);


        this.pictureBoxAnimation =  element.pictureBoxAnimation;
        this.pictureBoxMotion = element.pictureBoxMotion;
    }

    /**
     * Exchanges media content and settings between this element and the given one. boxId,
     * customIconId, mediaName and mediaId stay in place on both, so each slot keeps its identity
     * and takes the other's content. Arrays are exchanged by reference, not copied.
     */
    public void swapElementContent(MediaElement element) {
        // The snapshot must be taken before any assignment below, because the first half
        // overwrites this element's fields. Since cloneElement copies array references, the
        // snapshot still holds this element's original array objects for the second half.
        final MediaElement tmpElemt = cloneElement();
        this.useImage = element.useImage;
        this.srcImage = element.srcImage;
        this.imageRotation = element.imageRotation;

        this.videoPath = element.videoPath;
        this.videoCoverPath = element.videoCoverPath;

        this.scale = element.scale;
        // From here until the second half, both elements point to the same imagePos and video
        // arrays. The second half restores the other element's references from the snapshot.
        this.imagePos = element.imagePos;
        this.videoPos = element.videoPos;
        this.videoTransilateMatrix = element.videoTransilateMatrix;
        this.videoScaleMatrix = element.videoScaleMatrix;
        this.videoRotateMatrix = element.videoRotateMatrix;

        this.filterPos = element.filterPos;
        this.filterName = element.filterName;
        this.lutIntensity = element.lutIntensity;
        this.leaksIntensity = element.leaksIntensity;

        this.startTime = element.startTime;
        this.endTime = element.endTime;
        this.angle = element.angle;
        this.hasAudio = element.hasAudio;

        this.maxZ = element.maxZ;
        this.zIndex = element.zIndex;

        this.exposureVlaue = element.exposureVlaue;
        this.contrastValue = element.contrastValue;
        this.saturationValue = element.saturationValue;
        this.seWenValue = element.seWenValue;
        this.seDiaoValue = element.seDiaoValue;
        this.vignetteValue = element.vignetteValue;
        this.gaoGuangValue = element.gaoGuangValue;
        this.yinYingValue = element.yinYingValue;
        this.fenWeiValue = element.fenWeiValue;
        this.liangDuValue = element.liangDuValue;
        this.keliValue = element.keliValue;
        this.ruiDuValue = element.ruiDuValue;
        this.allValues = element.allValues;
        this.redValues = element.redValues;
        this.greenValues = element.greenValues;
        this.blueValues = element.blueValues;

        this.texId = element.texId;
        this.texMatrix = element.texMatrix;
        this.editW = element.editW;
        this. editH = element.editH;
        this.viewH= element.viewH;
        this.viewW= element.viewW;
        this.isMirror= element.isMirror;
        this.isVMirror = element.isVMirror;

        this.overlayName = element.overlayName;
        this.overlaytensity = element.overlaytensity;
        this.overlayCenterX = element.overlayCenterX;
        this.overlayCenterY = element.overlayCenterY;
        this.overlayWidthScale = element.overlayWidthScale;
        this.overlayHeightScale = element.overlayHeightScale;
        this.overlayHeightPercent= element.overlayHeightPercent;
        this.overlayWidthPercent= element.overlayWidthPercent;
        this.overlayRotation= element.overlayRotation;

        this.pictureBoxAnimation =  element.pictureBoxAnimation;
        this.pictureBoxMotion = element.pictureBoxMotion;

        // Second half: the other element takes this element's former values from the snapshot.
        // Example: if this had srcImage a and element had b, both hold b after the first half, and
        // here element gets a back from the snapshot.
        element.useImage = tmpElemt.useImage;
        element.srcImage = tmpElemt.srcImage;
        element.imageRotation = tmpElemt.imageRotation;

        element.videoPath = tmpElemt.videoPath;
        element.videoCoverPath = tmpElemt.videoCoverPath;

        element.scale = tmpElemt.scale;
        element.imagePos = tmpElemt.imagePos;
        element.videoPos = tmpElemt.videoPos;
        element.videoTransilateMatrix = tmpElemt.videoTransilateMatrix;
        element.videoScaleMatrix = tmpElemt.videoScaleMatrix;
        element.videoRotateMatrix = tmpElemt.videoRotateMatrix;

        element.filterPos = tmpElemt.filterPos;
        element.filterName = tmpElemt.filterName;
        element.lutIntensity = tmpElemt.lutIntensity;
        element.leaksIntensity = tmpElemt.leaksIntensity;

        element.startTime = tmpElemt.startTime;
        element.endTime = tmpElemt.endTime;
        element.angle = tmpElemt.angle;
        element.hasAudio = tmpElemt.hasAudio;

        element.maxZ = tmpElemt.maxZ;
        element.zIndex = tmpElemt.zIndex;

        element.exposureVlaue = tmpElemt.exposureVlaue;
        element.contrastValue = tmpElemt.contrastValue;
        element.saturationValue = tmpElemt.saturationValue;
        element.seWenValue = tmpElemt.seWenValue;
        element.seDiaoValue = tmpElemt.seDiaoValue;
        element.vignetteValue = tmpElemt.vignetteValue;
        element.gaoGuangValue = tmpElemt.gaoGuangValue;
        element.yinYingValue = tmpElemt.yinYingValue;
        element.fenWeiValue = tmpElemt.fenWeiValue;
        element.liangDuValue = tmpElemt.liangDuValue;
        element.keliValue = tmpElemt.keliValue;
        element.ruiDuValue = tmpElemt.ruiDuValue;

        element.allValues = tmpElemt.allValues;
        element.redValues = tmpElemt.redValues;
        element.greenValues = tmpElemt.greenValues;
        element.blueValues = tmpElemt.blueValues;

        element.texId = tmpElemt.texId;
        element.texMatrix = tmpElemt.texMatrix;
        element.editW = tmpElemt.editW;
        element. editH = tmpElemt.editH;
        element.viewH= tmpElemt.viewH;
        element.viewW= tmpElemt.viewW;
        element.isMirror= tmpElemt.isMirror;
        element.isVMirror = tmpElemt.isVMirror;

        element.overlayName = tmpElemt.overlayName;
        element.overlaytensity = tmpElemt.overlaytensity;
        element.overlayCenterX = tmpElemt.overlayCenterX;
        element.overlayCenterY = tmpElemt.overlayCenterY;
        element.overlayWidthScale = tmpElemt.overlayWidthScale;
        element.overlayHeightScale = tmpElemt.overlayHeightScale;
        element.overlayHeightPercent= tmpElemt.overlayHeightPercent;
        element.overlayWidthPercent= tmpElemt.overlayWidthPercent;
        element.overlayRotation= tmpElemt.overlayRotation;

        element.pictureBoxAnimation =  tmpElemt.pictureBoxAnimation;
        element.pictureBoxMotion = tmpElemt.pictureBoxMotion;
    }

    /**
     * Returns a new element whose arrays are its own. Because the new element's arrays come from
     * its constructor and both copy steps copy values into them, no array is shared with this
     * element, unlike with cloneElement.
     */
    @Override
    @JsonIgnore
    public MediaElement instanceCopy(){
        MediaElement element = new MediaElement();
        // copy is the only method in this class that runs the base class copy, so base-class state
        // reaches the new element through this call.
        element.copy(this);
        // Runs after copy and reads the same source, so every field it writes ends with the value
        // from this element.
        element.depthCopyElement(this);
        return element;
    }
}
