/*
 * Applies a tone curve through a shader that receives seven control points (xs, ys) and a tangent
 * per point (ms), plus an intensity. setIntensity scales its input into [-1, 1]. For non-negative
 * values it blends the curve between the identity and strongCurveY, then recomputes the tangents.
 * updateCurve computes those tangents with the Fritsch–Carlson monotone cubic method, so the
 * interpolated curve never reverses direction.
 */
package filter.render.pass;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class ToneCurveFilter extends TwoInputFilter {
  public final float neutralIntensity = 0.0f;

  public final float minIntensity = -1.0f;
  public final float maxIntensity = 1.0f;

  public int xsLocation;
  public int ysLocation;
  public int msLocation;
  public int intensityLocation;

  public float[] curveX = new float[] { 0, 1, 2, 10, 92, 220, 255 };
  public float[] curveY = new float[] { 0, 1, 5, 10, 92, 220, 255 };

  public float[] curveSlopes = new float[] { 1f, 1f, 1f, 1f, 1f, 1f };

  public float[] strongCurveY = new float[] { 0, 1, 5, 10, 200, 235, 255 };

  public float intensity = 0f;

  public ToneCurveFilter() {
    super("ozltkdus");
  }

  @Override
  public void onInit() {
    super.onInit();

    xsLocation = GLES20.glGetUniformLocation(program, "xs");
    ysLocation = GLES20.glGetUniformLocation(program, "ys");
    msLocation = GLES20.glGetUniformLocation(program, "ms");
    intensityLocation = GLES20.glGetUniformLocation(program, "intensity");
  }

  @Override
  public void setUniforms() {
    // Each array is uploaded with its own length as the element count.
    GLES20.glUniform1fv(xsLocation, curveX.length, curveX, 0);
    GLES20.glUniform1fv(ysLocation, curveY.length, curveY, 0);
    GLES20.glUniform1fv(msLocation, curveSlopes.length, curveSlopes, 0);
    GLES20.glUniform1f(this.intensityLocation, this.intensity);
  }

  @Override
  public void drawTwoTextures(int inputTextureRef, int inputTextureRef2, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {
    super.drawTwoTextures(inputTextureRef, inputTextureRef2, gLCubeBuffer, gLTextureBuffer);
  }

  public void setIntensity(float intensity) {
    this.intensity = scaleToRange(intensity, minIntensity, maxIntensity);

    // Negative intensities leave the curve as it was and change only the intensity uniform.
    if (this.intensity >= 0) {
      // Blend the curve between the identity and the strong curve.
      for( int i = 0; i < curveY.length; i++ ) {
        // At intensity 0 each y equals its x; at 0.5 the point at x = 92 becomes 92 + (200 - 92) *
        // 0.5 = 146.
        curveY[i] = curveX[i] + ( ( strongCurveY[i] - curveX[i] ) * this.intensity );
      }

      updateCurve(curveX, curveY);
    }
  }

  public final void updateCurve( float[] newCurveX, float[] newCurveY ) {
    float[] xList = newCurveX;
    float[] yList = newCurveY;

    // Needs at least two points with strictly increasing x, otherwise the slope division or
    // slopes[size - 2] fails.
    int size = newCurveX.length;
    float[] slopes = new float[size];
    float[] dxList = new float[size];

    // Compute slopes for each segment and average them into tangents
    for (int i = 0; i < size - 1; i++) {
      // For example, from (10, 10) to (92, 200) the secant slope is 190 / 82, about 2.32.
      slopes[i] = (yList[i + 1] - yList[i]) / (xList[i + 1] - xList[i]);
      if (i > 0) {
        dxList[i] = (slopes[i - 1] + slopes[i]) / 2.0f;
      }
    }
    // Endpoints have only one neighbouring segment, so they take that segment's slope.
    dxList[0] = slopes[0];
    dxList[size - 1] = slopes[size - 2];

    // Find the tangent slope for sequences of equal values.
    for (int i = 0; i < size - 1; i++) {
      // A flat segment gets zero tangents at both ends, so the curve stays flat between equal
      // values.
      if (slopes[i] == 0) {
        dxList[i + 1] = 0;
        dxList[i] = 0;
      }
    }

    // Limit the tangents so that the curve stays monotone
    float[] alphaList = new float[size];
    float[] betaList = new float[size];
    float[] distList = new float[size];
    float[] tauList = new float[size];

    for (int i = 0; i < size - 1; i++) {
      // For a flat segment this is 0 / 0, which gives NaN; the > 9 test below is then false, so
      // that segment is never rescaled.
      alphaList[i] = dxList[i] / slopes[i];
      betaList[i] = dxList[i + 1] / slopes[i];
      distList[i] = (float) Math.pow(alphaList[i], 2) + (float) Math.pow(betaList[i], 2);
      tauList[i] = 3 / (float) Math.sqrt(distList[i]);
    }

    // Segments whose tangents need rescaling
    int[] iList = new int[size];
    int k = 0;

    for (int i = 0; i < size - 1; i++) {
      // Tangents are pulled back onto the circle of radius 3: alpha = beta = 3 gives 18, so tau =
      // 3 / sqrt(18), about 0.707, and both scale to about 2.12 times the slope.
      if (distList[i] > 9.0f) {
        iList[k] = i;
        k++;
      }
    }

    for (int tt = 0; tt < k; tt++) {
      int mid = iList[tt];
      dxList[mid] = tauList[mid] * alphaList[mid] * slopes[mid];
      dxList[mid + 1] = tauList[mid] * betaList[mid] * slopes[mid];
    }

    // Keeps the given arrays themselves, so later writes to them change the curve used by the
    // shader.
    this.curveX = newCurveX;
    this.curveY = newCurveY;

    this.curveSlopes = dxList;
  }
}
