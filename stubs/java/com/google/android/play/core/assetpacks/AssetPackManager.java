// Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery), which needs the Play
// Store. No asset pack is installed and none can be fetched here: a fetch ends in a failed state.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AssetPackManager {
    /** AssetPackErrorCode.API_NOT_AVAILABLE: the Play Store cannot serve packs. */
    public static final int API_NOT_AVAILABLE = -5;
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    /** Every pack is reported as not installed. */
    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        return Task.forResult(states(packNames, AssetPackStatus.NOT_INSTALLED, 0));
    }

    /**
     * Each pack's download fails, as it does on a device without the Play Store: listeners hear a
     * FAILED state on the main thread after the call returns, and the task completes then.
     */
    public Task<AssetPackStates> fetch(List<String> packNames) {
        AssetPackStates result = states(packNames, AssetPackStatus.FAILED, API_NOT_AVAILABLE);
        Task<AssetPackStates> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AssetPackState state : result.packStates().values()) {
                for (AssetPackStateUpdateListener listener : listeners) {
                    listener.onStateUpdate(state);
                }
            }
            task.setResult(result);
        });
        return task;
    }

    public AssetPackStates cancel(List<String> packNames) {
        return states(packNames, AssetPackStatus.CANCELED, 0);
    }

    /** Null: the pack is not installed. */
    public AssetPackLocation getPackLocation(String packName) {
        return null;
    }

    public Task<Void> removePack(String packName) {
        return Task.forResult(null);
    }

    /** No dialog can show; the answer is RESULT_CANCELED (0). */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        return Task.forResult(0);
    }

    private static AssetPackStates states(List<String> packNames, int status, int errorCode) {
        Map<String, AssetPackState> map = new HashMap<>();
        for (String name : packNames) {
            map.put(name, new AssetPackState(name, status, errorCode, 0, 0));
        }
        return new AssetPackStates(map);
    }
}
