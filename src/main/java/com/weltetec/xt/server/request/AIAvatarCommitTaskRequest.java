/*
 * Public-field data holder with an image string, locale and three integer fields.
 */
package com.weltetec.xt.server.request;

public class AIAvatarCommitTaskRequest {
    public int pf;
    public String locale;
    public int tt;
    public int bt;
    public String img;
}
