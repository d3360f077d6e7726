/*
 * Binds one texture to unit 0, sets separate texel width and height offset uniforms on the
 * selected program, and draws with the inherited draw.
 */
package app.gpu.filter;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class TexelOffsetFilter extends GlShaderProgram {
   public TexelOffsetFilter() {
      super(beautyShaderPath("gfdghdgj"), beautyShaderPath("gfdghdgi"), true);
   }

   public void drawTexelOffset(int textureId, float widthOffset, float heightOffset) {
      GLES20.glUseProgram(this.program);
      this.bindTexture("inputImageTexture", textureId, 0);
      this.setUniform("texelWidthOffset", "1f", widthOffset);
      this.setUniform("texelHeightOffset", "1f", heightOffset);
      super.draw();
   }
}
