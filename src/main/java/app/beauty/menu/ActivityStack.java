/*
 * Tracks the app's live activities in creation order and relays resume events to registered
 * listeners. After register hooks the Application lifecycle, each created activity is appended as
 * a soft reference, each destroyed one is removed, and each resume goes to every callback in
 * registration order. The last list entry counts as the top activity, and the finish methods walk
 * the same list. Both lists are static, process-wide and created lazily.
 */
package app.beauty.menu;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ActivityStack {

    public interface ActivityCallback {
        void onResumed(Activity activity);
    }

    /**
     * Null until the first add; an entry whose activity has been reclaimed returns null from
     * get().
     */
    public static List<SoftReference<Activity>> activities;
    public static List<ActivityCallback> callbacks;

    public static void onCreated(Activity activity) {
        addActivity(activity);
    }

    public static void onResumed(Activity activity) {
        notifyResumed(activity);
    }

    public static void onDestroyed(Activity activity) {
        removeActivity(activity);
    }

    /**
     * Always appends, so the newest activity is last, which getTopActivity relies on.
     */
    public static synchronized void addActivity(Activity activity) {
        if (activities == null) {
            activities = new LinkedList<>();
        }
        activities.add(new SoftReference<>(activity));
    }

    // Callbacks may only be registered from the main thread.
    public static void addCallback(ActivityCallback callback) {
        // Off the main thread the call returns silently and the callback is not registered.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            return;
        }
        if (callback == null) {
            return;
        }
        if (callbacks == null) {
            callbacks = new ArrayList<>(2);
        }
        callbacks.add(callback);
    }

    // Finishes the first tracked activity of the given class.
    public static void finishActivity(Class<?> clazz) {
        if (activities == null) {
            return;
        }
        Iterator<SoftReference<Activity>> iterator = activities.iterator();
        try {
            SoftReference<Activity> next;
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                next = iterator.next();
            } while (next == null || next.get().getClass() != clazz);
            next.get().finish();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes each tracked activity whose class differs from clazz: with [Main, Detail, Settings]
     * and clazz Main, Detail and Settings are finished. Entries leave the list later, when each
     * destroy event reaches removeActivity.
     */
    public static void finishAllExcept(Class<?> clazz) {
        if (activities == null) {
            return;
        }
        Iterator<SoftReference<Activity>> iterator = activities.iterator();
        while (iterator.hasNext()) {
            try {
                SoftReference<Activity> next = iterator.next();
                if (!(next == null || next.get().getClass() == clazz)) {
                    next.get().finish();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                // A reclaimed entry ends the whole pass, so activities after it stay open.
                return;
            }
        }
    }

    /**
     * Returns the most recently created activity not yet destroyed, or null when the list is
     * missing, empty, or its last entry was reclaimed.
     */
    public static synchronized Activity getTopActivity() {
        List<SoftReference<Activity>> list = activities;
        if (list != null && !list.isEmpty()) {
            SoftReference<Activity> reference = activities.get(activities.size() - 1);
            if (reference != null) {
                return reference.get();
            }
            return null;
        }
        return null;
    }

    /**
     * Only create, resume and destroy events feed the stack; tracking starts once this runs.
     */
    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                ActivityStack.onCreated(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ActivityStack.onResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityStack.onDestroyed(activity);
            }
        });
    }

    /**
     * Calls each callback synchronously on the caller's thread, in registration order.
     */
    public static void notifyResumed(Activity activity) {
        List<ActivityCallback> resumedCallbacks = callbacks;
        if (resumedCallbacks == null) {
            return;
        }
        for (ActivityCallback resumedCallback : resumedCallbacks) {
            resumedCallback.onResumed(activity);
        }
    }

    /**
     * Removes every entry referring to this exact instance; null or reclaimed entries stay in the
     * list.
     */
    public static synchronized void removeActivity(Activity activity) {
        if (activities != null && activity != null) {
            Iterator<SoftReference<Activity>> it = activities.iterator();
            while (it.hasNext()) {
                SoftReference<Activity> next = it.next();
                if (!(next == null || next.get() != activity)) {
                    it.remove();
                }
            }
        }
    }
}
