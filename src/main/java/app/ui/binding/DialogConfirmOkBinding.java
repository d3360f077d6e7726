/*
 * Holds direct references to the views of an inflated confirm dialog whose root is a FrameLayout.
 * The inflate overloads build the view tree and pass it to bind, which resolves each child by ID
 * in a fixed order and either constructs the binding or throws on the first absent view; getRoot
 * hands back the root the constructor received.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;

public final class DialogConfirmOkBinding {
    public final FrameLayout rootView;
    public final ConstraintLayout clPanel;
    public final ImageView ivBtnClose;
    public final TextView tvContent;
    public final TextView tvTitle;
    public final TextView tvYes;

    /**
     * Arguments are positional, so swapping two TextView arguments still compiles but leaves
     * tvTitle pointing at the content text.
     */
    public DialogConfirmOkBinding(FrameLayout frameLayout, ConstraintLayout constraintLayout, ImageView imageView, TextView textView, TextView textView2, TextView textView3) {
        this.rootView = frameLayout;
        this.clPanel = constraintLayout;
        this.ivBtnClose = imageView;
        this.tvContent = textView;
        this.tvTitle = textView2;
        this.tvYes = textView3;
    }

    public static DialogConfirmOkBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * Inflation always passes attachToRoot false, so viewGroup only shapes the layout parameters;
     * the explicit addView then attaches the view when asked, which needs a non-null viewGroup.
     */
    public static DialogConfirmOkBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R.layout.dialog_xt_confirm_ok, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static DialogConfirmOkBinding bind(View view) {
        int i;
        ConstraintLayout constraintLayout = (ConstraintLayout) view.findViewById(R.id.cl_panel);
        if (constraintLayout != null) {
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_btn_close);
            if (imageView != null) {
                // These three IDs come from the resource class named in full, so each constant
                // must match the ID the inflated view carries or findViewById returns null.
                TextView textView = (TextView) view.findViewById(com.weltetec.moledetect.R.id.tv_content);
                if (textView != null) {
                    TextView textView2 = (TextView) view.findViewById(com.weltetec.moledetect.R.id.tv_title);
                    if (textView2 != null) {
                        TextView textView3 = (TextView) view.findViewById(com.weltetec.moledetect.R.id.tv_yes);
                        if (textView3 != null) {
                            return new DialogConfirmOkBinding((FrameLayout) view, constraintLayout, imageView, textView, textView2, textView3);
                        }
                        i = com.weltetec.moledetect.R.id.tv_yes;
                    } else {
                        i = com.weltetec.moledetect.R.id.tv_title;
                    }
                } else {
                    i = com.weltetec.moledetect.R.id.tv_content;
                }
            } else {
                i = R.id.iv_btn_close;
            }
        } else {
            i = R.id.cl_panel;
        }
        // i holds the first ID that failed, and getResourceName turns it into a package:id/entry
        // string, so a missing title gives a message ending in id/tv_title.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    public FrameLayout getRoot() {
        return this.rootView;
    }
}
