/*
 * Inflates or binds the view_toast_repeat layout: a LinearLayout root with a start icon, an end
 * icon and a text view. Only the three-argument inflate exists, so callers state the parent and
 * the attach choice explicitly. inflate passes the root to bind. bind fills contentLayout with the
 * root itself and looks up the three children, throwing with the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cherisher.face.beauty.editor.R;

public final class ToastRepeatBinding {
    @NonNull
    public final LinearLayout root;

    @NonNull
    public final ImageView endIcon;

    @NonNull
    public final ImageView startIcon;

    @NonNull
    public final LinearLayout contentLayout;

    @NonNull
    public final TextView text;

    public ToastRepeatBinding(@NonNull LinearLayout rootView, @NonNull ImageView endIcon,
            @NonNull ImageView startIcon, @NonNull LinearLayout contentLayout,
            @NonNull TextView text) {
        this.root = rootView;
        this.endIcon = endIcon;
        this.startIcon = startIcon;
        this.contentLayout = contentLayout;
        this.text = text;
    }

    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static ToastRepeatBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is false so that the inflated root is returned and bound. The explicit addView
        // attaches it only when attachToParent is true, which requires a non-null parent.
        View root = inflater.inflate(R.layout.view_toast_repeat, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ToastRepeatBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing view.
        int id;
        // The end icon is checked before the start icon. If both are missing, ivIconEnd is named.
        missingId: {
            id = R.id.ivIconEnd;
            ImageView ivIconEnd = rootView.findViewById(id);
            if (ivIconEnd == null) {
                break missingId;
            }

            id = R.id.ivIconStart;
            ImageView ivIconStart = rootView.findViewById(id);
            if (ivIconStart == null) {
                break missingId;
            }

            // The cast runs after both icon lookups and before the text lookup. A wrong root type
            // therefore throws ClassCastException before a missing tvText could be reported.
            LinearLayout linearLayout = (LinearLayout) rootView;

            id = R.id.tvText;
            TextView tvText = rootView.findViewById(id);
            if (tvText == null) {
                break missingId;
            }

            // linearLayout and the cast of rootView are the same object, so root and contentLayout
            // are one view.
            return new ToastRepeatBinding((LinearLayout) rootView, ivIconEnd, ivIconStart,
                    linearLayout, tvText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
