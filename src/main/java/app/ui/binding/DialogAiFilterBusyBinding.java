/*
 * Inflates or binds the dialog_ai_filter_busy layout: a FrameLayout root with one confirm text and
 * one content text. inflate builds the tree, attaches it to a parent only on request, and passes
 * the root to bind. bind returns a binding only when both ids resolve, and otherwise throws naming
 * the missing one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cherisher.face.beauty.editor.R;

public final class DialogAiFilterBusyBinding {
    @NonNull
    public final FrameLayout root;

    @NonNull
    public final TextView confirmText;

    @NonNull
    public final TextView contentText;

    public DialogAiFilterBusyBinding(@NonNull FrameLayout rootView,
            @NonNull TextView confirmText, @NonNull TextView contentText) {
        this.root = rootView;
        this.confirmText = confirmText;
        this.contentText = contentText;
    }

    @NonNull
    public FrameLayout getRoot() {
        return root;
    }

    @NonNull
    public static DialogAiFilterBusyBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogAiFilterBusyBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is false during inflation so that the inflated root, not the parent, is returned.
        // When attachToParent is true, parent must be non-null for the addView below.
        View root = inflater.inflate(R.layout.dialog_ai_filter_busy, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogAiFilterBusyBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing view.
        int id;
        // tvConfirm is checked first. If both texts are missing, only tvConfirm is named.
        missingId: {
            id = R.id.tvConfirm;
            TextView tvConfirm = rootView.findViewById(id);
            if (tvConfirm == null) {
                break missingId;
            }

            id = R.id.tvContent;
            TextView tvContent = rootView.findViewById(id);
            if (tvContent == null) {
                break missingId;
            }

            // The root cast happens after both lookups succeed. A non-FrameLayout root then throws
            // ClassCastException.
            return new DialogAiFilterBusyBinding((FrameLayout) rootView, tvConfirm, tvContent);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
