/*
 * Runs tasks on a shared pool of three background threads, or posts them to the main looper,
 * optionally after a delay.
 */
package uninstall.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ThreadUtil {
    public static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(3);
    public static Handler mainHandler;

    public static void runOnBackground(Runnable task) {
        executor.execute(task);
    }

    /**
     * A zero delay still posts, so the task runs later even when called on the main thread.
     */
    public static void runOnMain(Runnable task) {
        runOnMainDelayed(task, 0);
    }

    public static void runOnMainDelayed(Runnable task, long delay) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(task, delay);
    }
}
