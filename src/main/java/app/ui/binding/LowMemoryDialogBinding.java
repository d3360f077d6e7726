/*
 * Inflates the low-memory warning dialog layout, or binds an already inflated view, and exposes
 * its panel, title row and text views as typed fields. Both inflate overloads end in bind, which
 * resolves each required child by id and throws at the first one that is absent. Some ids come
 * from the app's R class and others from a library's R class, so the layout must carry whichever
 * ids those constants resolve to. getRoot returns the root FrameLayout for use as the dialog's
 * content view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;

public final class LowMemoryDialogBinding {
    @NonNull
    public final FrameLayout rootView;

    @NonNull
    public final ConstraintLayout clPanel;

    @NonNull
    public final LinearLayout llTopTitle;

    @NonNull
    public final TextView tvCancel;

    @NonNull
    public final TextView tvContent;

    @NonNull
    public final TextView tvContent2;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final TextView tvYes;

    public LowMemoryDialogBinding(@NonNull FrameLayout rootView,
            @NonNull ConstraintLayout clPanel, @NonNull LinearLayout llTopTitle,
            @NonNull TextView tvCancel, @NonNull TextView tvContent, @NonNull TextView tvContent2,
            @NonNull TextView tvTitle, @NonNull TextView tvYes) {
        this.rootView = rootView;
        this.clPanel = clPanel;
        this.llTopTitle = llTopTitle;
        this.tvCancel = tvCancel;
        this.tvContent = tvContent;
        this.tvContent2 = tvContent2;
        this.tvTitle = tvTitle;
        this.tvYes = tvYes;
    }

    /**
     * Returns the same FrameLayout that bind cast from the inflated root.
     */
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attachment. Because no parent is given, the root's XML
     * layout_ attributes are not turned into layout params.
     */
    @NonNull
    public static LowMemoryDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passes parent to the inflater only so the root's layout params can be built from it, and
     * always inflates with attachment off. The root is then added with addView when asked, so the
     * method binds the layout's own root rather than the parent. When attachToParent is true,
     * parent must not be null, because parent.addView would throw NullPointerException.
     */
    @NonNull
    public static LowMemoryDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_low_memory_warning, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Resolves the children in the fixed order below and breaks at the first null. The id variable
     * then holds that child's id for the message.
     */
    @NonNull
    public static LowMemoryDialogBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.cl_panel;
            ConstraintLayout clPanel = rootView.findViewById(id);
            if (clPanel == null) {
                break missingId;
            }

            id = R.id.ll_top_title;
            LinearLayout llTopTitle = rootView.findViewById(id);
            if (llTopTitle == null) {
                break missingId;
            }

            // These ids come from com.weltetec.moledetect.R rather than the app's R class. The layout's
            // views must carry the ids those constants resolve to.
            id = com.weltetec.moledetect.R.id.tv_cancel;
            TextView tvCancel = rootView.findViewById(id);
            if (tvCancel == null) {
                break missingId;
            }

            id = com.weltetec.moledetect.R.id.tv_content;
            TextView tvContent = rootView.findViewById(id);
            if (tvContent == null) {
                break missingId;
            }

            // Unlike its neighbours, this id comes from the app's R class.
            id = R.id.tv_content_2;
            TextView tvContent2 = rootView.findViewById(id);
            if (tvContent2 == null) {
                break missingId;
            }

            id = com.weltetec.moledetect.R.id.tv_title;
            TextView tvTitle = rootView.findViewById(id);
            if (tvTitle == null) {
                break missingId;
            }

            id = com.weltetec.moledetect.R.id.tv_yes;
            TextView tvYes = rootView.findViewById(id);
            if (tvYes == null) {
                break missingId;
            }

            // The root is cast only after every lookup succeeds, so a root that is not a
            // FrameLayout fails with ClassCastException instead of the missing-view exception.
            return new LowMemoryDialogBinding((FrameLayout) rootView, clPanel, llTopTitle, tvCancel,
                    tvContent, tvContent2, tvTitle, tvYes);
        }
        // Reached only through a break, and names the first view that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
