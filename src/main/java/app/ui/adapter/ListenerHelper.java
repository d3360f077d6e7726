/*
 * Holds a helper that accepts a selection listener and does nothing with it.
 */
package app.ui.adapter;

public final class ListenerHelper {
    public static void ignoreListener(SelectableAdapter.SelectionListener listener) {
    }
}
