package app.delivery;

/**
 * TestPackDownloader calls onProgress with the average of per-file downloaded fractions.
 * GPDeliveryManager calls onSuccess when a pack completes, onFailure when it fails, onStart when
 * it is canceled and onCancel when it waits for Wi-Fi (the listeners then ask to use cellular data).
 */
public interface DeliveryListener {
    void onProgress(float progress);
    void onStart();
    void onSuccess();
    void onFailure();
    void onCancel();
}
