/*
 * Adjusts white balance by passing temperature and tint to the shader; setAdjustment maps a
 * control value into the range of one of them.
 */
package filter.render.pass;

import android.opengl.GLES20;

/**
 * Adjusts the white balance through temperature and tint.
 */
public class WhiteBalanceFilter extends BaseFilter {

  public final float defaultTemperature = 0.0f;
  public final float minTemperature = -0.3f;
  public final float maxTemperature = 0.3f;
  public final float defaultTint = 0.0f;
  public final float minTint = -0.3f;
  public final float maxTint = 0.3f;
  /**
   * Records the last adjustment kind passed to setAdjustment.
   */
  public int mode = 0;

  public int temperatureLocation;
  public int tintLocation;

  public float temperature = 0.0f;
  public float tint = 0.0f;

  public WhiteBalanceFilter() {
    super("anlbcszw");
  }

  @Override
  public void onInit() {
    super.onInit();
    temperatureLocation = GLES20.glGetUniformLocation(programId, "temperature");
    tintLocation = GLES20.glGetUniformLocation(programId, "tint");
  }

  @Override
  public void setUniforms() {
    // Values are sent as stored; the range limits are applied only in setAdjustment.
    setFloat(temperatureLocation, temperature);
    setFloat(tintLocation, tint);
  }

  public void setAdjustment(int adjustment, float value) {
    this.mode = adjustment;
    // Kind 0 sets tint and kind 1 sets temperature, each scaled into [-0.3, 0.3] by scaleToRange;
    // any other kind only updates mode.
    if (adjustment == 0) {
      setTint(scaleToRange(value, minTint, maxTint));
    } else if (adjustment == 1) {
      setTemperature(scaleToRange(value, minTemperature, maxTemperature));
    }
  }

  public final void setTemperature(float temperature) {
    this.temperature = temperature;
  }

  public final void setTint(float tint) {
    this.tint = tint;
  }
}
