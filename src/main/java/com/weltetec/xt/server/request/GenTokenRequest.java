/*
 * Public-field holder pairing an authKey string with an appid string.
 */
package com.weltetec.xt.server.request;

public class GenTokenRequest {
    public String authKey;
    public String appid;
}
