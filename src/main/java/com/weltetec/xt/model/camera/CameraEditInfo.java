/*
 * Groups the filter, beauty, face retouch, body and tone settings of one camera edit, along with
 * beautyTabId, and can copy all of them in one call.
 */
package com.weltetec.xt.model.camera;

public class CameraEditInfo {

    public FilterInfo filterInfo;
    public BeautyInfo beautyInfo;
    public FaceRetouchInfo faceRetouchInfo;
    public BodyInfo bodyInfo;
    public ToneInfo toneInfo;
    public int beautyTabId;


    /**
     * Each part that is not null is replaced by the result of its own copy method, and a null part
     * stays null. beautyTabId is copied by value.
     */
    public CameraEditInfo instanceCopy() {
        CameraEditInfo cameraEditInfo = new CameraEditInfo();
        cameraEditInfo.filterInfo = (filterInfo == null) ? null : filterInfo.instanceCopy();
        cameraEditInfo.beautyInfo = (beautyInfo == null) ? null : beautyInfo.instanceCopy();
        cameraEditInfo.faceRetouchInfo = (faceRetouchInfo == null) ? null : faceRetouchInfo.copyInstance();
        cameraEditInfo.bodyInfo = (bodyInfo == null) ? null : bodyInfo.instanceCopy();
        cameraEditInfo.toneInfo = (toneInfo != null) ? toneInfo.instanceCopy() : null;
        cameraEditInfo.beautyTabId = beautyTabId;
        return cameraEditInfo;
    }
}
