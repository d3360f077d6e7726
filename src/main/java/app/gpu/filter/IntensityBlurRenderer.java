/*
 * Wraps one ShaderProgram that draws a single texture with a step and an intensity, feeding its
 * position and texture-coordinate attributes from GlUtil's shared buffers. The program is created
 * in the constructor and freed only by release.
 */
package app.gpu.filter;

import android.opengl.GLES20;

import app.gl.GlUtil;
import app.gl.model.ShaderProgram;

public class IntensityBlurRenderer {
   public final ShaderProgram renderer;

   public IntensityBlurRenderer() {
      this.renderer = new ShaderProgram(GlUtil.vertexShader("2a54d1b09f39e8de1f03f8eb4fad6826"), GlUtil.vertexShader("79ca0c079455a473a37113b1f8bb5c65"));
   }

   /**
    * Clears to transparent black, then draws a four-vertex triangle strip with two GL_FLOAT
    * components per position and texture coordinate.
    */
   public void render(int textureId, float stepX, float stepY, float intensity) {
      this.renderer.use();
      GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      this.renderer.setTexture("inputImageTexture", 0, textureId);
      // Uniforms are set after use() so that they apply to this program.
      this.renderer.setUniform2f("blurStep", stepX, stepY);
      this.renderer.setUniform1f("intensity", intensity);
      this.renderer.setVertexAttrib("position", 2, GLES20.GL_FLOAT, GlUtil.cubeVertexBuffer);
      this.renderer.setVertexAttrib("inputTextureCoordinate", 2, GLES20.GL_FLOAT, GlUtil.textureCoordBuffer);
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
   }

   public void release() {
      this.renderer.destroy();
   }
}
