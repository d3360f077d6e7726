/*
 * Holds one effect as read from JSON, using a hand-written Jackson deserializer that fills it in
 * three passes. First, top-level String and primitive keys are copied by reflection. Next, the
 * name object is parsed. Last, the flavors array is walked with org.json, and each flavor's layers
 * are built by mapping the numeric layer type to a concrete EffectLayer subclass. The built bean
 * answers queries over its flavors and layers: lookup by id, landmark and segmentation needs, and
 * LUT and style-group presence. It also carries @JsonIgnore UI state such as group name,
 * collection flag and layer adjusters, and copyInstance makes an independent copy for editing.
 */
package com.weltetec.xt.effect.bean;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.weltetec.xt.bean.LastEffectEditBean;

import com.alibaba.fastjson.JSON;
import app.config.NoOpStubs;
import app.util.JsonUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
@JsonDeserialize(using = EffectBean.EffectDeserializer.class)
public class EffectBean {
    public static class EffectDeserializer extends JsonDeserializer<EffectBean> {
        /**
         * Maps a layer type to its concrete class, parses the layer JSON into that class and
         * appends the result to layers. A type with no case here leaves layerClass null, and the
         * layer is dropped without any log.
         */
        private void deserializeLayerByType(@EffectLayer.LayerType int type, String layerJson, List<EffectLayer> layers) {
            EffectLayer layer = null;
            Class<? extends EffectLayer> layerClass = null;
            switch (type) {
                case EffectLayer.LUT_IMAGE:
                    layerClass = EffectLut.class;
                    break;
                case EffectLayer.BLEND_VIDEO:
                    layerClass = EffectVideo.class;
                    break;
                case EffectLayer.SIMPLE_SHADER:
                    layerClass = EffectShader.class;
                    break;
                case EffectLayer.BLEND_IMAGE:
                    layerClass = EffectImage.class;
                    break;
                case EffectLayer.PREQUEL_SHADER:
                    layerClass = EffectPrequel.class;
                    break;
                case EffectLayer.STICKER:
                    layerClass = EffectSticker.class;
                    break;
                case EffectLayer.SEGMENT:
                    layerClass = EffectSegment.class;
                    break;
                case EffectLayer.MOTION:
                    layerClass = EffectMotion.class;
                    break;
                case EffectLayer.TEXT:
                    layerClass = EffectText.class;
                    break;
                case EffectLayer.TONE:
                    layerClass = EffectTone.class;
                    break;
                case EffectLayer.MORPH:
                    layerClass = EffectMorph.class;
                    break;
                case EffectLayer.BLUR:
                    layerClass = BlurEffectLayer.class;
                    break;
                case EffectLayer.KIRA:
                    layerClass = KiraLayer.class;
                    break;
                case EffectLayer.DISCO_STAR:
                    layerClass = DiscoStarLayer.class;
                    break;
                case EffectLayer.DISCO_STAR_SUB:
                    layerClass = DiscoStarSubLayer.class;
                    break;
                case EffectLayer.VARIABLE_SHADER:
                    layerClass = VariableEffectLayer.class;
                    break;
                case EffectLayer.STYLE_GROUP:
                    layerClass = StyleGroupLayer.class;
                    break;
            }
            if (layerClass == null) {
                return;
            }

            try {
                layer = JsonUtils.fromJson(layerJson, layerClass);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A layer that does not parse is dropped alone; the bean still parses.
            if (layer != null) {
                // The switch value overwrites any type the parsed JSON set, so the field always
                // matches the chosen class; for example, type 25 yields a StyleGroupLayer whose
                // type is 25.
                layer.type = type;
                layers.add(layer);
            }
        }

        /**
         * Returns null when the object has no layers key, and deserialize then drops the flavor;
         * an empty array returns an empty list and the flavor is kept. Entries that are not
         * objects, lack a type, or have a non-Integer type are skipped, the last two with an error
         * log. A layers value that is not a JSONArray throws ClassCastException, which fails the
         * whole bean.
         */
        private List<EffectLayer> deserializeLayers(JSONObject effectBeanObject) throws JSONException {
            List<EffectLayer> layers = null;
            if (effectBeanObject.has("layers")) {
                JSONArray layersArray = (JSONArray) effectBeanObject.get("layers");
                layers = new ArrayList<>(layersArray.length());
                for (int i = 0; i < layersArray.length(); i++) {
                    Object layerNode = layersArray.get(i);
                    if (!(layerNode instanceof JSONObject)) {
                        continue;
                    }
                    JSONObject layerObject = ((JSONObject) layerNode);
                    if (!layerObject.has("type")) {
                        Log.e(getClass().getSimpleName(), "deserialize: No [type] => " + layerObject.toString());
                        continue;
                    }
                    Object typeNode = layerObject.get("type");
                    // org.json gives an Integer only for a whole number that fits an int, so a
                    // type written as "6" or 6.0 is rejected here.
                    if (!(typeNode instanceof Integer)) {
                        Log.e(getClass().getSimpleName(), "deserialize: invalid [type] => " + layerObject.toString());
                        continue;
                    }
                    // The layer is turned back into a JSON string so JsonUtils can parse it into
                    // the concrete class; surviving layers keep their array order.
                    deserializeLayerByType((Integer) typeNode, layerObject.toString(), layers);
                }
            }
            return layers;
        }

        /**
         * Reads the whole object into a tree, then fills a fresh bean. Any exception, including a
         * flavor without an id, is printed and rethrown as IOException("deserialize failed"), so
         * one bad flavor fails the whole bean while a bad layer only loses itself.
         */
        @Override
        public EffectBean deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Only keys present in the JSON are written, so field initializers such as
            // landmarkNecessary = true and colorStr survive when their keys are absent.
            EffectBean bean = new EffectBean();
            try {
                // getFields returns public fields only, and the loop does not look at @JsonIgnore,
                // so a matching key also sets fields like groupName, collected or colorStr.
                Field[] fields = bean.getClass().getFields();
                JsonNode node = p.getCodec().readTree(p);

                // deserialize primitive type
                for (int i = 0, fieldsLength = fields.length; i < fieldsLength; i++) {
                    Field field = fields[i];
                    // Only primitives and String pass this check; name and flavors are read below
                    // and adjusters not at all. A primitive of a type other than int or boolean
                    // passes the check but is never set by the branches below.
                    if (!field.getType().isPrimitive() && field.getType() != String.class) {
                        continue;
                    }

                    JsonNode subNode = node.get(field.getName());
                    if (subNode == null) {
                        continue;
                    }

                    if (field.getType() == String.class) {
                        // asText gives a number's text form, so 5 becomes "5", and a JSON null
                        // becomes the text "null".
                        field.set(bean, subNode.asText());
                    } else if (field.getType() == int.class || field.getType() == Integer.class) {
                        // asInt converts loosely: true gives 1, "12" gives 12, and text that is
                        // not a number gives 0.
                        field.setInt(bean, subNode.asInt());
                    } else if (field.getType() == boolean.class || field.getType() == Boolean.class) {
                        // asBoolean treats a non-zero number or the text "true" as true and
                        // everything else as false.
                        field.setBoolean(bean, subNode.asBoolean());
                    }
                }

                // deserialize name
                JsonNode nameNode = node.get("name");
                // A present name key always leaves name non-null, because a null parse result
                // falls back to an empty EffectName.
                if (nameNode != null) {
                    EffectName name = JsonUtils.fromJson(nameNode.toString(), EffectName.class);
                    if (name == null) {
                        name = new EffectName();
                    }
                    bean.name = name;
                }

                // deserialize flavors
                JsonNode flavorsNode = node.get("flavors");
                if (flavorsNode != null) {
                    String flavorsJson = flavorsNode.toString();
                    JSONArray flavorsArray = new JSONArray(flavorsJson);
                    // The list is allocated only for a non-empty array. An empty array leaves
                    // flavors null, and the loop below does not run, so the later add never meets
                    // a null list.
                    if (flavorsArray.length() > 0) {
                        bean.flavors = new ArrayList<>(flavorsArray.length());
                    }
                    for (int i = 0; i < flavorsArray.length(); i++) {
                        Object flavorNode = flavorsArray.get(i);
                        if (!(flavorNode instanceof JSONObject)) {
                            continue;
                        }

                        // deserialize flavor
                        JSONObject flavorObject = (JSONObject) flavorNode;
                        EffectFlavor flavor = new EffectFlavor();
                        // getString throws JSONException when id is missing, which aborts the
                        // whole bean through the outer catch; the other keys use opt methods and
                        // default to "" or false.
                        flavor.id = flavorObject.getString("id");

                        flavor.cover = flavorObject.optString("cover");

                        flavor.imageDisable = flavorObject.optBoolean("imageDisable");
                        flavor.videoDisable = flavorObject.optBoolean("videoDisable");

                        // deserialize peak
                        flavor.peak = flavorObject.optBoolean("peak");

                        // deserialize layers
                        flavor.layers = deserializeLayers(flavorObject);

                        // deserialize adjustParamList
                        if (flavorObject.has("adjustParamList")) {
                            // This list is parsed with fastjson instead of Jackson, by passing the
                            // array through its string form.
                            JSONArray adjustParamListArray = flavorObject.getJSONArray("adjustParamList");
                            String paramListJson = adjustParamListArray.toString();
                            flavor.adjustParamList = JSON.parseArray(paramListJson, AdjustParam.class);
                        }

                        // skip flavor without layers
                        if (flavor.layers != null) {
                            // A flavor whose layers array is empty still reaches this add, because
                            // only a missing layers key gives null.
                            bean.flavors.add(flavor);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException("deserialize failed");
            }

            return bean;
        }
    }

    /**
     * Field names are the JSON keys for the reflective loop; for example, the key "minRam" sets
     * minRam.
     */
    public String id;
    public String cover;
    public String resource;
    /**
     * Stays true when the JSON has no landmarkNecessary key.
     */
    public boolean landmarkNecessary = true;
    /**
     * isProEffect compares this with 1; any other value, including the default 0, means not pro.
     */
    public int pro;
    public int developedCountryPro;
    public int minRam;
    public boolean notSupportVideo;

    /**
     * Null when the JSON has no name key; getNameByLanguage then returns "".
     */
    public EffectName name;
    /**
     * Null when the JSON lacks flavors or has an empty array; otherwise it holds only flavors
     * whose layers key was present, in array order.
     */
    public List<EffectFlavor> flavors;

    /* 注意：EffectBean在反序列化时是手动解析的，上述字段如需反序列化，请同步修改 */

    @JsonIgnore
    public boolean coverLoaded;
    @JsonIgnore
    public String groupName;
    @JsonIgnore
    public boolean collected;
    @JsonIgnore
    public boolean lastEdit;
    @JsonIgnore
    public LastEffectEditBean lastEditBean;
    @JsonIgnore
    public String colorStr = "#FFFFFF";
    /**
     * Final and shared: getAdjusters returns this same list, and copyInstance copies the adjuster
     * references, not the adjusters themselves.
     */
    @JsonIgnore
    public final List<LayerAdjuster> adjusters = new ArrayList<>(6);
    @JsonIgnore
    public boolean invalid;

    /**
     * Linear search by id; a null or empty id, or null flavors, gives false.
     */
    @JsonIgnore
    public boolean flavorExist(String flavorId) {
        if (!TextUtils.isEmpty(flavorId) && flavors != null) {
            for (EffectFlavor flavor : flavors) {
                if (flavorId.equals(flavor.id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first flavor with an equal id, so with duplicate ids the earlier one wins;
     * returns null for an empty id, null flavors or no match.
     */
    @JsonIgnore
    public EffectFlavor getFlavorById(String flavorId) {
        if (TextUtils.isEmpty(flavorId) || flavors == null) {
            return null;
        }
        for (EffectFlavor flavor : flavors) {
            if (flavorId.equals(flavor.id)) {
                return flavor;
            }
        }
        return null;
    }

    /**
     * Picks the first non-null flavor enabled for the requested media, checking imageDisable for
     * images and videoDisable for video. Example: with flavors [A with imageDisable, B], true
     * gives B, and false gives A unless A also has videoDisable.
     */
    @JsonIgnore
    public EffectFlavor getFirstFlavor(boolean isImageEffect) {
        if (flavors == null || flavors.isEmpty()) {
            return null;
        }
        for (EffectFlavor flavor : flavors) {
            if (flavor == null) continue;
            if (isImageEffect && !flavor.imageDisable) {
                return flavor;
            }
            if (!isImageEffect && !flavor.videoDisable) {
                return flavor;
            }
        }
        return null;
    }

    /**
     * name, flavors and lastEditBean are copied through their instanceCopy methods, so changing
     * the copy's layers does not reach this bean; strings are shared because they are immutable.
     */
    @JsonIgnore
    public EffectBean copyInstance() {
        EffectBean bean = new EffectBean();
        bean.id = id;
        bean.pro = pro;
        bean.developedCountryPro = developedCountryPro;
        bean.name = name != null ? name.instanceCopy() : null;
        bean.cover = cover;
        bean.resource = resource;
        bean.landmarkNecessary = landmarkNecessary;
        if (flavors != null) {
            bean.flavors = new ArrayList<>();
            for (EffectFlavor flavor : flavors) {
                bean.flavors.add(flavor.instanceCopy());
            }
        }
        bean.adjusters.clear();
        // The copy gets a new list that holds the same LayerAdjuster objects, so changing an
        // adjuster through the copy also changes it here.
        bean.adjusters.addAll(adjusters);
        bean.coverLoaded = coverLoaded;

        bean.groupName = groupName;
        bean.collected = collected;
        bean.lastEdit = lastEdit;
        bean.lastEditBean = lastEditBean != null ? lastEditBean.instanceCopy() : null;
        bean.colorStr = colorStr;
        bean.invalid = invalid;
        bean.minRam = minRam;
        bean.notSupportVideo = notSupportVideo;

        return bean;
    }

    @JsonIgnore
    public boolean isHotPackageBean() {
        // Exact, case-sensitive match on groupName, so "hot" or a null groupName gives false.
        return "Hot".equals(groupName);
    }

    @JsonIgnore
    public boolean isProEffect() {
        // When NoOpStubs.returnFalse() returns true, developedCountryPro decides; otherwise pro
        // decides, and either one counts only when it equals 1.
        if (NoOpStubs.returnFalse()) {
            return developedCountryPro == 1;
        } else {
            return pro == 1;
        }
    }

    @JsonIgnore
    public boolean canAdjust() {
        // Returns true at the first layer with adjust set, and the flag ends both loops. It
        // expects each flavor to have a non-null layers list, which deserialize ensures by
        // skipping flavors without a layers key.
        if (flavors == null) {
            return false;
        }

        boolean canAdjust = false;
        for (EffectFlavor flavor : flavors) {
            for (EffectLayer layer : flavor.layers) {
                if (layer.adjust) {
                    canAdjust = true;
                    break;
                }
            }
            if (canAdjust) {
                break;
            }
        }
        return canAdjust;
    }

    @JsonIgnore
    public boolean containLut(String flavorId) {
        // Looks only at the flavor named by flavorId; a LUT here is any EffectLut, which the
        // deserializer builds for type LUT_IMAGE.
        EffectFlavor flavor = getFlavorById(flavorId);
        if (flavor == null || flavor.layers == null) {
            return false;
        }
        for (EffectLayer layer : flavor.layers) {
            if (layer instanceof EffectLut) {
                return true;
            }
        }
        return false;
    }

    @JsonIgnore
    public boolean hasMakeUp() {
        // True when any flavor holds a StyleGroupLayer, the class built for type STYLE_GROUP;
        // flavors with null layers are skipped.
        if (flavors == null) {
            return false;
        }
        for (EffectFlavor flavor : flavors) {
            if (flavor.layers == null) {
                continue;
            }
            for (EffectLayer layer : flavor.layers) {
                if (layer instanceof StyleGroupLayer) {
                    return true;
                }
            }
        }
        return false;
    }

    @JsonIgnore
    public int usedLandmarkType() {
        // Returns the first non-NONE type found, scanning flavors in order, so later flavors are
        // not consulted. Example: a first flavor with no landmark layers and a second with a HAIR
        // layer give HAIR.
        if (flavors == null) {
            return LandmarkType.NONE;
        }
        int type = LandmarkType.NONE;
        for (EffectFlavor flavor : flavors) {
            type = flavor.usedLandmarkType();
            if (type != LandmarkType.NONE) {
                break;
            }
        }
        return type;
    }

    @JsonIgnore
    public List<Integer> usedLandmarkTypes() {
        // Merges each flavor's list without duplicates, keeping first-seen order; for example,
        // [FACE, FACE] and [BODY, FACE] give [FACE, BODY]. The empty list for null flavors is
        // immutable.
        if (flavors == null) {
            return Collections.emptyList();
        }

        List<Integer> types = new ArrayList<>();
        for (EffectFlavor flavor : flavors) {
            for (int type : flavor.usedLandmarkTypes()) {
                if (type != LandmarkType.NONE && !types.contains(type)) {
                    types.add(type);
                }
            }
        }
        return types;
    }

    @JsonIgnore
    public boolean usedSegmentationType() {
        // True if any flavor reports one of the segmentation kinds that
        // EffectFlavor.usedSegmentationType accepts.
        if (flavors == null) {
            return false;
        }
        for (EffectFlavor flavor : flavors) {
            if (flavor.usedSegmentationType()) {
                return true;
            }
        }
        return false;
    }

    @JsonIgnore
    public List<LayerAdjuster> getAdjusters() {
        // Returns the live list, not a copy, so changes made through it change this bean's
        // adjusters.
        return adjusters;
    }

    @JsonIgnore
    public boolean isAdjusterZero() {
        // An empty list, or one with no SimpleLayerAdjuster, counts as zero, and other adjuster
        // types are never checked. The comparison is exact, so 0.001f counts as non-zero.
        for (LayerAdjuster adjuster : adjusters) {
            if (adjuster instanceof SimpleLayerAdjuster && ((SimpleLayerAdjuster) adjuster).intensity != 0f) {
                return false;
            }
        }
        return true;
    }

    @JsonIgnore
    public String getNameByLanguage() {
        return name != null ? name.getByLanguage() : "";
    }
}
