/*
 * Sharpens an image, passing its size and a sampling step derived from the larger side to the
 * shader. setImageSize must be called before drawing.
 */
package filter.render.pass;

import android.opengl.GLES20;

/**
 * Sharpen filter whose sampling step grows with the larger side of the image.
 */
public class SharpenFilter extends BaseFilter {
  public int sizeLocation;
  public int stepLocation;

  public float[] imageSize = {0, 0};

  public SharpenFilter() {
    super("pgfviuom", "vxtfgidp");
  }

  @Override
  public void onInit() {
    super.onInit();

    sizeLocation = GLES20.glGetUniformLocation(program, "u_Size");
    stepLocation = GLES20.glGetUniformLocation(program, "bstep");
  }

  @Override
  public void setUniforms() {
    super.setUniforms();

    setVec2(sizeLocation, imageSize);
    float size = Math.max(imageSize[0], imageSize[1]);
    // The step is the larger side divided by 500, at least 1: a 4000x3000 image gives 8, and
    // 320x240 gives 0.64, raised to 1.
    float step = Math.max(size / 500, 1.0f);
    setFloat(stepLocation, step);
  }

  public void setImageSize(int width, int height) {
    imageSize[0] = width;
    imageSize[1] = height;
  }
}
