/*
 * Binds the dialog_pro_pass_remaining layout to thirteen typed references: a RelativeLayout root,
 * two ConstraintLayout areas, three image views and seven text views. inflate builds the view tree
 * from that layout and passes its root to bind. bind resolves every child by ID in a fixed order
 * and throws a NullPointerException naming the first one it cannot find. Callers either inflate
 * here or hand an already inflated root to bind. In both cases the final fields are set once, in
 * the constructor.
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

public final class DraneTraRemainingDialogBinding {
    public final RelativeLayout rootView;

    public final ConstraintLayout clPanel;

    public final ConstraintLayout clRamadanArea;

    public final ImageView ivCancel;

    public final ImageView ivIcon;

    public final ImageView ivRamadanCancel;

    public final TextView tvConfirm;

    public final TextView tvContent;

    public final TextView tvRamadanContent;

    public final TextView tvRamadanCountDown;

    public final TextView tvRamadanGet;

    public final TextView tvRemaining;

    public final TextView tvTitle;

    /**
     * Stores the views exactly as passed, with no null checks. bind calls it only after every one
     * of its lookups has returned a view.
     */
    public DraneTraRemainingDialogBinding(RelativeLayout rootView,
            ConstraintLayout clPanel, ConstraintLayout clRamadanArea,
            ImageView ivCancel, ImageView ivIcon,
            ImageView ivRamadanCancel, TextView tvConfirm,
            TextView tvContent, TextView tvRamadanContent,
            TextView tvRamadanCountDown, TextView tvRamadanGet,
            TextView tvRemaining, TextView tvTitle) {
        this.rootView = rootView;
        this.clPanel = clPanel;
        this.clRamadanArea = clRamadanArea;
        this.ivCancel = ivCancel;
        this.ivIcon = ivIcon;
        this.ivRamadanCancel = ivRamadanCancel;
        this.tvConfirm = tvConfirm;
        this.tvContent = tvContent;
        this.tvRamadanContent = tvRamadanContent;
        this.tvRamadanCountDown = tvRamadanCountDown;
        this.tvRamadanGet = tvRamadanGet;
        this.tvRemaining = tvRemaining;
        this.tvTitle = tvTitle;
    }

    /**
     * Returns the root that bind received, which is the top view of the inflated layout.
     */
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root's own layout parameters from the XML are not applied.
     * The caller must also add the returned root to a container itself.
     */
    public static DraneTraRemainingDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Always inflates with attachToRoot false and adds the root by hand when attachToParent is
     * true. A non-null parent still lets the inflater build the root's layout parameters from it.
     * With attachToParent true, parent must not be null, or addView throws. The root is added
     * before bind runs, so if a child is missing the exception comes after the root is already in
     * parent.
     */
    public static DraneTraRemainingDialogBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_pro_pass_remaining, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Nests twelve lookups, and each one runs only if the one before it found its view. id is
     * reassigned before every lookup, so leaving the label through the break reports the first
     * gap. For example, if cl_panel and clRamadanArea are found but ivCancel is null, nothing
     * after it is looked up and the message ends in id/ivCancel.
     */
    public static DraneTraRemainingDialogBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.cl_panel;
            ConstraintLayout clPanel = rootView.findViewById(R.id.cl_panel);
            if (clPanel != null) {
                id = R.id.clRamadanArea;
                ConstraintLayout clRamadanArea = rootView.findViewById(R.id.clRamadanArea);
                if (clRamadanArea != null) {
                    id = R.id.ivCancel;
                    ImageView ivCancel = rootView.findViewById(R.id.ivCancel);
                    if (ivCancel != null) {
                        id = R.id.iv_icon;
                        ImageView ivIcon = rootView.findViewById(R.id.iv_icon);
                        if (ivIcon != null) {
                            id = R.id.ivRamadanCancel;
                            ImageView ivRamadanCancel = rootView.findViewById(R.id.ivRamadanCancel);
                            if (ivRamadanCancel != null) {
                                id = R.id.tvConfirm;
                                TextView tvConfirm = rootView.findViewById(R.id.tvConfirm);
                                if (tvConfirm != null) {
                                    // tv_content here, and tv_title further down, come from a
                                    // different R class than the other IDs. id records them the
                                    // same way as the rest.
                                    id = com.weltetec.moledetect.R.id.tv_content;
                                    TextView tvContent = rootView.findViewById(com.weltetec.moledetect.R.id.tv_content);
                                    if (tvContent != null) {
                                        id = R.id.tvRamadanContent;
                                        TextView tvRamadanContent = rootView.findViewById(R.id.tvRamadanContent);
                                        if (tvRamadanContent != null) {
                                            id = R.id.tvRamadanCountDown;
                                            TextView tvRamadanCountDown = rootView.findViewById(R.id.tvRamadanCountDown);
                                            if (tvRamadanCountDown != null) {
                                                id = R.id.tvRamadanGet;
                                                TextView tvRamadanGet = rootView.findViewById(R.id.tvRamadanGet);
                                                if (tvRamadanGet != null) {
                                                    id = R.id.tvRemaining;
                                                    TextView tvRemaining = rootView.findViewById(R.id.tvRemaining);
                                                    if (tvRemaining != null) {
                                                        id = com.weltetec.moledetect.R.id.tv_title;
                                                        TextView tvTitle = rootView.findViewById(com.weltetec.moledetect.R.id.tv_title);
                                                        if (tvTitle != null) {
                                                            // Reached only when all twelve children are
                                                            // non-null. The cast throws ClassCastException if
                                                            // the layout's top view is not a RelativeLayout.
                                                            return new DraneTraRemainingDialogBinding((RelativeLayout) rootView, clPanel, clRamadanArea, ivCancel, ivIcon, ivRamadanCancel, tvConfirm, tvContent, tvRamadanContent, tvRamadanCountDown, tvRamadanGet, tvRemaining, tvTitle);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            break missingId;
        }
        // Reached only through the break, with id still holding the failed lookup. If tvRemaining
        // alone is missing, for example, the message ends in id/tvRemaining.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
