package app.ads.listener;

/**
 * Callbacks reporting whether an ad completed or failed.
 */
public interface AdEventListener {
    void onAdCompleted();

    void onAdFailed();
}
