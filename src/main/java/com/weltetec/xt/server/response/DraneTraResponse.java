/*
 * Response body with a long number and a newUser flag.
 */
package com.weltetec.xt.server.response;

public class DraneTraResponse {
    public long no;
    public boolean newUser;
}
