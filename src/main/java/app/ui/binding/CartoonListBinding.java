/*
 * Wraps a root view and its one required list, rvCartoon, which the static bind finds by ID.
 */
package app.ui.binding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public final class CartoonListBinding {
    public final ConstraintLayout rootView;

    public final SmartRecyclerView rvCartoon;

    public CartoonListBinding(ConstraintLayout rootView,
            SmartRecyclerView rvCartoon) {
        this.rootView = rootView;
        this.rvCartoon = rvCartoon;
    }

    /**
     * With a single lookup there is no label or id variable. A null result throws at once with the
     * resource name of rvCartoon. The ConstraintLayout cast is reached only when the list exists.
     */
    public static CartoonListBinding bind(View rootView) {
        SmartRecyclerView rvCartoon = rootView.findViewById(R.id.rvCartoon);
        if (rvCartoon == null) {
            String missingId = rootView.getResources().getResourceName(R.id.rvCartoon);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return new CartoonListBinding((ConstraintLayout) rootView, rvCartoon);
    }
}
