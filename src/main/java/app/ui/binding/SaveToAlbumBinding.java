/*
 * Binds the save-to-album dialog layout, whose root is a FrameLayout with one required message
 * TextView. It can inflate the layout or bind an existing view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;

public final class SaveToAlbumBinding {
    /**
     * The root view that is returned from {@link #getRoot()}.
     */
    public final FrameLayout rootView;

    /**
     * A view that has the same width and height as root.
     */
    public final FrameLayout container;

    public final TextView message;

    public SaveToAlbumBinding(FrameLayout rootView, FrameLayout container, TextView message) {
        this.rootView = rootView;
        this.container = container;
        this.message = message;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static SaveToAlbumBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SaveToAlbumBinding inflate(LayoutInflater inflater, ViewGroup parent,
        boolean attachToParent) {
        // Always inflates without attaching, then adds the view by hand, so attachToParent=true
        // needs a non-null parent and root stays the inflated view.
        View root = inflater.inflate(R.layout.dialog_save_to_album, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SaveToAlbumBinding bind(View rootView) {
        int id;
        missingId: {
            // The root doubles as the container; a root that is not a FrameLayout throws
            // ClassCastException before any lookup.
            FrameLayout container = (FrameLayout) rootView;
            id = R.id.tvMessage;
            TextView message = rootView.findViewById(id);
            if (message != null) {
                return new SaveToAlbumBinding((FrameLayout) rootView, container, message);
            }
            break missingId;
        }
        // Reached only when tvMessage is absent; the resource name is used to build the error
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
