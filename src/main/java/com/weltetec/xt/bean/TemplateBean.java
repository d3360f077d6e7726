/*
 * Describes one editable template and turns its JSON into a ready-to-edit model. Jackson reads go
 * through TemplateDeserializer, which copies the scalar fields, rewrites widget, font and picture
 * file names from png or jpg to webp, rescales text elements, and builds the pictureBox,
 * pictureBoxes and elements lists. copy and instanceCopy deep-copy the element lists and rebuild
 * elements from the copies. The query methods all scan pictureBoxes for MediaElement entries that
 * have constraints. The @JsonIgnore fields hold app-side state such as group, download status and
 * last-edit data, which the deserializer does not fill.
 */
package com.weltetec.xt.bean;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.weltetec.xt.bean.template.BaseElement;
import com.weltetec.xt.bean.template.MediaElement;
import com.weltetec.xt.bean.template.TextElement;
import com.weltetec.xt.util.download.DownloadState;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import app.config.NoOpStubs;
import app.util.LanguageUtils;
import app.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@JsonDeserialize(using = TemplateBean.TemplateDeserializer.class)
public class TemplateBean {
    //---- json start ----
    public int pro;
    /**
     * proBean reads either pro or this field, and in both cases treats only the value 1 as set.
     */
    public int developedCountryPro;
    @JSONField(name = "isUseSmallImgEdit")
    public boolean isUseSmallImgEdit;//是否使用小图编辑
    @JSONField(name = "canChangedBg")
    public boolean canChangedBg;//支持改变背景色
    @JSONField(name = "canChangedWidgetColor")
    public boolean canChangedWidgetColor;//支持改变组件颜色

    /**
     * After deserialization this holds only TextElement items; elements lists them after the
     * picture boxes.
     */
    public List<BaseElement> attachments; //元素
    /**
     * The deserializer fills this with the same MediaElement objects as pictureBoxes, so an edit
     * through one list shows in the other; copy and instanceCopy give each list its own objects.
     */
    public List<BaseElement> pictureBox;
    /**
     * This is the list that every query method below scans.
     */
    public List<BaseElement> pictureBoxes;


    public String coverName;
    public String coverNameCn;

    public int templateId;
    public int templateType;
    /**
     * getSelectedMediaElement matches this against MediaElement.boxId; it stays 0 when the JSON
     * has no selectedPicture.
     */
    public int selectedPicture = 0;

    /**
     * Not read from JSON; isHotPackageBean compares it with "Hot".
     */
    @JsonIgnore
    public String groupName;

    /**
     * Starts as FAIL on every new bean, including beans built by the deserializer.
     */
    @JsonIgnore
    public DownloadState downloadState = DownloadState.FAIL;

    @JsonIgnore
    public boolean collected; //收藏
    @JsonIgnore
    public boolean lastEdit; //最近编辑
    /**
     * copy and instanceCopy give each copy its own instanceCopy of this, or null.
     */
    @JsonIgnore
    public LastEditBean lastEditBean; //编辑过图片

    public boolean colorable;//可设置背景色

    //=====配置版本
    @JSONField(name = "isEdited")
    public boolean isEdited;//可编辑
    @JSONField(name = "isBusiness")
    public boolean isBusiness;
    @JSONField(name = "isArt")
    public boolean isArt;
    @JSONField(name = "versionCode")
    public int versionCode;

    @JSONField(name = "widgetName")
    public String widgetName;

    @JSONField(name = "hueImagePath")
    public String hueImagePath;

    @JSONField(name = "width")
    public int width; //宽
    @JSONField(name = "height")
    public int height; //高

    /**
     * Stays Color.WHITE when the JSON lacks the key; the deserializer reads it before the picture
     * boxes so each MediaElement receives this value.
     */
    @JSONField(name = "backgroupColor")
    public int backgroupColor = Color.WHITE; //背景颜色

    @JSONField(name = "modelType")
    public int modelType;

    @JSONField(name = "editWidth")
    public int editWidth;
    @JSONField(name = "editHeight")
    public int editHeight;

    //====配置版本

    public boolean isRandom = false; //随机位置时使用

    public boolean hasSaveLocal; //已保存本地

    public List<BaseElement> elements; //全部元素

    /**
     * Stays Integer.MIN_VALUE unless the JSON supplies "hue".
     */
    @JSONField(name = "hue")
    public int hue = Integer.MIN_VALUE;//色调叠加颜色

    /**
     * Reads the JSON into a tree and fills a new TemplateBean key by key; a missing key leaves the
     * field at its initializer value.
     */
    public static class TemplateDeserializer extends JsonDeserializer<TemplateBean> {

        /**
         * Reads the scalars first, then the two arrays, then adjusts modelType; any exception the
         * inner handler does not catch ends in an IOException with the message "deserialize
         * failed".
         */
        @Override
        public TemplateBean deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            TemplateBean templateBean = new TemplateBean();

            try {
                // Reading the whole object into a JsonNode tree lets keys be looked up in any
                // order.
                JsonNode node = jp.getCodec().readTree(jp);
                JsonNode proNode = node.get("pro");
                if (proNode != null) {
                    // Jackson's asInt gives 0 for a value that cannot be read as a number.
                    templateBean.pro = proNode.asInt();
                }

                JsonNode developedNode = node.get("developedCountryPro");
                if (developedNode != null) {
                    templateBean.developedCountryPro = developedNode.asInt();
                }

                JsonNode templateIdNode = node.get("templateId");
                if (templateIdNode != null) {
                    templateBean.templateId = templateIdNode.asInt();
                }

                JsonNode selectedNode = node.get("selectedPicture");
                if (selectedNode != null) {
                    templateBean.selectedPicture = selectedNode.asInt();
                }

                JsonNode hueNode = node.get("hue");
                if (hueNode != null) {
                    templateBean.hue = hueNode.asInt();
                }

                JsonNode editedNode = node.get("isEdited");
                if (editedNode != null) {
                    templateBean.isEdited = editedNode.asBoolean();
                }

                JsonNode smallImgNode = node.get("isUseSmallImgEdit");
                if (smallImgNode != null) {
                    templateBean.isUseSmallImgEdit = smallImgNode.asBoolean();
                }

                JsonNode bgNode = node.get("canChangedBg");
                if (bgNode != null) {
                    templateBean.canChangedBg = bgNode.asBoolean();
                }

                JsonNode widgetColorNode = node.get("canChangedWidgetColor");
                if (widgetColorNode != null) {
                    templateBean.canChangedWidgetColor = widgetColorNode.asBoolean();
                }
                JsonNode bgColorNode = node.get("canChangedWidgetColor");
                if (bgColorNode != null) {
                    templateBean.canChangedWidgetColor = bgColorNode.asBoolean();
                }
                JsonNode hueImageNode = node.get("hueImagePath");
                if (hueImageNode != null) {
                    templateBean.hueImagePath = hueImageNode.asText();
                }
                JsonNode hueImagePath = node.get("hueImagePath");
                if (hueImagePath != null) {
                    templateBean.hueImagePath = hueImagePath.asText();
                }


                JsonNode widgetNameNode = node.get("widgetName");
                if (widgetNameNode != null) {
                    templateBean.widgetName = widgetNameNode.asText();
                    if (!TextUtils.isEmpty(templateBean.widgetName)) {
                        // Every "png" substring is replaced, so "bg.png" becomes "bg.webp"; an
                        // empty name is left as it is.
                        templateBean.widgetName = templateBean.widgetName.replace("png", "webp");
                    }
                }

                // These hold the raw JSON text of each array so org.json can walk it.
                String attachStr = "";
                String pictureBoxesStr = "";

                JsonNode modelTypeNode = node.get("modelType");
                if (modelTypeNode != null) {
                    templateBean.modelType = modelTypeNode.asInt();
                }

                JsonNode heightNode = node.get("height");
                if (heightNode != null) {
                    templateBean.height = heightNode.asInt();
                }
                JsonNode widthNode = node.get("width");
                if (widthNode != null) {
                    templateBean.width = widthNode.asInt();
                }
                JsonNode backgroupColorNode = node.get("backgroupColor");
                if (backgroupColorNode != null) {
                    templateBean.backgroupColor = backgroupColorNode.asInt();
                }
                JsonNode artNode = node.get("isArt");
                if (artNode != null) {
                    templateBean.isArt = artNode.asBoolean();
                }
                JsonNode businessNode = node.get("isBusiness");
                if (businessNode != null) {
                    templateBean.isBusiness = businessNode.asBoolean();
                }
                JsonNode colorableNode = node.get("colorable");
                if (colorableNode != null) {
                    templateBean.colorable = colorableNode.asBoolean();
                }
                JsonNode editHeightNode = node.get("editHeight");
                if (editHeightNode != null) {
                    templateBean.editHeight = editHeightNode.asInt();
                }
                JsonNode editWidthNode = node.get("editWidth");
                if (editWidthNode != null) {
                    templateBean.editWidth = editWidthNode.asInt();
                }


                JsonNode attachmentsNode;
                // pictureBoxList and pictureBoxes receive the same element objects; elements is
                // built from them after parsing.
                List<BaseElement> attachments = new ArrayList<>();
                List<BaseElement> pictureBoxes = new ArrayList<>();
                List<BaseElement> pictureBoxList = new ArrayList<>();
                List<BaseElement> elements = new ArrayList<>();

                // A failure here is logged and empties attachments and pictureBox, while the
                // scalar fields already read are kept.
                try {
                    attachmentsNode = node.get("attachments");
                    if (attachmentsNode != null) {
                        attachStr = attachmentsNode.toString();
                        // Re-parses the Jackson text with org.json so each item can be tested for
                        // JSONObject and handed to fastjson.
                        JSONArray jsonArray = new JSONArray(attachStr);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Object item = jsonArray.get(i);
                            if (item instanceof JSONObject) {
                                JSONObject arrayObj = (JSONObject) item;
                                // Only objects that carry a fontName key become TextElement
                                // entries; any other attachment is dropped.
                                if (arrayObj.has("fontName")) {
                                    TextElement te = JSON.parseObject(arrayObj.toString(), TextElement.class);
                                    if (te != null) {
                                        //背景后缀格式
                                        if (te.fontBack != null) {
                                            // Swaps the .jpg extension for .webp, e.g. back.jpg
                                            // becomes back.webp.
                                            te.fontBack = te.fontBack.replace(".jpg", ".webp");
                                        }
                                        if (te.fontFx != null) {
                                            te.fontFx = te.fontFx.replace(".jpg", ".webp");
                                        }
                                        // Scales the stored size down by three, e.g. 60 becomes
                                        // 20.
                                        te.fontSize /= 3f;
                                        //角度
                                        if (te.constraints != null) {
                                            // A nonzero iosAngle overrides rotation; zero keeps
                                            // whatever rotation fastjson set.
                                            if (te.constraints.iosAngle != 0) {
                                                te.constraints.rotation = te.constraints.iosAngle;
                                            }
                                        }
                                        if (te.wordSpacing != 0) {
                                            // Divides word spacing by six, e.g. 12 becomes 2; zero
                                            // is left alone.
                                            te.wordSpacing /= 6f;
                                        }
                                        if (te.lineSpacing != 0) {
                                            // Halves line spacing, e.g. 8 becomes 4.
                                            te.lineSpacing /= 2;
                                        }

                                        te.isDefault = true;
                                        attachments.add(te);
                                    }
                                }
                            }
                        }
                    }


                    JsonNode pictureBoxesNode = node.get("pictureBoxes");
                    if (pictureBoxesNode != null) {
                        pictureBoxesStr = pictureBoxesNode.toString();
                        JSONArray jsonArray = new JSONArray(pictureBoxesStr);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Object item = jsonArray.get(i);
                            if (item instanceof JSONObject) {
                                JSONObject jsonObject = (JSONObject) item;
                                // Every object in pictureBoxes is parsed as a MediaElement, with
                                // no key check.
                                MediaElement element = JSON.parseObject(jsonObject.toString(), MediaElement.class);
                                if (element != null) {
                                    // Takes the template background that was read earlier, so the
                                    // order of the scalar reads matters here.
                                    element.backgroupColor = templateBean.backgroupColor;
                                    pictureBoxList.add(element);
                                    // Only names containing template_image_ get .jpg rewritten to
                                    // .webp; the rename happens after the add but still shows in
                                    // both lists because they hold the same object.
                                    if (element.mediaFileName != null && element.mediaFileName.contains("template_image_")) {
                                        element.mediaFileName = element.mediaFileName.replace(".jpg", ".webp");
                                    }

                                }
                                if (element != null) {
                                    pictureBoxes.add(element);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("===========", "createNormalTemplate: " + e.getMessage());
                    attachments.clear();
                    pictureBoxList.clear();
                }
                // These are assigned even after a failure, so the lists are never null on a
                // deserialized bean.
                templateBean.attachments = attachments;
                templateBean.pictureBox = pictureBoxList;
                templateBean.pictureBoxes = pictureBoxes;
                // In elements the picture boxes come first and the text attachments follow.
                elements.addAll(templateBean.pictureBox);
                elements.addAll(templateBean.attachments);
                templateBean.elements = elements;

                // For modelType 1 the size picks the final type: 1242 by 1242 keeps 1, 1552 wide
                // by 1242 high gives 3, 1242 wide by 1552 high gives 2, and any other size keeps
                // 1.
                if (templateBean.modelType == 1) {
                    if (templateBean.width == 1242 && templateBean.height == 1242) {
                        templateBean.modelType = 1;
                    } else if (templateBean.width == 1552 && templateBean.height == 1242) {
                        templateBean.modelType = 3;
                    } else if (templateBean.width == 1242 && templateBean.height == 1552) {
                        templateBean.modelType = 2;
                    }
                }

            } catch (Exception e) {
                // The original exception is not chained to the IOException, so its details appear
                // only in this printed stack trace.
                e.printStackTrace();
                throw new IOException("deserialize failed");
            }

            return templateBean;
        }

    }

    /**
     * Overwrites this bean with a deep copy of bean: the three element lists and lastEditBean are
     * rebuilt through instanceCopy, and every other field is assigned directly.
     */
    @JsonIgnore
    public void copy(TemplateBean bean) {
        // Returns at once on self so the lists are not replaced with copies of themselves.
        if (this == bean) {
            return;
        }

        pro = bean.pro;
        developedCountryPro = bean.developedCountryPro;
        this.coverName = bean.coverName;
        this.coverNameCn = bean.coverNameCn;
        this.templateId = bean.templateId;
        this.templateType = bean.templateType;
        this.selectedPicture = bean.selectedPicture;
        // A null list in bean leaves this bean's list unchanged rather than clearing it.
        if (bean.attachments != null) {
            this.attachments = new ArrayList<>(bean.attachments.size());
            for (int i = 0; i < bean.attachments.size(); i++) {
                this.attachments.add(bean.attachments.get(i).instanceCopy());
            }
        }
        // pictureBoxes and pictureBox are copied separately, so after copy they no longer share
        // element objects.
        if (bean.pictureBoxes != null) {
            this.pictureBoxes = new ArrayList<>(bean.pictureBoxes.size());
            for (int i = 0; i < bean.pictureBoxes.size(); i++) {
                this.pictureBoxes.add(bean.pictureBoxes.get(i).instanceCopy());
            }
        }

        if (bean.pictureBox != null) {
            this.pictureBox = new ArrayList<>(bean.pictureBox.size());
            for (int i = 0; i < bean.pictureBox.size(); i++) {
                this.pictureBox.add(bean.pictureBox.get(i).instanceCopy());
            }
        }

        // elements is rebuilt from this bean's lists, so it shares objects with pictureBox and
        // attachments but not with pictureBoxes.
        List<BaseElement> allElements = new ArrayList<>();
        if (this.pictureBox != null) {
            allElements.addAll(this.pictureBox);
        }
        if (this.attachments != null) {
            allElements.addAll(this.attachments);
        }
        elements = allElements;

        this.groupName = bean.groupName;
        this.downloadState = bean.downloadState;
        this.collected = bean.collected;
        this.lastEdit = bean.lastEdit;
        this.lastEditBean = bean.lastEditBean == null ? null : bean.lastEditBean.instanceCopy();
        this.colorable = bean.colorable;
        this.hue = bean.hue;
        this.isEdited = bean.isEdited;
        this.isUseSmallImgEdit = bean.isUseSmallImgEdit;
        this.canChangedBg = bean.canChangedBg;
        this.canChangedWidgetColor = bean.canChangedWidgetColor;
        this.widgetName = bean.widgetName;
        this.hueImagePath = bean.hueImagePath;
        this.versionCode = bean.versionCode;
        this.modelType = bean.modelType;
        this.height = bean.height;
        this.width = bean.width;
        this.backgroupColor = bean.backgroupColor;
        this.isRandom = bean.isRandom;
        this.hasSaveLocal = bean.hasSaveLocal;
        this.isArt = bean.isArt;
        this.isBusiness = bean.isBusiness;
        this.editHeight = bean.editHeight;
        this.editWidth = bean.editWidth;
    }

    /**
     * For language ids 2, 3, 7, 8 and 12 it passes coverNameCn to StringUtils.orDefault with
     * coverName as the fallback; every other id returns coverName.
     */
    @JsonIgnore
    public String getCoverNameByLanguage() {
        int language = LanguageUtils.getLanguageId();
        if (language == 2 || language == 3 || language == 7
                || language == 8 || language == 12) {
            return StringUtils.orDefault(coverNameCn, coverName);
        }
        return coverName;
    }


    /**
     * Counts MediaElement entries in pictureBoxes that have constraints and returns true for zero
     * or one, so a null list, or one whose boxes all lack constraints, also counts as single.
     */
    @JsonIgnore
    public boolean isSingleImageTemplate() {
        int count = 0;
        if (this.pictureBoxes != null) {
            for (BaseElement element : this.pictureBoxes) {
                if (element == null) {
                    continue;
                }
                if (element.constraints == null) {
                    continue;
                }
                if (element instanceof MediaElement) {
                    count++;
                }
            }
        }
        return count <= 1;
    }

    /**
     * An exact, case-sensitive match; a null groupName gives false.
     */
    @JsonIgnore
    public boolean isHotPackageBean() {
        return "Hot".equals(groupName);
    }

    /**
     * Uses the same count as isSingleImageTemplate: null items, items without constraints and
     * non-media elements are skipped.
     */
    @JsonIgnore
    public int getEditImageCount() {
        int count = 0;
        if (this.pictureBoxes != null) {
            for (BaseElement element : this.pictureBoxes) {
                if (element == null) {
                    continue;
                }
                if (element.constraints == null) {
                    continue;
                }
                if (element instanceof MediaElement) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns the first qualifying MediaElement whose boxId equals selectedPicture, or null when
     * none matches or pictureBoxes is null.
     */
    @JsonIgnore
    public MediaElement getSelectedMediaElement() {
        MediaElement result = null;
        if (this.pictureBoxes != null) {
            for (BaseElement element : this.pictureBoxes) {
                if (element == null) {
                    continue;
                }
                if (element.constraints == null) {
                    continue;
                }
                if (element instanceof MediaElement) {
                    MediaElement mediaElement = (MediaElement) element;
                    if (mediaElement.boxId == selectedPicture) {
                        return mediaElement;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Works like getSelectedMediaElement but matches boxId against id.
     */
    @JsonIgnore
    public MediaElement getTargetMediaElement(int id) {
        MediaElement result = null;
        if (this.pictureBoxes != null) {
            for (BaseElement element : this.pictureBoxes) {
                if (element == null) {
                    continue;
                }
                if (element.constraints == null) {
                    continue;
                }
                if (element instanceof MediaElement) {
                    MediaElement mediaElement = (MediaElement) element;
                    if (mediaElement.boxId == id) {
                        return mediaElement;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns a new list holding the original element objects, empty when none qualify, so changes
     * to the items reach this bean.
     */
    @JsonIgnore
    public List<MediaElement> getEditMediaElement() {
        List<MediaElement> elements = new ArrayList<>();
        if (this.pictureBoxes != null) {
            for (BaseElement element : this.pictureBoxes) {
                if (element == null) {
                    continue;
                }
                if (element.constraints == null) {
                    continue;
                }
                if (element instanceof MediaElement) {
                    elements.add((MediaElement) element);
                }
            }
        }
        return elements;
    }


    /**
     * Builds a new bean with the same deep-copy rules as copy; a list that is null here stays null
     * in the result, and elements is rebuilt from the copied pictureBox and attachments.
     */
    @JsonIgnore
    public TemplateBean instanceCopy() {
        TemplateBean bean = new TemplateBean();
        bean.pro = this.pro;
        bean.developedCountryPro = this.developedCountryPro;
        bean.coverName = this.coverName;
        bean.coverNameCn = this.coverNameCn;
        bean.templateId = this.templateId;
        bean.templateType = this.templateType;
        bean.selectedPicture = this.selectedPicture;
        if (this.attachments != null) {
            bean.attachments = new ArrayList<>(this.attachments.size());
            for (int i = 0; i < this.attachments.size(); i++) {
                bean.attachments.add(this.attachments.get(i).instanceCopy());
            }
        }
        if (this.pictureBoxes != null) {
            bean.pictureBoxes = new ArrayList<>(this.pictureBoxes.size());
            for (int i = 0; i < this.pictureBoxes.size(); i++) {
                bean.pictureBoxes.add(this.pictureBoxes.get(i).instanceCopy());
            }
        }

        if (this.pictureBox != null) {
            bean.pictureBox = new ArrayList<>(this.pictureBox.size());
            for (int i = 0; i < this.pictureBox.size(); i++) {
                bean.pictureBox.add(this.pictureBox.get(i).instanceCopy());
            }
        }

        List<BaseElement> allElements = new ArrayList<>();
        if (bean.pictureBox != null) {
            allElements.addAll(bean.pictureBox);
        }
        if (bean.attachments != null) {
            allElements.addAll(bean.attachments);
        }
        bean.elements = allElements;

        bean.groupName = this.groupName;
        bean.downloadState = this.downloadState;
        bean.collected = this.collected;
        bean.lastEdit = this.lastEdit;
        bean.lastEditBean = this.lastEditBean == null ? null : this.lastEditBean.instanceCopy();
        bean.colorable = this.colorable;
        bean.hue = this.hue;
        bean.isEdited = this.isEdited;
        bean.isUseSmallImgEdit = this.isUseSmallImgEdit;
        bean.canChangedBg = this.canChangedBg;
        bean.canChangedWidgetColor = this.canChangedWidgetColor;
        bean.widgetName = this.widgetName;
        bean.hueImagePath = this.hueImagePath;
        bean.versionCode = this.versionCode;
        bean.modelType = this.modelType;
        bean.height = this.height;
        bean.width = this.width;
        bean.backgroupColor = this.backgroupColor;
        bean.isRandom = this.isRandom;
        bean.hasSaveLocal = this.hasSaveLocal;
        bean.isArt = this.isArt;
        bean.isBusiness = this.isBusiness;
        bean.editHeight = this.editHeight;
        bean.editWidth = this.editWidth;
        return bean;
    }

    /**
     * When NoOpStubs.returnFalse() returns true the result comes from developedCountryPro,
     * otherwise from pro.
     */
    @JsonIgnore
    public boolean proBean() { //判断是否为pro控制
        if (NoOpStubs.returnFalse()) {
            return developedCountryPro == 1;
        }
        return pro == 1;
    }
}
