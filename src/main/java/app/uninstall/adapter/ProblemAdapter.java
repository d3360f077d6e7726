/*
 * Lists problem cards, each with an icon loaded by Glide, a localized title and content, and an
 * action button that hands its ProblemBean to a ProblemListener. The content of the item named
 * "problem1" is used as a format string and filled with the combined cache and resource size from
 * UninstallState, so it shows the values current at bind time. The last row gets a larger bottom
 * margin than the others.
 */
package app.uninstall.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.uninstall.LayoutIds;
import app.uninstall.UninstallState;
import app.uninstall.ViewIds;
import uninstall.util.DensityUtil;
import uninstall.util.ThrottleUtil;

import com.bumptech.glide.Glide;
import com.prilaren.uninstall.bean.ProblemBean;

import java.util.ArrayList;
import java.util.List;

public class ProblemAdapter extends RecyclerView.Adapter<ProblemAdapter.ProblemViewHolder> {

    /**
     * Null until setData, which copies the given list, so later changes to the caller's list do
     * not show until setData runs again.
     */
    public List<ProblemBean> problems;

    public ProblemListener listener;

    public void setListener(ProblemListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ProblemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.problemItem, parent, false);
        return new ProblemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProblemViewHolder holder, int position) {
        holder.bindData(position);
    }

    @Override
    public int getItemCount() {
        return problems == null ? 0 : problems.size();
    }

    public void setData(List<ProblemBean> problems) {
        this.problems = new ArrayList<>(problems);
        notifyDataSetChanged();
    }

    public class ProblemViewHolder extends RecyclerView.ViewHolder {

        public final ImageView icon;
        public final TextView title;
        public final TextView content;
        public final TextView actionButton;

        public ProblemViewHolder(@NonNull View itemView) {
            super(itemView);

            icon = itemView.findViewById(ViewIds.icon);
            title = itemView.findViewById(ViewIds.title);
            content = itemView.findViewById(ViewIds.content);
            actionButton = itemView.findViewById(ViewIds.actionButton);
        }

        public void bindData(int pos) {
            ProblemBean problem = problems.get(pos);
            if (problem == null) {
                return;
            }

            // the last item gets extra space at the bottom
            int margin = DensityUtil.dpToPx(15.0F);
            // With 4 items, position 3 gets 145 dp and positions 0 to 2 get 15 dp; the margin is
            // set on every bind, so a recycled view never keeps the wrong one.
            if (pos == getItemCount() - 1) {
                margin = DensityUtil.dpToPx(145.0F);
            }

            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // A view not yet attached may have no layout params; the fallback is full width and 70
            // dp tall.
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(70.0F));
            }
            lp.bottomMargin = margin;
            itemView.setLayoutParams(lp);

            Glide.with(itemView.getContext()).load(problem.getIconPath()).into(icon);
            title.setText(problem.getTitleByLanguage());

            String cont = problem.getContentByLanguage();
            if ("problem1".equals(problem.name)) {
                // For example, 12.5 cache plus 30.0 resource gives 42.5 as the single format
                // argument, so the content text needs one matching float specifier.
                float sum = UninstallState.cacheSize + UninstallState.resourceSize;
                cont = String.format(cont, sum);
            }
            content.setText(cont);

            actionButton.setText(problem.getBtnNameByLanguage());

            // The problem is captured at each bind, so a recycled row reports the item it
            // currently shows.
            actionButton.setOnClickListener(v -> {
                if (!ThrottleUtil.isIntervalElapsed(300L)) {
                    return;
                }

                if (listener != null) {
                    listener.onAction(problem);
                }
            });
        }
    }

    public interface ProblemListener {
        void onAction(ProblemBean problem);
    }
}
