/*
 * Binds the dialog_pro_pass_share layout to thirteen typed references: a RelativeLayout root, two
 * ConstraintLayout areas, three image views and seven text views. The inflate overloads build the
 * tree from that layout and forward its root to bind. bind looks up each child by ID in one fixed
 * sequence and stops at the first miss, throwing a NullPointerException that carries that view's
 * resource name. The constructor only copies its arguments into final fields, so bind is where
 * presence is checked.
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

public final class DraneTraShareDialogBinding {
    public final RelativeLayout rootView;

    public final ConstraintLayout clDialogContainer;

    public final ConstraintLayout clRamadanArea;

    public final ImageView ivCancel;

    public final ImageView ivIcon;

    public final ImageView ivRamadanCancel;

    public final TextView tvChoose;

    public final TextView tvConfirm;

    public final TextView tvContent;

    public final TextView tvRamadanContent;

    public final TextView tvRamadanGet;

    public final TextView tvRamadanNext;

    public final TextView tvTitle;

    /**
     * Takes the views in the same order as the fields and assigns them without validation. A
     * direct caller is responsible for passing non-null views.
     */
    public DraneTraShareDialogBinding(RelativeLayout rootView,
            ConstraintLayout clDialogContainer, ConstraintLayout clRamadanArea,
            ImageView ivCancel, ImageView ivIcon,
            ImageView ivRamadanCancel, TextView tvChoose,
            TextView tvConfirm, TextView tvContent,
            TextView tvRamadanContent, TextView tvRamadanGet,
            TextView tvRamadanNext, TextView tvTitle) {
        this.rootView = rootView;
        this.clDialogContainer = clDialogContainer;
        this.clRamadanArea = clRamadanArea;
        this.ivCancel = ivCancel;
        this.ivIcon = ivIcon;
        this.ivRamadanCancel = ivRamadanCancel;
        this.tvChoose = tvChoose;
        this.tvConfirm = tvConfirm;
        this.tvContent = tvContent;
        this.tvRamadanContent = tvRamadanContent;
        this.tvRamadanGet = tvRamadanGet;
        this.tvRamadanNext = tvRamadanNext;
        this.tvTitle = tvTitle;
    }

    /**
     * Gives back the RelativeLayout stored at bind time, which is what a dialog would take as its
     * content view.
     */
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Shorthand for inflating without a parent. The resulting root is detached and carries no
     * parent-derived layout parameters.
     */
    public static DraneTraShareDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passes false to the inflater in every case and then calls parent.addView itself only when
     * attachToParent is set. A parent given with attachToParent false still shapes the root's
     * layout parameters. attachToParent true together with a null parent fails at addView with a
     * NullPointerException. bind runs after the add, so a missing child throws with the root
     * already attached.
     */
    public static DraneTraShareDialogBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_pro_pass_share, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks twelve children, each lookup nested inside the success of the previous one, so the
     * first null ends the search. Before each findViewById, id is set to the ID about to be
     * searched. For example, if tvChoose returns null, id equals R.id.tvChoose when the break
     * runs, and tvConfirm and the rest are never looked up.
     */
    public static DraneTraShareDialogBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.cl_dialog_container;
            ConstraintLayout clDialogContainer = rootView.findViewById(R.id.cl_dialog_container);
            if (clDialogContainer != null) {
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
                                id = R.id.tvChoose;
                                TextView tvChoose = rootView.findViewById(R.id.tvChoose);
                                if (tvChoose != null) {
                                    id = R.id.tvConfirm;
                                    TextView tvConfirm = rootView.findViewById(R.id.tvConfirm);
                                    if (tvConfirm != null) {
                                        // tv_content and, later, tv_title are resolved through a
                                        // different R class than the other IDs in this chain. The
                                        // missing-view message for them is built the same way.
                                        id = com.weltetec.moledetect.R.id.tv_content;
                                        TextView tvContent = rootView.findViewById(com.weltetec.moledetect.R.id.tv_content);
                                        if (tvContent != null) {
                                            id = R.id.tvRamadanContent;
                                            TextView tvRamadanContent = rootView.findViewById(R.id.tvRamadanContent);
                                            if (tvRamadanContent != null) {
                                                id = R.id.tvRamadanGet;
                                                TextView tvRamadanGet = rootView.findViewById(R.id.tvRamadanGet);
                                                if (tvRamadanGet != null) {
                                                    id = R.id.tvRamadanNext;
                                                    TextView tvRamadanNext = rootView.findViewById(R.id.tvRamadanNext);
                                                    if (tvRamadanNext != null) {
                                                        id = com.weltetec.moledetect.R.id.tv_title;
                                                        TextView tvTitle = rootView.findViewById(com.weltetec.moledetect.R.id.tv_title);
                                                        if (tvTitle != null) {
                                                            // Runs only when every child was found. The root
                                                            // must really be a RelativeLayout, or this cast
                                                            // throws ClassCastException.
                                                            return new DraneTraShareDialogBinding((RelativeLayout) rootView, clDialogContainer, clRamadanArea, ivCancel, ivIcon, ivRamadanCancel, tvChoose, tvConfirm, tvContent, tvRamadanContent, tvRamadanGet, tvRamadanNext, tvTitle);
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
        // Builds the message from the ID left by the last attempted lookup. If tvRamadanNext is
        // the first absent view, the text ends in id/tvRamadanNext. An ID unknown to the resources
        // makes getResourceName throw Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
