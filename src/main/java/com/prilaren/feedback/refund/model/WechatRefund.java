package com.prilaren.feedback.refund.model;

import java.io.Serializable;

/**
 * One refund request and how far it has got (0 submitted, 1 in review, 2 refunded, 3 refused).
 */
public class WechatRefund implements Serializable {
    public String id;
    public String orderId;
    public String account;
    public String reason;
    public int status;
    public long time;
}
