package com.weltetec.xt.project.bean;

import com.weltetec.xt.model.camera.CameraEditInfo;

/**
 * The camera's last edit settings (project_camera*.json).
 */
public class CameraEditInfoSnapshot {
    public int version;
    public int appVersion;
    public CameraEditInfo cameraEditInfo;

    public boolean invalid() {
        return cameraEditInfo == null;
    }

    public CameraEditInfoSnapshot instanceCopy() {
        CameraEditInfoSnapshot copy = new CameraEditInfoSnapshot();
        copy.version = version;
        copy.appVersion = appVersion;
        copy.cameraEditInfo = cameraEditInfo == null ? null : cameraEditInfo.instanceCopy();
        return copy;
    }
}
