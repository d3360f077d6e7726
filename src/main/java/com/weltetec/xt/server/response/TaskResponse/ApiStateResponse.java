package com.weltetec.xt.server.response.TaskResponse;

/**
 * Two channel flags; true means that channel is disabled.
 */
public class ApiStateResponse {

    public boolean vipChannelDisabled;
    public boolean freeChannelDisabled;

}
