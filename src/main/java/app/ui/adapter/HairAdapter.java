/*
 * Adapter for a hair style picker in which each entry draws differently by type: -1 is a "none"
 * button, 3 a color button, 1 and 4 downloaded thumbnails, and 2 a custom solid color kept in slot
 * 2. A click first makes sure the entry's image is downloaded through PMHairManager, then selects
 * it and reports it to HairListener. A failed download shows a network error toast instead. The
 * selection lives in selectedPosition. updateSelection redraws the old and new rows with a
 * payload, which routes them to updateContent and skips a full rebind. Async results are dropped
 * once the holder is rebound or the activity is finishing or destroyed.
 */
package app.ui.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.PMHairBean;
import com.weltetec.xt.util.download.DownloadState;

import app.config.PMHairManager;
import app.billing.VipManager;
import app.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class HairAdapter extends RecyclerView.Adapter<HairAdapter.HairViewHolder> {

    /**
     * Captured from the parent's context in onCreateViewHolder when not set, which assumes that
     * context is an Activity; download callbacks check it before touching views.
     */
    public Activity activity;
    public List<PMHairBean> hairs;
    /**
     * Starts at 0, so the first entry is highlighted before any click.
     */
    public int selectedPosition = 0;

    public HairListener listener;

    public void setListener(HairListener listener) {
        this.listener = listener;
    }

    /**
     * Type -1 maps to slot 0 and type 2 to the custom slot 2. Any other type is matched by name,
     * and with no match the result falls back to 0. Example: list [none, color, A, B] and a hair
     * named B gives 3.
     */
    public int indexOfHair(PMHairBean hair) {
        if (hair.type == -1) {
            return 0;
        }
        if (hair.type == 2) {
            return 2;
        }
        int index = 0;
        for (PMHairBean hairBean : hairs) {
            if (hair.name.equals(hairBean.name)) {
                return index;

            }
            index += 1;
        }

        return 0;
    }

    /**
     * Out-of-range positions and a missing list are ignored. The callback and the highlight change
     * happen together, and only when a listener is set.
     */
    public void callSelectPosition(int position) {
        if (position >= 0 && hairs != null && position < hairs.size()) {
            if (listener != null) {
                listener.onHairSelected(position, hairs.get(position));
                updateSelection(position);
            }
        }
    }

    /**
     * Needs at least two fixed entries ahead of the custom slot. If slot 2 already holds a type-2
     * entry, the passed hair is not inserted, but slot 2 is still selected.
     */
    public void insertCustomHair(PMHairBean hair) {
        if (hairs == null || hairs.size() < 2) {
            return;
        }

        if (hairs.size() == 2 || hairs.get(2).type != 2) {
            hairs.add(2, hair);
            notifyDataSetChanged();
        }

        updateSelection(2);
    }

    /**
     * Drops the slot-2 entry only when it is custom. Selection moves back to entry 0 either way.
     */
    public void removeCustomHair() {
        if (hairs == null || hairs.size() < 2) {
            return;
        }

        if (hairs.size() > 2 && hairs.get(2).type == 2) {
            hairs.remove(2);
            notifyDataSetChanged();
        }

        updateSelection(0);
    }

    /**
     * The true payload makes the three-argument onBindViewHolder call updateContent. Download
     * state and click listeners are left as they are.
     */
    public void updateSelection(int position) {
        int oldPosition = this.selectedPosition;
        if (oldPosition != -1) {
            notifyItemChanged(oldPosition, true);
        }

        this.selectedPosition = position;
        notifyItemChanged(selectedPosition, true);
    }

    /**
     * Null is ignored; otherwise the list is copied, and insertCustomHair and removeCustomHair
     * edit only this copy.
     */
    public void setData(List<PMHairBean> data) {
        if (data == null) {
            return;
        }

        hairs = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull HairViewHolder holder, int position) {
        holder.bindData(position);
    }

    @Override
    public void onBindViewHolder(@NonNull HairViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full bind. Any payload, such as the one from
        // updateSelection, refreshes only the visual content.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            holder.updateContent(position);
        }
    }

    @Override
    public int getItemCount() {
        return hairs == null ? 0 : hairs.size();
    }

    @NonNull
    @Override
    public HairViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (activity == null) {
            activity = (Activity) parent.getContext();
        }

        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.xt_rv_item_hair, parent, false);
        return new HairViewHolder(inflate);
    }

    public class HairViewHolder extends RecyclerView.ViewHolder {

        public FrameLayout noneArea;
        public ImageView icon;
        public CardView cardView;
        public ImageView coverImage;
        public ImageView selectedIcon;
        public FrameLayout selectedArea;
        public ImageView downloadIcon;
        public ImageView downloadingIcon;
        public ImageView proIcon;
        public ImageView defaultIcon;
        public int boundPosition;


        public HairViewHolder(@NonNull final View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            noneArea = itemView.findViewById(R.id.flNone);
            icon = itemView.findViewById(R.id.ivIcon);
            coverImage = itemView.findViewById(R.id.ivHairCover);
            selectedIcon = itemView.findViewById(R.id.ivSelected);
            selectedArea = itemView.findViewById(R.id.flSelectedArea);
            downloadIcon = itemView.findViewById(R.id.ivDownload);
            downloadingIcon = itemView.findViewById(R.id.ivDownloading);
            proIcon = itemView.findViewById(R.id.iv_pro);
            defaultIcon = itemView.findViewById(R.id.ivDefault);
        }

        /**
         * The click lambda captures this entry and position. The attach listener is removed before
         * it is added so that repeated binds of the same holder do not stack copies.
         */
        public void bindData(int position) {
            PMHairBean hair = hairs.get(position);
            if (hair == null) {
                return;
            }

            this.boundPosition = position;

            updateDownloadState(hair);
            updateContent(position);

            itemView.setOnClickListener((v) -> onItemClick(hair, position, v));

            itemView.removeOnAttachStateChangeListener(attachListener);
            itemView.addOnAttachStateChangeListener(attachListener);
        }

        /**
         * Stops the download spinner when the row leaves the window; updateDownloadState restarts
         * it on the next full bind while the state is still ING.
         */
        public View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                downloadingIcon.clearAnimation();
            }
        };

        /**
         * Every visibility is reset before the type branch because holders are recycled across
         * types. A type outside -1, 3, 1, 4 and 2 leaves both the card and the none area hidden.
         */
        public void updateContent(int position) {
            PMHairBean hair = hairs.get(position);
            if (hair == null) {
                return;
            }

            updateSelectionState(position);

            defaultIcon.setVisibility(View.INVISIBLE);

            cardView.setVisibility(View.INVISIBLE);
            noneArea.setVisibility(View.INVISIBLE);

            if (hair.type == -1) {
                noneArea.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.hair_tab_btn_none);
                // updateSelectionState has just shown the check mark. The none entry hides it
                // again and swaps to its selected drawable instead.
                if (selectedPosition == position) {
                    selectedIcon.setVisibility(View.INVISIBLE);
                    icon.setImageResource(R.drawable.cam_tab_btn_none_s);
                }
                proIcon.setVisibility(View.INVISIBLE);
            } else if (hair.type == 3) {
                noneArea.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.hair_tab_btn_color);
                proIcon.setVisibility(View.INVISIBLE);
            } else if (hair.type == 1 || hair.type == 4) {
                cardView.setVisibility(View.VISIBLE);

                // The Glide callbacks compare boundPosition with the captured position so that a
                // late result does not toggle the fallback icon on a row rebound to another entry.
                String url = PMHairManager.getInstance().getThumbnailUrl(hair);
                Glide.with(itemView.getContext())
                        .load(url)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                if (boundPosition == position) {
                                    defaultIcon.setVisibility(View.VISIBLE);
                                }

                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                if (boundPosition == position) {
                                    defaultIcon.setVisibility(View.INVISIBLE);
                                }

                                return false;
                            }
                        })
                        .into(coverImage);

                // The pro badge shows only for a pro entry while the VIP feature is not open.
                proIcon.setVisibility(hair.proBean() && !VipManager.getInstance().isFeatureOpen() ? View.VISIBLE : View.INVISIBLE);
            } else if (hair.type == 2) {
                cardView.setVisibility(View.VISIBLE);
                // The image is cleared so that the background color alone shows the custom color.
                coverImage.setImageDrawable(null);
                coverImage.setBackgroundColor(hair.color);
                proIcon.setVisibility(hair.proBean() && !VipManager.getInstance().isFeatureOpen() ? View.VISIBLE : View.INVISIBLE);
            }
        }

        public final void updateSelectionState(int position) {
            boolean selected = (position == selectedPosition);
            selectedArea.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            selectedIcon.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * FAIL shows the retry icon and ING shows a spinning indicator. Any other state leaves
         * both hidden with no animation.
         */
        public final void updateDownloadState(PMHairBean hair) {
            downloadIcon.setVisibility(View.INVISIBLE);
            downloadingIcon.setVisibility(View.INVISIBLE);
            downloadingIcon.clearAnimation();

            if (hair.downloadState == DownloadState.FAIL) {
                downloadIcon.setVisibility(View.VISIBLE);
            } else if (hair.downloadState == DownloadState.ING) {
                downloadingIcon.setVisibility(View.VISIBLE);
                startSpinAnimation(downloadingIcon);
            }
        }

        /**
         * The entry is selected only after its image is available. A failed download shows the
         * network error toast instead.
         */
        private void onItemClick(PMHairBean hair, int position, View v) {
            downloadThen(hair, () -> {
                onItemSelected(position, hair);
            }, () -> {
                showNetError();
            });
        }

        private void showNetError() {
            ToastUtils.showTextNow(itemView.getContext().getString(R.string.net_error));
        }

        private void onItemSelected(int position, PMHairBean hair) {
            dispatchHairClick(position, hair);
        }

        /**
         * Drops the click if the holder now shows another position, which can happen while a
         * download was running. Tapping the selected entry again reports onSelectedHairClicked,
         * except for the none and color entries. A color entry never takes the highlight, but it
         * is still reported through onHairSelected.
         */
        public final void dispatchHairClick(int position, PMHairBean hair) {
            if (boundPosition != position) {
                return;
            }

            if (selectedPosition == position) {
                if (hair.type != -1 && hair.type != 3) {
                    if (listener != null) {
                        listener.onSelectedHairClicked(position, hair);
                    }
                }
                return;
            }

            if (hair.type != 3) {
                //select first
                updateSelection(position);
            }

            if (listener != null) {
                listener.onHairSelected(position, hair);
            }
        }

        /**
         * Turns once around the view center every 1000 ms, then repeats 1000 more times, about
         * 16.7 minutes in all.
         */
        public final void startSpinAnimation(View view) {
            view.clearAnimation();
            RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(1000);
            view.startAnimation(rotateAnimation);
        }

        /**
         * An already downloaded entry runs ifSuccess at once, on the caller's thread. Otherwise
         * the state is set to ING and the spinner is shown before the download starts. Each
         * callback redraws from whatever downloadState the hair holds at that moment. Nothing
         * runs, not even the runnables, once the activity is unavailable.
         */
        public final void downloadThen(PMHairBean hair, Runnable ifSuccess, Runnable ifFail) {
            if (hair.downloadState == DownloadState.SUCCESS) {
                ifSuccess.run();
            } else {
                //download
                hair.downloadState = DownloadState.ING;
                updateDownloadState(hair);

                PMHairManager.getInstance().downloadHairImage(hair, new PMHairManager.Callback2() {
                    @Override
                    public void onSuccess() {
                        if (isActivityUnavailable()) {
                            return;
                        }

                        updateDownloadState(hair);

                        ifSuccess.run();
                    }

                    @Override
                    public void onFail() {
                        if (isActivityUnavailable()) {
                            return;
                        }

                        updateDownloadState(hair);

                        ifFail.run();
                    }
                });
            }
        }

        public boolean isActivityUnavailable() {
            return activity == null || activity.isFinishing() || activity.isDestroyed();
        }
    }

    /**
     * onHairSelected reports a newly chosen entry, and onSelectedHairClicked reports a tap on the
     * entry that is already selected.
     */
    public interface HairListener {
        void onSelectedHairClicked(int position, PMHairBean pmHairBean);

        void onHairSelected(int position, PMHairBean pmHairBean);
    }
}
