package app.delivery;

/**
 * TestPackDownloader calls onProgress with the average of per-file downloaded fractions.
 */
public interface DeliveryListener {
    void onProgress(float progress);
    void onStart();
    void onSuccess();
    void onFailure();
    void onCancel();
}
