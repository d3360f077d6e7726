/*
 * Nine asset kinds; each constant's name() is also its stored download-flag key.
 */
package com.prilaren.gp_delivery.assets;

public enum AssetsType {
    SEGMENT,
    MOLE_DETECT,
    TEXTURE,
    GRAIN,
    SKIN_TEXTURE,
    BEAUTY_CORRECTION,
    FACE_PLUMP,
    MAKEUP_BRUSH,
    AI_REMOVE
}
