/*
 * Public-field holder carrying one string key and no behavior of its own.
 */
package com.weltetec.xt.server.request;

public class CancelRequest {
    public String key;
}
