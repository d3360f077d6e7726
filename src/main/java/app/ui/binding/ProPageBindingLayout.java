package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.GradientTextView;
import com.weltetec.xt.view.billing.AutoPollRecyclerView;

/**
 * Views of the pro pass page. bind throws when one of them is missing.
 */
public final class ProPageBindingLayout {
    public final ConstraintLayout rootView;
    public final ConstraintLayout clGetPro;
    public final ImageView ivBack;
    public final ImageView ivBanner;
    public final ImageView ivShare;
    public final AutoPollRecyclerView rvBanner;
    public final TextView tvContent;
    public final GradientTextView tvLimited;
    public final TextView tvRamadanCountDown;
    public final TextView tvRemaining;
    public final TextView tvRule1;
    public final GradientTextView tvTitle;

    public ProPageBindingLayout(ConstraintLayout rootView, ConstraintLayout clGetPro, ImageView ivBack, ImageView ivBanner, ImageView ivShare, AutoPollRecyclerView rvBanner, TextView tvContent, GradientTextView tvLimited, TextView tvRamadanCountDown, TextView tvRemaining, TextView tvRule1, GradientTextView tvTitle) {
        this.rootView = rootView;
        this.clGetPro = clGetPro;
        this.ivBack = ivBack;
        this.ivBanner = ivBanner;
        this.ivShare = ivShare;
        this.rvBanner = rvBanner;
        this.tvContent = tvContent;
        this.tvLimited = tvLimited;
        this.tvRamadanCountDown = tvRamadanCountDown;
        this.tvRemaining = tvRemaining;
        this.tvRule1 = tvRule1;
        this.tvTitle = tvTitle;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ProPageBindingLayout bind(View rootView) {
        int id;
        missingId: {
            id = R.id.cl_get_pro;
            ConstraintLayout clGetPro = rootView.findViewById(id);
            if (clGetPro == null) {
                break missingId;
            }
            id = R.id.iv_back;
            ImageView ivBack = rootView.findViewById(id);
            if (ivBack == null) {
                break missingId;
            }
            id = R.id.iv_banner;
            ImageView ivBanner = rootView.findViewById(id);
            if (ivBanner == null) {
                break missingId;
            }
            id = R.id.iv_share;
            ImageView ivShare = rootView.findViewById(id);
            if (ivShare == null) {
                break missingId;
            }
            id = R.id.rv_banner;
            AutoPollRecyclerView rvBanner = rootView.findViewById(id);
            if (rvBanner == null) {
                break missingId;
            }
            id = R.id.tv_content;
            TextView tvContent = rootView.findViewById(id);
            if (tvContent == null) {
                break missingId;
            }
            id = R.id.tv_limited;
            GradientTextView tvLimited = rootView.findViewById(id);
            if (tvLimited == null) {
                break missingId;
            }
            id = R.id.tv_ramadan_count_down;
            TextView tvRamadanCountDown = rootView.findViewById(id);
            if (tvRamadanCountDown == null) {
                break missingId;
            }
            id = R.id.tv_remaining;
            TextView tvRemaining = rootView.findViewById(id);
            if (tvRemaining == null) {
                break missingId;
            }
            id = R.id.tv_rule1;
            TextView tvRule1 = rootView.findViewById(id);
            if (tvRule1 == null) {
                break missingId;
            }
            id = R.id.tv_title;
            GradientTextView tvTitle = rootView.findViewById(id);
            if (tvTitle == null) {
                break missingId;
            }
            return new ProPageBindingLayout((ConstraintLayout) rootView, clGetPro, ivBack, ivBanner, ivShare, rvBanner, tvContent, tvLimited, tvRamadanCountDown, tvRemaining, tvRule1, tvTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
