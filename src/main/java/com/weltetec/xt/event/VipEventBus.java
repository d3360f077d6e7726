/*
 * Lazily creates one process-wide EventBus, separate from EventBus.getDefault(), and hands back
 * that instance on later get() calls.
 */
package com.weltetec.xt.event;

import org.greenrobot.eventbus.EventBus;

public class VipEventBus {
    private static EventBus eventBus;

    private VipEventBus() {

    }

    public static EventBus get() {
        if (eventBus == null) {
            synchronized (VipEventBus.class) {
                if (eventBus == null) {
                    eventBus = new EventBus();
                }
            }
        }

        return eventBus;
    }
}
