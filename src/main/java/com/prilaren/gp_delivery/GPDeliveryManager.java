/*
 * Coordinates on-demand download of Play asset packs through a single enum instance. Callers queue
 * pack names or call downloadAssets. The Play asset pack manager is created lazily and reports
 * status changes to stateUpdateListener. That listener records each state in packStateMap and
 * notifies the DeliveryListener stored per pack in callbackMap; on completion it registers native
 * library paths and fetches the next queued pack, so queued packs run in sequence. Readiness and
 * locations come from the Play manager, with locations cached in packLocationMap, and when
 * IS_DEBUG_TEST is set most operations go to TestPackDownloader instead.
 */
package com.prilaren.gp_delivery;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;
import app.delivery.PackList;
import app.delivery.DeliveryListener;
import app.delivery.DownloadDialogTracker;
import app.delivery.DeliveryPrefs;
import app.delivery.PackCallback;
import app.delivery.PackTask;
import app.delivery.AppExecutors;
import app.delivery.test.TestPackDownloader;
import app.nativelib.NativeLibRegistry;
import app.util.AppContextHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

public enum GPDeliveryManager {
    INS;

    /**
     * When true, downloads, progress, readiness, paths, sizes, listeners and removal are served by
     * TestPackDownloader and Play is not asked.
     */
    public static boolean IS_DEBUG_TEST = false;

    private AssetPackManager assetPackManager;
    /**
     * Last known Play state per pack name, filled by the batch state query and by status updates;
     * progress, sizes and the active-download check all read from it.
     */
    private final Map<String, AssetPackState> packStateMap = new ConcurrentHashMap<>();
    /**
     * Install locations are added when Play returns one and dropped when a pack is removed.
     */
    private final Map<String, AssetPackLocation> packLocationMap = new ConcurrentHashMap<>();
    /**
     * Holds at most one listener per pack name; adding another listener for the same name replaces
     * the first.
     */
    private final ConcurrentHashMap<String, DeliveryListener> callbackMap = new ConcurrentHashMap<>();

    /**
     * Only the advance and body packs are logged; the dialog-specific downloaded event is logged
     * in addition when the prefs record that download was clicked in that pack's dialog.
     */
    private final PackCallback gaCallback = new PackCallback() {
        @Override
        public void onPackStarted(String packName) {
            if (INS.getAdvancePackName().equals(packName)) {
                DownloadDialogTracker.logAdvancePackDownloadStarted();
            } else if (INS.getBodyPackName().equals(packName)) {
                DownloadDialogTracker.logBodyPackDownloadStarted();
            }
        }

        @Override
        public void onPackFinished(String packName) {
            if (INS.getAdvancePackName().equals(packName)) {
                DownloadDialogTracker.logAdvancePackDownloaded();
                if (DeliveryPrefs.getInstance().isAdvanceDownloadClicked()) {
                    DownloadDialogTracker.logAdvanceDialogDownloaded();
                }
            } else if (INS.getBodyPackName().equals(packName)) {
                DownloadDialogTracker.logBodyPackDownloaded();
                if (DeliveryPrefs.getInstance().isBodyDownloadClicked()) {
                    DownloadDialogTracker.logBodyDialogDownloaded();
                }
            }
        }
    };

    /**
     * Merges a batch pack-state query into packStateMap; getResult throws
     * RuntimeExecutionException when the query failed, which is caught and leaves the map as it
     * was.
     */
    private final OnCompleteListener<AssetPackStates> completeListener = new OnCompleteListener<AssetPackStates>() {
        @Override
        public void onComplete(Task<AssetPackStates> task) {
            try {
                Log.e("===ggg","chushihua:onComplete");
                AssetPackStates result = task.getResult();
                // 已经完成的
                if (result != null && result.packStates() != null) {
                    packStateMap.putAll(result.packStates());
                }
            } catch (RuntimeExecutionException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Receives every status change from Play. Failed, canceled, completed and downloading states
     * are stored, while pending and waiting-for-wifi only notify. Failure, wifi wait and cancel
     * reach every listener whose key contains the pack name, but progress and completion use an
     * exact-name lookup.
     */
    private final AssetPackStateUpdateListener stateUpdateListener = state -> {

        Log.e("===ggg","status:"+state.status());

        int status = state.status();
        switch (status) {
            case 1: // pending
                if (gaCallback!=null){
                    gaCallback.onPackStarted(state.name());
                }
                break;
            case 5: // failed
                for (DeliveryListener listener : findNeedToUpdateCallbacks(state)) {
                    listener.onFailure();
                }
                packStateMap.put(state.name(), state);
                break;
            case 7: // waiting for wifi
                for (DeliveryListener listener : findNeedToUpdateCallbacks(state)) {
                    listener.onCancel();
                }
                break;
            case 6: // canceled
                Log.e("=g=", "取消事件：" + state.name());
                for (DeliveryListener listener : findNeedToUpdateCallbacks(state)) {
                    listener.onStart();
                }
                packStateMap.put(state.name(), state);
                break;
            case 4: // completed
                // Order matters here: native libraries are registered before listeners hear
                // onSuccess, and the finished pack leaves the queue before the next unready queued
                // pack is fetched.
                registerSoPath();
                notifyDownloadComplete(state);
                packStateMap.put(state.name(), state);
                removeDeliveryTask(state.name());
                PackTask task = getNextDeliveryTask();
                if (task != null){
                    downloadAssets(task.packName, task.listener);
                }


                if (gaCallback!=null){
                    gaCallback.onPackFinished(state.name());
                }
                break;

            case 2: // downloading
                notifyDownloadProgress(state);
                packStateMap.put(state.name(), state);
                break;
            default:
                break;
        }
    };

    /**
     * Packs waiting to download, front first; a name appears at most once because each insertion
     * first removes any earlier task with that name.
     */
    private final LinkedBlockingDeque<PackTask> gpDeliveryTasks = new LinkedBlockingDeque<>();

    /**
     * Creates the Play manager on first use and, only then, queries the states of all known packs
     * and registers the status listener, so any call that reaches Play also starts state tracking.
     */
    private AssetPackManager getAssetPackManager() {
        if (assetPackManager == null) {
            assetPackManager = AssetPackManagerFactory.getInstance(AppContextHolder.context);
            assetPackManager.getPackStates(PackList.packNames).addOnCompleteListener(completeListener);
            assetPackManager.registerListener(stateUpdateListener);
        }
        return assetPackManager;
    }

    public void removeDownloadCallback(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }

        if (IS_DEBUG_TEST) {
            TestPackDownloader.removeListener(name);
        } else {
            callbackMap.remove(name);
        }
    }

    /**
     * Sums each pack's downloaded bytes divided by the combined total of all packs; packs of 10
     * and 30 bytes with 5 and 15 downloaded give 5/40 + 15/40 = 0.5.
     */
    private float calculateAssetsDownloadProgress(Collection<AssetPackState> packStates) {
        long total = 0;
        for (AssetPackState assetPackState : packStates) {
            total += assetPackState.totalBytesToDownload();
        }
        float progress = 0.f;
        for (AssetPackState assetPackState : packStates) {
            progress += ((double) assetPackState.bytesDownloaded() / total);
        }
        return progress;
    }


    public void addDownloadCallback(String assetsPackName, DeliveryListener callback) {
        if (callback == null) {
            return;
        }
        if (IS_DEBUG_TEST) {
            TestPackDownloader.addListener(assetsPackName, callback);
        } else {
            callbackMap.put(assetsPackName, callback);
        }
    }


    /**
     * Matches by substring: a listener key is picked when it contains the pack name, so key
     * "z_body_v8" is picked for state "z_body_v8", as would any longer key that includes that
     * name.
     */
    private List<DeliveryListener> findNeedToUpdateCallbacks(AssetPackState state) {
        String name = state.name();
        List<DeliveryListener> deliveryListeners = new ArrayList<>();
        for (Map.Entry<String, DeliveryListener> entry : callbackMap.entrySet()) {
            if (entry.getKey().contains(name)) {
                deliveryListeners.add(entry.getValue());
            }
        }
        return deliveryListeners;
    }

    public AssetPackStates cancelDownloadAsset(String packName) {
        return getAssetPackManager().cancel(Collections.singletonList(packName));
    }

    /**
     * Returns 0 to 1. A completed state whose pack Play cannot locate reads 0. A downloading pack
     * reads its fraction but at least 0.01, so a started download never shows as zero (5 of 20 MB
     * gives 0.25). Completed reads 1, and anything else, including no known state, reads 0.
     */
    public float checkAssetsDownloadingProgress(String name) {
        if (IS_DEBUG_TEST) {
            return TestPackDownloader.getProgress(name);
        }
        List<AssetPackState> states = new ArrayList<>();
        AssetPackState state = packStateMap.get(name);
        boolean ready = isAssetsPackReady(name);
        float progress = 0.f;
        // completed, but the pack is not available
        if (!ready && state != null && state.status() == 4) {
            return 0.f;
        }
        if (state != null) {
            if (state.status() == 2) {
                states.add(state);
                float calculated = calculateAssetsDownloadProgress(states);
                progress = calculated <= 0.f ? 0.01f : calculated;
            } else if (state.status() == 4) {
                progress = 1.f;
            }
        }
        return progress;
    }

    public String getAbsoluteAssetPath(String assetPack, String path) {
        if (GPDeliveryManager.IS_DEBUG_TEST) {
            return TestPackDownloader.getFilePath(assetPack, path);
        }
        // Locations are cached once found; a null from Play is not cached, so a later call asks
        // again.
        AssetPackLocation location = packLocationMap.get(assetPack);
        if (location == null) {
            location = getAssetPackManager().getPackLocation(assetPack);
            if (location != null) {
                packLocationMap.put(assetPack, location);
            }
        }

        // Null means Play reports no location for the pack, which callers treat as not installed.
        if (location == null) {
            return null;
        }
        // Joined with the platform separator, so path "v8" becomes the pack's assets path followed
        // by "/v8".
        String result = location.assetsPath() + File.separator + path;
        Log.e("===ggg",result);
        return result;
    }

    // advance download pack name
    @Deprecated
    public String getAdvancePackName(){
        // The name depends on the device ABI: arm64 devices get the v8 variant, others v7.
        if(NativeLibRegistry.isArm64Device()){
            return "z_advanced_v8";
        }else{
            return "z_advanced_v7";
        }
    }

    @Deprecated
    public long getAdvancedPackSize(){
        return 0;
    }




    public String getOtherFuncPackNames(){
        return "z_assets_other";
    }

    public String getTutorialPackName() {
        return "z_tutorial";
    }

    public String getQualityPackName() {
        return "z_quality";
    }

    public String getResourcePackName() {
        return "z_resource";
    }

    public String getBodyPackName(){
        if(NativeLibRegistry.isArm64Device()){
            return "z_body_v8";
        }else{
            return "z_body_v7";
        }
    }

    public long getBodyPackSize() {
        // In test mode fixed sizes are returned; otherwise the size comes from the last known Play
        // state and is 0 until a state has arrived.
        if (GPDeliveryManager.IS_DEBUG_TEST) {
            if (NativeLibRegistry.isArm64Device()) {
                return 20363345L;
            } else {
                return 20048773L;
            }
        }
        AssetPackState assetPackState = packStateMap.get(getBodyPackName());
        if (assetPackState != null) {
            return assetPackState.totalBytesToDownload();
        }

        return 0;
    }
    public long getTutorialPackSize() {
        // Same scheme as getBodyPackSize: fixed size in test mode, else from the stored state or
        // 0.
        if (GPDeliveryManager.IS_DEBUG_TEST) {
            return 10129244L;
        }
        AssetPackState assetPackState = packStateMap.get(getTutorialPackName());
        if (assetPackState != null) {
            return assetPackState.totalBytesToDownload();
        }

        return 0;
    }


    public long getQualityPackSize() {
        if (GPDeliveryManager.IS_DEBUG_TEST) {
            return 1300234L;
        }
        AssetPackState assetPackState = packStateMap.get(getQualityPackName());
        if (assetPackState != null) {
            return assetPackState.totalBytesToDownload();
        }

        return 0;
    }


    /**
     * Returns the first pack whose state is pending, downloading, waiting for wifi or
     * transferring; the map's iteration order is unspecified, so with several such packs any one
     * may be returned. Null when none is active.
     */
    public String getDownloadingAssetName() {
        for (Map.Entry<String, AssetPackState> entry : packStateMap.entrySet()) {
            AssetPackState state = entry.getValue();
            if (state == null) {
                continue;
            }

            int status = state.status();
            // 找出正在下载中的资源名称
            switch (status) {
                case 1: // pending
                case 2: // downloading
                case 7: // waiting for wifi
                case 3: // transferring
                    return entry.getKey();
            }
        }

        return null;
    }

    /**
     * The advance pack always counts as ready; other packs are ready when Play reports an install
     * location for them.
     */
    public boolean isAssetsPackReady(String name) {


        if (getAdvancePackName().equals(name)){
            return true;
        }
        if (GPDeliveryManager.IS_DEBUG_TEST){
            return TestPackDownloader.isPackDownloaded(name);
        }
        return getAssetPackManager().getPackLocation(name) != null;
    }


    @Deprecated
    public boolean isAdvancedReady(){
        return true;
    }




    public boolean isTutorialReady() {
        return isAssetsPackReady(getTutorialPackName());
    }

    public boolean isQualityReady() {
        return isAssetsPackReady(getQualityPackName());
    }

    public boolean isResourceReady() {

        return isAssetsPackReady(getResourcePackName());
    }

    public boolean isBodyReady() {
        boolean isReady = isAssetsPackReady(getBodyPackName());
        // A present body pack whose native libraries are not yet registered triggers registration
        // of the library paths as a side effect of this check.
        if (isReady && !NativeLibRegistry.isInstalled(getBodyPackName())) {
            registerSoPath();
        }
        return isReady;
    }

    public void getAssetsPackStates() {
        // Skips the query when the number of stored states equals the number of listed packs.
        if (packStateMap.size() == PackList.packNames.size()) {
            return;
        }

        getAssetPackManager().getPackStates(PackList.packNames).addOnCompleteListener(completeListener);
    }

    /**
     * 是否可以下载
     */
    public void checkStartDownload() {
        // Starts the next queued pack only when no pack is pending, downloading, waiting for wifi
        // or transferring.
        if (!TextUtils.isEmpty(getDownloadingAssetName())) {
            // 正在下载
            return;
        }

        PackTask assetsTask = getNextDeliveryTask();
        if (assetsTask == null) {
            return;
        }
        downloadAssets(assetsTask.packName, assetsTask.listener);
    }

    private PackTask getNextDeliveryTask() {
        // Polls from the front, discarding tasks whose pack is already ready; a returned task has
        // already been removed from the queue.
        while (!gpDeliveryTasks.isEmpty()) {
            PackTask assetsTask = gpDeliveryTasks.poll();
            if (assetsTask != null && !isAssetsPackReady(assetsTask.packName)) {
                return assetsTask;
            }
        }
        return null;
    }

    private PackTask getDeliveryTaskByName(String name) {
        for (PackTask assetsTask : gpDeliveryTasks) {
            if (assetsTask.packName.equals(name)) {
                return assetsTask;
            }
        }
        return null;
    }

    /**
     * When no task matches, deliveryTask stays null and the remove call finds nothing to remove.
     */
    private void removeDeliveryTask(String packName) {
        PackTask deliveryTask = null;
        for (PackTask gpDeliveryTask : gpDeliveryTasks) {
            if (gpDeliveryTask.packName.equals(packName)) {
                deliveryTask = gpDeliveryTask;
                break;
            }
        }
        gpDeliveryTasks.remove(deliveryTask);
    }

    /**
     * Ready packs are not queued. Any existing task for the name is removed first, so re-adding
     * moves it to the front or back instead of duplicating it.
     */
    private void replaceAddDeliveryTask(String name, boolean first) {
        if (isAssetsPackReady(name)) {
            return;
        }

        removeDeliveryTask(name);

        PackTask task = new PackTask();
        task.packName = name;
        task.autoStart = true;
        if (first) {
            gpDeliveryTasks.offerFirst(task);
        } else {
            gpDeliveryTasks.offer(task);
        }
    }

    public void replaceAddFirstDeliveryTask(String name) {
        replaceAddDeliveryTask(name, true);
    }

    public void replaceAddLastDeliveryTask(String name) {
        replaceAddDeliveryTask(name, false);
    }

    /**
     * Starts a Play fetch for one pack. A different pack that is still active is cancelled first,
     * and its queued task is dropped unless marked autoStart. The listener is stored only while
     * the fetch task is not yet complete, and the pack is then moved to the front of the queue.
     */
    public void downloadAssets(String name, DeliveryListener callback) {
        if (GPDeliveryManager.IS_DEBUG_TEST) {
            TestPackDownloader.downloadPack(name, callback);
            return;
        }
        try {
            String packName = getDownloadingAssetName();
            if (!TextUtils.isEmpty(packName)) {
                if (!packName.equals(name)) {
                    Log.e("=g=", "downloadAssets: 取消任务：" + packName);
                    cancelDownloadAsset(packName);
                    PackTask deliveryTask = getDeliveryTaskByName(packName);
                    if (deliveryTask != null && !deliveryTask.autoStart) {
                        removeDeliveryTask(packName);
                    }
                }
            }
            Log.e("=g=", "downloadAssets: 开始下载：" + name);
            // 如果还没下载，那么尝试下载
            Task<AssetPackStates> task = getAssetPackManager().fetch(Collections.singletonList(name));
            if (!task.isComplete()) {
                // 添加监听器
                addDownloadCallback(name, callback);
            }

            // 替换并将任务任务移动到第一个进行下载
            replaceAddFirstDeliveryTask(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void removeAllAssetsPack() {
        // Runs on a background executor, removing each listed pack in turn.
        AppExecutors.execute(() -> {
            for (String packName : PackList.packNames) {
                removeAssetsPack(packName);
            }
        });
    }


    /**
     * Cancels any active download before asking Play to remove the pack, and drops the cached
     * location so later path lookups ask Play again.
     */
    public void removeAssetsPack(String packName) {
        if (IS_DEBUG_TEST) {
            TestPackDownloader.deletePack(packName);
        } else {
            // 如果正在下载，先停止下载
            cancelDownloadAsset(packName);

            getAssetPackManager().removePack(packName);
            packLocationMap.remove(packName);
        }
    }

    private void notifyDownloadProgress(AssetPackState state) {
        String name = state.name();
        Log.e("===ggg","notifyDownloadProgress name:"+name);
        // Fraction for this pack alone, so 5 of 20 bytes gives 0.25; the listener is found by
        // exact name.
        float progress = ((float) state.bytesDownloaded()) / ((float) state.totalBytesToDownload());
        DeliveryListener listener = callbackMap.get(name);


        Log.e("===ggg","notifyDownloadProgress:"+progress);
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    private void notifyDownloadComplete(AssetPackState state) {
        String name = state.name();

        Log.e("===ggg","notifyDownloadComplete name:"+name);
        DeliveryListener listener = callbackMap.get(name);
        if (listener != null) {
            Log.e("===ggg","notifyDownloadComplete onCompleted:"+"--onCompleted");
            listener.onSuccess();
        }
        // The listener is removed after completion, so onSuccess fires at most once per
        // registration.
        callbackMap.remove(name);
    }

    /**
     * Registers one native library directory per library pack for this ABI, at the pack's assets
     * path plus "v8" or "v7"; packs without a known location are skipped.
     */
    public void registerSoPath() {
        if (GPDeliveryManager.IS_DEBUG_TEST) {
            TestPackDownloader.copyResourcesToTestDir();
            return;
        }
        boolean v8 = NativeLibRegistry.isArm64Device();
        for (String pack : v8 ? NativeLibRegistry.v8Libraries : NativeLibRegistry.v7Libraries) {
            int tag = v8 ? 8 : 7;
            String soPath = GPDeliveryManager.INS.getAbsoluteAssetPath(pack, "v" + tag);
            if (soPath != null) {
                NativeLibRegistry.registerInstalled(pack, soPath);
            }
        }
    }

    public void showCellularDataConfirmation(Activity activity) {
        // Shows Play's dialog asking whether pack downloads may use mobile data.
        getAssetPackManager().showCellularDataConfirmation(activity).addOnSuccessListener(cellularDataConfirmStatus -> {
            if (cellularDataConfirmStatus.intValue() != -1) {
                cellularDataConfirmStatus.intValue();
            }
        });
    }

}
