/*
 * Three download outcomes; each constant also carries a mutable field of this enum's own type.
 */
package com.weltetec.xt.util.download;

public enum DownloadState {
    SUCCESS, FAIL, ING;

    public DownloadState state;

}
