/*
 * Draws a full quad that samples two textures, bound to units 0 and 1, with the program set up by
 * BaseFilter. Subclasses put their values in setUniforms, which is called after the program is
 * activated. onInit must run first to look up the second sampler uniform.
 */
package filter.render.pass;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Parent to a filter that needs 2 input textures.
 */
public class TwoInputFilter extends BaseFilter {

  public int secondTextureLocation;

  public TwoInputFilter(String fragmentShaderId) {
    super(fragmentShaderId);
  }

  public TwoInputFilter(String vertextShaderResourceId, String fragmentShaderResourceId) {
    super(vertextShaderResourceId, fragmentShaderResourceId);
  }

  /**
   * @deprecated Use {@link #drawTwoTextures} instead.
   */
  @Deprecated
  @Override
  public int drawWithBuffers(
      int inputTextureRef, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {
    // Returns the input id without drawing, since one texture is not enough for this shader.
    return inputTextureRef;
  }

  public void drawTwoTextures(int inputTextureRef, int inputTextureRef2, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {
    GLES20.glClearColor(0, 0, 0, 0);
    // Clears the current target to transparent black before drawing.
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

    GLES20.glUseProgram(program);
    // Uniforms must be set after glUseProgram, because glUniform calls apply to the program in
    // use.
    setUniforms();

    // Draw quad.
    GLES20.glVertexAttribPointer(
        positionLocation, 2, GLES20.GL_FLOAT, false, 0, gLCubeBuffer);
    GLES20.glEnableVertexAttribArray(positionLocation);
    GLES20.glVertexAttribPointer(
        textureCoordLocation,
        2,
        GLES20.GL_FLOAT,
        false,
        0,
        gLTextureBuffer);

    GLES20.glEnableVertexAttribArray(textureCoordLocation);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTextureRef);
    GLES20.glUniform1i(textureLocation, 0);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTextureRef2);
    GLES20.glUniform1i(secondTextureLocation, 1);

    // Both buffers must hold four 2D vertices, drawn as a strip that forms the quad.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

    GLES20.glDisableVertexAttribArray(positionLocation);
    GLES20.glDisableVertexAttribArray(textureCoordLocation);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
  }

  @Override
  public void onInit() {
    super.onInit();
    // A shader without this sampler returns -1, and GL ignores uniform writes to location -1.
    secondTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture2");
  }
}
