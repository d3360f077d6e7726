/*
 * Tracks whether any network is reachable and tells subscribers when that changes.
 * registerCallback subscribes to the system's connectivity updates; each update writes the static
 * networkAvailable flag and pushes it to every listener added through addListener, which are held
 * only by soft references. The flag stays false until a callback reports a network, while
 * isWifiConnected, isMobileConnected and isConnected ignore it and query the active network on
 * each call.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import com.weltetec.xt.App;

import androidx.core.util.Consumer;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NetworkMonitor {

    public static boolean networkAvailable;

    /**
     * Soft references let the garbage collector drop a listener nobody else holds, so callers must
     * keep their own reference; cleared entries are skipped but never removed.
     */
    public static List<SoftReference<Consumer<Boolean>>> listeners;

    public static boolean setNetworkAvailable(boolean networkAvailable) {
        NetworkMonitor.networkAvailable = networkAvailable;
        return networkAvailable;
    }

    public static void notifyStateChanged() {
        notifyListeners();
    }

    /**
     * Each call registers a new callback with its own set of tracked networks.
     */
    public static void registerCallback() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 数据网络
        NetworkRequest mNetworkRequest = new NetworkRequest.Builder().build();

        // The request is built with no added criteria, so updates are not limited to mobile data.
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            // Networks currently reported available, so losing one keeps the flag true while
            // another remains.
            private final Set<Network> availableNetworks = new HashSet<>();

            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                availableNetworks.add(network);
                setNetworkAvailable(true);
                notifyStateChanged();
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                availableNetworks.remove(network);
                // Example: with Wi-Fi and cellular both up, losing Wi-Fi leaves one entry, so the
                // flag stays true.
                setNetworkAvailable(!availableNetworks.isEmpty());
                notifyStateChanged();
            }
        };

        try {
            mConnectivityManager.registerNetworkCallback(mNetworkRequest, networkCallback);
        } catch (Exception e) {
            e.printStackTrace();
            // If registration throws, the flag is set to false and this call produces no updates.
            networkAvailable = false;
        }
    }

    public static boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which these checks
        // report as false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null) {
            return info.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return false;
    }

    public static boolean isMobileConnected() {
        ConnectivityManager manager = (ConnectivityManager) App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null) {
            return info.getType() == ConnectivityManager.TYPE_MOBILE;
        }
        return false;
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable() {
        return networkAvailable;
    }

    public static void notifyListeners() {
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        // Iterates a copy, so a listener that calls addListener during notification does not
        // disturb the loop.
        List<SoftReference<Consumer<Boolean>>> listeners = new ArrayList<>(NetworkMonitor.listeners);
        for (SoftReference<Consumer<Boolean>> consumerReference : listeners) {
            if (consumerReference != null && consumerReference.get() != null) {
                consumerReference.get().accept(networkAvailable);
            }
        }
    }

    /**
     * The list is created lazily with room for three, and the same consumer added twice is
     * notified twice.
     */
    public static void addListener(Consumer<Boolean> statusConsumer) {
        if (listeners == null) {
            listeners = new ArrayList<>(3);
        }
        listeners.add(new SoftReference<>(statusConsumer));
    }
}
