/*
 * Feeds an endless strip of billing feature tiles. setItems copies the given list, getItemCount
 * reports Integer.MAX_VALUE whenever that list is non-empty, and onBindViewHolder folds each
 * adapter position back onto the list with a modulo. Each tile is drawn by BillingViewHolder from
 * a BillingItem, which holds a title and a drawable resource id.
 */
package app.billing.ui;

import android.annotation.SuppressLint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;

import app.ui.binding.IconTitleBinding;
import app.util.FontManager;

import java.util.ArrayList;
import java.util.List;

public class BillingAdapter extends RecyclerView.Adapter<BillingAdapter.BillingViewHolder> {

    public final List<BillingItem> items = new ArrayList<>();

    @Override
    public BillingAdapter.BillingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_billing_item_scroll, parent, false);
        return new BillingAdapter.BillingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BillingAdapter.BillingViewHolder holder, int position) {
        // The modulo maps the huge virtual position onto the real list, e.g. position 7 with 3
        // items gives index 1. It is only reached when items is non-empty, since the count is 0
        // otherwise.
        int realPosition = position % items.size();

        BillingItem item = items.get(realPosition);

        holder.bind(item);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<BillingItem> items) {
        // Entries are copied into the adapter's own list, so later changes to the caller's list
        // are not seen here; null simply empties the strip.
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    // Endless scrolling: positions wrap around the item list.
    @Override
    public int getItemCount() {
        return this.items.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    public static class BillingViewHolder extends RecyclerView.ViewHolder {

        public IconTitleBinding binding;

        public BillingViewHolder(View itemView) {
            super(itemView);
            binding = IconTitleBinding.bind(itemView);
        }

        public void bind(BillingItem item) {

            binding.ivIcon.setImageResource(item.imageRes);

            binding.tvTitle.setText(item.name);

            binding.tvTitle.setTypeface(FontManager.getInstance().getRalewayBoldTypeface());

            // Titles of 24 or more characters drop to 10sp, and shorter ones use 12sp.
            if (item.name.length() >= 24) {
                binding.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            } else {
                binding.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }

        }
    }

    public static class BillingItem {
        public String name;
        public int imageRes;

        public BillingItem() {
        }

        public BillingItem(String name, int imageRes) {
            this.name = name;
            this.imageRes = imageRes;
        }
    }
}
