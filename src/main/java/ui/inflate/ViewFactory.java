/*
 * Builds a View for a Context; ViewInflater treats null as no view.
 */
package ui.inflate;

import android.content.Context;
import android.view.View;

public interface ViewFactory {
    View createView(Context context);
}
