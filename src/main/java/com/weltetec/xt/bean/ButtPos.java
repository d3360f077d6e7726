/*
 * Holds a button's placement as a center point, a width and height, and a rotation value. It
 * supports value-based equality, hashing and a text dump of all five floats.
 */
package com.weltetec.xt.bean;

import java.util.Objects;

public class ButtPos {
    public float centerX;
    public float centerY;
    public float width;
    public float height;
    public float radian;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ButtPos buttPos = (ButtPos) o;
        // Float.compare is used instead of ==, so two NaN fields count as equal while 0.0f and
        // -0.0f do not. hashCode passes the same five floats to Objects.hash, whose boxed Float
        // hashes agree with this equality.
        return Float.compare(buttPos.centerX, centerX) == 0 &&
                Float.compare(buttPos.centerY, centerY) == 0 &&
                Float.compare(buttPos.width, width) == 0 &&
                Float.compare(buttPos.height, height) == 0 &&
                Float.compare(buttPos.radian, radian) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(centerX, centerY, width, height, radian);
    }

    @Override
    public String toString() {
        return "ButtPos{" +
                "centerX=" + centerX +
                ", centerY=" + centerY +
                ", width=" + width +
                ", height=" + height +
                ", radian=" + radian +
                '}';
    }
}
