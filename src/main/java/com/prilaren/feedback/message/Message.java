package com.prilaren.feedback.message;

import com.prilaren.feedback.http.response.AppQuestion;

import java.util.List;

/**
 * One chat message. Support may attach common questions or offer the refund form; ASK rows
 * ("did this help?") exist only on the device.
 */
public class Message {
    public static final int TYPE_USER = 0;
    public static final int TYPE_SUPPORT = 1;
    public static final int TYPE_AUTO_REPLY = 2;
    public static final int TYPE_TALK_END = 3;
    public static final int TYPE_ASK = 4;
    public static final int TYPE_REFUND = 5;

    public long msgId;
    public int type;
    public String content;
    public long time;
    public List<AppQuestion> questions;

    public static Message createAskMessage() {
        Message message = new Message();
        message.type = TYPE_ASK;
        message.time = System.currentTimeMillis();
        return message;
    }

    public long getMsgId() {
        return msgId;
    }

    public boolean isAskType() {
        return type == TYPE_ASK;
    }

    public boolean isAutoReply() {
        return type == TYPE_AUTO_REPLY;
    }

    public boolean isUserMessage() {
        return type == TYPE_USER;
    }

    public boolean isTalkBoutEnd() {
        return type == TYPE_TALK_END;
    }

    public boolean isRefundType() {
        return type == TYPE_REFUND;
    }
}
