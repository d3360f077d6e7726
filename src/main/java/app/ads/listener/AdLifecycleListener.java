package app.ads.listener;

/**
 * Callbacks for an ad's load, close and failure events.
 */
public interface AdLifecycleListener {
    void onAdLoaded();

    void onAdClosed();

    void onAdFailed();
}
