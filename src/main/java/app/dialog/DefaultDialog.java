/*
 * Overlay base built with no activity. Subclasses must set activity before show.
 */
package app.dialog;

public abstract class DefaultDialog extends OverlayDialog {

    protected DefaultDialog() {
        super(null);
    }

}
