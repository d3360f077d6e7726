/*
 * Overlay dialog that tells the user a share succeeded. onViewCreated binds the layout, pushes the
 * root below the status bar and calls setupViews. setupViews sizes eight cards into squares, lifts
 * the bottom container above the navigation bar and writes the tip text. setLifeTime and
 * customText are read only inside setupViews, so they must be set before the view is created.
 * Pressing confirm only forwards to the listener.
 */
package com.weltetec.xt.dialog.dranetra;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.cherisher.face.beauty.editor.R;

import app.shared.core.databinding.DraneTraShareSuccessBinding;
import app.dialog.OverlayDialog;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class DraneTraShareSuccessDialog extends OverlayDialog implements View.OnClickListener {
    public DraneTraShareSuccessBinding binding;
    /**
     * Picks the emoji drawable and the message shown in the tip: the lifetime message when true,
     * the one-day message when false.
     */
    public boolean lifeTime;
    /**
     * When non-empty, this text replaces the built tip text, including its trailing icon.
     */
    public String customText;
    public ShareSuccessListener listener;

    public void setListener(ShareSuccessListener listener) {
        this.listener = listener;
    }

    public DraneTraShareSuccessDialog(Activity context) {
        super(context);
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        // getView must already be inflated from getLayoutId, which is why binding happens here and
        // not in the constructor.
        binding = DraneTraShareSuccessBinding.bind(getView());
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) binding.getRoot().getLayoutParams();
        // The cast assumes the root's parent is a FrameLayout. The top margin keeps the content
        // under the status bar from being covered.
        layoutParams.topMargin = ScreenUtils.getStatusBarHeightFallback();
        binding.getRoot().setLayoutParams(layoutParams);
        setupViews();
    }

    public final void setupViews() {
        List<CardView> list = new ArrayList<CardView>() {{
            add(binding.cardRow1Left);
            add(binding.cardRow1Right);
            add(binding.cardRow2Left);
            add(binding.cardRow2Right);
            add(binding.cardRow3Left);
            add(binding.cardRow3Right);
            add(binding.cardRow4Left);
            add(binding.cardRow4Right);
        }};

        // Two square cards share the screen width minus 94dp. Example: on a 1080px screen at
        // density 3, 94dp is 282px, so each card is (1080 − 282) / 2 = 399px. Truncating to int
        // can lose up to one pixel.
        float itemSize = (ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(94f)) / 2f;
        for (View view : list) {
            view.getLayoutParams().width = (int) itemSize;
            view.getLayoutParams().height = (int) itemSize;
            view.setLayoutParams(view.getLayoutParams());
        }

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) binding.bottomContainer.getLayoutParams();
        layoutParams.bottomMargin = ScreenUtils.getNavigationBarHeight(activity);
        binding.bottomContainer.setLayoutParams(layoutParams);

        String str;
        Drawable drawable;
        if (lifeTime) {
            drawable = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.nav_pop_emoji2, null);
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            str = getContext().getString(R.string.text_when_get_life_time_dranetra_vip2);
        } else {
            drawable = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.nav_pop_emoji, null);
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            str = getContext().getString(R.string.text_when_get_one_day_dranetra_vip);
        }

        // The three appended spaces are the placeholder characters that the ImageSpan below
        // replaces with the drawable, so the icon sits right after the message.
        SpannableString spannableString = new SpannableString(str + "   ");
        spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), str.length(), str.length() + 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        binding.tvTip.setText(spannableString);

        binding.btnConfirm.setOnClickListener(this);

        if (!TextUtils.isEmpty(customText)) {
            binding.tvTip.setText(customText);
        }
    }

    public DraneTraShareSuccessDialog setLifeTime(boolean lifeTime) {
        this.lifeTime = lifeTime;
        return this;
    }

    @Override
    public int getLayoutId() {
        return R.layout.popup_pro_pass_share_success;
    }

    /**
     * Does not close the dialog. Without a listener the click does nothing.
     */
    @Override
    public void onClick(View v) {
        if (listener != null){
            listener.onConfirm();
        }
    }


    public interface ShareSuccessListener{
        void onConfirm();
    }

}
