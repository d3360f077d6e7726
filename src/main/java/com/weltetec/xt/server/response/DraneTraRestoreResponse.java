/*
 * Response body with a count, a long number, a flag and gmtCreate.
 */
package com.weltetec.xt.server.response;

public class DraneTraRestoreResponse {
    public int count;
    public long no;
    public boolean isDraneTra; // 是否是pro
    public long gmtCreate;
}
