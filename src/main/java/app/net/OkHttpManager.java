/*
 * Lazily creates one process-wide manager and one OkHttpClient, each guarded by double-checked
 * locking on its own lock.
 */
package app.net;

import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public class OkHttpManager {


    public static OkHttpManager instance = null;
    public OkHttpClient client = null;

    /**
     * The outer null check skips locking once the instance exists; the inner one stops two racing
     * threads from both creating it.
     */
    public static OkHttpManager getInstance() {
        if (instance == null) {
            synchronized (OkHttpManager.class) {
                if (instance == null) {
                    instance = new OkHttpManager();

                }
            }
        }
        return instance;
    }

    public OkHttpClient getClient() {
        if (client == null) {
            synchronized (this) {
                if (client == null) {
                    // Sets 60-second connect, read and write timeouts. The dispatcher then caps
                    // concurrent async requests at 8 and queues the rest.
                    client = new OkHttpClient().newBuilder().connectTimeout(60, TimeUnit.SECONDS)
                            .readTimeout(60, TimeUnit.SECONDS)
                            .writeTimeout(60, TimeUnit.SECONDS)
                            .build();

                    Dispatcher dispatcher = client.dispatcher();
                    dispatcher.setMaxRequests(8);
                }
            }
        }
        return client;
    }


}
