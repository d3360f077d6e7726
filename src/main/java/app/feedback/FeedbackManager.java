/*
 * Holds app-wide feedback settings in one shared instance: an enabled flag for entry to the
 * feedback screen, an optional launcher callback, and the distribution variant. initialize stores
 * the variant and passes the app name to the feedback service and tracker, and submit hands data
 * to that same service.
 */
package app.feedback;

import android.app.Activity;
import android.content.Intent;

import com.prilaren.feedback.FeedbackActivity;
import com.prilaren.feedback.VersionType;

import app.feedback.service.FeedbackService;
import app.feedback.service.data.FeedbackData;
import app.feedback.tracker.FeedbackTracker;

public class FeedbackManager {
    public boolean enabled = false;
    /**
     * Static, so the variant set by initialize applies everywhere; it stays VERSION_GP until
     * initialize is called.
     */
    public static VersionType versionType = VersionType.VERSION_GP;

    public FeedbackManager() {}

    /**
     * The holder class is initialized only on first access, so the JVM creates the instance lazily
     * and exactly once.
     */
    public static class InstanceHolder {
        public static final FeedbackManager INSTANCE = new FeedbackManager();
        public static FeedbackManager getInstance() {
            return INSTANCE;
        }
    }

    public static FeedbackManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * 判断是否允许进入反馈页面
     */
    public boolean isEnabled() {return enabled;}

    public boolean isCnVersion() {return versionType == VersionType.VERSION_CN;}

    public interface ActivityLauncher {
        void launch(Activity activity);
    }

    /**
     * Only stored and returned here; openFeedback does not use it.
     */
    public ActivityLauncher launcher;

    public ActivityLauncher getLauncher() {
        return launcher;
    }

    public void setLauncher(ActivityLauncher launcher) {
        this.launcher = launcher;
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled;}

    public void initialize(String appName, VersionType versionType) {
        FeedbackManager.versionType = versionType;
        FeedbackService.getInstance().init(appName);
        FeedbackTracker.getInstance().init(appName);
    }

    /**
     * Starts FeedbackActivity from the given activity; callers check isEnabled themselves.
     */
    public void openFeedback(Activity activity) {
        activity.startActivity(new Intent(activity, FeedbackActivity.class));
    }

    public void submit(FeedbackData data) {
        FeedbackService.getInstance().sendFeedback(data);
    }

}
