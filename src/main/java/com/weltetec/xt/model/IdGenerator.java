/*
 * A process-wide int id counter whose synchronized genId increments before returning, so after
 * reset(5) it returns 6.
 */
package com.weltetec.xt.model;

/**
 * id生成器
 */
public class IdGenerator {

    private static int id = 0;

    /**
     * 重置ID的起始值
     */
    public static synchronized void reset() {
        reset(0);
    }

    /**
     * 重置ID的初始值
     */
    public static synchronized void reset(int offsetId) {
        id = offsetId;
    }

    public static synchronized int genId() {
        return ++id;
    }

    public static synchronized int currentId() {
        return id;
    }

}
