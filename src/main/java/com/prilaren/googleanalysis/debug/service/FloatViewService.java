/*
 * Keeps a floating debug window alive while the service runs: on creation it checks overlay
 * permission, attaches the window manager and listens for "action_float_service_op" broadcasts,
 * whose "display" extra is a JSON string handed to the window and whose "stop" flag ends the
 * service. On destroy the window is released and the receiver unregistered.
 */
package com.prilaren.googleanalysis.debug.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import app.core.analysis.debug.window.FloatWindowManager;
import app.core.permission.OverlayPermission;

public class FloatViewService extends Service {
    public static final String TAG = FloatViewService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate: ");
        registerFloatReceiver();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy: ");
        super.onDestroy();
        FloatWindowManager.getInstance().release();
        if (floatReceiver != null) {
            unregisterReceiver(floatReceiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public final void registerFloatReceiver() {
        // Without overlay permission the service stops itself before registering anything, so
        // floatReceiver stays null and onDestroy skips unregistering.
        if (!OverlayPermission.canDrawOverlays()) {
            stopSelf();
            return;
        }
        FloatWindowManager.getInstance().attach(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_float_service_op");
        floatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A "display" extra wins over "stop" when a broadcast carries both.
                if (intent.getStringExtra("display") != null) {
                    String json = intent.getStringExtra("display");
                    FloatWindowManager.getInstance().display(json);
                } else if (intent.getBooleanExtra("stop", false)) {
                    stopSelf();
                }
            }
        };
        registerReceiver(floatReceiver, intentFilter);
    }


    /**
     * Set only once permission is granted; null tells onDestroy there is nothing to unregister.
     */
    public BroadcastReceiver floatReceiver;
}
