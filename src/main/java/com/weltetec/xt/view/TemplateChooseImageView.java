/*
 * A full-screen overlay that lets the user pick exactly maxSelectCount images out of two, three or
 * four template media elements. setup inflates a layout matching the element count, loads each
 * element's image with Glide and dims every card. Image clicks toggle selection, recolor the card
 * and update the tip text and the continue button's selected state. show adds the overlay to a
 * container, which setup also uses as the blur source. Cancel and a valid continue both remove the
 * overlay and notify the listener, and continue also passes the selected elements.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.template.MediaElement;

import eightbitlab.com.blurview.RenderScriptBlur;

import eightbitlab.com.blurview.BlurView;

import java.util.ArrayList;
import java.util.List;

public class TemplateChooseImageView extends FrameLayout {
    /**
     * cardViews and imageViews are filled in parallel by setup, so index i in each, and in
     * mediaElements, refers to the same item.
     */
    public final List<CardView> cardViews = new ArrayList<>();
    public final List<ImageView> imageViews = new ArrayList<>();
    public List<MediaElement> mediaElements;
    /**
     * Kept in click order; its size never exceeds maxSelectCount because additions stop once that
     * count is reached.
     */
    public final List<MediaElement> selectedElements = new ArrayList<>();
    public int maxSelectCount;
    public ViewGroup container;
    public TextView continueButton;
    public TextView tipView;
    public TemplateChooseListener listener;

    public TemplateChooseImageView(Context context) {
        super(context);
    }

    public TemplateChooseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TemplateChooseImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setup(List<MediaElement> mediaElements, int maxSelectCount, TemplateChooseListener listener) {
        this.mediaElements = mediaElements;
        this.listener = listener;
        this.maxSelectCount = maxSelectCount;

        // Only counts of 2, 3 and 4 have a layout; each names its cards cv_image_N and its images
        // iv_image_N.
        if (mediaElements.size() == 2) {
            LayoutInflater.from(getContext()).inflate(R.layout.view_template_choose_image_two, this);
            cardViews.add(this.<CardView>findViewById(R.id.cv_image_1));
            cardViews.add(this.<CardView>findViewById(R.id.cv_image_2));
            imageViews.add(this.<ImageView>findViewById(R.id.iv_image_1));
            imageViews.add(this.<ImageView>findViewById(R.id.iv_image_2));
        } else if (mediaElements.size() == 3) {
            LayoutInflater.from(getContext()).inflate(R.layout.view_template_choose_image_three, this);
            cardViews.add(this.<CardView>findViewById(R.id.cv_image_1));
            cardViews.add(this.<CardView>findViewById(R.id.cv_image_2));
            cardViews.add(this.<CardView>findViewById(R.id.cv_image_3));
            imageViews.add(this.<ImageView>findViewById(R.id.iv_image_1));
            imageViews.add(this.<ImageView>findViewById(R.id.iv_image_2));
            imageViews.add(this.<ImageView>findViewById(R.id.iv_image_3));
        } else if (mediaElements.size() == 4) {
            LayoutInflater.from(getContext()).inflate(R.layout.view_template_choose_image_four, this);
            cardViews.add(this.<CardView>findViewById(R.id.cv_image_1));
            cardViews.add(this.<CardView>findViewById(R.id.cv_image_2));
            cardViews.add(this.<CardView>findViewById(R.id.cv_image_3));
            cardViews.add(this.<CardView>findViewById(R.id.cv_image_4));
            imageViews.add(this.<ImageView>findViewById(R.id.iv_image_1));
            imageViews.add(this.<ImageView>findViewById(R.id.iv_image_2));
            imageViews.add(this.<ImageView>findViewById(R.id.iv_image_3));
            imageViews.add(this.<ImageView>findViewById(R.id.iv_image_4));
        }

        for(int i=0;i<imageViews.size();i++){
            // Unselected cards start at 60% opacity; a click raises the selected one to full.
            cardViews.get(i).setAlpha(0.6f);
            ImageView imageView = imageViews.get(i);
            imageView.setOnClickListener(imageClickListener);
            String url = mediaElements.get(i).useImage;
            Glide.with(this)
                    .load(url)
                    .into(imageView);
        }

        this.tipView = findViewById(R.id.tv_multi_select_tip);
        continueButton = findViewById(R.id.tv_btn_continue);
        continueButton.setSelected(false);
        // The tip shows how many images remain, e.g. maxSelectCount 2 with none chosen formats 2.
        tipView.setText(getContext().getString(R.string.text_select_image_apply_template, maxSelectCount - selectedElements.size()));

        continueButton.setOnClickListener(this::onContinueClick);
        findViewById(R.id.iv_btn_cancel).setOnClickListener(this::onCancelClick);

        // The first child of the inflated layout is cast to a BlurView, which blurs container;
        // container is set by show, so show has to run before setup for it to have a source.
        BlurView blurView = (BlurView) getChildAt(0);
        blurView.setupWith(container, new RenderScriptBlur(getContext()))
                .setOverlayColor(Color.parseColor("#77000000"))
                .setBlurRadius(4f);
    }

    public final OnClickListener imageClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView imageView = (ImageView) v;
            // indexOf finds the clicked view by identity, giving the matching card and media
            // element.
            int index = imageViews.indexOf(imageView);
            MediaElement mediaElement = mediaElements.get(index);
            if (selectedElements.contains(mediaElement)) {
                selectedElements.remove(mediaElement);
                cardViews.get(index).setCardBackgroundColor(Color.parseColor("#ffffff"));
                cardViews.get(index).setAlpha(0.6f);
            } else {
                // Adding is ignored once the limit is reached, so the user must deselect first;
                // the tip and button are not updated in that case.
                if (selectedElements.size() == maxSelectCount) {
                    return;
                }

                selectedElements.add(mediaElement);
                cardViews.get(index).setCardBackgroundColor(Color.parseColor("#ff9641"));
                cardViews.get(index).setAlpha(1f);
            }

            // The button is selected only when the count is met, and onContinueClick ignores
            // clicks unless it is selected.
            continueButton.setSelected(selectedElements.size() == maxSelectCount);

            if (maxSelectCount == selectedElements.size()) {
                tipView.setText(getContext().getString(R.string.text_selected_image_apply_template));
            } else {
                tipView.setText(getContext().getString(R.string.text_select_image_apply_template, maxSelectCount - selectedElements.size()));
            }
        }
    };

    public final void onCancelClick(View v) {
        dismiss();
    }

    public final void onContinueClick(View v) {
        if (!v.isSelected()) {
            return;
        }

        // dismiss runs first, so the listener gets onDismissed before onSelected.
        dismiss();

        if (listener != null) {
            // The live selectedElements list is passed, not a copy.
            listener.onSelected(selectedElements);
        }
    }

    public void dismiss() {
        // A second call finds no parent and skips removal, but onDismissed still fires again.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }

        if (listener != null) {
            listener.onDismissed();
        }
    }

    public void show(ViewGroup container) {
        this.container = container;
        // Fills the container in both directions.
        container.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public interface TemplateChooseListener {
        void onSelected(List<MediaElement> selected);

        void onDismissed();
    }
}
