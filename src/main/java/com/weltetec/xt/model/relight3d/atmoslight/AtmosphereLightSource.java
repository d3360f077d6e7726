/*
 * Holds one atmosphere light's intensity, colours and two direction vectors. instanceCopy clones
 * every array and needs color and both directions non-null, while a null oriColor stays null in
 * the copy.
 */
package com.weltetec.xt.model.relight3d.atmoslight;

public class AtmosphereLightSource {
    public float intensity;
    public float[] color;
    public float[] oriColor;
    public float[] ambientLightDir;
    public float[] faceLightDir;

    public AtmosphereLightSource instanceCopy() {
        AtmosphereLightSource atmosphereLightSource = new AtmosphereLightSource();
        atmosphereLightSource.intensity = this.intensity;
        atmosphereLightSource.color = this.color.clone();
        atmosphereLightSource.ambientLightDir = this.ambientLightDir.clone();
        atmosphereLightSource.faceLightDir = this.faceLightDir.clone();
        atmosphereLightSource.oriColor = this.oriColor == null ? null : this.oriColor.clone();
        return atmosphereLightSource;
    }
}
