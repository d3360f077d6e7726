/*
 * Binds three textures to units 0, 1 and 2 in argument order and draws with the inherited draw.
 * The inline vertex shader applies vertexMatrix to the position and textureMatrix to the texture
 * coordinate.
 */
package app.gpu.filter;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class TripleInputFilter extends GlShaderProgram {
   public TripleInputFilter() {
      super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}", beautyShaderPath("gfdghdgg"), true);
   }

   public void drawTripleInput(int texture1, int texture2, int texture3) {
      GLES20.glUseProgram(this.program);
      this.bindTexture("inputImageTexture", texture1, 0);
      this.bindTexture("inputImageTexture2", texture2, 1);
      this.bindTexture("inputImageTexture3", texture3, 2);
      super.draw();
   }
}
