package com.prilaren.feedback.http.response;

import com.prilaren.feedback.refund.model.WechatRefund;

import java.util.List;

public class ListRefundProgressResponse {
    public List<WechatRefund> refundProgress;
}
