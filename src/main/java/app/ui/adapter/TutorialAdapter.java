/*
 * Lists tutorials as cards holding a title, text and thumbnail, taken from the adapter's own list
 * that setData fills. Every holder is marked non-recyclable when it is bound. A thumbnail loads
 * from the local file only once the tutorial's downloadState is SUCCESS; until then a placeholder
 * is shown. Card size is derived from the screen width.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.tutorial.TutorialBean;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.VideoTextureView;

import app.billing.TutorialManager;
import app.util.ScreenUtils;
import app.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TutorialAdapter extends RecyclerView.Adapter {

    /**
     * Filled by copying in setData, so a caller changing its own list afterwards does not change
     * what is shown.
     */
    public List<TutorialBean> tutorials = new ArrayList<>();

    @Override
    public int getItemCount() {
        return tutorials != null ? tutorials.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder is excluded from recycling. The cast holds because onCreateViewHolder creates
        // only TutorialViewHolder.
        holder.setIsRecyclable(false);
        ((TutorialViewHolder) holder).bind(tutorials.get(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tutorial, parent, false);
        return new TutorialViewHolder(itemView);
    }

    /**
     * Null input is ignored and the current cards stay.
     */
    public void setData(List<TutorialBean> tutorials) {
        if (tutorials == null) {
            return;
        }
        this.tutorials.clear();
        this.tutorials.addAll(tutorials);
        notifyDataSetChanged();
    }

    public static class TutorialViewHolder extends RecyclerView.ViewHolder {

        public TextView contentView;
        public VideoTextureView videoView;
        public ImageView thumbnailView;
        public RelativeLayout loadingContainer;
        public ImageView loadingIcon;
        public TextView titleView;

        public RelativeLayout containerLayout;
        public LinearLayout onlyContainer;
        public ImageView iconView;
        public TextView tipView;
        public ImageView placeholderView;
        public View placeholderBg;

        public TutorialViewHolder(@NonNull View itemView) {
            super(itemView);
            contentView = itemView.findViewById(com.weltetec.moledetect.R.id.tv_content);
            videoView = itemView.findViewById(R.id.iv_show);
            thumbnailView = itemView.findViewById(R.id.iv_thumbnail);
            loadingContainer = itemView.findViewById(R.id.rl_loading);
            loadingIcon = itemView.findViewById(com.weltetec.moledetect.R.id.iv_loading);
            titleView = itemView.findViewById(com.weltetec.moledetect.R.id.tv_title);
            containerLayout = itemView.findViewById(R.id.rl_container);
            onlyContainer = itemView.findViewById(R.id.rl_only);
            iconView = itemView.findViewById(R.id.iv_icon);
            tipView = itemView.findViewById(R.id.tv_tip);
            placeholderView = itemView.findViewById(R.id.iv_placeholder);
            placeholderBg = itemView.findViewById(R.id.view_placeholder_bg);
        }

        public void bind(TutorialBean tutorialBean) {
            // On a 1080px wide screen at density 3, displayW is 1080 - 126 = 954, and displayH is
            // (int) (954 / 1.2790698) = 745.
            int displayW = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(42);
            int displayH = (int) (displayW  / 1.2790698f);
            // The cast assumes containerLayout sits in a ConstraintLayout. The params are changed
            // in place, with no setLayoutParams call after.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) containerLayout.getLayoutParams();
            layoutParams.width = displayW;
            layoutParams.height = displayH;
            titleView.setText(tutorialBean.getTitleByLanguage());
            contentView.setText(tutorialBean.getContentByLanguage());
            if (tutorialBean.downloadState == DownloadState.SUCCESS) {
                setLoadingState(false);
                // The old drawable is cleared before the new load.
                thumbnailView.setImageDrawable(null);
                // override asks Glide to decode the image at the card's size.
                ImageLoader.ofUrl(TutorialManager.getTutorialLocalPath(tutorialBean))
                        .options(new RequestOptions().override(displayW, displayH))
                        .into(thumbnailView);
            } else {
                setLoadingState(true);
            }
            thumbnailView.setVisibility(View.VISIBLE);
        }

        /**
         * Hides the loading view and stops any spin on the progress view.
         */
        public void hideLoadingView(View loadingView, View progressBar) {
            loadingView.setVisibility(View.INVISIBLE);
            progressBar.clearAnimation();
        }

        /**
         * The placeholder and its background are shown together while loading and hidden together
         * after.
         */
        public void setLoadingState(boolean isLoading) {
            placeholderBg.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
            placeholderView.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Any old spin is cleared before a new one starts: one turn per second about the centre,
         * repeated 1000 times.
         */
        public void showLoadingView(View loadingView, View progressBar) {
            loadingView.setVisibility(View.VISIBLE);
            progressBar.clearAnimation();
            Animation rotate = new RotateAnimation(0f, 360f
                    , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000L);
            rotate.setRepeatCount(1000);
            progressBar.startAnimation(rotate);
        }
    }
}
