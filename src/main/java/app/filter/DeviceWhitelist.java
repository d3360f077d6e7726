/*
 * Reports whether Build.MODEL exactly matches one entry of a mutable static list of model names.
 */
package app.filter;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备白名单
 */
public class DeviceWhitelist {

    public static List<String> supportedModels;

    static {
        supportedModels = new ArrayList<>(2);
        supportedModels.add("Redmi K30 Pro");
    }

    public static boolean isSupportedModel() {
        if (supportedModels == null) {
            return false;
        }

        final String model = Build.MODEL;
        if (TextUtils.isEmpty(model)) {
            return false;
        }

        // List.contains compares with equals, so case and spacing must match exactly; a null list
        // or an empty model gives false.
        return supportedModels.contains(model);
    }

}
