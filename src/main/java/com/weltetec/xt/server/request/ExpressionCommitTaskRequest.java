/*
 * Public-field holder with image and locale strings plus three integer fields.
 */
package com.weltetec.xt.server.request;

public class ExpressionCommitTaskRequest {
    public String img;
    public int pf;
    public String locale;
    public int tt;
    public int st;
}
