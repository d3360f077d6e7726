/*
 * Plain data holder for an eye-light resource: image path, origin, rotation, active radius and
 * height.
 */
package com.weltetec.xt.model.relight;

// 眼睛光 资源model
public class EyeLightResModel {
    public String imagePath;
    public float[] origin;
    public float originRotation;
    public float activeRadius;
    public float height;
}
