/*
 * Base for camera-mode controllers. It holds the camera activity and the CameraDrawer set through
 * setCaptureListener, offers view and string lookups, and declares empty lifecycle and setting
 * hooks for subclasses to override.
 */
package app.camera;

import android.view.View;

import com.weltetec.xt.activity.camera.CameraActivity;

import app.camera.drawer.CameraDrawer;

public class CameraControllerBase {
    public CameraActivity activity;
    public CameraDrawer captureListener;

    public CameraControllerBase(CameraActivity activity) {
        this.activity = activity;
    }

    /**
     * True when the activity is missing, finishing or destroyed; subclasses check this before
     * touching views from delayed or posted callbacks.
     */
    public boolean isActivityGone() {
        return this.activity == null || this.activity.isFinishing() || this.activity.isDestroyed();
    }

    public <T extends View> T findView(int id) {
        return this.activity.findViewById(id);
    }

    public String getStringRes(int resId) {
        // Returns an empty string instead of failing when no activity is attached.
        return this.activity != null ? this.activity.getResources().getString(resId) : "";
    }

    public void setCaptureListener(CameraDrawer listener) {
        this.captureListener = listener;
    }

    public void onShow() {}
    public void onHide() {}
    public void onModeChanged(int mode) {}
    public void onFlashChanged(boolean on) {}
    public void onRecordingChanged(boolean recording) {}
    public void onSoundChanged(boolean muted) {}
    public void onDestroyView() {}
    public void onResume() {}
    public void onPause() {}
    public void onBurstChanged(boolean enabled) {}
}
