package app.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on the main thread or on shared worker threads. Callers use several spellings for the
 * same three operations; each alias below hands on to runOnUiThread, runOnUiThreadDelayed or
 * runBackground.
 */
public class ThreadUtils {

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Worker threads are created on demand and reused, so a task that waits never holds up another.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs at once when called on the main thread, otherwise posts to it.
     */
    public static void runOnUiThread(Runnable task) {
        if (isMainThread()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /**
     * Always posts to the main thread, after the delay in milliseconds.
     */
    public static void runOnUiThreadDelayed(Runnable task, long delay) {
        mainHandler.postDelayed(task, delay);
    }

    public static void runBackground(Runnable task) {
        executor.execute(task);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Main thread, at once when already on it.
    public static void runOnMainThread(Runnable task) { runOnUiThread(task); }
    public static void runOnMain(Runnable task) { runOnUiThread(task); }
    public static void runOnUi(Runnable task) { runOnUiThread(task); }
    public static void runUi(Runnable task) { runOnUiThread(task); }
    public static void runUiThread(Runnable task) { runOnUiThread(task); }

    // Main thread, always posted.
    public static void post(Runnable task) { runOnUiThreadDelayed(task, 0); }
    public static void postDelayed(Runnable task, long delay) { runOnUiThreadDelayed(task, delay); }
    public static void runDelayed(Runnable task, long delay) { runOnUiThreadDelayed(task, delay); }
    public static void runOnUiDelayed(Runnable task, long delay) { runOnUiThreadDelayed(task, delay); }
    public static void runOnUiThread(Runnable task, long delay) { runOnUiThreadDelayed(task, delay); }
    public static void runUiDelayed(Runnable task, long delay) { runOnUiThreadDelayed(task, delay); }
    public static void runOnMainDelayed(Runnable task, long delay) { runOnUiThreadDelayed(task, delay); }
    public static void runOnMainThreadDelayed(Runnable task, long delay) { runOnUiThreadDelayed(task, delay); }

    // Worker threads.
    public static void runInBackground(Runnable task) { runBackground(task); }
    public static void runOnBackground(Runnable task) { runBackground(task); }
    public static void runOnBackgroundThread(Runnable task) { runBackground(task); }
    public static void runAsync(Runnable task) { runBackground(task); }
    public static void runOnThread(Runnable task) { runBackground(task); }
    public static void execute(Runnable task) { runBackground(task); }
}
