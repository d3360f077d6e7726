/*
 * Binds one texture to unit 0, sets the width and height blur offset uniforms on the selected
 * program, and draws with the inherited draw. Offsets are passed through unchanged.
 */
package app.gpu.filter;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class BlurOffsetFilter extends GlShaderProgram {
   public BlurOffsetFilter() {
      super(beautyShaderPath("gfdghdga"), beautyShaderPath("gfdghdgb"), true);
   }

   public void drawBlur(int textureId, float widthOffset, float heightOffset) {
      GLES20.glUseProgram(this.program);
      this.bindTexture("inputImageTexture", textureId, 0);
      this.setUniform("texBlurWidthOffset", "1f", widthOffset);
      this.setUniform("texBlurHeightOffset", "1f", heightOffset);
      super.draw();
   }
}
