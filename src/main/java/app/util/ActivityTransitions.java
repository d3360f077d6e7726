/*
 * Sets up and launches activities with a Material container-transform shared-element transition.
 * enableSharedElementTransition must run in the calling activity before its content is set, and
 * startActivityWithSharedElement then launches with the shared view.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import com.google.android.material.transition.platform.MaterialContainerTransformSharedElementCallback;

public class ActivityTransitions {

    public static void enableSharedElementTransition(Activity activity) {
        // The window feature must be requested before any content is added, otherwise the platform
        // throws.
        activity.getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        activity.setExitSharedElementCallback(new MaterialContainerTransformSharedElementCallback());
        activity.getWindow().setSharedElementsUseOverlay(false);
    }

    public static void startActivityWithSharedElement(Intent intent, Activity activity, View sharedView, int requestCode) {
        ActivityOptions activityOptions = ActivityOptions.makeSceneTransitionAnimation(activity, sharedView, "shared_element_end_root");
        activity.startActivityForResult(intent, requestCode, activityOptions.toBundle());
    }
}
