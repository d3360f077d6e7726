/*
 * Binds a ConstraintLayout root holding a selection icon and a text view, and throws
 * NullPointerException naming the first of iv_selected and tv_text that is not found.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;

public final class SelectableTextItemBinding {
    public final ConstraintLayout root;
    public final ImageView selectedIcon;
    public final TextView textView;
    public SelectableTextItemBinding(ConstraintLayout root, ImageView selectedIcon, TextView textView) {
        this.root = root;
        this.selectedIcon = selectedIcon;
        this.textView = textView;
    }

    /**
     * Checks iv_selected before tv_text, so with both absent only iv_selected is reported. The
     * root cast follows both lookups.
     */
    public static SelectableTextItemBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.iv_selected;
            ImageView selectedIcon = ((ImageView) rootView.findViewById(R.id.iv_selected));
            if (selectedIcon != null) {
                id = R.id.tv_text;
                TextView textView = ((TextView) rootView.findViewById(R.id.tv_text));
                if (textView != null) {
                    return new SelectableTextItemBinding((ConstraintLayout) rootView, selectedIcon, textView);
                }
            }
        }
        // The name comes from the root's resources in package:type/entry form and is appended to
        // the fixed prefix.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public ConstraintLayout getRoot() {
        return root;
    }
}
