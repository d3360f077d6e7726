/*
 * Lazily builds one shared OkHttpClient with 60-second connect, read and write timeouts.
 * Double-checked locking guards both the provider instance and the client.
 */
package app.delivery.test;

import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public class HttpClientProvider {
    public OkHttpClient client;
    public static HttpClientProvider instance;

    public static HttpClientProvider getInstance() {
        if (instance == null) {
            synchronized (HttpClientProvider.class) {
                if (instance == null) {
                    instance = new HttpClientProvider();
                }
            }
        }

        return instance;
    }

    public HttpClientProvider() {
    }

    public OkHttpClient getClient() {
        if (this.client == null) {
            synchronized (this) {
                if (this.client == null) {
                    OkHttpClient httpClient = new OkHttpClient();
                    // newBuilder starts from the default client's settings, which the timeouts
                    // then override.
                    this.client = httpClient.newBuilder().connectTimeout(60L, TimeUnit.SECONDS)
                            .readTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).build();

                    Dispatcher dispatcher = this.client.dispatcher();
                    // Caps the dispatcher at 8 concurrent asynchronous calls; further enqueued
                    // calls wait in its queue.
                    dispatcher.setMaxRequests(8);
                }
            }
        }

        return this.client;
    }
}
