package com.weltetec.xt.media.util;

/**
 * A turn of an image in quarter turns.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    public int asInt() {
        return ordinal() * 90;
    }
}
