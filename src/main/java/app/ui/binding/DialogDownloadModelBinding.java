/*
 * Inflates or binds the dialog_download_model layout: a FrameLayout root with a cancel image and
 * two text views, one confirm and one content. inflate creates the tree and passes its root to
 * bind. bind looks up the three children in order and returns a binding only when all are present,
 * otherwise throwing with the name of the first missing id. The content text id is read from a
 * second R class, as noted in bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cherisher.face.beauty.editor.R;

public final class DialogDownloadModelBinding {
    @NonNull
    public final FrameLayout root;

    @NonNull
    public final ImageView cancelButton;

    @NonNull
    public final TextView confirmText;

    @NonNull
    public final TextView contentText;

    public DialogDownloadModelBinding(@NonNull FrameLayout rootView,
            @NonNull ImageView cancelButton, @NonNull TextView confirmText,
            @NonNull TextView contentText) {
        this.root = rootView;
        this.cancelButton = cancelButton;
        this.confirmText = confirmText;
        this.contentText = contentText;
    }

    @NonNull
    public FrameLayout getRoot() {
        return root;
    }

    @NonNull
    public static DialogDownloadModelBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogDownloadModelBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is false here, so the inflated layout root is what gets bound. Attaching happens
        // only through the explicit addView, and only when attachToParent is true.
        View root = inflater.inflate(R.layout.dialog_download_model, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogDownloadModelBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing view.
        int id;
        missingId: {
            // The first two ids come from this package's R, and only the content text id differs.
            id = R.id.iv_btn_cancel;
            ImageView ivBtnCancel = rootView.findViewById(id);
            if (ivBtnCancel == null) {
                break missingId;
            }

            id = R.id.tv_confirm;
            TextView tvConfirm = rootView.findViewById(id);
            if (tvConfirm == null) {
                break missingId;
            }

            // This id comes from com.weltetec.moledetect.R, not this package's R. Whichever class
            // supplies it, the value must equal the id the inflated layout assigns, or the lookup
            // returns null and is reported as missing.
            id = com.weltetec.moledetect.R.id.tv_content;
            TextView tvContent = rootView.findViewById(id);
            if (tvContent == null) {
                break missingId;
            }

            // The root is cast to FrameLayout only after all three lookups succeed.
            return new DialogDownloadModelBinding((FrameLayout) rootView, ivBtnCancel, tvConfirm,
                    tvContent);
        }
        // If tv_content was the failing id, its value from the other R class is resolved through
        // this view's Resources. The resulting name depends on which resource that value maps to
        // there.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
