package app.base.feedback.chat.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.feedback.http.response.AppQuestion;
import com.prilaren.feedback.message.Message;
import com.prilaren.feedback.message.holder.MessageAskHolder;

import app.base.feedback.chat.listener.RefundRequestListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat list: the user's messages, support's replies (with common questions to pick, or the
 * refund form to open) and the "did this help?" rows.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final List<Message> messages = new ArrayList<>();
    public RefundRequestListener refundListener;
    public AskCallbacks.AskListener askSelectListener;
    public MessageAskHolder.AskClickListener askClickListener;
    /** Set once a common question is picked, so the questions hide until they are cleared. */
    public boolean askDismissed;

    public int getMessageCount() {
        return messages.size();
    }

    public int getLastPosition() {
        return getItemCount() - 1;
    }

    public long getLastMsgId() {
        long id = 0;
        for (Message message : messages) {
            id = Math.max(id, message.msgId);
        }
        return id;
    }

    /** A copy: callers change it and hand it back through setData. */
    public List<Message> getData() {
        return new ArrayList<>(messages);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<Message> data) {
        List<Message> copy = new ArrayList<>(data);
        messages.clear();
        messages.addAll(copy);
        notifyDataSetChanged();
    }

    public void setInitialMessages(List<Message> data) {
        setData(data);
    }

    public void addMessage(Message message) {
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
    }

    public void appendMessages(List<Message> data) {
        int start = messages.size();
        messages.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    @SuppressLint("NotifyDataSetChanged")
    public void dismissAsk() {
        askDismissed = true;
        notifyDataSetChanged();
    }

    /** Shows the common questions again (question is the one whose answer failed, or null). */
    @SuppressLint("NotifyDataSetChanged")
    public void clearAskQuestion(AppQuestion question) {
        askDismissed = false;
        notifyDataSetChanged();
    }

    /** The id of the reply the "did this help?" row asks about, 0 when there is none. */
    public long getAskId() {
        for (int i = messages.size() - 1; i > 0; i--) {
            if (messages.get(i).isAskType()) {
                return messages.get(i - 1).msgId;
            }
        }
        return 0;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void resetAsk() {
        List<Message> kept = new ArrayList<>();
        for (Message message : messages) {
            if (!message.isAskType()) kept.add(message);
        }
        messages.clear();
        messages.addAll(kept);
        notifyDataSetChanged();
    }

    public void setOnRefundClickListener(RefundRequestListener listener) {
        refundListener = listener;
    }

    public void setOnAskSelectListener(AskCallbacks.AskListener listener) {
        askSelectListener = listener;
    }

    public void setOnAskClickListener(MessageAskHolder.AskClickListener listener) {
        askClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        Message message = messages.get(position);
        return message.isUserMessage() ? 0 : message.isAskType() ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 1) {
            return new MessageAskHolder(inflater.inflate(R.layout.item_feedback_ask, parent, false), askClickListener);
        }
        int layout = viewType == 0 ? R.layout.item_feedback_user : R.layout.item_feedback_support;
        return new TextHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TextHolder) {
            ((TextHolder) holder).bind(messages.get(position));
        }
    }

    public class TextHolder extends RecyclerView.ViewHolder {
        public final TextView contentText;
        public final LinearLayout questionList;
        public final View refundButton;

        public TextHolder(View itemView) {
            super(itemView);
            contentText = itemView.findViewById(R.id.tv_msg_content);
            questionList = itemView.findViewById(R.id.ll_msg_questions);
            refundButton = itemView.findViewById(R.id.tv_msg_refund);
        }

        public void bind(Message message) {
            contentText.setText(message.content);
            if (refundButton != null) {
                refundButton.setVisibility(message.isRefundType() ? View.VISIBLE : View.GONE);
                refundButton.setOnClickListener(v -> {
                    if (refundListener != null) refundListener.onRequest();
                });
            }
            if (questionList == null) {
                return;
            }
            questionList.removeAllViews();
            if (askDismissed || message.questions == null) {
                return;
            }
            for (AppQuestion question : message.questions) {
                TextView item = (TextView) LayoutInflater.from(itemView.getContext())
                        .inflate(R.layout.item_feedback_question, questionList, false);
                item.setText(question.question);
                item.setOnClickListener(v -> {
                    if (askSelectListener != null) askSelectListener.onSelect(question);
                });
                questionList.addView(item);
            }
        }
    }
}
