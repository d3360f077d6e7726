/*
 * Holds the face-magic configuration as a process-wide singleton and splits it into image and
 * video lists. The bundled config asset is parsed once on first use and cached in magicGroups.
 * Every later call filters that cache into new group copies whose bean lists hold only supported
 * beans, while the beans themselves stay shared. It also resolves cover files by language, falling
 * back to a remote URL. It downloads a magic's missing filter and makeup resources on a background
 * thread and reports one combined state through a callback.
 */
package app.config;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltetec.xt.bean.FaceMagicBean;
import com.weltetec.xt.bean.FaceMagicGroup;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.model.image.RoundCosmeticInfo;
import com.weltetec.xt.model.image.RoundCosmeticInfo.MakeupInfo;
import com.weltetec.xt.util.download.DownloadState;
import com.prilaren.gp_delivery.GPDeliveryManager;

import app.util.ThreadUtils;
import app.util.AssetUtil;
import app.util.LanguageUtils;
import app.download.DownloadHelper;
import app.prefs.PrettyUpStore;
import app.core.AppHelper;
import app.util.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class FaceMagicConfig {
    /**
     * Parsed groups, filled lazily by the first image or video request and reused afterwards.
     */
    public List<FaceMagicGroup> magicGroups;

    /**
     * Holder class whose static field gives the single shared instance.
     */
    public static class InstanceHolder {
        public static final FaceMagicConfig INSTANCE = new FaceMagicConfig();

        public static FaceMagicConfig getInstance() {
            return INSTANCE;
        }
    }

    public FaceMagicConfig() {
    }

    public static FaceMagicConfig getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Returns -1 unless the determine flag is stored as true; then it returns the stored config
     * type, defaulting to 0.
     */
    public int getFaceMagicConfigType() {
        if (PrettyUpStore.readBoolean("Edit.DETERMINE_FACE_MAGIC", false)) {
            return PrettyUpStore.readInt("Edit.FACE_MAGIC_CONFIG", 0);
        } else {
            return -1;
        }
    }

    public final String getConfigFileName() {
        return "edit_magic_config_b.json";
    }

    /**
     * Reads only the bundled asset; empty text or a parse error gives an empty list. Each bean
     * gets its group's name and colour.
     */
    public final List<FaceMagicGroup> loadMagicGroups() {
        String json = AssetUtil.readAssetText("config/" + getConfigFileName());
        try {
            if (!TextUtils.isEmpty(json)) {
                List<FaceMagicGroup> groups = JsonUtils.parse(json, new TypeReference<List<FaceMagicGroup>>() {
                });
                for (FaceMagicGroup group : groups) {
                    for (FaceMagicBean bean : group.magics) {
                        bean.groupName = group.name;
                        bean.colorStr = group.color;
                    }
                }
                return groups;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>(0);
    }

    public List<FaceMagicGroup> getImageMagicGroups() {
        // Loaded once; later calls reuse the cached groups.
        if (magicGroups == null) {
            magicGroups = loadMagicGroups();
        }
        List<FaceMagicGroup> groups = new ArrayList<>();
        for (FaceMagicGroup group : magicGroups) {
            if (group == null || group.magics == null) continue;
            // The copy gets a new bean list, so the cached group keeps all its beans.
            group = group.instanceCopy();
            List<FaceMagicBean> beans = new ArrayList<>();
            for (FaceMagicBean bean : group.magics) {
                if (bean == null || !bean.supportImage()) continue;
                beans.add(bean);
            }
            group.magics = beans;
            // Groups left with no image-capable beans are dropped.
            if (beans.size() != 0) groups.add(group);
        }
        return groups;
    }

    /**
     * Same as getImageMagicGroups but keeps only beans that support video.
     */
    public List<FaceMagicGroup> getVideoMagicGroups() {
        if (magicGroups == null) {
            magicGroups = loadMagicGroups();
        }
        List<FaceMagicGroup> groups = new ArrayList<>();
        for (FaceMagicGroup group : magicGroups) {
            if (group == null || group.magics == null) continue;
            group = group.instanceCopy();
            List<FaceMagicBean> beans = new ArrayList<>();
            for (FaceMagicBean bean : group.magics) {
                if (bean == null || !bean.supportVideo()) continue;
                beans.add(bean);
            }
            group.magics = beans;
            if (beans.size() != 0) groups.add(group);
        }
        return groups;
    }

    public static File getCoverFile(FaceMagicBean bean) {
        // Returns null when the resource pack path is unavailable; otherwise the folder gets a
        // region suffix and the file name depends on the language.
        String root = GPDeliveryManager.INS.getAbsoluteAssetPath(GPDeliveryManager.INS.getResourcePackName(), "filter/covers");
        if (root == null) return null;
        final String regionAppended = LanguageUtils.appendRegionSuffix(root);
        return new File(regionAppended + File.separator + bean.getCoverNameByLanguage());
    }

    /**
     * A magic with no filter is always usable; otherwise the filter's download state decides.
     */
    public boolean isFilterUsable(FaceMagicBean magicBean) {
        if (magicBean.filterBean != null) {
            return FilterResources.isDownloaded(magicBean.filterBean);
        }
        return true;
    }

    /**
     * Counts the resources that need downloading first; if there are none, the callback gets FAIL
     * at once and nothing starts.
     */
    public void downloadResources(final FaceMagicBean magicBean, final DownloadCallback callback) {
        final FilterBean filterBean = magicBean.filterBean;
        final RoundCosmeticInfo info = magicBean.cosmeticInfo;
        int needDownloadSize = 0;
        if (filterBean != null) {
            FilterResources.refreshDownloadState(filterBean);
            if (filterBean.downloadState == DownloadState.FAIL) {
                needDownloadSize++;
            }
        }
        if (info != null) {
            HashMap<Integer, List<MakeupInfo>> makeupMapInfos = info.getMakeupMapInfos();
            if (makeupMapInfos != null) {
                for (Map.Entry<Integer, List<MakeupInfo>> entry : makeupMapInfos.entrySet()) {
                    if (entry == null) continue;
                    List<MakeupInfo> list = entry.getValue();
                    if (list != null) {
                        for (MakeupInfo makeupInfo : list) {
                            if (makeupInfo == null) continue;
                            if (makeupInfo.makeupBean == null) continue;
                            if (CosmeticResources.getBeanDownloadState(makeupInfo.makeupBean) == DownloadState.FAIL) {
                                needDownloadSize++;
                            }
                        }
                    }
                }
            }
        }
        if (needDownloadSize <= 0) {
            if (callback != null) {
                callback.onResult(DownloadState.FAIL);
            }
            return;
        }

        // The latch waits for exactly this many finished downloads, and the reference keeps
        // SUCCESS unless any download reports FAIL.
        final int finalNeedDownloadSize = needDownloadSize;
        final AtomicReference<DownloadState> reference = new AtomicReference<>(DownloadState.SUCCESS);
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Download states are checked again here, and each download started counts down
                // once on SUCCESS or FAIL.
                CountDownLatch latch = new CountDownLatch(finalNeedDownloadSize);
                if (filterBean != null) {
                    FilterResources.refreshDownloadState(filterBean);
                    if (filterBean.downloadState == DownloadState.FAIL) {
                        FilterResources.download(filterBean, new DownloadHelper.ProgressListener() {
                            @Override
                            public void onProgress(String url, long cur, long total, DownloadState state) {
                                if (state == DownloadState.SUCCESS || state == DownloadState.FAIL) {
                                    if (state == DownloadState.FAIL) {
                                        reference.set(DownloadState.FAIL);
                                    }
                                    latch.countDown();
                                }
                            }
                        });
                    }
                }
                if (info != null) {
                    HashMap<Integer, List<MakeupInfo>> makeupMapInfos = info.getMakeupMapInfos();
                    if (makeupMapInfos != null) {
                        for (Map.Entry<Integer, List<MakeupInfo>> entry : makeupMapInfos.entrySet()) {
                            if (entry == null) continue;
                            List<MakeupInfo> list = entry.getValue();
                            if (list != null) {
                                for (MakeupInfo makeupInfo : list) {
                                    if (makeupInfo == null) continue;
                                    if (makeupInfo.makeupBean == null) continue;
                                    if (CosmeticResources.getBeanDownloadState(makeupInfo.makeupBean) == DownloadState.FAIL) {
                                        CosmeticResources.downloadBeanResources(makeupInfo.makeupBean, new DownloadHelper.ProgressListener() {
                                            @Override
                                            public void onProgress(String url, long cur, long total, DownloadState state) {
                                                if (state == DownloadState.SUCCESS || state == DownloadState.FAIL) {
                                                    if (state == DownloadState.FAIL) {
                                                        reference.set(DownloadState.FAIL);
                                                    }
                                                    latch.countDown();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
                try {
                    // The callback runs on this background thread, after all counted downloads end
                    // or the wait is interrupted.
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (callback != null) {
                        callback.onResult(reference.get());
                    }
                }
            }
        });

    }

    /**
     * Uses the local region-specific cover when present; otherwise builds the same relative path
     * as a remote resource URL.
     */
    public String getCoverPath(FaceMagicBean bean) {
        File file = getCoverFile(bean);
        if (file != null && file.exists()) {
            return file.getPath();
        }
        String regionAppended = LanguageUtils.appendRegionSuffix("filter/covers");
        final String coverPath = regionAppended + File.separator + bean.getCoverNameByLanguage();
        return AppHelper.getInstance().getResourceUrl(true, coverPath);
    }

    /**
     * Gets one combined result: FAIL if nothing needed downloading or any download failed,
     * otherwise SUCCESS.
     */
    public interface DownloadCallback {
        void onResult(DownloadState state);
    }
}
