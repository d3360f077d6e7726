/*
 * Turns an effect's layers into the adjustable parameters and per-layer adjusters the editor uses.
 * buildAdjustParams walks the flavor's layers once and maps each adjustable layer's type to one of
 * three parameter ids: "makeup", "filter" or "sticker". It stores the resulting deduplicated list
 * on the flavor. createAdjuster builds that list on first use, then creates one adjuster for a
 * layer, seeding its intensity from the matching parameter or from the layer's own default.
 * createAdjusters applies it to a layer list and keeps one adjuster per layer type.
 */
package app.effect.adjust;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.effect.bean.AdjustLayerAdjuster;
import com.weltetec.xt.effect.bean.AdjustParam;
import com.weltetec.xt.effect.bean.EffectFlavor;
import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.LayerAdjuster;
import com.weltetec.xt.effect.bean.SimpleLayerAdjuster;
import com.weltetec.xt.effect.bean.StyleGroupLayer;
import com.weltetec.xt.effect.manager.EffectManager;

import app.beauty.menu.FeatureGate;
import app.util.AppContextHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 用于解析特效调节参数
 */

public class AdjustParamBuilder {
    /**
     * The flavor's adjustParamList is replaced with a fresh list before scanning, so the field is
     * non-null afterwards even when nothing is collected. Only the first layer of each id counts.
     * For example, adjustable layers of types 4, 1 and 11 in that order give a "filter" entry with
     * layer 4's default, min and max, drop type 1 as a duplicate, then add a "makeup" entry.
     */
    public static void buildAdjustParams(EffectManager.EffectMode mode, EffectFlavor effectFlavor) {
        final List<AdjustParam> adjustParamList = new ArrayList<>();
        effectFlavor.adjustParamList = adjustParamList;
        final Set<String> paramIdSet = new HashSet<>();
        for (EffectLayer layer : effectFlavor.layers) {
            if (!layer.adjust) {
                continue;
            }
            // A style-group layer is kept only when FeatureGate reports disabled and the mode is
            // CAMERA; in every other combination it is skipped.
            if (layer instanceof StyleGroupLayer) {
                if (!FeatureGate.isDisabled() || mode != EffectManager.EffectMode.CAMERA) {
                    continue;
                }
            }

            AdjustParam adjustParam;
            if (isMakeupLayer(layer)) {
                adjustParam = new AdjustParam("makeup", AppContextHolder.context.getString(R.string.text_title_effect_param_makeup));
            } else if (isFilterLayer(layer)) {
                adjustParam = new AdjustParam("filter", AppContextHolder.context.getString(R.string.text_title_effect_param_filter));
            } else if (isStickerLayer(layer)) {
                adjustParam = new AdjustParam("sticker", AppContextHolder.context.getString(R.string.text_title_effect_param_sticker));
            } else {
                // An unrecognized type, such as 20–24, is skipped; later layers are still
                // collected.
                continue;//不能识别的图层类型
            }
            adjustParam.defIntensity = layer.defaultIntensity;
            adjustParam.min = layer.min;
            adjustParam.max = layer.max;
            // Deduplication is by id, not by layer type, so the list never holds more than three
            // entries.
            if (!paramIdSet.contains(adjustParam.id)) {
                paramIdSet.add(adjustParam.id);
                adjustParamList.add(adjustParam);
            }
        }
    }

    /**
     * Linear scan by adjuster type; an empty list gives false.
     */
    public static boolean containsType(List<LayerAdjuster> adjusters, int type) {
        for (LayerAdjuster layerAdjuster : adjusters) {
            if (layerAdjuster.type == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * The parameter list is built lazily with the given mode and then stays cached on the flavor,
     * so later calls with another mode reuse it. Types 1 and 10 take the default of the "filter"
     * entry, which may come from a different filter layer; if no such entry exists, the intensity
     * is left as constructed. Types 2–6, 8, 9 and 11 use the layer's own default, and types 20–24
     * receive every entry through setParameter. Any type not listed throws
     * IllegalArgumentException.
     */
    public static LayerAdjuster createAdjuster(EffectManager.EffectMode mode, EffectFlavor effectFlavor, EffectLayer effectLayer) {
        if (effectFlavor.adjustParamList == null) {
            buildAdjustParams(mode, effectFlavor);
        }

        LayerAdjuster adjuster = null;
        switch (effectLayer.type) {
            case 1:
                SimpleLayerAdjuster layerAdjuster = new SimpleLayerAdjuster(effectLayer.type, effectFlavor.adjustParamList);
                if (effectFlavor.adjustParamList != null) {
                    for (final AdjustParam param : effectFlavor.adjustParamList) {
                        if ("filter".equals(param.id)) {
                            layerAdjuster.intensity = param.defIntensity;
                            break;
                        }
                    }
                } else {
                    layerAdjuster.intensity = effectLayer.defaultIntensity;
                }
                adjuster = layerAdjuster;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 11:
                layerAdjuster = new SimpleLayerAdjuster(effectLayer.type, effectFlavor.adjustParamList);
                layerAdjuster.intensity = effectLayer.defaultIntensity;
                adjuster = layerAdjuster;
                break;
            case 10://仅调节filter
                layerAdjuster = new SimpleLayerAdjuster(effectLayer.type, effectFlavor.adjustParamList);
                if (effectFlavor.adjustParamList != null) {
                    for (final AdjustParam param : effectFlavor.adjustParamList) {
                        if ("filter".equals(param.id)) {
                            layerAdjuster.intensity = param.defIntensity;
                            break;
                        }
                    }
                } else {
                    layerAdjuster.intensity = effectLayer.defaultIntensity;
                }
                adjuster = layerAdjuster;
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                AdjustLayerAdjuster adjustLayerAdjuster = new AdjustLayerAdjuster(effectLayer.type, effectFlavor.adjustParamList);
                if (effectFlavor.adjustParamList != null) {
                    for (final AdjustParam param : effectFlavor.adjustParamList) {
                        adjustLayerAdjuster.setParameter(param.id, param.defIntensity);
                    }
                }
                adjuster = adjustLayerAdjuster;
                break;
            case 25:
                layerAdjuster = new SimpleLayerAdjuster(effectLayer.type, effectFlavor.adjustParamList);
                if (effectFlavor.adjustParamList != null) {
                    for (final AdjustParam param : effectFlavor.adjustParamList) {
                        if ("makeup".equals(param.id)) {
                            layerAdjuster.intensity = param.defIntensity;
                            break;
                        }
                    }
                } else {
                    layerAdjuster.intensity = effectLayer.defaultIntensity;
                }
                layerAdjuster.intensity = 0;
                adjuster = layerAdjuster;
                break;
            default:
                throw new IllegalArgumentException("illegal layer type:" + effectLayer.type);
        }
        return adjuster;
    }

    /**
     * Skips layers with adjust off, layers whose type already has an adjuster, and style-group
     * layers under the same gate as buildAdjustParams. Because the check is by type, layers of
     * types 1 and 4 each get an adjuster even though both map to "filter". A layer with an
     * unlisted type makes the whole call throw from createAdjuster.
     */
    public static List<LayerAdjuster> createAdjusters(EffectManager.EffectMode mode, EffectFlavor effectFlavor, List<EffectLayer> layers) {
        final List<LayerAdjuster> adjusters = new ArrayList<>(layers.size());
        for (EffectLayer layer : layers) {
            if (!layer.adjust) {
                continue;
            }

            if (containsType(adjusters, layer.type)) {
                continue;//已存在相同类型的图层
            }

            if (layer instanceof StyleGroupLayer) {
                if (!FeatureGate.isDisabled() || mode != EffectManager.EffectMode.CAMERA) {
                    continue;
                }
            }

            adjusters.add(createAdjuster(mode, effectFlavor, layer));
        }

        return adjusters;
    }

    /**
     * The filter, sticker and makeup type sets are disjoint, so the order of checks in
     * buildAdjustParams does not change which id a layer gets.
     */
    public static boolean isFilterLayer(EffectLayer layer) {
        return layer.type == 1 || layer.type == 4 || layer.type == 5 || layer.type == 10;
    }

    public static boolean isStickerLayer(EffectLayer layer) {
        return layer.type == 2 || layer.type == 3 || layer.type == 6 || layer.type == 8 || layer.type == 9;
    }

    public static boolean isMakeupLayer(EffectLayer layer) {
        return layer.type == 11 || layer.type == 25;
    }
}
