package app.ui.binding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;

/**
 * Views of a shop or collection cell in an effect list. bind throws when one of them is missing.
 */
public final class ContainerBindingLayout {
    public final ConstraintLayout rootView;
    public final View viewBg;

    public ContainerBindingLayout(ConstraintLayout rootView, View viewBg) {
        this.rootView = rootView;
        this.viewBg = viewBg;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ContainerBindingLayout bind(View rootView) {
        int id;
        missingId: {
            id = R.id.view_bg;
            View viewBg = rootView.findViewById(id);
            if (viewBg == null) {
                break missingId;
            }
            return new ContainerBindingLayout((ConstraintLayout) rootView, viewBg);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
