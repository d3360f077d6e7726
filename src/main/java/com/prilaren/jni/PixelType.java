/*
 * Pixel layouts, each carrying a fixed integer id from 1 to 5, returned by getId.
 */
package com.prilaren.jni;

public enum PixelType {
    PIXEL_RGB(1),
    PIXEL_BGR(2),
    PIXEL_GRAY(3),
    PIXEL_RGBA(4),
    PIXEL_BGRA(5);

    private int id;

    PixelType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
