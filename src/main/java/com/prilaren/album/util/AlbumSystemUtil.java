/*
 * Estimates total device memory in whole gigabytes and caches the result in a static field. Only a
 * positive result is cached, so a device that rounds down to 0 is measured again on every call. If
 * the /proc/meminfo read fails, the value stays at the default of 2.
 */
package com.prilaren.album.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * 获取系统属性
 */
public class AlbumSystemUtil {

    private static int ramSize = 0;


    public static int getMaxRAM(Context context) {
        if (ramSize > 0) {
            return ramSize;
        }
        int ram = 2;
        if (Build.VERSION.SDK_INT >= 16) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Uses decimal gigabytes, rounded: 3,800,000,000 bytes gives 3.8 and then 4.
            ram = Math.round(1f * mi.totalMem / 1000 / 1000 / 1000);
        } else {
            try {
                FileReader fr = new FileReader("/proc/meminfo");
                BufferedReader br = new BufferedReader(fr, 2048);
                String memoryLine = br.readLine();
                String[] strs = memoryLine.split("\\s+");
                for (String str : strs) {
                    Log.i(memoryLine, str + "\t");
                }

                // The first meminfo line is split on whitespace, so strs[1] is the total in
                // kilobytes.
                int initial_memory = Integer.valueOf(strs[1]);
                br.close();
                // Kilobytes divided by 1024 twice, then truncated: 3,900,000 kB gives 3.72 and
                // then 3.
                ram = (int) (1f * initial_memory / 1024 / 1024);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ramSize = ram;
        return ram;
    }
}
