/*
 * Darkens or lightens the image towards its edges, sending the centre, colour and the start and
 * end distances to the shader. setVignetteStrength derives both colour and start from a single
 * strength value.
 */
package filter.render.pass;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Vignette filter.
 */
public class VignetteFilter extends BaseFilter {

  // Black vignette.
  public static final float[] BLACK_COLOR = { 0, 0, 0 };
  // White vignette.
  public static final float[] WHITE_COLOR = { 1, 1, 1 };

  public final float defaultStart = 0.25f;
  public final float defaultEnd = 0.7f;

  public int centerLocation;
  public int colorLocation;
  public int startLocation;
  public int endLocation;

  public PointF center = new PointF(0.5f, 0.5f);
  public float[] color = new float[] { 0, 0, 0 };
  public float start = 0.7f;
  public float end = 0.8f;

  public VignetteFilter() {
    super("uqilcmrt");
  }

  @Override
  public int drawWithBuffers(
          int inputTextureRef, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {
    return super.drawWithBuffers(inputTextureRef, gLCubeBuffer, gLTextureBuffer);
  }

  @Override
  public void onInit() {
    super.onInit();

    centerLocation = GLES20.glGetUniformLocation(programId, "vignetteCenter");
    colorLocation = GLES20.glGetUniformLocation(programId, "vignetteColor");
    startLocation = GLES20.glGetUniformLocation(programId, "vignetteStart");
    endLocation = GLES20.glGetUniformLocation(programId, "vignetteEnd");
  }

  @Override
  public void setUniforms() {
    setPoint(centerLocation, center);
    setVec3(colorLocation, color);
    setFloat(startLocation, start);
    setFloat(endLocation, end);
  }

  public void setVignetteStrength(double strength) {
    // Strength below 50 gives a white vignette.
    if (strength < 50) {
      this.color = WHITE_COLOR;
    } else {
      this.color = BLACK_COLOR;
    }
    // The start peaks at strength 50 and falls off on both sides: 0 or 100 gives 0.25, 50 gives
    // 0.7, and 25 gives 0.5 * 0.45 + 0.25 = 0.475.
    this.start =
            (float) ((1.0 - Math.abs((strength / 50) - 1)) * (defaultEnd - defaultStart) + defaultStart);
  }
}
