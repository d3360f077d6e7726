/*
 * Inflates the paid rate dialog layout, or binds an already inflated view, and exposes its panel,
 * close icon, title, content, unlock and confirm text views as typed fields. Each inflate overload
 * ends in bind, which resolves each required child by id and throws at the first absent one.
 * getRoot returns the root ConstraintLayout for use as the dialog's content view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;

public final class PaidRateDialogBinding {
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final ConstraintLayout clPanel;

    @NonNull
    public final ImageView ivClose;

    @NonNull
    public final TextView tvContent;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final TextView tvUnlock;

    @NonNull
    public final TextView tvYes;

    public PaidRateDialogBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout clPanel, @NonNull ImageView ivClose,
            @NonNull TextView tvContent, @NonNull TextView tvTitle, @NonNull TextView tvUnlock,
            @NonNull TextView tvYes) {
        this.rootView = rootView;
        this.clPanel = clPanel;
        this.ivClose = ivClose;
        this.tvContent = tvContent;
        this.tvTitle = tvTitle;
        this.tvUnlock = tvUnlock;
        this.tvYes = tvYes;
    }

    /**
     * Returns the same ConstraintLayout that bind cast from the inflated root.
     */
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attachment, so the root's XML layout_ attributes do not
     * become layout params.
     */
    @NonNull
    public static PaidRateDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent is used only to build the root's layout params. Attachment is done here with
     * addView, so bind always receives the layout's own root. When attachToParent is true, parent
     * must be non-null or addView throws NullPointerException.
     */
    @NonNull
    public static PaidRateDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_paid_rate_us, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Searches the children in the order below. The first null result breaks out with id still set
     * to that child's id, and the message reports it.
     */
    @NonNull
    public static PaidRateDialogBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.cl_panel;
            ConstraintLayout clPanel = rootView.findViewById(id);
            if (clPanel == null) {
                break missingId;
            }

            id = R.id.iv_close;
            // The found view is cast to ImageView on assignment, so a view of another class with
            // this id throws ClassCastException rather than breaking out.
            ImageView ivClose = rootView.findViewById(id);
            if (ivClose == null) {
                break missingId;
            }

            // tv_content and tv_yes come from com.weltetec.moledetect.R, while tvTitle and tvUnlock
            // come from the app's R. The layout must use the ids these constants resolve to.
            id = com.weltetec.moledetect.R.id.tv_content;
            TextView tvContent = rootView.findViewById(id);
            if (tvContent == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = rootView.findViewById(id);
            if (tvTitle == null) {
                break missingId;
            }

            id = R.id.tvUnlock;
            TextView tvUnlock = rootView.findViewById(id);
            if (tvUnlock == null) {
                break missingId;
            }

            id = com.weltetec.moledetect.R.id.tv_yes;
            TextView tvYes = rootView.findViewById(id);
            if (tvYes == null) {
                break missingId;
            }

            // The root is cast only after all lookups pass, so a root that is not a
            // ConstraintLayout still fails at the end with ClassCastException.
            return new PaidRateDialogBinding((ConstraintLayout) rootView, clPanel, ivClose,
                    tvContent, tvTitle, tvUnlock, tvYes);
        }
        // Reached only through a break; getResourceName turns the saved id into its resource name
        // for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
