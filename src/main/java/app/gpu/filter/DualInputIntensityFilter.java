/*
 * Combines two textures, bound to units 0 and 1, under one intensity uniform. The inline vertex
 * shader multiplies the position by vertexMatrix and passes on the xy of textureMatrix times the
 * texture coordinate, so both matrices shape where the fragment shader samples.
 */
package app.gpu.filter;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class DualInputIntensityFilter extends GlShaderProgram {
   public DualInputIntensityFilter() {
      super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}", beautyShaderPath("gfdghdgk"), true);
   }

   public void drawIntensity(int texture1, int texture2, float intensity) {
      GLES20.glUseProgram(this.program);
      this.bindTexture("inputImageTexture", texture1, 0);
      this.bindTexture("inputImageTexture2", texture2, 1);
      this.setUniform("intensity", "1f", intensity);
      super.draw();
   }
}
