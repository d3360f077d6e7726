/*
 * Builds row lists for resource and storage screens from the app's resource loaders.
 * buildCacheItems measures each delivered pack and downloaded resource directory and emits one row
 * per non-empty source. buildMenuItems and buildGroupItems turn cosmetic, filter, effect, sticker
 * and template groups into header and entry rows tagged with shared menu ids from 288 to 304. In
 * every builder the first constructor argument is 0 or 1 for the two leading rows, 2 for headers
 * or delivered packs, and 3 for entries. removeNoneMakeupBeans must run before splitGroupInTwo so
 * that the twelve-item split counts only real looks.
 */
package app.billing;

import android.app.Activity;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.FilterGroup;
import com.weltetec.xt.bean.StickerGroup;
import com.weltetec.xt.bean.TemplateGroup;
import com.weltetec.xt.bean.cosmetic.CosmeticGroup;
import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.effect.bean.EffectGroup;
import com.weltetec.xt.manager.config.StickerConfigManager;
import com.prilaren.gp_delivery.GPDeliveryManager;

import app.beauty.menu.FeatureGate;
import app.cache.ui.CacheItemInfo;
import app.cache.ui.ResourceItem;
import app.config.CosmeticResources;
import app.config.EffectConfigUtils;
import app.config.FilterResources;
import app.config.TemplateManager;
import app.util.AppContextHolder;
import app.storage.StorageInfo;
import app.storage.StorageUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ResourceListFactory {
    /**
     * Row order is fixed: a kind-0 row carrying the StorageInfo, a kind-1 row with
     * info.cacheBytes, kind-2 rows for three delivered packs, then kind-3 rows for resource
     * directories. Each optional row appears only when its byte size is above zero. A pack that is
     * not ready, or an empty directory, therefore leaves no row, and the list can be just the
     * first two rows.
     */
    public static List<CacheItemInfo> buildCacheItems(Activity activity) {
        List<CacheItemInfo> result = new ArrayList();
        StorageInfo info = StorageUtils.getStorageInfo(activity);
        // This row uses the six-argument constructor, passing the StorageInfo itself with an empty
        // title and prompt, unlike the five-argument size rows below.
        result.add(new CacheItemInfo(0, 0, 0, info, "", ""));
        // This one prompt string is shared by every kind-3 directory row.
        String prompt = activity.getString(R.string.text_title_app_resource_prompt);
        result.add(new CacheItemInfo(1, 0, info.cacheBytes, activity.getString(R.string.text_title_cache), activity.getString(R.string.text_title_cache_prompt)));
        GPDeliveryManager mgr = GPDeliveryManager.INS;
        // A pack's size counts only once GPDeliveryManager reports it ready. Otherwise the size is
        // 0, which suppresses its row below.
        long bodyFeatureSizeBytes = mgr.isBodyReady() ? mgr.getBodyPackSize() : 0;
        long tutorialResourceSizeBytes = mgr.isTutorialReady() ? mgr.getTutorialPackSize() : 0;
        long qualityFilterSize = mgr.isQualityReady() ? mgr.getQualityPackSize() : 0;
        if (bodyFeatureSizeBytes > 0) {
            result.add(new CacheItemInfo(2, 529, bodyFeatureSizeBytes, activity.getString(R.string.text_title_body_feature), activity.getString(R.string.text_title_body_feature_prompt)));
        }
        if (tutorialResourceSizeBytes > 0) {
            result.add(new CacheItemInfo(2, 530, tutorialResourceSizeBytes, activity.getString(R.string.text_title_tutorial_feature), activity.getString(R.string.text_title_tutorial_feature_prompt)));
        }
        if (qualityFilterSize > 0) {
            result.add(new CacheItemInfo(2, 531, qualityFilterSize, activity.getString(R.string.text_title_quality), activity.getString(R.string.text_title_quality_feature_prompt2)));
        }

        // Directory rows carry ids 544 to 552, and estimatedResourceSize keys on three of these
        // same ids.
        long filterResCacheSize = FilterResources.getFilterDirSize();
        if (filterResCacheSize > 0) {
            result.add(new CacheItemInfo(3, 544, filterResCacheSize, activity.getString(R.string.text_title_filter_resource), prompt));
        }

        long effectResCacheSize = EffectConfigUtils.getEffectDirSize();
        if (effectResCacheSize > 0) {
            result.add(new CacheItemInfo(3, 551, effectResCacheSize, activity.getString(R.string.text_title_effect_resource), prompt));
        }
        long makeupResCacheSize = CosmeticResources.getCacheSize();
        if (makeupResCacheSize > 0) {
            result.add(new CacheItemInfo(3, 545, makeupResCacheSize, activity.getString(R.string.text_title_makeup_resource), prompt));
        }
        long tattooResCacheSize = StickerConfigManager.getDirSize(StickerConfigManager.STICKER_TYPE.TATTOO);
        if (tattooResCacheSize > 0) {
            result.add(new CacheItemInfo(3, 546, tattooResCacheSize, activity.getString(R.string.text_title_tattoo_resource), prompt));
        }
        long absResCacheSize = StickerConfigManager.getDirSize(StickerConfigManager.STICKER_TYPE.ABS);
        if (absResCacheSize > 0) {
            result.add(new CacheItemInfo(3, 547, absResCacheSize, activity.getString(R.string.text_title_abs_resource), prompt));
        }
        long cleavageResCacheSize = StickerConfigManager.getDirSize(StickerConfigManager.STICKER_TYPE.CLEAVAGE);
        if (cleavageResCacheSize > 0) {
            result.add(new CacheItemInfo(3, 548, cleavageResCacheSize, activity.getString(R.string.text_title_cleavage_resource), prompt));
        }
        long clavicleResCacheSize = StickerConfigManager.getDirSize(StickerConfigManager.STICKER_TYPE.CLAVICLE);
        if (clavicleResCacheSize > 0) {
            result.add(new CacheItemInfo(3, 549, clavicleResCacheSize, activity.getString(R.string.text_title_clavicle_resource), prompt));
        }
        long pectoralsResCacheSize = StickerConfigManager.getDirSize(StickerConfigManager.STICKER_TYPE.PECTORALS);
        if (pectoralsResCacheSize > 0) {
            result.add(new CacheItemInfo(3, 550, pectoralsResCacheSize, activity.getString(R.string.text_title_pectorals_resource), prompt));
        }
        // The template row, id 552, is offered only when FeatureGate.isEffectsSafe() holds, the
        // same gate as the template section in buildMenuItems.
        if (FeatureGate.isEffectsSafe()) {
            long longVideoResCacheSize = TemplateManager.getCacheSize();
            if (longVideoResCacheSize > 0) {
                result.add(new CacheItemInfo(3, 552, longVideoResCacheSize, activity.getString(R.string.text_title_template_resource), prompt));
            }
        }

        return result;
    }

    // Fixed size estimates per resource menu id.
    public static long estimatedResourceSize(int id) {
        // Ids 544, 545 and 551 have their own figures. Any other id, including the sticker ids 546
        // to 550 and 552, falls back to 155984.
        switch (id) {
            case 544:
                return 110778;
            case 545:
                return 663695;
            case 551:
                return 1247872;
            default:
                return 155984;
        }
    }

    /**
     * Builds the whole menu in display order: a kind-0 row, a kind-1 row, then for each section a
     * kind-2 header followed by kind-3 entries that carry their group object. Indexes are fixed,
     * so the loaders must return at least two cosmetic, filter, effect, AR sticker and tattoo
     * groups, plus one group of each body sticker type. Otherwise get() throws
     * IndexOutOfBoundsException; only the template groups are size-checked.
     */
    public static List<ResourceItem> buildMenuItems(Activity activity) {
        List<ResourceItem> result = new ArrayList<>();
        List<CosmeticGroup> cosmeticGroups = CosmeticResources.loadImageCosmeticGroups();
        // None beans are stripped before the split so the first twelve entries of group 0 are real
        // looks. Group 0 then becomes the popular and stylish rows, and group 1 becomes the
        // lipstick row.
        removeNoneMakeupBeans(cosmeticGroups);

        // used for make up portion
        CosmeticGroup[] splitPopularGroups = splitGroupInTwo(cosmeticGroups.get(0));
        List<FilterGroup> filterGroups = FilterResources.loadFilterGroups(1);
        List<EffectGroup> effectGroups = EffectConfigUtils.loadEffectGroups(false, false, 1, true);
        List<EffectGroup> stickerGroups = EffectConfigUtils.loadEffectGroups(false, false, 1, false);
        List<StickerGroup> tattooGroups = StickerConfigManager.loadGroups(StickerConfigManager.STICKER_TYPE.TATTOO);
        List<StickerGroup> absGroups = StickerConfigManager.loadGroups(StickerConfigManager.STICKER_TYPE.ABS);
        List<StickerGroup> cleavageGroups = StickerConfigManager.loadGroups(StickerConfigManager.STICKER_TYPE.CLEAVAGE);
        List<StickerGroup> clavicleGroups = StickerConfigManager.loadGroups(StickerConfigManager.STICKER_TYPE.CLAVICLE);
        List<StickerGroup> pectoralsGroups = StickerConfigManager.loadGroups(StickerConfigManager.STICKER_TYPE.PECTORALS);

        List<TemplateGroup> templateGroups = TemplateManager.loadTemplateGroups();

        result.add(new ResourceItem(0));
        result.add(new ResourceItem(1, 0, "", 0));
        result.add(new ResourceItem(2, 288, activity.getString(R.string.text_title_make_up), 0));
        result.add(new ResourceItem(3, 288, activity.getString(R.string.text_title_popular_looks), 0, splitPopularGroups[0]));
        result.add(new ResourceItem(3, 288, activity.getString(R.string.text_title_stylish_looks), 0, splitPopularGroups[1]));
        result.add(new ResourceItem(3, 288, activity.getString(R.string.text_title_lipstick), 0, cosmeticGroups.get(1)));
        result.add(new ResourceItem(2, 289, activity.getString(R.string.text_title_filter), 0));
        result.add(new ResourceItem(3, 289, filterGroups.get(0).getDisplayNameByLanguage(), 0, filterGroups.get(0)));
        result.add(new ResourceItem(3, 289, filterGroups.get(1).getDisplayNameByLanguage(), 0, filterGroups.get(1)));
        // effect group
        result.add(new ResourceItem(2, 296, activity.getString(R.string.menu_effect), 0));
        result.add(new ResourceItem(3, 296, effectGroups.get(0).getDisplayNameByLanguage(), 0, effectGroups.get(0)));
        result.add(new ResourceItem(3, 296, effectGroups.get(1).getDisplayNameByLanguage(), 0, effectGroups.get(1)));
        // ar sticker group
        result.add(new ResourceItem(2, 297, activity.getString(R.string.menu_ar_sticker), 0));
        result.add(new ResourceItem(3, 297, stickerGroups.get(0).getDisplayNameByLanguage(), 0, stickerGroups.get(0)));
        result.add(new ResourceItem(3, 297, stickerGroups.get(1).getDisplayNameByLanguage(), 0, stickerGroups.get(1)));
        // tattoo
        result.add(new ResourceItem(2, 290, activity.getString(R.string.text_title_tattoo), 0));
        result.add(new ResourceItem(3, 290, tattooGroups.get(0).getDisplayNameByLanguage(), 0, tattooGroups.get(0)));
        result.add(new ResourceItem(3, 290, tattooGroups.get(1).getDisplayNameByLanguage(), 0, tattooGroups.get(1)));

        // figure
        result.add(new ResourceItem(2, 291, activity.getString(R.string.text_title_figure), 0));
        result.add(new ResourceItem(3, 292, activity.getString(R.string.text_title_abs) + "(" + absGroups.get(0).getDisplayNameByLanguage() + ")", 0, absGroups.get(0)));
        result.add(new ResourceItem(3, 293, activity.getString(R.string.text_title_cleavage) + "(" + cleavageGroups.get(0).getDisplayNameByLanguage() + ")", 0, cleavageGroups.get(0)));
        result.add(new ResourceItem(3, 294, activity.getString(R.string.text_title_clavicle) + "(" + clavicleGroups.get(0).getDisplayNameByLanguage() + ")", 0, clavicleGroups.get(0)));
        result.add(new ResourceItem(3, 295, activity.getString(R.string.text_title_pectoral) + "(" + pectoralsGroups.get(0).getDisplayNameByLanguage() + ")", 0, pectoralsGroups.get(0)));

        // When templateGroups has zero or one entry, the header is still added with fewer entries
        // under it.
        if (FeatureGate.isEffectsSafe()) {
            result.add(new ResourceItem(2, 304, activity.getString(R.string.menu_template), 0));
            if (templateGroups.size() > 0) {
                result.add(new ResourceItem(3, 304, templateGroups.get(0).getDisplayNameByLanguage(), 0, templateGroups.get(0)));
            }
            if (templateGroups.size() > 1) {
                result.add(new ResourceItem(3, 304, templateGroups.get(1).getDisplayNameByLanguage(), 0, templateGroups.get(1)));
            }
        }

        return result;
    }

    /**
     * Builds kind-3 entry rows for one menu id, and the element type of list must match menuId.
     * That is CosmeticGroup for 288, FilterGroup for 289, StickerGroup for 290 and 292 to 295,
     * EffectGroup for 296 and 297, and TemplateGroup for 304. The casts are unchecked, so a
     * mismatch throws ClassCastException only when an element is read. Null or empty input, and
     * any other id such as the header id 291, give an empty list.
     */
    public static <T> List<ResourceItem> buildGroupItems(List<T> list, int menuId) {
        if (list == null || list.isEmpty()) {
            return new ArrayList<>();
        }
        List<ResourceItem> result = new ArrayList<>();

        // For makeup, the caller's list is modified in place, with none beans removed from every
        // group. Group 0 then becomes two rows, and groups from index 1 on use their raw name
        // field instead of a display name by language.
        if (menuId == 288) {
            removeNoneMakeupBeans((List<CosmeticGroup>) list);
            CosmeticGroup[] splitPopularGroups = splitGroupInTwo((CosmeticGroup) list.get(0));
            // No Activity is passed to this method, so titles come from the context held by
            // AppContextHolder.
            result.add(new ResourceItem(3, 288, AppContextHolder.context.getString(R.string.text_title_popular_looks), 0, splitPopularGroups[0]));
            result.add(new ResourceItem(3, 288, AppContextHolder.context.getString(R.string.text_title_stylish_looks), 0, splitPopularGroups[1]));
            for (int i = 1; i < list.size(); i++) {
                CosmeticGroup group = (CosmeticGroup) list.get(i);
                result.add(new ResourceItem(3, 288, group.name, 0, group));
            }
        } else if (menuId == 289) {
            for (FilterGroup group : (List<FilterGroup>) list) {
                result.add(new ResourceItem(3, 289, group.getDisplayNameByLanguage(), 0, group));
            }
        } else if (menuId == 290) {
            for (StickerGroup group : (List<StickerGroup>) list) {
                result.add(new ResourceItem(3, 290, group.getDisplayNameByLanguage(), 0, group));
            }
        } else if (menuId == 292) {
            for (StickerGroup group : (List<StickerGroup>) list) {
                result.add(new ResourceItem(3, 292, group.getDisplayNameByLanguage(), 0, group));
            }
        } else if (menuId == 293) {
            for (StickerGroup group : (List<StickerGroup>) list) {
                result.add(new ResourceItem(3, 293, group.getDisplayNameByLanguage(), 0, group));
            }
        } else if (menuId == 294) {
            for (StickerGroup group : (List<StickerGroup>) list) {
                result.add(new ResourceItem(3, 294, group.getDisplayNameByLanguage(), 0, group));
            }
        } else if (menuId == 295) {
            for (StickerGroup group : (List<StickerGroup>) list) {
                result.add(new ResourceItem(3, 295, group.getDisplayNameByLanguage(), 0, group));
            }
        } else if (menuId == 296) {
            for (EffectGroup group : (List<EffectGroup>) list) {
                result.add(new ResourceItem(3, 296, group.getDisplayNameByLanguage(), 0, group));
            }
        } else if (menuId == 297) {
            for (EffectGroup group : (List<EffectGroup>) list) {
                result.add(new ResourceItem(3, 297, group.getDisplayNameByLanguage(), 0, group));
            }
        } else if (menuId == 304) {
            for (TemplateGroup group : (List<TemplateGroup>) list) {
                result.add(new ResourceItem(3, 304, group.getDisplayNameByLanguage(), 0, group));
            }
        }

        return result;
    }

    /**
     * Both looks and Popular Looks map to 3600, lipstick maps to 3601, and the other types run
     * from 3602 to 3609. Matching is exact and case-sensitive, so any other string returns -1, and
     * a null type throws NullPointerException from the string switch.
     */
    public static int makeupTypeId(String type) {
        switch (type) {
            case "looks":
            case "Popular Looks":
                return 3600;
            case "eyeshadow":
                return 3602;
            case "eyeliner":
                return 3603;
            case "eyelashes":
                return 3604;
            case "highlight":
                return 3605;
            case "contour":
                return 3606;
            case "blush":
                return 3607;
            case "eyebrows":
                return 3608;
            case "contacts":
                return 3609;
            case "lipstick":
                return 3601;
            default:
                return -1;
        }
    }

    /**
     * Removal goes through the iterator so the list is not changed under a running for-each loop.
     * Each group's makeupBeans list must therefore support removal, and a null outer list is
     * ignored.
     */
    public static void removeNoneMakeupBeans(List<CosmeticGroup> cosmeticGroups) {
        if (cosmeticGroups == null) {
            return;
        }
        for (CosmeticGroup group : cosmeticGroups) {
            Iterator<MakeupBean> iterator = group.makeupBeans.iterator();
            while (iterator.hasNext()) {
                MakeupBean bean = iterator.next();
                if (bean.isNoneBean()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns two new groups sharing the source's id, name, color and pro. The first holds beans 0
     * to 11 and the second the rest, so 20 beans split as 12 and 8, and exactly 12 beans leave the
     * second half empty.
     */
    public static CosmeticGroup[] splitGroupInTwo(CosmeticGroup group) {
        CosmeticGroup[] result = new CosmeticGroup[2];
        CosmeticGroup groupA = new CosmeticGroup();
        CosmeticGroup groupB = new CosmeticGroup();
        groupA.id = groupB.id = group.id;
        groupA.name = groupB.name = group.name;
        groupA.color = groupB.color = group.color;
        groupA.pro = groupB.pro = group.pro;
        // subList returns views backed by the original makeupBeans, so both halves see edits to it
        // and stop being usable after a structural change to it. Fewer than 12 beans makes subList
        // throw IndexOutOfBoundsException.
        groupA.makeupBeans = group.makeupBeans.subList(0, 12);
        groupB.makeupBeans = group.makeupBeans.subList(12, group.makeupBeans.size());
        result[0] = groupA;
        result[1] = groupB;
        return result;
    }

}
