package app.ads.callback;

/**
 * Single-method callback that runs one action.
 */
public interface ActionCallback {
    void onAction();
}
