package app.base.feedback.refund;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.feedback.refund.model.WechatRefund;

import app.base.callback.ResultCallback;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The user's refund requests with their state; a tap opens the request in the form.
 */
public class RefundProgressAdapter extends RecyclerView.Adapter<RefundProgressAdapter.Holder> {
    public final List<WechatRefund> refunds = new ArrayList<>();
    public ResultCallback<WechatRefund> listener;

    public void setOnRefundClickListener(ResultCallback<WechatRefund> listener) {
        this.listener = listener;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<WechatRefund> data) {
        refunds.clear();
        if (data != null) {
            refunds.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_refund_progress, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        WechatRefund refund = refunds.get(position);
        holder.orderText.setText(refund.orderId);
        holder.timeText.setText(DateFormat.getDateInstance().format(new Date(refund.time)));
        String[] states = holder.itemView.getResources().getStringArray(R.array.refund_states);
        holder.stateText.setText(states[Math.max(0, Math.min(refund.status, states.length - 1))]);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onResult(refund);
        });
    }

    @Override
    public int getItemCount() {
        return refunds.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final TextView orderText;
        public final TextView stateText;
        public final TextView timeText;

        public Holder(View itemView) {
            super(itemView);
            orderText = itemView.findViewById(R.id.tv_refund_order);
            stateText = itemView.findViewById(R.id.tv_refund_state);
            timeText = itemView.findViewById(R.id.tv_refund_time);
        }
    }
}
