/*
 * Two callbacks, each receiving a pack name, for start and finish.
 */
package app.delivery;

public interface PackCallback {
    void onPackStarted(String packName);
    void onPackFinished(String packName);
}
