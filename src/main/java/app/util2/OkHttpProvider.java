/*
 * Lazily created, process-wide holder of one OkHttpClient from HttpClientFactory, which HttpHelper
 * uses for every GET. The holder itself is created under double-checked locking, while the client
 * is created on the first getClient call without a lock.
 */
package app.util2;

import okhttp3.OkHttpClient;

import app.network.HttpClientFactory;

public class OkHttpProvider {
    public static OkHttpProvider instance;
    public OkHttpClient client;

    public static OkHttpProvider getInstance() {
        if (instance == null) {
            synchronized (OkHttpProvider.class) {
                if (instance == null) {
                    instance = new OkHttpProvider();
                }
            }
        }
        return instance;
    }

    public OkHttpProvider() {
    }

    /**
     * Keeps the first client it builds, so every request through this holder shares its connection
     * pool and 45-second timeouts.
     */
    public OkHttpClient getClient() {
        if (client == null) {
            client = HttpClientFactory.create();
        }
        return client;
    }
}
