/*
 * Shares a main-looper Handler and a six-thread pool. execute submits to the pool and discards the
 * Future that would hold any exception the task throws.
 */
package app.delivery;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppExecutors {

    public static Handler mainHandler;
    public static ExecutorService executor;

    static {
        mainHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newFixedThreadPool(6);
    }

    public static void execute(Runnable runnable) {
        executor.submit(runnable);
    }
}
