/*
 * Builds a new OkHttpClient with 45-second connect, read and write timeouts; each call returns a
 * separate client.
 */
package app.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class HttpClientFactory {
    public static OkHttpClient create() {
        return new OkHttpClient()
                .newBuilder()
                .connectTimeout(45, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .writeTimeout(45, TimeUnit.SECONDS)
                .build();
    }
}
