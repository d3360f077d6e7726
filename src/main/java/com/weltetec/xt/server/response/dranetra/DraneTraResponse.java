package com.weltetec.xt.server.response.dranetra;

/**
 * Pro pass reply: a long no and a newUser flag.
 */
public class DraneTraResponse {

    public long no;
    public boolean newUser;
}
