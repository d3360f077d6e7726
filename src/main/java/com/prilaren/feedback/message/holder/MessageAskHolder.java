package com.prilaren.feedback.message.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;

/**
 * The "did this help?" row under a support reply, with its yes and no buttons.
 */
public class MessageAskHolder extends RecyclerView.ViewHolder {
    public interface AskClickListener {
        void onClick(boolean isYes);
    }

    public MessageAskHolder(View itemView, AskClickListener listener) {
        super(itemView);
        itemView.findViewById(R.id.tv_ask_yes).setOnClickListener(v -> {
            if (listener != null) listener.onClick(true);
        });
        itemView.findViewById(R.id.tv_ask_no).setOnClickListener(v -> {
            if (listener != null) listener.onClick(false);
        });
    }
}
