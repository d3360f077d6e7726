/*
 * Supplies fixed frame names and an ArrayList subclass whose add refuses any element whose
 * reflected getStackTrace value, as text, contains one of them.
 */
package com.weltetec.xt.util;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class StrictModeManager {
    public static String[] getBlockedStackFrames() {
        return blockedStackFrames;
    }

    public static final String[] blockedStackFrames = {
            "android.app.Activity.onCreate",
            "android.app.Activity.startActivity",
            "android.content.ContextWrapper.getFilesDir",
            "java.io.File.exists",
            "java.io.File.isDirectory"
    };

    public static class StrictModeHackArrayList extends ArrayList {
        @Override
        public boolean add(Object o) {
            try {
                // getStackTrace is found by reflection, so any element type with a public
                // no-argument getStackTrace is checked.
                Method getStackTraceMethod = o.getClass().getMethod("getStackTrace");
                Object stackTrace = getStackTraceMethod.invoke(o);
                if (stackTrace == null) {
                    return super.add(o);
                }
                for (String blockedStackFrame : getBlockedStackFrames()) {
                    if (stackTrace.toString().contains(blockedStackFrame)) {
                        return false;
                    }
                }
                return super.add(o);
            } catch (Exception e) {
                e.printStackTrace();
                return super.add(o);
            }
        }
    }
}
