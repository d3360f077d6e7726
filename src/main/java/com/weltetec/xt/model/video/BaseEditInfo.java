/*
 * Common base for edit infos: a shared target index and a self-copy method.
 */
package com.weltetec.xt.model.video;

public abstract class BaseEditInfo {

    public int targetIndex;

    public abstract <T> T instanceCopy();
}
