/*
 * Request body with a string uuid and an integer type.
 */
package com.weltetec.xt.server.request;

public class DraneTraRequest {
    public String uuid;
    public int type;
}
