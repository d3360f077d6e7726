/*
 * Request body carrying only a uuid string in one public field.
 */
package com.weltetec.xt.server.request;

// 恢复
public class DraneTraRestoreRequest {
    public String uuid;
}
