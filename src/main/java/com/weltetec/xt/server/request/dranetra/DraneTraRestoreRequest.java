package com.weltetec.xt.server.request.dranetra;

/**
 * Restore request body; the uuid is its only field.
 */
public class DraneTraRestoreRequest {

    public String uuid;
}
