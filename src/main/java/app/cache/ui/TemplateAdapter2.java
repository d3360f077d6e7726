/*
 * Lists template beans as cover tiles that show a pro badge and the template's download state, and
 * forwards tile clicks to TemplateClickListener. A full bind loads the cover, refreshes the bean's
 * download state through TemplateManager and redraws it. A notify with any payload skips the cover
 * and only redraws the download views from the bean's current state. Holders keep a reference to
 * the adapter, so a click reads whichever listener is set at click time.
 */
package app.cache.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.TemplateBean;
import com.weltetec.xt.util.download.DownloadState;

import app.ui.binding.DownloadItemBinding;
import app.billing.VipManager;
import app.config.TemplateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TemplateAdapter2 extends RecyclerView.Adapter<TemplateAdapter2.TemplateViewHolder> {

    public final List<TemplateBean> templates = new ArrayList<>();
    public TemplateClickListener listener;
    public Activity activity;

    public TemplateAdapter2(Activity activity) {
        this.activity = activity;
    }

    @Override
    public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_resource, parent, false);
        return new TemplateViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(TemplateViewHolder holder, int position) {
        holder.bind(templates.get(position));
    }

    @Override
    public void onBindViewHolder(TemplateViewHolder holder, int position, List<Object> payloads) {
        // Empty payloads mean a full rebind; any non-empty payload, whatever its content, only
        // refreshes the download indicator, so the cover is not reloaded.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            holder.updateDownloadState(templates.get(position));
        }
    }

    public static class TemplateViewHolder extends RecyclerView.ViewHolder {

        public DownloadItemBinding binding;
        public TemplateAdapter2 adapter;

        public TemplateViewHolder(View itemView, TemplateAdapter2 adapter) {
            super(itemView);
            binding = DownloadItemBinding.bind(itemView);
            this.adapter = adapter;
        }

        public void updateDownloadState(TemplateBean bean) {
            // There are three visual states: SUCCESS hides both views, ING shows the spinning
            // loader, and any other state shows the download view.
            if (bean.downloadState == DownloadState.SUCCESS) {
                binding.loadingView.setVisibility(View.GONE);
                binding.downloadView.setVisibility(View.GONE);
                // The animation is cleared as the loader is hidden, which stops the spin started
                // in the ING state.
                binding.loadingView.clearAnimation();
            } else if (bean.downloadState == DownloadState.ING) {
                startRotateAnimation(binding.loadingView);
                binding.loadingView.setVisibility(View.VISIBLE);
                binding.downloadView.setVisibility(View.GONE);
            } else {
                binding.loadingView.setVisibility(View.GONE);
                binding.loadingView.clearAnimation();
                binding.downloadView.setVisibility(View.VISIBLE);
            }
        }

        public void bind(TemplateBean bean) {
            File file = TemplateManager.getCoverFile(bean);
            // The cached cover file is used when present, else its URL; the placeholder shows
            // until Glide delivers the image.
            Object cover = file.exists() ? file : TemplateManager.getCoverUrl(bean);
            Glide.with(itemView.getContext()).load(cover)
                    .placeholder(R.drawable.xt_shape_template_default_thumb)
                    .into(binding.coverImage);

            // The pro badge appears only for pro templates while the VIP feature is not open.
            binding.proView.setVisibility(bean.proBean() && !VipManager.getInstance().isFeatureOpen() ? View.VISIBLE : View.GONE);

            // 刷新下载状态
            TemplateManager.refreshDownloadState(bean);
            updateDownloadState(bean);

            // 设置点击事件
            itemView.setOnClickListener(v -> onItemClick(bean, v));
        }

        /**
         * Called from the click lambda set in bind, which captures that bind's bean. It does
         * nothing when the holder has no adapter or the adapter has no listener.
         */
        private void onItemClick(TemplateBean bean, View view) {
            if (adapter != null && adapter.listener != null) {
                adapter.listener.onTemplateClick(bean);
            }
        }

        public final void startRotateAnimation(View view) {
            // 清除现有动画
            view.clearAnimation();

            // 创建新的旋转动画
            RotateAnimation rotate = new RotateAnimation(
                    0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );
            // Each turn around the view's centre takes 1000 ms, and 1000 repeats give 1001 turns,
            // about 1001 seconds, unless updateDownloadState clears it earlier.
            rotate.setDuration(1000);
            rotate.setRepeatCount(1000);
            view.startAnimation(rotate);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setTemplates(List<TemplateBean> templates) {
        this.templates.clear();
        if (templates != null) {
            this.templates.addAll(templates);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    public void setListener(TemplateClickListener listener) {
        this.listener = listener;
    }

    public interface TemplateClickListener {
        void onTemplateClick(TemplateBean template);
    }

}
