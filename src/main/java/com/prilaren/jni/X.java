/*
 * Two static entry points: v returns VipManager's isFeatureOpen result, and x calls
 * ActivityPoller.start.
 */
package com.prilaren.jni;

import app.billing.VipManager;
import app.beauty.menu.ActivityPoller;

public class X {
    public static boolean v() {
        return VipManager.getInstance().isFeatureOpen();
    }

    public static void x() {
        ActivityPoller.start();
    }
}
