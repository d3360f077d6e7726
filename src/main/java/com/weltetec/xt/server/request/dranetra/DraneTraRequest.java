package com.weltetec.xt.server.request.dranetra;

/**
 * Request body carrying a uuid and an int type.
 */
public class DraneTraRequest {

    public String uuid;
    public int type;
}
