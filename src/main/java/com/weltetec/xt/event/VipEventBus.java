package com.weltetec.xt.event;

import l.b.a.c_2;

public class VipEventBus {
    private static c_2 eventBus;

    private VipEventBus() {

    }

    /**
     * Created lazily on the first call. Later calls return the same instance.
     */
    public static c_2 get() {
        if (eventBus == null) {
            synchronized (VipEventBus.class) {
                if (eventBus == null) {
                    eventBus = new c_2();
                }
            }
        }

        return eventBus;
    }
}
