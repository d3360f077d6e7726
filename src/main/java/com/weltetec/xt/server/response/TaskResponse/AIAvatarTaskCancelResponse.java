package com.weltetec.xt.server.response.TaskResponse;

/**
 * Cancel reply holding three int counts: vipGift, free and extraBuy.
 */
public class AIAvatarTaskCancelResponse {

    public int vipGift;
    public int free;
    public int extraBuy;

}
