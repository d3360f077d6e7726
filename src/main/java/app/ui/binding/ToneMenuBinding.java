/*
 * Binds a ConstraintLayout root and its single tone-menu recycler view. bind looks up rvToneMenus
 * and either builds the binding or throws a NullPointerException with that id's resource name.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public final class ToneMenuBinding {
    public final ConstraintLayout rootView;

    public final SmartRecyclerView rvToneMenus;

    public ToneMenuBinding(@NonNull ConstraintLayout rootView,
                           @NonNull SmartRecyclerView rvToneMenus) {
        this.rootView = rootView;
        this.rvToneMenus = rvToneMenus;
    }

    @NonNull
    public static ToneMenuBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            // With one lookup, the failure path can only ever report rvToneMenus. The labeled
            // block follows the same form as the multi-view bindings.
            id = R.id.rvToneMenus;
            SmartRecyclerView rvToneMenus = rootView.findViewById(id);
            if (rvToneMenus == null) {
                break missingId;
            }

            // Casting here means a non-ConstraintLayout root throws ClassCastException only after
            // the recycler view is found.
            return new ToneMenuBinding((ConstraintLayout) rootView, rvToneMenus);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
