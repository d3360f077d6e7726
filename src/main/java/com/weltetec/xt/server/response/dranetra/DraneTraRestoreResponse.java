package com.weltetec.xt.server.response.dranetra;

/**
 * Restore reply with no, count, an isDraneTra flag and a long gmtCreate.
 */
public class DraneTraRestoreResponse {

    public long no;
    public int count;
    public boolean isDraneTra;
    public long gmtCreate;
}
