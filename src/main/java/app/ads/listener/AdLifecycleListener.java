package app.ads.listener;

/**
 * Callbacks for an ad's reward, close and failure events.
 */
public interface AdLifecycleListener {
    void onRewardEarned();

    void onAdClosed();

    void onAdFailed();
}
