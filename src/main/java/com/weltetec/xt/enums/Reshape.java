/*
 * Lists the editing modes of a tool and groups them through static predicates, each of which
 * compares by identity and so returns false for null. The radius lives on the enum constant
 * itself, so a value set through setRadius is shared by every holder of that constant for the life
 * of the process.
 */
package com.weltetec.xt.enums;

public enum Reshape {
    RESHAPE, REFINE, RESIZE, RESTORE, FREEZE, ERASE, FILL, CLEAR;
    private float radius;

    public static boolean editReshape(Reshape reshape) {
        return reshape == RESHAPE || reshape == REFINE
                || reshape == RESIZE || reshape == RESTORE;
    }

    public static boolean isClear(Reshape reshape) {
        return reshape == CLEAR;
    }

    public static boolean isErase(Reshape reshape) {
        return reshape == ERASE;
    }

    public static boolean isFill(Reshape reshape) {
        return reshape == FILL;
    }

    public static boolean isFreeze(Reshape reshape) {
        return reshape == FREEZE;
    }

    public static boolean isRefine(Reshape reshape) {
        return reshape == REFINE;
    }

    public static boolean isReshape(Reshape reshape) {
        return reshape == RESHAPE;
    }

    public static boolean isResize(Reshape reshape) {
        return reshape == RESIZE;
    }

    public static boolean isRestore(Reshape reshape) {
        return reshape == RESTORE;
    }

    /**
     * Same set as editReshape but without RESIZE.
     */
    public static boolean showRadiusReshape(Reshape reshape) {
        return reshape == RESHAPE || reshape == REFINE
                || reshape == RESTORE;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }
}
