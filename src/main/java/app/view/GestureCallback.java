/*
 * Lets a gesture source check that a receiver is active, then feed it progress or reset it.
 */
package app.view;

public interface GestureCallback {
    boolean isActive();

    void onProgress(float progress);

    void onReset();
}
