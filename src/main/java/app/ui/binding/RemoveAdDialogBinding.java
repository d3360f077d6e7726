/*
 * Binds the dialog_remove_ad layout to a RelativeLayout root plus seven children: a container, two
 * image views and four text views. inflate creates the tree and passes its top view to bind, or a
 * caller can call bind on an existing root. bind finds the children by ID in a fixed order and
 * throws a NullPointerException naming the first one absent. The holder keeps the root in a field
 * named root, which getRoot returns.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;

public final class RemoveAdDialogBinding {
    /**
     * The top view of the layout, stored under the name root rather than rootView.
     */
    public final RelativeLayout root;

    public final ConstraintLayout clDialogContainer;

    public final ImageView ivCancel;

    public final ImageView ivIcon;

    public final TextView tvConfirm;

    public final TextView tvContent;

    public final TextView tvNextTime;

    public final TextView tvTitle;

    public RemoveAdDialogBinding(RelativeLayout root,
            ConstraintLayout clDialogContainer, ImageView ivCancel,
            ImageView ivIcon, TextView tvConfirm, TextView tvContent,
            TextView tvNextTime, TextView tvTitle) {
        this.root = root;
        this.clDialogContainer = clDialogContainer;
        this.ivCancel = ivCancel;
        this.ivIcon = ivIcon;
        this.tvConfirm = tvConfirm;
        this.tvContent = tvContent;
        this.tvNextTime = tvNextTime;
        this.tvTitle = tvTitle;
    }

    public RelativeLayout getRoot() {
        return root;
    }

    /**
     * Inflates with a null parent and no attachment. The caller places the returned root, and the
     * XML layout parameters of the root are not applied.
     */
    public static RemoveAdDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates detached in every case, then adds the root to parent only if attachToParent is
     * true. A non-null parent still supplies layout parameters during inflation. attachToParent
     * true requires a non-null parent, or addView throws a NullPointerException. Because the add
     * happens before bind, a missing child throws after the root is already inside parent.
     */
    public static RemoveAdDialogBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_remove_ad, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Seven lookups, each nested in the success of the one before it. id is assigned ahead of
     * every findViewById, so the break carries the first missing ID out of the block. For example,
     * if tvConfirm is absent, tv_content, tvNextTime and tv_title are never searched and the
     * message ends in id/tvConfirm.
     */
    public static RemoveAdDialogBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.cl_dialog_container;
            ConstraintLayout clDialogContainer = rootView.findViewById(R.id.cl_dialog_container);
            if (clDialogContainer != null) {
                id = R.id.ivCancel;
                ImageView ivCancel = rootView.findViewById(R.id.ivCancel);
                if (ivCancel != null) {
                    id = R.id.iv_icon;
                    ImageView ivIcon = rootView.findViewById(R.id.iv_icon);
                    if (ivIcon != null) {
                        id = R.id.tvConfirm;
                        TextView tvConfirm = rootView.findViewById(R.id.tvConfirm);
                        if (tvConfirm != null) {
                            // tv_content and tv_title are taken from a different R class than the
                            // other IDs here. id records them like any other.
                            id = com.weltetec.moledetect.R.id.tv_content;
                            TextView tvContent = rootView.findViewById(com.weltetec.moledetect.R.id.tv_content);
                            if (tvContent != null) {
                                id = R.id.tvNextTime;
                                TextView tvNextTime = rootView.findViewById(R.id.tvNextTime);
                                if (tvNextTime != null) {
                                    id = com.weltetec.moledetect.R.id.tv_title;
                                    TextView tvTitle = rootView.findViewById(com.weltetec.moledetect.R.id.tv_title);
                                    if (tvTitle != null) {
                                        // Reached only with all seven children present. The root
                                        // must be a RelativeLayout, or the cast throws
                                        // ClassCastException.
                                        return new RemoveAdDialogBinding((RelativeLayout) rootView, clDialogContainer, ivCancel, ivIcon, tvConfirm, tvContent, tvNextTime, tvTitle);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            break missingId;
        }
        // Resolves the recorded ID to its package:type/entry name for the message. getResourceName
        // throws Resources.NotFoundException if the ID does not exist in these resources.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
