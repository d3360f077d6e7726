/*
 * Shows one option of a multiple-choice question as a row with a check icon, the option text and,
 * when the option has an image URL, a preview thumbnail with a spinning loading icon. bind stores
 * the Option and the listener and draws their current state. Row clicks then flip the bound
 * Option's isSelected in place and redraw the icon, so the caller's Option object carries the
 * selection. Thumbnail clicks hand the image URL to the listener.
 */
package com.prilaren.jalrodex.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.prilaren.jalrodex.data.model.Option;

import app.research.res.Anims;
import app.research.res.Drawables;
import app.research.res.Ids;
import app.research.res.Layouts;

public class MultiChoiceView extends RelativeLayout {

    public LinearLayout container;
    public ImageView checkIcon;
    public TextView contentText;
    public ImageView previewIcon;
    public ImageView loadingIcon;

    /**
     * Set by bind and changed in place by row clicks; it is null until bind is first called.
     */
    public Option option;
    public MultiChoiceListener listener;

    public MultiChoiceView(Context context) {
        this(context, null);
    }

    public MultiChoiceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiChoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void initViews() {
        View view = LayoutInflater.from(getContext())
                .inflate(Layouts.viewMultiChoice, this);
        container = view.findViewById(Ids.llMultiChoice);
        checkIcon = view.findViewById(Ids.ivMultiChoice);
        contentText = view.findViewById(Ids.tvMultiChoice);
        previewIcon = view.findViewById(Ids.ivMultiPic);
        loadingIcon = view.findViewById(Ids.ivMultiLoading);
        bindClicks();
    }

    public final void bindClicks() {
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 选中/反选
                if (option != null) {
                    option.isSelected = !option.isSelected;
                    setIvMultiChoice(option.isSelected);
                }

                // This runs even when no option is bound, in which case the listener receives
                // null. The flip above happens first, so the listener already sees the new
                // isSelected value.
                if (listener != null) {
                    listener.onOptionClick(option);
                }
            }
        });

        previewIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both a bound option and a listener are needed; otherwise the tap does nothing.
                if (option != null && listener != null) {
                    listener.onPreviewClick(option.imgUrl);
                }
            }
        });
    }

    public void bind(Option o, MultiChoiceListener l) {
        option = o;
        listener = l;
        setVisibility(VISIBLE);
        contentText.setText(o.content);
        setIvMultiChoice(o.isSelected);

        // Null and empty URLs both hide the thumbnail and the spinner, so no image request is
        // made.
        if (o.imgUrl == null || o.imgUrl.equals("")) {
            previewIcon.setVisibility(GONE);
            loadingIcon.setVisibility(GONE);
        } else {
            previewIcon.setVisibility(VISIBLE);
            loadingIcon.setVisibility(VISIBLE);
            // The spinner keeps turning from here until Glide delivers the image to the target
            // below.
            Animation animation = AnimationUtils.loadAnimation(getContext(), Anims.rotateLoading);
            loadingIcon.startAnimation(animation);
            Glide.with(getContext())
                    .load(o.imgUrl)
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // Glide calls this with the loaded image; it fills the thumbnail, then
                            // stops and hides the spinner.
                            previewIcon.setImageDrawable(resource);
                            loadingIcon.clearAnimation();
                            loadingIcon.setVisibility(GONE);
                        }
                    });
        }
    }

    /**
     * Maps the selected flag to the selected or unselected check drawable; bind and row clicks
     * both use it, so the icon always follows option.isSelected.
     */
    public void setIvMultiChoice(boolean isMulChecked){
        if (isMulChecked) {
            checkIcon.setImageResource(Drawables.icMultiSelected);
        } else {
            checkIcon.setImageResource(Drawables.icMultiUnselected);
        }
    }

    public interface MultiChoiceListener {
        void onOptionClick(Option option);

        void onPreviewClick(String imgUrl);
    }

}
