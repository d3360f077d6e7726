/*
 * Holds the edit activity and the render engine that its subclasses share. The pause and destroy
 * hooks are empty here, and onSaveStart and release forward to them, so subclasses override only
 * onPause and onDestroy.
 */
package app.video.edit.controller;

import android.view.View;

import com.weltetec.xt.activity.video.VideoEditActivity;

import app.render.effect.VideoDrawer;

public class BasePresenter {
    public VideoEditActivity activity;
    public VideoDrawer service;

    public BasePresenter(VideoEditActivity activity) {
        this.activity = activity;
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public boolean isActivityGone() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Needs a non-null activity. getString, by contrast, returns an empty string when there is
     * none.
     */
    public <T extends View> T findView(int viewId) {
        return activity.findViewById(viewId);
    }

    public String getString(int resId) {
        if (activity != null) {
            return activity.getResources().getString(resId);
        }
        return "";
    }

    public void setService(VideoDrawer service) {
        this.service = service;
    }

    /** The editor hands over its engine once the video is open. */
    public void attach(VideoDrawer service) {
        setService(service);
    }

    public void onSaveStart() {
        onPause();
    }

    public void release() {
        onDestroy();
    }

}
