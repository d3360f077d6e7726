/*
 * Binds four textures to units 0 through 3 in argument order and draws with the inherited draw; no
 * uniforms are set here. The inline vertex shader transforms the position by vertexMatrix and the
 * texture coordinate by textureMatrix, then passes that coordinate's xy on.
 */
package app.gpu.filter;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class FourInputFilter extends GlShaderProgram {
   public FourInputFilter() {
      super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}", beautyShaderPath("gfdghdgh"), true);
   }

   public void drawFourInputs(int texture1, int texture2, int texture3, int texture4) {
      GLES20.glUseProgram(this.program);
      this.bindTexture("inputImageTexture", texture1, 0);
      this.bindTexture("inputImageTexture2", texture2, 1);
      this.bindTexture("inputImageTexture3", texture3, 2);
      this.bindTexture("inputImageTexture4", texture4, 3);
      super.draw();
   }
}
