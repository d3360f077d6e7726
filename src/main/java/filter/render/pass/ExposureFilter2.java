/*
 * Sharpens the input into a private framebuffer, then draws the original and the sharpened copy
 * together through the exposure shader into a second target. That target is either a framebuffer
 * the caller passes in or a new texture from a TextureManager. The internal framebuffer is created
 * in onInit, so onInit must run before either render method. setSize must also be called first,
 * because width and height start at 0 and the sharpen filter needs the same size. setExposure maps
 * a control value through piecewiseCurve into exposure, and setUniforms uploads it as the shader's
 * "intensity".
 */
package filter.render.pass;

import android.opengl.GLES20;

import app.gl.TextureFramebuffer;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

import java.nio.FloatBuffer;

/**
 * Exposure filter that blends the input with a sharpened copy of it.
 */
public class ExposureFilter2 extends TwoInputFilter {

  /**
   * Holds the sharpened intermediate image; stays null until onInit and is released and nulled
   * again in onDestroy.
   */
  public TextureFramebuffer framebuffer = null;
  public SharpenFilter sharpenFilter = null;
  public int width = 0;
  public int height = 0;

  public int intensityLocation;

  public final float neutralValue = 0.0f;
  public float minExposure = -1.5f;
  public float maxExposure = 1.5f;

  public float exposure = 0f;

  public ExposureFilter2() {
    super("pgfviuom", "ejkarmcn");

    sharpenFilter = new SharpenFilter();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Each resource is nulled after release, so a second onDestroy call skips it instead of
    // releasing twice.
    if( framebuffer != null ) {
      framebuffer.release();
      framebuffer = null;
    }

    if( sharpenFilter != null ) {
      sharpenFilter.onDestroy();
      sharpenFilter = null;
    }
  }

  @Override
  public int drawWithBuffers( int inputTextureRef, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer ) {
    // Draws nothing and returns the input id; output is produced only by renderWithSharpen or
    // renderWithFilter.
    return inputTextureRef;
  }

  public int renderWithSharpen( int textureId, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer, TextureFramebuffer framebuffer2 ) {

    // S1 : Sharpen the image into the internal FBO
    framebuffer.setup( width, height );
    GLES20.glViewport(0, 0, width, height);
    sharpenFilter.drawWithBuffers(textureId, gLCubeBuffer, gLTextureBuffer);

    // Ends the sharpen pass before its texture is read as the second input of the exposure pass.
    framebuffer.restoreFramebuffer();

    // S2 : Apply the exposure filter
    int sharpenId = framebuffer.getTextureId();

    framebuffer2.setup( width, height );

    GLES20.glViewport(0, 0, width, height);
    // The original goes to texture unit 0 and the sharpened copy to unit 1, as drawTwoTextures
    // binds them.
    super.drawTwoTextures(textureId, sharpenId, gLCubeBuffer, gLTextureBuffer);

    framebuffer2.restoreFramebuffer();

    return framebuffer2.getTextureId();
  }

  public GlTexture renderWithFilter(TextureManager textureManager, GlTexture texture, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {

    // S1 : Sharpen the image into the internal FBO
    framebuffer.setup( width, height );
    GLES20.glViewport(0, 0, width, height);
    sharpenFilter.drawWithBuffers(texture.getTextureId(), gLCubeBuffer, gLTextureBuffer);

    framebuffer.restoreFramebuffer();

    // S2 : Apply the exposure filter
    int sharpenId = framebuffer.getTextureId();

    // A new width x height texture is created on every call and returned to the caller.
    GlTexture result = textureManager.createTextureSized( width, height );
    textureManager.bindOutput( result );

    GLES20.glViewport(0, 0, width, height);
    super.drawTwoTextures( texture.getTextureId(), sharpenId, gLCubeBuffer, gLTextureBuffer);

    textureManager.unbindFramebuffer();

    return result;
  }

  public boolean isNeutral() {
    // Uses a tolerance, so an exposure of 0.00005 still counts as neutral while 0.001 does not.
    return Math.abs(exposure - neutralValue) <= 0.0001;
  }

  @Override
  public void onInit() {
    super.onInit();

    framebuffer = new TextureFramebuffer();

    intensityLocation = GLES20.glGetUniformLocation(program, "intensity");
    // Resets exposure, so a value set before initialization is lost.
    exposure = 0f;
  }

  @Override
  public void setUniforms() {
    super.setUniforms();
    setFloat(intensityLocation, exposure);
  }

  public void setExposure(float value) {
    exposure = piecewiseCurve(value, neutralValue, minExposure, maxExposure);
  }

  /**
   * Affects only later setExposure calls; the stored exposure is not rescaled.
   */
  public void setExposureRange(float min, float max) {
    minExposure = min;
    maxExposure = max;
  }

  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;

    // Keeps the sharpen step in line with the size used for both passes.
    sharpenFilter.setImageSize(width,height);
  }
}
