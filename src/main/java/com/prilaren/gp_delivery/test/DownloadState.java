/*
 * Download outcomes: SUCCESS and FAIL end a download, ING reports progress.
 */
package com.prilaren.gp_delivery.test;

public enum DownloadState {
    SUCCESS, FAIL, ING;

    public DownloadState state;

}
