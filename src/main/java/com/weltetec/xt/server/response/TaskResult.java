/*
 * Public-field holder with an integer result code plus data and message strings.
 */
package com.weltetec.xt.server.response;

public class TaskResult {
    public int resultCode;
    public String data;
    public String msg;
}
