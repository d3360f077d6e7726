/*
 * Public-field holder with a source string, a locale and two integer fields.
 */
package com.weltetec.xt.server.request;

public class CommitTaskRequest {
    public String src;
    public int t1;
    public int pf;
    public String locale;
}
