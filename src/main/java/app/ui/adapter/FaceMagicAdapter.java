/*
 * Shows face magic effects in a RecyclerView, one cell per effect, after setData flattens a list
 * of groups into one list. Each bind loads the cover with Glide and sets the bottom colour strip,
 * pro badge, selection look, download icon and margins from state shared by the whole adapter:
 * selectedMagic, proEnabled and itemMargin. Effects are matched by name, not identity, both in
 * indexOfMagic and when deciding which cell looks selected. A tap reports the effect to the
 * MagicSelectListener only when its name differs from the current selection. The adapter never
 * assigns selectedMagic itself, so the new selection shows only after the caller sets it and
 * rebinds.
 */
package app.ui.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.FaceMagicBean;
import com.weltetec.xt.bean.FaceMagicGroup;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.RoundConstraintLayout;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.billing.VipManager;
import app.config.FaceMagicConfig;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class FaceMagicAdapter extends RecyclerView.Adapter<FaceMagicAdapter.MagicViewHolder> {

    /**
     * Compared by name against each bound effect; null means no cell is drawn as selected and any
     * tap is reported.
     */
    public FaceMagicBean selectedMagic;
    /**
     * Built by setData from all groups in order. It stays null until the first setData, and
     * getItemCount reports 0 until then.
     */
    public List<FaceMagicBean> magics;
    public List<FaceMagicGroup> groups;
    public FaceMagicGroup selectedGroup;
    public MagicSelectListener listener;

    /**
     * Gap in pixels used as the end margin of every cell and as the start margin of every cell
     * except the first.
     */
    public int itemMargin = ScreenUtils.dpToPx(2.5f);

    /**
     * When true, updateDownloadState also checks the delivered SEGMENT and TEXTURE assets before
     * choosing the icon.
     */
    public boolean proEnabled = false;

    /**
     * Returns the index of the first effect whose name equals the given one, or -1 for null input,
     * an empty name or no match. magics must be non-null here, and each non-null entry must have a
     * non-null name.
     */
    public int indexOfMagic(FaceMagicBean magic) {
        if (magic == null) {
            return -1;
        }
        String name = magic.name;
        if (TextUtils.isEmpty(name)) {
            return -1;
        }
        for (int i = 0; i < magics.size(); i++) {
            FaceMagicBean faceMagicBean = magics.get(i);
            if (faceMagicBean != null && faceMagicBean.name.equals(name)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull MagicViewHolder viewHolder, int i) {
        viewHolder.bindData(i);
    }

    @NonNull
    @Override
    public MagicViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_edit_magic, viewGroup, false);
        return new MagicViewHolder(itemView);
    }

    public void setProEnabled(boolean proEnabled) {
        this.proEnabled = proEnabled;
    }

    public void setListener(MagicSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return magics != null ? magics.size() : 0;
    }

    public void setItemMargin(int itemMargin) {
        this.itemMargin = itemMargin;
    }

    /**
     * Null input is ignored and the old data stays. Groups with null magics are skipped and
     * duplicates are kept, so groups holding 2, null and 3 effects give 5 cells.
     */
    public void setData(List<FaceMagicGroup> groups) {
        if (groups == null) {
            return;
        }
        this.groups = groups;
        if (magics == null) {
            magics = new ArrayList<>();
        }
        magics.clear();
        for (FaceMagicGroup group : groups) {
            if (group.magics != null) {
                magics.addAll(group.magics);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * position records the index last bound, so Glide callbacks that finish late can tell whether
     * this holder still shows the same item.
     */
    public class MagicViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView coverView;
        public ImageView proIcon;
        public View maskView;
        public ImageView adjustIcon;
        public View bottomColorView;
        public RoundConstraintLayout rootLayout;
        public ImageView noneIcon;
        public ImageView downloadIcon;
        public ImageView downloadingIcon;
        public ImageView defaultIcon;

        public int position;

        public MagicViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_name);
            coverView = itemView.findViewById(R.id.iv_cover);
            proIcon = itemView.findViewById(R.id.iv_pro);
            maskView = itemView.findViewById(R.id.view_mask);
            adjustIcon = itemView.findViewById(R.id.iv_adjust);
            bottomColorView = itemView.findViewById(R.id.tv_bot_color);
            rootLayout = itemView.findViewById(R.id.rootView);
            noneIcon = itemView.findViewById(R.id.iv_none);
            downloadIcon = itemView.findViewById(R.id.iv_download);
            downloadingIcon = itemView.findViewById(R.id.iv_downloading);
            defaultIcon = itemView.findViewById(R.id.ivDefault);
        }

        private void onItemClick(FaceMagicBean magic, View view) {
            // Tapping the effect that is already selected (same name) reports nothing.
            if (listener != null && (selectedMagic == null || !magic.name.equals(selectedMagic.name))) {
                listener.onMagicSelected(magic);
            }
        }

        /**
         * The first cell gets a fixed 12dp start margin and the others get itemMargin. When the
         * view has no layout params yet, WRAP_CONTENT params are created.
         */
        public void applyMargins(int position) {
            ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            }
            int margin = itemMargin;
            int startMargin = position == 0 ? ScreenUtils.dpToPx(12.f) : margin;
            layoutParams.setMarginStart(startMargin);
            layoutParams.setMarginEnd(margin);
            itemView.setLayoutParams(layoutParams);
        }

        /**
         * The TYPE_NONE cell swaps the cover for the none icon and recolours the bottom strip by
         * selection. This runs after bindData sets the strip from colorStr, so this colour
         * replaces it. Other types show the adjust icon and mask only while selected.
         */
        public void updateSelectionState(FaceMagicBean magic) {
            boolean selected = selectedMagic != null && magic.name.equals(selectedMagic.name);
            if (magic.type == FaceMagicBean.TYPE_NONE) {
                coverView.setVisibility(View.INVISIBLE);
                noneIcon.setVisibility(View.VISIBLE);
                adjustIcon.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
                noneIcon.setImageResource(selected ? R.drawable.cam_tab_btn_none_s : R.drawable.cam_tab_btn_none);
                if (selected) {
                    bottomColorView.setBackgroundColor(Color.parseColor("#CE8E53"));
                } else {
                    bottomColorView.setBackgroundColor(Color.parseColor("#CFC7BF"));
                }
            } else {
                coverView.setVisibility(View.VISIBLE);
                noneIcon.setVisibility(View.INVISIBLE);
                adjustIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
                maskView.setVisibility(selected ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * A spin that has already started is left running, so rebinding a downloading cell does
         * not restart it. A new spin turns once per second about the view centre and repeats 1000
         * times.
         */
        public final void startRotation(View view) {
            Animation animation = view.getAnimation();
            if (animation != null && animation.hasStarted()) {
                return;
            }

            view.clearAnimation();
            Animation rotate = new RotateAnimation(0f, 360f
                    , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000L);
            rotate.setRepeatCount(1000);
            view.startAnimation(rotate);
        }

        /**
         * Starts from the effect's own download state. With proEnabled, a missing SEGMENT asset
         * (for skinToneBean) or TEXTURE asset (for skinBean) overrides it: ING while that asset
         * downloads, FAIL otherwise. For example, a SUCCESS effect with skinBean set and TEXTURE
         * neither downloaded nor downloading becomes FAIL and shows the download icon.
         */
        public final void updateDownloadState(FaceMagicBean magic) {
            DownloadState state = magic.getAssetsDownloadState();
            if (proEnabled) {
                if (magic.skinToneBean != null && !AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
                    if (AssetsDeliveryManager.getInstance().isDownloading(AssetsType.SEGMENT)) {
                        state = DownloadState.ING;
                    } else {
                        state = DownloadState.FAIL;
                    }
                }
                // The TEXTURE check runs second, so its result wins when both assets are missing.
                if (magic.skinBean != null && !AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.TEXTURE)) {
                    if (AssetsDeliveryManager.getInstance().isDownloading(AssetsType.TEXTURE)) {
                        state = DownloadState.ING;
                    } else {
                        state = DownloadState.FAIL;
                    }
                }
            }
            if (state == DownloadState.SUCCESS) {
                downloadingIcon.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.GONE);
                downloadingIcon.clearAnimation();
            } else if (state == DownloadState.ING) {
                startRotation(downloadingIcon);
                downloadingIcon.setVisibility(View.VISIBLE);
                downloadIcon.setVisibility(View.GONE);
            } else {
                downloadingIcon.setVisibility(View.GONE);
                downloadingIcon.clearAnimation();
                downloadIcon.setVisibility(View.VISIBLE);
            }
        }

        /**
         * A null entry returns before any view is touched.
         */
        public void bindData(int i) {
            FaceMagicBean magic = magics.get(i);
            if (magic == null) {
                return;
            }
            this.position = i;
            // The fallback icon is hidden before each load and shown again only if the load fails.
            defaultIcon.setVisibility(View.INVISIBLE);
            Glide.with(itemView.getContext())
                    .load(FaceMagicConfig.getInstance().getCoverPath(magic))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // The holder may have been rebound to another index before the load
                            // ends, so only a callback for the index still shown changes the icon.
                            // Returning false leaves Glide's own handling of the result in place.
                            if (MagicViewHolder.this.position == i) {
                                if (magic.type != FaceMagicBean.TYPE_NONE) {
                                    defaultIcon.setVisibility(View.VISIBLE);
                                }
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (MagicViewHolder.this.position == i) {
                                defaultIcon.setVisibility(View.INVISIBLE);
                            }
                            return false;
                        }
                    }).into(coverView);
            nameView.setText(magic.getDisplayNameByLanguage());
            // Color.parseColor throws IllegalArgumentException on a malformed colour string.
            bottomColorView.setBackgroundColor(Color.parseColor(magic.colorStr));
            // The pro badge shows only for a pro effect while the VIP feature is not open.
            proIcon.setVisibility(magic.proBean() && !VipManager.getInstance().isFeatureOpen() ? View.VISIBLE : View.GONE);
            updateSelectionState(magic);
            updateDownloadState(magic);
            applyMargins(i);
            rootLayout.setR(ScreenUtils.dpToPx(10.f));
            rootLayout.invalidate();
            // The click lambda is recreated on every bind, so it always holds the effect currently
            // shown.
            itemView.setOnClickListener(v -> onItemClick(magic, v));
        }
    }

    public interface MagicSelectListener {
        void onMagicSelected(FaceMagicBean magic);
    }
}
