/*
 * Hands out increasing shared static int ids under one lock; genId pre-increments, so after reset
 * to 0 the first id is 1.
 */
package com.weltetec.xt.model;

public class DetectIdGenerator {
    private static int id;

    public static synchronized int currentId() {
        return id;
    }

    public static synchronized int genId() {
        return ++id;
    }

    public static synchronized void reset() {
        reset(0);
    }

    public static synchronized void reset(int id) {
        DetectIdGenerator.id = id;
    }
}
